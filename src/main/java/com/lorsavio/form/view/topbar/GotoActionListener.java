package com.lorsavio.form.view.topbar;

import android.content.Intent;

/**
 * Lets a select view hand its prepared pick intent to the owner, which starts it so the result
 * comes back to the right row.
 */
public interface GotoActionListener {
    void gotoAction(Intent intent, Integer requestCode);
}
