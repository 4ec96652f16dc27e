package com.lorsavio.lib.tool.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Size-limited file cache on disk: one or more files per key, the least recently used entries
 * removed first once the size limit is passed. The journal and eviction are done by Glide's disk
 * LRU cache (com.bumptech.glide.disklrucache); this class gives it the stream-based API the image
 * caches use.
 */
public final class DiskLruCache {

    private final com.bumptech.glide.disklrucache.DiskLruCache cache;

    private DiskLruCache(com.bumptech.glide.disklrucache.DiskLruCache cache) {
        this.cache = cache;
    }

    /**
     * Opens the cache in directory, creating it if needed. A different appVersion than the one
     * the cache was written with empties it.
     *
     * @param valueCount number of files per key
     * @param maxSize    size limit in bytes
     */
    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize)
            throws IOException {
        return new DiskLruCache(com.bumptech.glide.disklrucache.DiskLruCache.open(directory, appVersion,
                valueCount, maxSize));
    }

    /**
     * @return the entry for key, or null when there is no complete entry
     */
    public Snapshot get(String key) throws IOException {
        com.bumptech.glide.disklrucache.DiskLruCache.Value value = cache.get(key);
        return value == null ? null : new Snapshot(value);
    }

    /**
     * @return an editor for key, or null while another edit of the same key is in progress
     */
    public Editor edit(String key) throws IOException {
        com.bumptech.glide.disklrucache.DiskLruCache.Editor editor = cache.edit(key);
        return editor == null ? null : new Editor(editor);
    }

    /**
     * Drops the entry for key, if any.
     */
    public boolean remove(String key) throws IOException {
        return cache.remove(key);
    }

    /**
     * Writes pending journal changes to disk.
     */
    public void flush() throws IOException {
        cache.flush();
    }

    /**
     * Closes the cache and deletes its directory with every entry.
     */
    public void delete() throws IOException {
        cache.delete();
    }

    /**
     * A complete entry's files.
     */
    public static final class Snapshot {
        private final com.bumptech.glide.disklrucache.DiskLruCache.Value value;

        private Snapshot(com.bumptech.glide.disklrucache.DiskLruCache.Value value) {
            this.value = value;
        }

        /**
         * Opens the file at index; the caller closes the stream. The stream is a FileInputStream.
         */
        public InputStream getInputStream(int index) throws IOException {
            return new FileInputStream(value.getFile(index));
        }
    }

    /**
     * Writes an entry: fill each file through newOutputStream, then commit, or abort to keep the
     * entry out of the cache.
     */
    public static final class Editor {
        private final com.bumptech.glide.disklrucache.DiskLruCache.Editor editor;

        private Editor(com.bumptech.glide.disklrucache.DiskLruCache.Editor editor) {
            this.editor = editor;
        }

        public OutputStream newOutputStream(int index) throws IOException {
            return new FileOutputStream(editor.getFile(index));
        }

        public void commit() throws IOException {
            editor.commit();
        }

        public void abort() throws IOException {
            editor.abort();
        }
    }
}
