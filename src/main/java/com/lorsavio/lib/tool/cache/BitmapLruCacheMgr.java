package com.lorsavio.lib.tool.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory bitmap caches keyed by image path or URL. There is one default cache and any number
 * of named ones (e.g. "Portrait" for user icons), each limited to an eighth of the app's heap and
 * dropping the least recently used bitmaps first.
 */
public class BitmapLruCacheMgr {

    private static final String DEFAULT_NAME = "default";
    private static final Map<String, BitmapLruCacheMgr> instances = new HashMap<>();

    private final LruCache<String, Bitmap> cache;

    private BitmapLruCacheMgr() {
        // Sizes are counted in KB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public static BitmapLruCacheMgr getInstance() {
        return getInstance(DEFAULT_NAME);
    }

    public static synchronized BitmapLruCacheMgr getInstance(String name) {
        BitmapLruCacheMgr mgr = instances.get(name);
        if (mgr == null) {
            mgr = new BitmapLruCacheMgr();
            instances.put(name, mgr);
        }
        return mgr;
    }

    /**
     * A null key or bitmap is ignored.
     */
    public void putBitmap(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            return;
        }
        cache.put(key, bitmap);
    }

    /**
     * @return the cached bitmap, or null
     */
    public Bitmap getBitmap(String key) {
        if (key == null) {
            return null;
        }
        return cache.get(key);
    }

    public void remove(String key) {
        if (key != null) {
            cache.remove(key);
        }
    }

    public void clearCache() {
        cache.evictAll();
    }
}
