/*
 * Static helpers for java.io files and Android media: deleting, copying and creating files and
 * directories, reading whole files, streams and assets as bytes or UTF-8 text, appending text,
 * splitting and encoding file names, formatting sizes, and making video thumbnails. I/O and media
 * failures are logged through DebugLog and turned into false, null or an empty string instead of
 * being thrown. Methods that write call ensureParent first so missing parent directories get
 * created. Reads go through readAll with an 8 KB buffer, and each stream opened here is closed in
 * a finally block by closeQuietly.
 */
package com.lorsavio.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Size;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 文件工具：删除/复制/创建文件与目录、读写文本和字节、文件名处理、视频缩略图。
 * 出错时按方法说明返回 false/null，不抛出受检异常。
 */
public class FileUtil {

    /** Android 能播放的视频容器扩展名（小写，不带点）。 */
    private static final Set<String> VIDEO_EXTENSIONS = new HashSet<>(Arrays.asList(
            "mp4", "m4v", "3gp", "3gpp", "webm", "mkv", "ts"));
    /** 与上面扩展名对应的 MIME 类型。 */
    private static final Set<String> VIDEO_MIME_TYPES = new HashSet<>(Arrays.asList(
            "video/mp4", "video/3gpp", "video/webm", "video/x-matroska", "video/mp2ts"));

    /**
     * find() takes the first run of digits shaped 4-2-2 anywhere in the name; only the digit
     * counts are checked, so 0000-99-99 also matches.
     */
    private static final Pattern DATE_IN_NAME = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");

    // ---------------------------------------------------------------- 删除、复制、创建

