/*
 * Hands out one ReentrantLock per string key from a single process-wide instance, so callers
 * locking the same key run one at a time while different keys proceed independently.
 */
package com.lorsavio.utils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 按键（一般是图片 URL）分配的锁，使同一图片的加载依次进行。同一个键总得到同一把锁。
 */
public class ImageLockManager {
    private static final ImageLockManager INSTANCE = new ImageLockManager();

    private final ConcurrentHashMap<String, ReentrantLock> locks = new ConcurrentHashMap<>();

    private ImageLockManager() {
    }

    public static ImageLockManager getInstance() {
        return INSTANCE;
    }

    /**
     * key 对应的锁；null 键共用一把锁。
     */
    public ReentrantLock getLock(String key) {
        String k = key == null ? "" : key;
        ReentrantLock lock = locks.get(k);
        if (lock == null) {
            ReentrantLock created = new ReentrantLock();
            // If two threads race, putIfAbsent keeps the first stored lock and both return it.
            lock = locks.putIfAbsent(k, created);
            if (lock == null) {
                lock = created;
            }
        }
        return lock;
    }
}
