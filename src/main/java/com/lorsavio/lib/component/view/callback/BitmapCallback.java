/*
 * Callback that receives a Bitmap once it is ready.
 */
package com.lorsavio.lib.component.view.callback;

import android.graphics.Bitmap;

public interface BitmapCallback {
    void onBitmapReady(Bitmap bitmap);
}