    /**
     * 删除文件；是目录时连同其中内容一起删除。文件不存在或为 null 时返回 true。
     */
    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        // Children are deleted first because File.delete fails on a non-empty directory; nested
        // directories recurse through clearDirectory and deleteFile.
        if (file.isDirectory()) {
            clearDirectory(file);
        }
        // The result reflects only this delete, so a child that could not be removed shows up here
        // as false.
        return file.delete();
    }

    /**
     * 清空目录中的全部内容，目录本身保留。不是目录时什么也不做。
     */
    public static void clearDirectory(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        File[] children = dir.listFiles();
        // listFiles returns null on an I/O error or missing permission, and the directory is then
        // left untouched.
        if (children == null) {
            return;
        }
        for (File child : children) {
            deleteFile(child);
        }
    }

    /**
     * 复制文件，目标的上级目录不存在时先创建，已存在的目标被覆盖。源文件不存在或复制失败时返回 false。
     */
    public static boolean copyFile(File from, File to) {
        if (from == null || to == null || !from.isFile()) {
            return false;
        }
        if (!ensureParent(to)) {
            return false;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(from);
            // FileOutputStream truncates an existing target; if the copy fails partway, the target
            // keeps the bytes already written.
            out = new FileOutputStream(to);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            DebugLog.logException("FileUtil", "copyFile failed: " + from + " -> " + to, e);
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * 为写入文件做准备：创建它的上级目录。返回同一个文件。
     */
    public static File prepareFile(File file) {
        if (file != null) {
            // The result of ensureParent is not checked, so the same file comes back even when its
            // parent could not be created.
            ensureParent(file);
        }
        return file;
    }

    /**
     * 创建空文件（含上级目录）。已存在或创建成功时返回 true。
     */
    public static boolean createFile(File file) {
        if (file == null) {
            return false;
        }
        // exists is also true for a directory at this path, which returns true without creating
        // anything.
        if (file.exists()) {
            return true;
        }
        if (!ensureParent(file)) {
            return false;
        }
        try {
            // createNewFile returns false if the file appeared after the exists check.
            return file.createNewFile();
        } catch (IOException e) {
            DebugLog.logException("FileUtil", "createFile failed: " + file, e);
            return false;
        }
    }

    /**
     * 创建目录（含缺少的上级目录）。已存在或创建成功时返回 true，null 返回 false。
     */
    public static boolean createDir(File dir) {
        if (dir == null) {
            return false;
        }
        // A regular file already at this path makes both isDirectory and mkdirs false.
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * 按路径创建目录；makeParents 为 true 时一并创建缺少的上级目录，否则只创建最后一级。
     */
    public static boolean createDir(String dirPath, boolean makeParents) {
        if (TextUtils.isEmpty(dirPath)) {
            return false;
        }
        File dir = new File(dirPath);
        if (dir.isDirectory()) {
            return true;
        }
        return makeParents ? dir.mkdirs() : dir.mkdir();
    }

    /**
     * 文件已存在时，在扩展名前加 "(1)"、"(2)"……直到找到不存在的名字；不存在时原样返回。
     * 例：a.txt 已存在时得到 a(1).txt。
     */
    public static File getUniqueFile(File file) {
        if (file == null || !file.exists()) {
            return file;
        }
        String name = file.getName();
        String base = getNameWithoutExtension(name);
        // The extension is whatever follows the base name, dot included: "a.txt" gives base a and
        // ext .txt, while ".profile" has no extension and becomes ".profile(1)".
        String ext = name.length() > base.length() ? name.substring(base.length()) : "";
        File parent = file.getParentFile();
        int index = 1;
        File candidate;
        // Numbering starts at 1 and climbs until a free name turns up: with a.txt and a(1).txt
        // present, the result is a(2).txt.
        do {
            candidate = new File(parent, base + "(" + index + ")" + ext);
            index++;
        } while (candidate.exists());
        return candidate;
    }

    // ---------------------------------------------------------------- 读写

    /**
     * 读出文件全部字节；文件不存在或读取失败时返回 null。
     */
    public static byte[] readBytes(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // The whole file is buffered in memory, so very large files cost that much heap.
            return readAll(in);
        } catch (IOException e) {
            DebugLog.logException("FileUtil", "readBytes failed: " + file, e);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * 按 UTF-8 读出流中的全部文本并关闭流；流为 null 或读取失败时返回 null。
     */
    public static String readString(InputStream in) {
        if (in == null) {
            return null;
        }
        try {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            DebugLog.logException("FileUtil", "readString failed", e);
            return null;
        } finally {
            // The stream is closed here in every case, so callers hand ownership of it to this
            // method.
            closeQuietly(in);
        }
    }

    /**
     * 按 UTF-8 读出 assets 下 path 文件的文本；文件不存在或读取失败时返回 null。
     */
    public static String readAsset(Context context, String path) {
        if (context == null || TextUtils.isEmpty(path)) {
            return null;
        }
        try {
            // AssetManager.open throws IOException for a missing path; readString closes the
            // stream it returns.
            return readString(context.getAssets().open(path));
        } catch (IOException e) {
            DebugLog.logError("FileUtil", "readAsset failed: " + path + ", " + e.getMessage());
            return null;
        }
    }

    /**
     * 按 UTF-8 把文本追加到文件末尾（文件或上级目录不存在时创建）。成功返回 true。
     */
    public static boolean appendString(File file, String content) {
        if (file == null || content == null || !ensureParent(file)) {
            return false;
        }
        OutputStream out = null;
        try {
            // Append mode creates the file when it is absent and writes after any existing
            // content.
            out = new FileOutputStream(file, true);
            out.write(content.getBytes(StandardCharsets.UTF_8));
            out.flush();
            return true;
        } catch (IOException e) {
            DebugLog.logException("FileUtil", "appendString failed: " + file, e);
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    // ---------------------------------------------------------------- 文件名

    /**
     * 去掉最后一个 "." 及之后的扩展名，如 "a.b.jpg" 为 "a.b"；没有扩展名时原样返回，null 返回 ""。
     * 图片等文件在表单、上传和服务器地址里都以这个名字指代。
     */
    public static String getNameWithoutExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        // dot > 0 keeps names that start with a dot whole, so ".profile" is unchanged, while "a."
        // becomes "a".
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /**
     * 路径的最后一段（含扩展名），如 "/a/b/c.mp4" 为 "c.mp4"；null 返回 ""。
     */
    public static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        // Both separators count, so backslash paths work too; a trailing separator gives "".
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    /**
     * 扩展名（小写，不带点），如 "/a/B.MP4" 为 "mp4"；没有扩展名时为 ""。
     */
    public static String getFileExtension(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        // Unlike getNameWithoutExtension, a leading dot counts here, so ".gitignore" gives
        // "gitignore"; a trailing dot gives "".
        if (dot < 0 || dot == name.length() - 1) {
            return "";
        }
        // Locale.ROOT keeps lowercasing independent of the device language.
        return name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * 上传时使用的文件名：按 UTF-8 做 URL 编码（空格为 %20），中文名也能放进请求头和查询串。
     */
    public static String encodeFileName(String fileName) {
        if (fileName == null) {
            return "";
        }
        try {
            // URLEncoder encodes a space as + and a literal + as %2B, so the replace affects only
            // spaces: "my file+1.jpg" becomes my%20file%2B1.jpg.
            return URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not reached
            // in practice.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 从文件名中取出 yyyy-MM-dd 形式的日期，如 "2024-01-05.log" 为 "2024-01-05"；名字中没有日期时返回去掉扩展名的名字。
     */
    public static String getDateFromFileName(String fileName) {
        if (fileName == null) {
            return "";
        }
        Matcher matcher = DATE_IN_NAME.matcher(fileName);
        if (matcher.find()) {
            return matcher.group();
        }
        return getNameWithoutExtension(fileName);
    }

    /**
     * 文件大小的显示文本，按 1024 进位，最多两位小数：如 "512B"、"1.5KB"、"2.34MB"、"1.02GB"。
     */
    public static String formatFileSize(long size) {
        DecimalFormat format = new DecimalFormat("#.##");
        // Negative sizes print as 0B.
        if (size < 1024L) {
            return Math.max(size, 0L) + "B";
        } else if (size < 1024L * 1024L) {
            // #.## drops trailing zeros and rounds half-even: 1536 gives 1.5KB and 1048576 falls
            // to the next branch as 1MB. The decimal separator follows the default locale.
            return format.format(size / 1024D) + "KB";
        } else if (size < 1024L * 1024L * 1024L) {
            return format.format(size / (1024D * 1024D)) + "MB";
        }
        return format.format(size / (1024D * 1024D * 1024D)) + "GB";
    }

    /**
     * scheme 为 file 的 URI。
     */
    public static boolean isFileUri(URI uri) {
        // equalsIgnoreCase accepts FILE as well; a relative URI has no scheme and returns false.
        return uri != null && "file".equalsIgnoreCase(uri.getScheme());
    }

    /**
     * 是否为 Android 能播放的视频格式：扩展名（不带点，不分大小写）在支持之列，或 MIME 类型在支持之列。
     */
    public static boolean isVideoFormat(String extension, String mimeType) {
        // The extension must come without a dot, so .mp4 does not match; MIME types must match
        // exactly, so a parameter suffix such as codecs prevents a match.
        if (extension != null && VIDEO_EXTENSIONS.contains(extension.toLowerCase(Locale.ROOT))) {
            return true;
        }
        return mimeType != null && VIDEO_MIME_TYPES.contains(mimeType.toLowerCase(Locale.ROOT));
    }

    // ---------------------------------------------------------------- 视频缩略图

    /**
     * 由视频文件取一帧生成缩略图并缩放裁剪到 width × height。kind 为 MediaStore 的缩略图种类
     * （1 为 MINI_KIND）。取不到时返回 null。
     */
    @SuppressWarnings("deprecation")
    public static Bitmap getVideoFrameThumbnail(String videoPath, int width, int height, int kind) {
        if (TextUtils.isEmpty(videoPath) || !new File(videoPath).isFile()) {
            return null;
        }
        Bitmap bitmap;
        try {
            bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, kind);
        } catch (RuntimeException e) {
            DebugLog.logException("FileUtil", "createVideoThumbnail failed: " + videoPath, e);
            return null;
        }
        if (bitmap == null) {
            return null;
        }
        // Non-positive sizes skip scaling and return the frame at whatever size kind produced.
        if (width <= 0 || height <= 0) {
            return bitmap;
        }
        // extractThumbnail scales and center-crops to the target; OPTIONS_RECYCLE_INPUT recycles
        // the unscaled frame, so that frame must not be used afterwards.
        return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /**
     * 按路径生成视频文件的缩略图（MINI_KIND 大小，512 × 384）。取不到时返回 null。
     */
    @SuppressWarnings("deprecation")
    public static Bitmap getVideoThumbnailByPath(Context context, String videoPath) {
        if (TextUtils.isEmpty(videoPath) || !new File(videoPath).isFile()) {
            return null;
        }
        try {
            // From Android 10 the File and Size overload is used, which reports failure by
            // IOException; older versions use the deprecated path-and-kind overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return ThumbnailUtils.createVideoThumbnail(new File(videoPath), new Size(512, 384), null);
            }
            return ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
        } catch (IOException | RuntimeException e) {
            DebugLog.logException("FileUtil", "video thumbnail by path failed: " + videoPath, e);
            return null;
        }
    }

    /**
     * 按媒体库中的视频 id 取系统缩略图（MINI_KIND 大小）。取不到时返回 null。
     */
    @SuppressWarnings("deprecation")
    public static Bitmap getVideoThumbnailById(Context context, ContentResolver resolver, int videoId) {
        // An explicit resolver wins; the context serves only as a fallback source for one.
        if (resolver == null && context != null) {
            resolver = context.getContentResolver();
        }
        if (resolver == null || videoId < 0) {
            return null;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The id is appended to the external video collection URI, so it must be an id
                // from that collection.
                Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoId);
                return resolver.loadThumbnail(uri, new Size(512, 384), null);
            }
            return MediaStore.Video.Thumbnails.getThumbnail(resolver, videoId, MediaStore.Video.Thumbnails.MINI_KIND, null);
        } catch (IOException | RuntimeException e) {
            DebugLog.logException("FileUtil", "video thumbnail by id failed: " + videoId, e);
            return null;
        }
    }

    // ---------------------------------------------------------------- 内部

    private static boolean ensureParent(File file) {
        File parent = file.getAbsoluteFile().getParentFile();
        // getAbsoluteFile gives a bare name such as "a.txt" the working directory as its parent
        // instead of null; parent is null only at a filesystem root.
        return parent == null || parent.isDirectory() || parent.mkdirs();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        // read returns -1 at end of stream; the whole stream accumulates in memory.
        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                // Close failures are swallowed; the write paths flush before closing.
                closeable.close();
            } catch (IOException ignored) {
                // nothing left to do
            }
        }
    }
}
