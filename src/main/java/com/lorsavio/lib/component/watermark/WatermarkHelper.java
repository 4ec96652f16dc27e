/*
 * Sets a tiled watermark of user name and phone as a view's background. This happens only when the
 * project's enable-watermark string resource equals "true".
 */
package com.lorsavio.lib.component.watermark;

import android.content.Context;
import android.view.View;

import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.component.R;
import com.lorsavio.lib.tool.BaseApplication;

public class WatermarkHelper {


    public static void applyWatermark(Context context,View contentView,int backgroundColor){
        if (context != null && contentView != null) {
            if ("true".equals(context.getString(R.string.project_privacyactivity_enablewatermark))) {
                String username = BaseApplication.getUserName();
                String mobile = DbEditor.INSTANCE.getString("mobile","");

                // The text is the user name and the stored mobile joined by a space, drawn at size
                // 60 in a fixed translucent color.
                WatermarkDrawable drawable = new WatermarkDrawable(username + " " + mobile, 0x50919191, 60,backgroundColor);
                contentView.setBackground(drawable);
            }
        }

    }
}
