/*
 * Loads bitmaps for image URLs through a DiskLruCache on disk and an optional in-memory
 * BitmapLruCacheMgr. openDiskCache keeps one shared DiskLruCache in static fields and reopens it
 * only when a different dbName is asked for. closeCache deletes that cache and clears the shared
 * state. loadBitmap reads or fills a disk entry and decodes it, while loadBitmapFromUri skips the
 * disk cache and downloads into a directory. Most methods log exceptions and return null or do
 * nothing rather than throw.
 */
package com.lorsavio.lib.tool.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.tool.util.DownloadUtil;
import com.lorsavio.lib.tool.util.ImageHelper;
import com.lorsavio.utils.StringUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 图片磁盘缓存
 */
public class BitmapDiskCache {

  /**
   * Together with cacheName, this decides whether openDiskCache can hand back the already open
   * instance.
   */
  private static DiskLruCache diskCache;
  private static String cacheName;

  public static void closeCache(Context context, String dbName) {
    try {
      // 10485760 bytes is 10 × 1024 × 1024, a 10 MB limit, but it only matters when openDiskCache
      // has to open a new instance; a matching dbName returns the existing one.
      DiskLruCache tCache = openDiskCache(context, dbName, 10485760L);
      if (tCache != null) {
        // delete() on a DiskLruCache closes it and removes its files, so every cached image under
        // this name is lost.
        tCache.delete();
      }
      // Clearing both fields makes the next openDiskCache call open a fresh instance even for the
      // same dbName.
      diskCache = null;
      cacheName = null;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The parameter shadows the static field, so only the cache passed in is flushed; null is
   * ignored and an IOException is only logged.
   */
  public static void flushCache(DiskLruCache diskCache) {
    try {
      if (diskCache != null) {
        diskCache.flush();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * 此方法不会切换子线程，所以请勿在UI线程调用
   */
  public static Bitmap loadBitmap(String imageUrl, DiskLruCache diskCache, BitmapLruCacheMgr cacheMgr) {
    if (imageUrl == null) {
      return null;
    }

    Bitmap bitmap = null;
    FileDescriptor fileDescriptor = null;
    FileInputStream fis = null;
    DiskLruCache.Snapshot snapShot = null;
    try {
      // 生成图片URL对应的key
      final String key = StringUtils.toFileName(imageUrl);
      // 读取key对应的缓存

      if (diskCache != null) {
        try {
          // A null snapshot means no committed entry for the key, and a read failure is handled
          // the same way by falling through to download.
          snapShot = diskCache.get(key);
        } catch (IOException e1) {
          e1.printStackTrace();
        }
      }
      if (snapShot == null) {
        // 没有该图片的缓存时，先把图片写入硬盘缓存
        DiskLruCache.Editor editor = null;
        if (diskCache != null) {
          try {
            // edit returns null while another edit of the same key is open, and then the direct
            // network download below is used instead.
            editor = diskCache.edit(key);
          } catch (IOException e1) {
            e1.printStackTrace();
          }
        }
        if (editor != null) {
          OutputStream outputStream = editor.newOutputStream(0);
          if (DownloadUtil.downloadToStream(imageUrl, outputStream)) {
            // commit publishes the entry only after a complete download; abort discards the
            // partial file so it is not read back as an image.
            editor.commit();
          } else {
            editor.abort();
          }
          // 缓存被写入后，再次查找key对应的缓存
          try {
            // editor is non-null only when diskCache was, so this second get never sees a null
            // cache; after an abort it returns null again.
            snapShot = diskCache.get(key);
          } catch (IOException e1) {
            e1.printStackTrace();
          }
        }
      }
      if (snapShot != null) {
        fis = (FileInputStream) snapShot.getInputStream(0);
        fileDescriptor = fis.getFD();
      }

      // 将缓存存储的文件转换成bitmap文件
      if (fileDescriptor != null) {
        // The stream behind the descriptor must stay open until decoding ends, which is why fis is
        // closed only in finally.
        bitmap = ImageHelper.decodeSampledDescriptor(fileDescriptor, 720, 720);
      } else {
        // Reached with no cache, no editor, or a failed cache download; the image is then fetched
        // straight from the network and not stored on disk.
        bitmap = DownloadUtil.downloadBitmap(imageUrl);
      }
      if (bitmap != null && cacheMgr != null) {
        // The memory cache is keyed by the original URL, not by the file-name key used on disk.
        cacheMgr.putBitmap(imageUrl, bitmap);
      }
    } catch (Exception e) {
      e.printStackTrace();
      bitmap = null;
    } finally {
      if (fis != null) {
        try {
          fis.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    return bitmap;
  }

  public static Bitmap loadBitmapFromUri(String imageUrl, String dbName, BitmapLruCacheMgr memoryCache) {
    if (imageUrl == null || dbName == null) {
      return null;
    }

    final String key = StringUtils.toFileName(imageUrl);
    // Both dbName and the file-name key go to downloadUriToDir, and the returned file is decoded
    // at the same 720 by 720 target as loadBitmap.
    Bitmap bitmap = ImageHelper.decodeSampledFile(DownloadUtil.downloadUriToDir(Uri.parse(imageUrl), dbName, key), 720, 720);
    if (bitmap != null && memoryCache != null) {
      memoryCache.putBitmap(imageUrl, bitmap);
    }

    return bitmap;
  }

  private static File getDiskCacheDir(Context context, String uniqueName) {
    try {
      String cachePath;
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        File externalCacheDir = context.getExternalCacheDir();
        // When storage is mounted but no external cache dir is available, null is returned with no
        // fallback to internal storage.
        if (externalCacheDir == null) {
          return null;
        }
        cachePath = externalCacheDir.getPath();
      } else {
        cachePath = context.getCacheDir().getPath();
      }
      // For uniqueName "images" this gives the chosen cache path plus "/images"; the directory
      // itself is created by openDiskCache.
      return new File(cachePath + File.separator + uniqueName);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  // 打开diskCache的方法，保证只拿到一个diskCache的实例
  public static synchronized DiskLruCache openDiskCache(Context context, String dbName, long cacheSize) {
    // 查找diskCache目录，找到后根据是否需要创建就创建，此处调用getDiskCacheDir()方法来获取位置
    try {
      File cacheDir = getDiskCacheDir(context, dbName);
      if (cacheDir == null) {
        return null;
      }
      if (!cacheDir.exists()) {
        cacheDir.mkdirs();
      }
      // 得到版本号，调用getVersionCode()方法
      int versionCode = CommonTools.getVersionCode(context);
      // 检测缓存的dbName是否被更改
      if (!dbName.equals(cacheName) || diskCache == null) {
        // 获取diskCache
        diskCache = DiskLruCache.open(cacheDir, versionCode, 1, cacheSize);
        // Set only after open succeeds, so a failed open leaves both cacheName and the static
        // diskCache as they were.
        cacheName = dbName;
      }
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }

    return diskCache;
  }
}
