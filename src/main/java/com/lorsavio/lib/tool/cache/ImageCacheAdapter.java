/*
 * Adapter base whose AsyncTask workers load each item's bitmap from disk cache or network off the
 * UI thread. When a worker finishes, it sets the bitmap on the ImageView in containerView tagged
 * with the same URL.
 */
package com.lorsavio.lib.tool.cache;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lorsavio.lib.tool.R;

import java.util.Set;

public abstract class ImageCacheAdapter<T> extends BaseAdapter {

  private BitmapLruCacheMgr memoryCache;
  private DiskLruCache diskCache;
  private View containerView;

  private Set<BitmapWorkerTask> workerTasks;

  private void markTagDone(ImageView tImageView) {
    tImageView.setTag(R.id.tag_imageview_done, Boolean.TRUE);
  }

  private class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

    private String imageUrl;

    @Override
    protected Bitmap doInBackground(String... params) {
      imageUrl = params[0];
      Bitmap bitmap = BitmapDiskCache.loadBitmap(imageUrl, diskCache, memoryCache);
      return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
      super.onPostExecute(bitmap);
      // The lookup matches the view's plain tag against the URL, so a view retagged for another
      // item is skipped.
      ImageView tImageView = (ImageView) containerView.findViewWithTag(imageUrl);
      if (tImageView != null && bitmap != null) {
        tImageView.setImageBitmap(bitmap);
        markTagDone(tImageView);
      }
      workerTasks.remove(this);
    }

  }

}
