/*
 * Shows a list of image paths as swipeable, zoomable full-screen pages, with a page counter. The
 * static launchers pack the paths into a DataInfo extra along with the delete, download and
 * path-type flags. onCreate reads these extras, fills photoViews with one null placeholder per
 * path, and calls initViews, which builds the pager through showPage. imagePaths and photoViews
 * are kept index-aligned, and currentIndex, which onPageSelected updates, selects the entry that
 * deleteCurrentImage removes. Deleted paths go back to the caller as the activity result, and a
 * long press can save the current image into the public Pictures directory.
 */
package com.lorsavio.lib.component.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.chrisbanes.photoview.PhotoView;
import com.github.piasy.biv.BigImageViewer;
import com.github.piasy.biv.loader.glide.GlideImageLoader;
import com.github.piasy.biv.view.BigImageView;
import com.lorsavio.base.bean.DataInfo;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.component.R;
import com.lorsavio.lib.component.view.ContextMenuView;
import com.lorsavio.lib.component.view.HackyViewPager;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.cache.BitmapDiskCache;
import com.lorsavio.lib.tool.cache.BitmapLruCacheMgr;
import com.lorsavio.lib.tool.cache.DiskLruCache;
import com.lorsavio.lib.tool.util.DownloadUtil;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.FileUtil;
import com.lorsavio.utils.StringUtils;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 可缩放大图查看器
 *
 */
