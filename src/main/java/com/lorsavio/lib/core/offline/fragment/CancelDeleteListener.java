/*
 * Dialog click listener whose onClick takes no action; it only keeps the fragment given at
 * construction.
 */
package com.lorsavio.lib.core.offline.fragment;

import android.content.DialogInterface;

class CancelDeleteListener implements DialogInterface.OnClickListener {

    final BaseOfflineFragment fragment;

    CancelDeleteListener(final BaseOfflineFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
