package com.lorsavio.lib.component.pickimg;

import android.graphics.Bitmap;
import android.util.LruCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The thread pool and the memory cache an SDCardImageLoader works with.
 */
public final class ImageLoaderConfig {

    private ImageLoaderConfig() {
    }

    /**
     * One decoding thread per processor, at least two.
     */
    public static ExecutorService createExecutor() {
        int threads = Math.max(2, Runtime.getRuntime().availableProcessors());
        return Executors.newFixedThreadPool(threads);
    }

    /**
     * A bitmap cache taking an eighth of the memory the VM may use, counted in bytes.
     */
    public static LruCache<String, Bitmap> createBitmapCache() {
        int maxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        return new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }
}
