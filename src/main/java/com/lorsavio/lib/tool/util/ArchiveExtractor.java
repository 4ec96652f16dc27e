package com.lorsavio.lib.tool.util;

import android.text.TextUtils;

import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 压缩包解压: fetches a zip archive (an http(s) url, downloaded with DownloadUtil, or a local path)
 * and unpacks it with java.util.zip into a folder, replacing what the folder held. The archive is
 * unpacked beside the folder first and swapped in only when every entry was written, so a broken
 * download leaves the old content in place. Entries that would land outside the folder ("../")
 * are refused.
 */
public class ArchiveExtractor {

    private static final String TAG = "ArchiveExtractor";

    private ArchiveExtractor() {
    }

    /**
     * Returns true when the archive was unpacked into destDir.
     */
    public static boolean extractArchive(String source, File destDir) {
        if (TextUtils.isEmpty(source) || destDir == null) {
            return false;
        }
        File parent = destDir.getAbsoluteFile().getParentFile();
        if (parent == null || (!parent.exists() && !parent.mkdirs())) {
            return false;
        }
        String stamp = String.valueOf(System.currentTimeMillis());
        File archive;
        boolean downloaded = false;
        if (source.startsWith("http://") || source.startsWith("https://")) {
            archive = new File(parent, destDir.getName() + "." + stamp + ".zip");
            downloaded = true;
            // DownloadUtil can report success for a failed fetch, so the file itself is checked.
            DownloadUtil.downloadToFileWithUpdate(source, archive, true);
            if (!archive.isFile() || archive.length() == 0) {
                DebugLog.logError(TAG, "下载压缩包失败:" + source);
                FileUtil.deleteFile(archive);
                return false;
            }
        } else {
            archive = new File(source.startsWith("file://") ? source.substring("file://".length()) : source);
            if (!archive.isFile()) {
                DebugLog.logError(TAG, "压缩包不存在:" + source);
                return false;
            }
        }

        File tempDir = new File(parent, destDir.getName() + "." + stamp + ".tmp");
        try {
            unzip(archive, tempDir);
            File oldDir = new File(parent, destDir.getName() + "." + stamp + ".old");
            if (destDir.exists() && !destDir.renameTo(oldDir)) {
                // Could not move the old folder aside: delete it so the new one can take its place.
                FileUtil.deleteFile(destDir);
            }
            if (!tempDir.renameTo(destDir)) {
                throw new IOException("cannot move " + tempDir + " to " + destDir);
            }
            FileUtil.deleteFile(oldDir);
            return true;
        } catch (IOException e) {
            DebugLog.logError(TAG, "解压失败:" + e.getMessage());
            FileUtil.deleteFile(tempDir);
            return false;
        } finally {
            if (downloaded) {
                FileUtil.deleteFile(archive);
            }
        }
    }

    private static void unzip(File archive, File targetDir) throws IOException {
        if (!targetDir.exists() && !targetDir.mkdirs()) {
            throw new IOException("cannot create " + targetDir);
        }
        String targetPath = targetDir.getCanonicalPath() + File.separator;
        ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(archive)));
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File out = new File(targetDir, entry.getName());
                if (!out.getCanonicalPath().startsWith(targetPath)) {
                    throw new IOException("entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    if (!out.isDirectory() && !out.mkdirs()) {
                        throw new IOException("cannot create " + out);
                    }
                } else {
                    File dir = out.getParentFile();
                    if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                        throw new IOException("cannot create " + dir);
                    }
                    copy(zip, out, buffer);
                }
                zip.closeEntry();
            }
        } finally {
            zip.close();
        }
    }

    private static void copy(InputStream in, File out, byte[] buffer) throws IOException {
        OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
        try {
            int n;
            while ((n = in.read(buffer)) != -1) {
                os.write(buffer, 0, n);
            }
        } finally {
            os.close();
        }
    }
}
