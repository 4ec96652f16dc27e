package com.lorsavio.lib.tool.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Hands local files to other apps (camera output, viewers, the package installer). From Android 7
 * a file:// Uri may not leave the app, so the file goes through the app's FileProvider, whose
 * authority is "{package}.fileprovider".
 */
public class FileIntentUtils {

    public static Uri getUriForFile(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        }
        return Uri.fromFile(file);
    }

    /**
     * Sets the file as the intent's data with the given MIME type and lets the receiving app
     * read it.
     */
    public static void setIntentDataAndType(Context context, Intent intent, String type, File file) {
        setIntentDataAndType(context, intent, type, file, false);
    }

    /**
     * @param writable also let the receiving app write the file (e.g. the crop screen writing its
     *                 result back)
     */
    public static void setIntentDataAndType(Context context, Intent intent, String type, File file,
                                            boolean writable) {
        intent.setDataAndType(getUriForFile(context, file), type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (writable) {
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }
}
