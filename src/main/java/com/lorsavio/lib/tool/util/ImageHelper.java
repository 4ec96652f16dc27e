/*
 * Static bitmap helpers with no shared state. Decoding uses two passes: a bounds-only pass fills
 * the options, then calculateInSampleSize picks a power-of-two subsampling before the real decode.
 * Files are compressed either by Compressor or by Luban, chosen by isExtremeAspectRatio. Image
 * URLs are built from BaseApplication's base URLs and a tenant id. Watermarking draws
 * comma-separated text, such as the strings from buildLocationWithDetail and
 * buildLocationWithAddress, bottom-up onto a copy of the bitmap.
 */
package com.lorsavio.lib.tool.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.lorsavio.base.AbstractBasicApplication;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.R;
import com.lorsavio.locate.bean.LocationInfo;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.DensityUtils;
import com.lorsavio.utils.FileUtil;
import com.lorsavio.utils.RawJsonLoader;
import com.lorsavio.utils.StringUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** 图片处理辅助类 */
public final class ImageHelper {

    // 保存bitmap到文件
    public static boolean saveBitmapToFile(Bitmap bitmap, File file, int quality) {
        // Returns false for a null file or for any exception. A file with no parent directory
        // makes getParentFile() return null, and the resulting exception is caught and also gives
        // false.
        boolean result = false;
        if (file == null) return false;
        // 如果文件存在，删除
        if (file.exists()) {
            file.delete();
        }
        try {
            // 如果父目录不存在，自动创建父目录
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            // 保存图片
            FileOutputStream os = new FileOutputStream(file);
            // Always writes JPEG whatever the bitmap's source format, so any alpha channel is
            // lost. The return value is compress's own success flag.
            result = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
            try {
                // Flush and close failures are only printed; they do not change the result from
                // compress.
                os.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return result;
    }

    // 保存bitmap到文件
    public static boolean saveBitmapToPath(Bitmap bitmap, String filePath, int quality) {
        // Unlike saveBitmapToFile, this does not create parent directories. A missing directory
        // makes FileOutputStream throw, so the method returns false. An existing file is truncated
        // and overwritten.
        boolean result = false;
        if (TextUtils.isEmpty(filePath)) return false;
        try {
            // 保存图片
            FileOutputStream os = new FileOutputStream(filePath);
            result = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
            try {
                os.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return result;
    }

    public static String buildThumbnailUrl(
            String baseUrl, String fileName, String tenantId, boolean thumbnail) {
        // Only &-parameters are added, so baseUrl must already carry the '?key=' part, as
        // getImageBaseUrl and the icon URL in getUserIconUrl do. For example, fileName "a1",
        // tenant "t9" and true give "a1.jpg&tenantId=t9&thumbnail=true".
        return StringUtils.joinUrl(
                baseUrl,
                fileName
                        + ".jpg&tenantId="
                        + tenantId
                        + "&thumbnail="
                        + String.valueOf(thumbnail));
    }

    /**
     * 获取图片缩略图显示路径
     *
     * @param fileName 图片名称
     * @return 图片显示路径
     */
    public static String getThumbnailUrl(String fileName, boolean thumbnail) {
        String baseUrl = getImageBaseUrl();
        // If no tenant id is stored, the URL gets an empty tenantId parameter.
        String tenantId = DbEditor.INSTANCE.getString("tenantId", "");
        return ImageHelper.buildThumbnailUrl(baseUrl, fileName, tenantId, thumbnail);
    }

    // ----------------------------------------------

    /**
     * 计算图片压缩后的inSampleSize参数，最终值为最接近reqHeight和reqWidth的最小2的次幂，表示为此值的图片
     *
     * @param reqWidth 目标宽度，单位像素
     * @param reqHeight 目标高度，单位像素
     * @return 计算到的inSampleSize
     */
    private static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // 获取当前图片的实际宽度和高度
        final int height = options.outHeight;
        final int width = options.outWidth;
        // A failed bounds decode leaves outWidth and outHeight at -1, which never exceeds the
        // request, so the result stays 1.
        int inSampleSize = 1;

        // 如果实际高度或宽度已经超出目标大小，计算比例
        if ((height > reqHeight) || (width > reqWidth)) {
            // 有可能指定了目标宽度或者高度之一
            // Calculate ratios of height and width to requested height and width
            final int heightRatio =
                    (reqHeight > 0) ? Math.round((float) height / (float) reqHeight) : -1;
            // A request of 0 or less on one side marks that ratio as -1, so only the other side is
            // used.
            final int widthRatio =
                    (reqWidth > 0) ? Math.round((float) width / (float) reqWidth) : -1;

            // 取两个有效比例中的较大值
            if ((heightRatio < 0) && (widthRatio < 0)) {
                inSampleSize = 1;
            } else {
                // Example: a 4000x3000 image with a 720x720 request gives widthRatio round(5.56)=6
                // and heightRatio round(4.17)=4, so 6 is chosen.
                if ((heightRatio < 0) || ((widthRatio >= 0) && (heightRatio <= widthRatio))) {
                    inSampleSize = widthRatio;
                } else {
                    inSampleSize = heightRatio;
                }
            }
        }

        // 如果未计算到正确数值，则默认为1
        if (inSampleSize <= 0) {
            inSampleSize = 1;
        }

        // 向上取最接近的2的次幂
        if (inSampleSize > 1) {
            // Rounds up, not down. The ratio 6 from the example goes 2 -> 4 -> 8, so that
            // 4000x3000 image decodes at 500x375. A ratio of 1 (for example 1000 px against 720)
            // means no subsampling.
            int powerOf2 = 2;
            while (inSampleSize > powerOf2) {
                powerOf2 <<= 1;
            }

            inSampleSize = powerOf2;
        }

        return inSampleSize;
    }

    /** 判断图片是否为黑屏图片 */
    public static boolean isMostlyDark(Bitmap bitmap) {
        // 灰度阈值，0表示完全黑色，255表示完全白色
        int threshold = 51; // 灰度值0-51判定为黑色
        // Reads every pixel with getPixel, so the cost grows with width times height. Alpha is
        // ignored.
        int darkPixelCount = 0;
        int totalPixels = 0;
        // 遍历图片的每一个像素
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                // 获取RGB值
                int redValue = Color.red(pixel);
                int greenValue = Color.green(pixel);
                int blueValue = Color.blue(pixel);
                // 判断是否为黑色像素
                if (redValue <= threshold && greenValue <= threshold && blueValue <= threshold) {
                    darkPixelCount++;
                }
                // The final test uses integer division: 1000 pixels need at least 900 dark ones,
                // and 15 pixels need 13 (15*9/10 = 13).
                totalPixels++;
            }
        }

        // 如果黑色像素比例大于等于90%，则认为整张图片是黑屏
        return darkPixelCount >= totalPixels * 9 / 10;
    }

    /* 清理临时文件夹 */
    public static void clearTempImages(Context context) {
        if (context == null) {
            return;
        }

        // getExternalFilesDir returns null when external storage is unavailable, so only the
        // internal copy of the folder is deleted then.
        File savDir = context.getExternalFilesDir("image_common_tempdir");
        if (savDir != null) {
            FileUtil.deleteFile(savDir);
        }

        savDir = new File(context.getFilesDir(), "image_common_tempdir");
        FileUtil.deleteFile(savDir);
    }

    // 压缩 id.zelory
    public static File compressImage(Context context, File file) {
        // Starting from the input file means an IOException returns the original file. Other
        // exceptions are passed to the caller.
        File result = file;

        try {
            id.zelory.compressor.Compressor cmp = new id.zelory.compressor.Compressor(context);
            // Limits the output to 720x720 at JPEG quality 100.
            cmp.setMaxWidth(720);
            cmp.setMaxHeight(720);
            cmp.setQuality(100);
            cmp.setCompressFormat(Bitmap.CompressFormat.JPEG);
            result = cmp.compressToFile(file);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    // 压缩 Luban
    public static File compressImageLuban(Context context, File file) {
        // As in compressImage, an IOException returns the source file unchanged.
        File result = file;

        try {
            // Compressed output goes under BaseApplication.getSdPackagePath(), and the folder is
            // created first if needed.
            File dir = new File(BaseApplication.getSdPackagePath());
            if (!dir.exists()) {
                dir.mkdirs();
            }

            top.zibin.luban.Luban.Builder lbn = top.zibin.luban.Luban.with(context);
            // Luban leaves files smaller than 200 KB uncompressed.
            lbn.ignoreBy(200);
            lbn.setTargetDir(dir.getAbsolutePath());
            // The filter accepts any non-empty path, so every file given is passed to compression.
            lbn.filter(
                    new top.zibin.luban.CompressionPredicate() {
                        @Override
                        public boolean apply(String path) {
                            return !TextUtils.isEmpty(path);
                        }
                    });
            // get(path) compresses synchronously on the calling thread and returns the resulting
            // file.
            result = lbn.get(file.getPath());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 拍照/相册图片规整：按图片方向摆正并压缩，长宽比超过2倍的用 Luban，其余用 Compressor；
     * 返回新生成的文件（源文件不动），压缩失败时返回源文件
     */
    public static File fixImageFile(Context context, File file) {
        // The only test is the integer aspect-ratio check. An image at least three times taller
        // than wide, or wider than tall, goes to Luban; everything else goes to Compressor.
        if (isExtremeAspectRatio(file.getPath())) {
            return compressImageLuban(context, file);
        }
        return compressImage(context, file);
    }

    // 水平翻转
    public static Bitmap flipHorizontal(Bitmap bitmap) {
        // Returns a new bitmap and leaves the source untouched.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Matrix matrix = new Matrix();
        // Scaling by -1 mirrors around x=0. createBitmap fits the transformed bounds into the new
        // bitmap, so no extra translate is needed.
        matrix.postScale(-1, 1); // 创建一个缩放系数，-1 表示水平翻转

        // 创建一个新的Bitmap，并使用 Matrix 进行翻转
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    // 绘制一个按照特定角度x、y（绕x，y）旋转的字符串
    private static void drawRotatedText(
            Canvas canvas, String text, float x, float y, Paint paint, float angle) {
        if (angle != 0) {
            // Rotates around the text's baseline point (x, y). The opposite rotation afterwards
            // leaves the canvas as it was for later drawing.
            canvas.rotate(angle, x, y);
        }
        canvas.drawText(text, x, y, paint);
        if (angle != 0) {
            canvas.rotate(-angle, x, y);
        }
    }

    public static Bitmap decodeBytes(byte[] data) {
        // Returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * 从byte[]获取bitmap
     *
     * @param data 数据
     * @param reqWidth 目标宽度
     * @param reqHeight 目标高度
     */
    public static Bitmap decodeSampledBytes(byte[] data, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // 仅设置解码边界，先解析需要的大小
        options.inJustDecodeBounds = true;
        // The bounds-only pass fills outWidth and outHeight without allocating pixels.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // 计算压缩样本大小
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        if (DebugLog.enabled)
            DebugLog.logDebug(
                    "ImageHelper",
                    "img:"
                            + String.valueOf(reqWidth)
                            + "-"
                            + String.valueOf(reqHeight)
                            + ",inSampleSize="
                            + options.inSampleSize);
        // This must be reset, or the second decode would return null and only fill in the bounds.
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * 从文件获取bitmap
     *
     * @param filePath 文件路径
     * @param reqWidth 目标宽度
     * @param reqHeight 目标高度
     */
    public static Bitmap decodeSampledFile(String filePath, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // 仅设置解码边界，先解析需要的大小
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        // 计算压缩样本大小
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        if (DebugLog.enabled)
            DebugLog.logDebug(
                    "ImageHelper",
                    "img:"
                            + String.valueOf(reqWidth)
                            + "-"
                            + String.valueOf(reqHeight)
                            + ",inSampleSize="
                            + options.inSampleSize);

        // decodeFileSafely resets inJustDecodeBounds and turns an OutOfMemoryError into null.
        return decodeFileSafely(filePath, options);
    }

    public static Bitmap decodeSampledDescriptor(
            FileDescriptor fileDescriptor, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // 仅设置解码边界，先解析需要的大小
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        // 计算压缩样本大小
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        if (DebugLog.enabled)
            DebugLog.logDebug(
                    "ImageHelper",
                    "img:"
                            + String.valueOf(reqWidth)
                            + "-"
                            + String.valueOf(reqHeight)
                            + ",inSampleSize="
                            + options.inSampleSize);
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
    }

    /**
     * 获取图片显示路径，图片大小为缺省值
     *
     * @param fileId 图片fileId
     * @return 图片显示路径
     */
    public static String getShowImageUrl(String fileId) {
        // The URL uses the app base URL; getShowImageUrlFromProp instead reads the file-service
        // host from raw JSON config.
        return StringUtils.joinUrl(
                BaseApplication.getBaseUrl(), "file-service/ui/show_jpg?uuid=" + fileId);
    }

    /** 根据文件fileid拼接文件在网络上地址 */
    public static String getShowImageUrlFromProp(String name) {
        // If "prop_fileservice_url" is missing, the base is an empty string.
        String fileServiceUrl =
                RawJsonLoader.getString(AbstractBasicApplication.app, "prop_fileservice_url", "");
        return StringUtils.joinUrl(fileServiceUrl, "file-service/ui/show_jpg?uuid=" + name);
    }

    /** 获取图片参数： 图片宽/高（最大，短边将等比缩小），图片质量 */
    public static JSONObject getImageProperties() {
        // Missing keys are filled with defaults on the returned object only; nothing here writes
        // the object back to DbEditor.
        JSONObject properties = DbEditor.INSTANCE.getJson("image_properties");
        if (properties == null) {
            properties = new JSONObject();
            properties.put("image_side", Integer.valueOf(720));
            properties.put("image_quality", Integer.valueOf(100));
            properties.put("image_checkblack", false);
        } else {
            if (!properties.containsKey("image_side")) {
                properties.put("image_side", Integer.valueOf(720));
            }
            if (!properties.containsKey("image_quality")) {
                properties.put("image_quality", Integer.valueOf(100));
            }
            if (!properties.containsKey("image_checkblack")) {
                properties.put("image_checkblack", false);
            }
        }

        return properties;
    }

    /** 获取图片显示路径 */
    public static String getImageBaseUrl() {
        return StringUtils.joinUrl(
                BaseApplication.getBaseUrl(), "sfa/oss/web/mobi/image.mvc?key=imgcache/");
    }

    public static String getImageUrl(String path) {
        String tenantId = DbEditor.INSTANCE.getString("tenantId", "");
        // For example, path "p/x.jpg" gives
        // "...image.mvc?key=p/x.jpg&tenantId=<tenant>&thumbnail=false". Unlike buildThumbnailUrl,
        // no ".jpg" is appended.
        return StringUtils.joinUrl(
                BaseApplication.getBaseUrl(),
                "sfa/oss/web/mobi/image.mvc?key="
                        + path
                        + "&tenantId="
                        + tenantId
                        + "&thumbnail=false");
    }

    public static String getCloudImageUrl(String path) {
        // The key has the form commform/<tenantId>/<path>, using the tenant from BaseApplication,
        // not from DbEditor.
        return StringUtils.joinUrl(
                BaseApplication.getCloudBaseUrl(),
                "/data-service/comm-form/show-image?key=commform/"
                        + BaseApplication.getTenantId()
                        + "/"
                        + path);
    }

    /**
     * 图片地址解析：已是完整地址（http/https/file/content）的原样返回，否则视为图片服务上的 key，
     * 拼成 getImageUrl 的地址；空值原样返回
     */
    public static String resolveImageUrl(String imageUrl) {
        if (TextUtils.isEmpty(imageUrl)) {
            return imageUrl;
        }
        String lower = imageUrl.toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("https://")
                || lower.startsWith("file://") || lower.startsWith("content://")) {
            return imageUrl;
        }
        return getImageUrl(imageUrl);
    }

    // 显示用户头像
    public static String getUserIconUrl(String userCode) {
        String baseUrl = BaseApplication.getBaseUrl();
        // The tenant comes from BaseApplication.getTenantId(), while getThumbnailUrl reads it from
        // DbEditor.
        String tenantId = BaseApplication.getTenantId();
        String baseIconUrl =
                StringUtils.joinUrl(baseUrl, "sfa/oss/web/mobi/image.mvc?key=user_icons/");
        return ImageHelper.buildThumbnailUrl(baseIconUrl, userCode, tenantId, false);
    }

    private static void addTextChunks(String text, List<String> texts) {
        // Splits recursively into 16-character pieces, so 40 characters give pieces of 16, 16 and
        // 8. An empty string still adds one empty entry.
        if (text.length() > 16) {
            texts.add(text.substring(0, 16));
            addTextChunks(text.substring(16), texts);
        } else {
            texts.add(text);
        }
    }

    /** 安全的文件读取（防止OOM） */
    private static Bitmap decodeFileSafely(String filePath, BitmapFactory.Options options) {
        try {
            // Resetting here means callers may pass options that were left in bounds-only mode.
            // Only OutOfMemoryError is caught.
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(filePath, options);
        } catch (OutOfMemoryError e) {
            DebugLog.logError("ImageHelper", "decodeFile时内存溢出");
            return null;
        }
    }

    /** 根据给定的属性生成标记点图标 */
    public static BitmapDescriptor createMarkerIcon(
            Context context, int pic, int width, int height) {
        // The layout is inflated with no parent, so the root's own layout params are not applied.
        // The child ImageView keeps its params.
        View view =
                LayoutInflater.from(context)
                        .inflate(R.layout.icon_marker, null);
        ImageView picIcon = (ImageView) view.findViewById(R.id.marker_pic);
        // width and height are in dp. If either is 0 or less, the size from the layout is kept.
        if (width > 0 && height > 0) {
            ViewGroup.LayoutParams layoutParams = picIcon.getLayoutParams();
            layoutParams.width = DensityUtils.dpToPx(context, width);
            layoutParams.height = DensityUtils.dpToPx(context, height);
            picIcon.setLayoutParams(layoutParams);
        }
        picIcon.setImageResource(pic);
        // AMap renders the view into the marker bitmap at this point, so every change must come
        // before it.
        return BitmapDescriptorFactory.fromView(view);
    }

    // 用于构造location的关键字，格式  时间,位置
    public static String buildLocationWithDetail(String sysTime, LocationInfo locateInfo) {
        // The result is "<time>" or "<time>,<address>". A null sysTime is replaced by
        // TimeUtil.getNetTimeString().
        String location = "";
        if (sysTime == null) {
            location += TimeUtil.getNetTimeString();
        } else {
            location += sysTime;
        }

        // The address is added only when the location is non-null, non-empty and has a detailed
        // address.
        if (locateInfo == null || locateInfo.isEmptyLocate()) { // 未获取到定位信息，不添加定位序
        } else {
            if (!locateInfo.isHasDetailAddr()) { // 未获取到详细地址，不添加定位序
            } else {
                location += "," + locateInfo.getAddress();
            }
        }

        return location;
    }

    // 用于构造location的关键字，格式  时间,位置
    public static String buildLocationWithAddress(String sysTime, String address) {
        // A null or empty address leaves just the time, with no trailing comma.
        String location = "";
        if (sysTime == null) {
            location += TimeUtil.getNetTimeString();
        } else {
            location += sysTime;
        }
        if (!TextUtils.isEmpty(address)) {
            location += "," + address;
        }

        return location;
    }

    /** 判断图片的宽和高的比例是否超过2倍（整数比较） */
    public static boolean isExtremeAspectRatio(String filePath) {
        // 仅获取图片的宽度和高度
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true; // 设置为true，只获取图片尺寸
        BitmapFactory.decodeFile(filePath, options);

        // 获取图片的宽度和高度
        int imageHeight = options.outHeight;
        // A failed bounds decode gives -1 for both sides, so -1/-1 = 1 and the result is false.
        // With integer division, 2000x700 gives 2 (not extreme) and 2100x700 gives 3 (extreme).
        int imageWidth = options.outWidth;

        // 判断宽高比例
        return (imageHeight / imageWidth > 2) || (imageWidth / imageHeight > 2);
    }

    // 使用Canvas添加水印
    public static Bitmap addWatermark(Bitmap bitmap, String watermark, int color) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        // Draws onto a new ARGB_8888 bitmap of the same size; the source bitmap is not changed.
        Bitmap resBmp = Bitmap.createBitmap(w, h, config);
        Canvas canvas = new Canvas(resBmp);
        Paint paint = new Paint();

        Typeface typeface = Typeface.create("宋体", Typeface.NORMAL);
        paint.setColor(color);
        paint.setTypeface(typeface);  // 设置字体

        // 字号随图片宽度缩放，最小16
        float fontSize = (float) w / 372 * 16;
        // The size scales with width, so 744 px wide gives 32. 300 px gives about 12.9, which is
        // raised to 16.
        paint.setTextSize(fontSize < 16 ? 16 : fontSize);

        // 绘制原图
        canvas.drawBitmap(bitmap, 0, 0, paint);

        // 绘制水印文本
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // ascent is negative, so descent - ascent is the full line height.
        int fontHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent);

        // 用逗号分割
        String[] textArry = watermark.split(",");

        // The first comma part (the time, in the buildLocation* format) stays whole. Every later
        // part is cut into 16-character lines, so a comma inside an address also starts a new
        // line.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < textArry.length; i++) {
            if (i == 0) {
                texts.add(textArry[i]);
            } else {
                String str = textArry[i];

                addTextChunks(str, texts);
            }
        }

        int j = texts.size();

        // 倒着绘制，则时间在最上方
        for (int i = j - 1; i >= 0; i--) {
            // Entry i has its baseline at h - (j - i) * fontHeight - 5, so the last entry sits
            // lowest. With j=3, fontHeight 40 and h 1000, the baselines are 875, 915 and 955. The
            // text is left-aligned at x=0 and not rotated.
            drawRotatedText(canvas, texts.get(i).trim(),0, h - (j - i) * fontHeight - 5, paint, 0);
        }

        // 恢复画布
        canvas.save();
        canvas.restore();

        return resBmp;
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int rotateDegree){
        // A zero angle or a null bitmap returns the input as it is.
        if(rotateDegree!=0 && bitmap != null){
            Matrix matrix = new Matrix();
            matrix.setRotate(rotateDegree,bitmap.getWidth()/2 ,bitmap.getHeight()/2);
            // createBitmap sizes the result to the rotated bounds, so turning a 400x300 bitmap by
            // 90 degrees gives 300x400. The source is not recycled.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        return bitmap;
    }

}
