package com.lorsavio.lib.component.pickimg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;

/**
 * 本地图片加载: decodes image files from the storage off the main thread, scaled down, and keeps the
 * results in a memory cache. The image view's tag must hold the path it shows; a bitmap that comes
 * back after the view was given another path is not set (list rows are reused).
 */
public class SDCardImageLoader {

    private final ExecutorService executor;
    private final LruCache<String, Bitmap> bitmapCache;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public SDCardImageLoader(ExecutorService executor, LruCache<String, Bitmap> bitmapCache) {
        this.executor = executor;
        this.bitmapCache = bitmapCache;
    }

    /**
     * Shows the image at filePath in imageView, decoded at 1/smallRate of its width and height.
     * A cached bitmap is set at once; else the view is cleared until the file is decoded. A file
     * that cannot be decoded leaves the view empty.
     */
    public void displayImage(final int smallRate, final String filePath, final ImageView imageView) {
        if (filePath == null) {
            imageView.setImageBitmap(null);
            return;
        }
        final String key = filePath + "#" + smallRate;
        Bitmap cached = bitmapCache.get(key);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        imageView.setImageBitmap(null);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = Math.max(1, smallRate);
                final Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
                if (bitmap == null) {
                    return;
                }
                bitmapCache.put(key, bitmap);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (filePath.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }
}
