/*
 * Lists image folders, one row each. A row shows the folder's first image, loaded through an
 * SDCardImageLoader, and a title built from the last segment of the folder's path followed by its
 * file count. A single loader, made from ImageLoaderConfig's executor and bitmap cache, is created
 * per adapter and shared by every row it binds.
 */
package com.lorsavio.lib.component.pickimg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsavio.lib.component.R;

import java.io.File;
import java.util.ArrayList;

/**
 * 类说明：相册Adapter
 */
public class PhotoAlbumLVAdapter extends BaseAdapter {
	private SDCardImageLoader imageLoader = null;
	private Context context;
	private ArrayList<ImageFolderItem> albums; // 相册对象集合

	public PhotoAlbumLVAdapter(Context context, ArrayList<ImageFolderItem> albums) {
		this.context = context;
		this.albums = albums;

		// The loader is built once here rather than per row, so all rows share one executor and
		// one bitmap cache.
		imageLoader = new SDCardImageLoader(
				ImageLoaderConfig.createExecutor(),
				ImageLoaderConfig.createBitmapCache());
	}

	private String getAlbumTitle(ImageFolderItem item) {
		// 取path的最后一部分作为标题
		String title = "";
		String path = item.getPathName();
		// For example, the path "/sdcard/DCIM/Camera" with 12 files gives "Camera(12)". If the
		// path has no separator, lastIndexOf returns -1, the substring starts at 0, and the whole
		// path becomes the title.
		title = path.substring(path.lastIndexOf(File.separator) + 1);
		title += "(" + item.getFileCount() + ")"; // 标题后面跟上文件数目
		return title;
	}

	@Override
	public int getCount() {
		// A null folder list yields zero rows instead of throwing.
		return albums == null ? 0 : albums.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	/**
	 * 得到一个View
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.photo_album_lv_item, null);
            holder.firstImageIV = (ImageView) convertView .findViewById(R.id.select_img_gridView_img);
            holder.pathNameTV = (TextView) convertView .findViewById(R.id.select_img_gridView_path);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The path is looked up on every bind, because recycled rows must show the current
		// folder's image and not an earlier one.
		String path = albums.get(position).getFirstImagePath();
		holder.firstImageIV.setTag(path);
		imageLoader.displayImage(4, path, holder.firstImageIV);
		holder.pathNameTV.setText(getAlbumTitle(albums.get(position)));
		return convertView;
	}

	private class ViewHolder {
		TextView pathNameTV;
        ImageView firstImageIV;
	}
}
