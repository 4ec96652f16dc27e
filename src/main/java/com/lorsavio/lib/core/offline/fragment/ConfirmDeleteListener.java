/*
 * Dialog click listener that carries the position, uid, data id and delete-all flag fixed when the
 * prompt was built, and passes them to the fragment's onCachingStatusChanged whichever button is
 * clicked.
 */
package com.lorsavio.lib.core.offline.fragment;

import android.content.DialogInterface;

class ConfirmDeleteListener implements DialogInterface.OnClickListener {

    final int position;
    final String uid;
    final String dataId;
    final boolean isDeleteAll;
    final BaseOfflineFragment fragment;

    ConfirmDeleteListener(final BaseOfflineFragment fragment, int position, String uid, String dataId, boolean isDeleteAll) {
        this.fragment = fragment;
        this.position = position;
        this.uid = uid;
        this.dataId = dataId;
        this.isDeleteAll = isDeleteAll;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.onCachingStatusChanged(position, uid, dataId, isDeleteAll);
    }

}
