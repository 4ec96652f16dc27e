package com.lorsavio.lib.component.video;

import android.content.Context;
import android.text.TextUtils;

import com.lorsavio.base.AbstractBasicApplication;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Hands out new, unused paths for video files (VID_yyyyMMdd_HHmmss_SSS.mp4) in one folder: the
 * folder given, or with an empty one the app's own "video" folder on external storage (its
 * internal files folder when there is none). The folder is created when needed; the file is not.
 */
public class VideoFileCreator {

    private final File dir;

    public VideoFileCreator(String dirPath) {
        this.dir = TextUtils.isEmpty(dirPath) ? defaultDir() : new File(dirPath);
    }

    private static File defaultDir() {
        Context app = AbstractBasicApplication.app;
        File external = app.getExternalFilesDir("video");
        return external != null ? external : new File(app.getFilesDir(), "video");
    }

    /**
     * A path in the folder that no file has yet.
     */
    public String newVideoPath() {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        File file = new File(dir, "VID_" + stamp + ".mp4");
        int n = 1;
        while (file.exists()) {
            file = new File(dir, "VID_" + stamp + "_" + n + ".mp4");
            n++;
        }
        return file.getAbsolutePath();
    }
}
