package com.lorsavio.lib.tool.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Saves the device log (logcat) of this app to a file, for reading a problem after the fact.
 */
public class LogcatUtil {

    private static final String LOG_DIR_NAME = "logcat";

    /**
     * Writes the current logcat buffer to {external files}/logcat/{tag}_{yyyyMMddHHmmss}.log. The
     * lines of running come first (one a line), then the log. Nothing is written when the external
     * files folder is unavailable; a failure is printed.
     */
    public static void saveLogcat(Context context, String tag, String[] running) {
        File dir = context.getExternalFilesDir(LOG_DIR_NAME);
        if (dir == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
        File file = new File(dir, (tag == null ? "logcat" : tag) + "_" + time + ".log");
        Process process = null;
        Writer writer = null;
        BufferedReader reader = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
            if (running != null) {
                for (String line : running) {
                    writer.write(line);
                    writer.write("\n");
                }
                writer.write("\n");
            }
            process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time"});
            reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                writer.write(line);
                writer.write("\n");
            }
            writer.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (writer != null) {
                    writer.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (process != null) {
                process.destroy();
            }
        }
    }
}