public class ZoomableImgShowActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    /*
     * 缓存 page
     */
    private ArrayList<BigImageView> photoViews = new ArrayList<>();
    /**
     * Self-reference used by the anonymous listeners and the adapter, where a bare this would mean
     * the inner object.
     */
    private ZoomableImgShowActivity activity = this;
    private HackyViewPager pager;
    private TextView countText;
    private DiskLruCache diskCache;
    private List<String> imagePaths = new ArrayList<>();

    //入口路径类型 1、表示远端路径，2、表示本地路径
    private int pathType;
    /**
     * Read from the intent, but forced to false in onCreate when pathType is 1.
     */
    private boolean canDelete;
    private boolean canDownload;
    /**
     * Zero-based index of the visible page, kept in sync by onPageSelected and clamped after a
     * delete.
     */
    private int currentIndex = 0;
    private Set<BitmapWorkerTask> taskCollection = new HashSet<>();
    /**
     * Paths removed in this session, in deletion order; returned as RESULT_DATA when the activity
     * finishes.
     */
    private ArrayList<String> deletedPaths = new ArrayList<>();

    /**
     * Builds the intent without launching it and always marks the paths as local (pathType 2).
     */
    public static Intent createIntent(Context context, List<String> imgPaths, int defaultShowNum, boolean canDelete) {
        Intent intent = new Intent(context, ZoomableImgShowActivity.class);
        DataInfo dataInfo = new DataInfo();
        dataInfo.setList(imgPaths);
        intent.putExtra("imgpaths", dataInfo);
        intent.putExtra("defaultShowNum", defaultShowNum);
        intent.putExtra("EXTRAKEY_CANDELETE", canDelete);
        intent.putExtra("pathType", 2);
        return intent;
    }

    /**
     * 启动可缩放大图查看器
     */
    public static void startViewer(Activity activity, List<File> imgPaths, int defaultShowNum, boolean canDelete) {
        if (imgPaths != null && !imgPaths.isEmpty()) {
            Intent intent = new Intent(activity, ZoomableImgShowActivity.class);
            List<String> paths = new ArrayList<>();
            for (File img : imgPaths) {
                paths.add(img.getPath());
            }
            DataInfo dataInfo = new DataInfo();
            dataInfo.setList(paths);
            intent.putExtra("imgpaths", dataInfo);
            intent.putExtra("defaultShowNum", defaultShowNum);
            intent.putExtra("EXTRAKEY_CANDELETE", canDelete);
            try {
                // Only a deleting viewer is started for a result, with the fixed request code
                // 8888, because a result is produced only when something was deleted.
                if (canDelete) {
                    activity.startActivityForResult(intent, 8888);
                } else {
                    activity.startActivity(intent);
                }
            } catch (Exception e) {
                // A failed launch is only printed and the caller is not told.
                e.printStackTrace();
            }
        }
    }

    /**
     * 启动可缩放大图查看器
     */
    public static void startViewerForResult(Activity activity, List<String> imgPaths, int defaultShowNum, boolean canDelete, Integer requestCode, int pathType) {
        // Same as the download variant with saving turned off.
        startViewerWithDownload(activity, imgPaths, defaultShowNum, canDelete, requestCode, pathType, false);
    }

    /**
     * 启动可缩放大图查看器
     */
    public static void startViewerWithDownload(Activity activity, List<String> imgPaths, int defaultShowNum, boolean canDelete, Integer requestCode, int pathType, boolean canDownload) {
        // A null or empty path list silently launches nothing.
        if (imgPaths != null && !imgPaths.isEmpty()) {
            Intent intent = new Intent(activity, ZoomableImgShowActivity.class);
            DataInfo dataInfo = new DataInfo();
            dataInfo.setList(imgPaths);
            intent.putExtra("imgpaths", dataInfo);
            intent.putExtra("defaultShowNum", defaultShowNum);
            intent.putExtra("EXTRAKEY_CANDELETE", canDelete);
            intent.putExtra("pathType", pathType);
            intent.putExtra("EXTRAKEY_CANDOWNLOAD", canDownload);
            try {
                if (canDelete) {
                    // A null requestCode falls back to 8888. A remote viewer (pathType 1) is still
                    // launched for a result here, even though onCreate will turn deletion off.
                    activity.startActivityForResult(intent, requestCode == null ? 8888 : requestCode);
                } else {
                    activity.startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs canDelete and imagePaths set first, so onCreate calls it only after reading the
     * extras.
     */
    private void initViews() {
        pager = findViewById(R.id.viewPager);
        countText = findViewById(R.id.content_imagecount);
        ImageView btnDelete = findViewById(R.id.btn_delete);
        if (canDelete) {
            btnDelete.setVisibility(View.VISIBLE);
        }
        pager.addOnPageChangeListener(activity);
        // 显示当前页面
        int defaultShowNum = getIntent().getIntExtra("defaultShowNum", 0);
        showPage(defaultShowNum);

        // DebouncedClickListener drops rapid repeat taps, and the confirm dialog runs the delete
        // only after the user agrees.
        btnDelete.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                CommonTools.showPromptDialogWithConfirm(activity, "确认删除图片?", null, new Runnable() {
                    @Override
                    public void run() {
                        deleteCurrentImage();
                    }
                });
            }
        });
    }

    /**
     * Removes the file on disk and the entries at currentIndex from both aligned lists, then
     * clamps the index. For example, deleting index 2 of 3 leaves a size of 2, so the index
     * becomes 1. Deleting the only image gives -1, which is raised to 0, and the empty list then
     * finishes the activity.
     */
    private void deleteCurrentImage() {
        String currentPath = imagePaths.get(currentIndex);
        deletedPaths.add(currentPath);
        FileUtil.deleteFile(new File(currentPath));
        imagePaths.remove(currentIndex);
        photoViews.remove(currentIndex);
        if (currentIndex > imagePaths.size() - 1) {
            currentIndex = imagePaths.size() - 1;
        }
        if (currentIndex < 0) {
            currentIndex = 0;
        }
        if (imagePaths.isEmpty()) {
            finishWithAnimation();
        } else {
            // A new adapter is set so that the pager rebuilds its pages from the shortened lists.
            showPage(currentIndex);
        }
    }

    /**
     * 加载图片的任务类。
     */
    private static class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * 图片的URL地址
         */
        private String imageUrl;
        private SoftReference<PhotoView> photoViewReference;
        private Set<BitmapWorkerTask> taskCollection;
        private BitmapLruCacheMgr mImgCacheMgr;
        private DiskLruCache mDiskLruCache;

        private BitmapWorkerTask(BitmapLruCacheMgr imgCacheMgr, DiskLruCache diskCache, Set<BitmapWorkerTask> taskCollection, PhotoView imageView) {
            this.mImgCacheMgr = imgCacheMgr;
            this.mDiskLruCache = diskCache;
            this.taskCollection = taskCollection;
            photoViewReference = new SoftReference<PhotoView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // The URL is saved so onPostExecute can match it against the view's tag.
            imageUrl = params[0];
            Bitmap bitmap = BitmapDiskCache.loadBitmap(params[0], mDiskLruCache, mImgCacheMgr);
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // 根据Tag找到相应的ImageView控件，将加载好的图片显示出来。
            if (photoViewReference != null) {
                PhotoView imageView = photoViewReference.get();
                if (imageView != null && bitmap != null) {
                    // The bitmap is applied only if the view's tag still equals this URL, so a
                    // late result cannot overwrite a view that now shows a different image.
                    if (imageUrl != null && imageUrl.equals(imageView.getTag())) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }
            // The task removes itself from the shared set once finished, so onDestroy only cancels
            // tasks that are still pending.
            taskCollection.remove(this);
        }
    }


    /**
     * pathType 2 treats the path as a filesystem path and wraps it in a file URI; any other value
     * parses it as a URI string.
     */
    private void loadImage(final BigImageView bigImageView, final String path) {
        if (pathType == 2) {
            //本地路径
            bigImageView.showImage(Uri.fromFile(new File(path)));
        } else {
            bigImageView.showImage(Uri.parse(path));
        }
        // The long-press save menu is attached only when the launcher allowed downloading.
        if (canDownload) {
            bigImageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showContextMenu(path);
                    return true;
                }
            });
        }
    }

    private class MyAdapter extends PagerAdapter {
        @Override
        public void destroyItem(@NonNull ViewGroup container, int position,
                                @NonNull Object object) {
            // The bounds check matters because photoViews shrinks after a delete, so the pager may
            // ask to destroy a position that no longer exists.
            if (position >= 0 && position < photoViews.size()) {
                container.removeView(photoViews.get(position));
            }
        }

        @Override
        public int getCount() {
            // The page count comes from imagePaths, which is why photoViews must have the same
            // length.
            return imagePaths.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            final BigImageView bigImageView = new BigImageView(activity);
            try {
                loadImage(bigImageView, imagePaths.get(position));
                // Removes the placeholder or old view at this position and inserts the new one
                // there, keeping the lists aligned. If anything here throws, the error is only
                // printed and the view is still returned.
                photoViews.remove(position);
                photoViews.add(position, bigImageView);
                container.addView(bigImageView);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bigImageView;
        }

        @Override
        public boolean isViewFromObject(@NonNull View arg0, @NonNull Object arg1) {
            // Each page's key object is the view itself, as returned by instantiateItem.
            return arg0 == arg1;
        }
    }

    private void updateCounter() {
        // Converts the zero-based index to one-based, so index 0 of 3 shows "1/3".
        String counterContent = (currentIndex + 1) + "/" + imagePaths.size();
        countText.setText(counterContent);
    }

    /**
     * Broadcasts a media scan so that a saved image appears in gallery apps.
     */
    private void scanMediaFile(File file) {
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(Uri.fromFile(file));
        sendBroadcast(scanIntent);
    }

    /**
     * Replaces the adapter every time it is called, then jumps to the position without animation.
     * The counter is set directly from position, because onPageSelected may not have updated
     * currentIndex yet.
     */
    private void showPage(int position) {
        int totalNum = imagePaths.size();
        MyAdapter adapter = new MyAdapter();
        pager.setAdapter(adapter);
        pager.setCurrentItem(position, false); // 设置当前显示的图片
        countText.setText((position + 1) + "/" + totalNum);
    }

    /**
     * The menu has a single entry, so any click saves the image given in path.
     */
    private void showContextMenu(final String path) {
        ContextMenuView menu = new ContextMenuView(this);
        menu.setTitle(null);
        menu.addItem("保存图片");
        menu.setOnMenuItemClickListener(new ContextMenuView.OnMenuItemClickListener() {
            @Override
            public void action(int which, String item) {
                File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                if (picturesDir != null) {
                    String folderName = getString(R.string.app_name);
                    // A generated GUID names the file, which stops repeated saves from overwriting
                    // each other.
                    final File fileNew = new File(picturesDir.getPath() + File.separator + folderName + File.separator + StringUtils.generateGuid() + ".jpg");
                    if (pathType == 2) {
                        FileUtil.copyFile(new File(path), fileNew);
                        // Whether the target file now exists is the only check for success.
                        if (fileNew.exists()) {
                            scanMediaFile(fileNew);
                            showWarningToast("图片已保存到" + fileNew.getPath());
                        } else {
                            showWarningToast("图片保存失败，请重试");
                        }
                    } else {
                        showProgress("保存图片中...");
                        // The remote download runs on a background thread. The dialog, scan and
                        // toast are then sent back to the UI thread with runOnUiThread.
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                DownloadUtil.downloadToFile(path, fileNew);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissProgressDialog();
                                        if (fileNew.exists()) {
                                            scanMediaFile(fileNew);
                                            showWarningToast("图片已保存到" + fileNew.getPath());
                                        } else {
                                            showWarningToast("图片保存失败，请重试");
                                        }
                                    }
                                });
                            }
                        });
                    }
                } else {
                    showErrorToast("请检查SD卡");
                }
            }
        });
        menu.show(this);
    }

    /**
     * The result is set only when at least one image was deleted; otherwise the caller gets the
     * default result with no data.
     */
    @Override
    public void finishWithAnimation() {
        if (!deletedPaths.isEmpty()) {
            Intent data = new Intent();
            data.putExtra("RESULT_ISDELETE", true);
            data.putStringArrayListExtra("RESULT_DATA", deletedPaths);
            setResult(RESULT_OK, data);
        }
        super.finishWithAnimation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.zoomable_gallary_layout);
        //初始化图片缓存类
        try {
            // Called only for its side effect of creating the shared memory cache instance.
            BitmapLruCacheMgr.getInstance();
            // 10485760 bytes is a 10 MiB limit for the disk cache. Failures in this block are only
            // printed, so diskCache can remain null.
            diskCache = BitmapDiskCache.openDiskCache(this, "zoomableImg",
                    10485760L);
            BigImageViewer.initialize(GlideImageLoader.with(getApplicationContext()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing pathType defaults to 2, matching the launchers that do not set it.
        pathType = getIntent().getIntExtra("pathType", 2);
        canDelete = getIntent().getBooleanExtra("EXTRAKEY_CANDELETE", false);
        canDownload = getIntent().getBooleanExtra("EXTRAKEY_CANDOWNLOAD", false);
        if (pathType == 1) { //远程路径默认不能编辑
            canDelete = false;
        }
        // If the extra is missing, imagePaths stays the empty list from the field initializer, and
        // the viewer shows an error and closes.
        DataInfo dataInfo = getIntent().getParcelableExtra("imgpaths");
        if (dataInfo != null) {
            imagePaths = (List<String>) dataInfo.getList();
        }
        // 初始化视图
        if (imagePaths != null && !imagePaths.isEmpty()) {
            // One null slot per path, so that instantiateItem's remove and add at any valid
            // position keep the indexes aligned.
            for (String path : imagePaths) {
                photoViews.add(null);
            }
            initViews();
        } else {
            CommonTools.showErrorToast(this, "无展示图片！");
            finishWithAnimation();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 取消所有正在下载或等待下载的任务
        if (taskCollection != null) {
            for (BitmapWorkerTask task : taskCollection) {
                // Passing false does not interrupt a running load; a cancelled task's
                // onPostExecute is skipped, so its bitmap is never shown.
                task.cancel(false);
            }
        }
    }

    @Override
    public void onPageSelected(int arg0) {
        DebugLog.logInfo("ZoomableImgShowActivity", "onPageSelected:" + arg0);
        // Keeps the delete target and the counter tied to the page the user landed on.
        this.currentIndex = arg0;
        updateCounter();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Flushes pending disk-cache writes whenever the screen leaves the foreground.
        BitmapDiskCache.flushCache(diskCache);
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }
}
