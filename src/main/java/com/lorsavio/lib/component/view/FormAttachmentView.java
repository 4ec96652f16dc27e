/*
 * Shows a vertical list of attachments. Each row is a JSONObject read through the configurable
 * nameKey and idKey, and a files map links each file name to its local File. In edit mode, the add
 * icon asks for storage permission and then opens an image picker or a file chooser with
 * requestCode. The host activity must pass its result to handleActivityResult, which checks each
 * path in addSelectedFile and appends it through addFile. In read-only mode, tapping a row builds
 * a download URL from the row's id and name. The file is downloaded into a per-package folder
 * under the public Downloads directory unless it is already there, and is then opened with an
 * external app. nameKey and idKey are read whenever rows are bound or added.
 */
package com.lorsavio.lib.component.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.click.CompletionCallback;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.component.R;
import com.lorsavio.lib.component.activity.CommonTakeImgActivity;
import com.lorsavio.lib.component.activity.FileExplorerActivity;
import com.lorsavio.lib.component.pickimg.ImageCaptureMgr;
import com.lorsavio.lib.component.pickimg.PhotoWallActivity;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.util.DownloadUtil;
import com.lorsavio.lib.tool.util.FileOpenUtils;
import com.lorsavio.lib.tool.util.PermissionUtil;
import com.lorsavio.lib.tool.util.UriUtil;

import pub.devrel.easypermissions.EasyPermissions;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 表单附件视图组件，提供添加和显示附件列表的功能。
 * <p>支持两种模式：普通模式（可添加/删除）和只读模式（仅查看/下载）。
 * 可配置最大附件数量、仅图片选择等。
 */
public class FormAttachmentView extends LinearLayout {
	/**
	 * Used for toasts, dialogs and inflation; the picker, download and open paths cast it to
	 * Activity to start activities and to post back to the UI thread.
	 */
	private Context context;
	
	private TextView label;
	private View addIcon;
	private RecyclerView recyclerView;
	
	/**
	 * Wraps the same dataList instance, so every change to dataList is followed by
	 * notifyDataSetChanged for the list to refresh.
	 */
	private CommonAdapter<JSONObject> adapter;
	
	/**
	 * Rows added locally hold only nameKey; rows passed to setDataList keep whatever fields they
	 * came with, including idKey.
	 */
	private List<JSONObject> dataList = new ArrayList<>();

	/**
	 * Both pickers and the camera share this code, so handleActivityResult tells the results apart
	 * by onlySelectImg and useSystemPicker, not by code.
	 */
	private int requestCode;						// 选择文件 和 打开文件界面的requestCode

	/**
	 * A null value marks a row loaded by setDataList that has no local file; the key set is what
	 * blocks picking a second file with the same name.
	 */
	private HashMap<String, File> files = new HashMap<>();	// 选择的附件

	private int maxCount;							// 最大附件数量（0为无限制）
	
	private boolean onlySelectImg;					// 只选择图片
	
	private String idKey;							// 附件id，用于下载时使用
	
	/**
	 * Key under which each row stores its display name; removeItem also uses it to drop the
	 * matching entry from files.
	 */
	private String nameKey;
	
	private boolean readOnly;						// 是否为只读模式（仅查看/下载，不可添加/删除）

	/**
	 * Set just before a picker launches, so the next result is read as a content Uri when true or
	 * as a path extra when false.
	 */
	private boolean useSystemPicker;				// 标记是否使用系统文件选择器（否则使用自定义文件浏览器）

	/**
	 * Run after each successful addFile, so once per file when several images come back together.
	 */
	private Runnable addListener;

	private boolean forceH5formWorkflow;			// 是否强制使用H5表单下载
	
	/**
	 * 构造函数，使用默认样式创建附件视图。
	 *
	 * @param context 上下文
	 */
	public FormAttachmentView(Context context) {
		this(context, null);
	}

	/**
	 * 构造函数，从XML属性创建附件视图。
	 *
	 * @param context 上下文
	 * @param attrs   XML属性集合
	 */
	public FormAttachmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews();
	}
	
	/**
	 * 初始化视图组件。
	 * <p>inflate布局、设置标签TextView、添加按钮、RecyclerView（垂直方向）。
	 * 配置添加按钮的点击事件（权限检查、选择文件或图片）。
	 * 配置RecyclerView的适配器（显示文件名，支持删除或下载）。
	 */
	private void initViews() {
		LayoutInflater.from(context).inflate(R.layout.form_attachmentview_layout, this, true);
		label = findViewById(R.id.item_label);
		addIcon = findViewById(R.id.item_addicon);
		
		recyclerView = findViewById(R.id.recyclerView);  // 垂直方向排列
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(linearLayoutManager);
		DividerItemDecoration itemDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
		recyclerView.addItemDecoration(itemDecoration);
		
		// The guards run in order: read-only, count limit, then permission. A picker only starts
		// inside the permission callback, and only if the permission is actually held after the
		// request.
		addIcon.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				// 只读模式下不允许添加
				if(readOnly){
					return;
				}
				// 检查附件数量限制
				if(maxCount > 0 && dataList.size() >= maxCount){
					// With maxCount 3 and three rows, 3 >= 3 shows an error toast and nothing
					// opens; maxCount 0 skips this check entirely.
					CommonTools.showErrorToast(context, "\u6700\u591a\u53ef\u6dfb\u52a0" + maxCount + "\u4e2a\u9644\u4ef6\uff01");
					return;
				}
				if(context instanceof Activity){
					PermissionUtil.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, "\u5b58\u50a8\u6743\u9650\u88ab\u7981\u6b62\u5f71\u54cd\u7a0b\u5e8f\u6b63\u5e38\u4f7f\u7528,\u662f\u5426\u7533\u8bf7", new Runnable() {
						@Override
						public void run() {
							if(EasyPermissions.hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
								if(onlySelectImg){
									showImagePicker((Activity) context);
									return;
								}
								// 尝试使用系统文件选择器，失败则使用自定义文件浏览器
								try {
									// If no activity handles ACTION_GET_CONTENT,
									// startActivityForResult throws. The catch then clears the
									// flag and opens FileExplorerActivity with the same
									// requestCode.
									useSystemPicker = true;
									Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
									intent.setType("*/*");
									intent.addCategory(Intent.CATEGORY_OPENABLE);
									((Activity) context).startActivityForResult(intent, requestCode);
								}
								catch (Exception e){
									e.printStackTrace();
									useSystemPicker = false;
									Intent intent = new Intent(context, FileExplorerActivity.class);
									((Activity) context).startActivityForResult(intent, requestCode);
								}
							}
						}
					});
				}
			}
		});
		
		// Binds each row: the name comes from nameKey, and the id from idKey is null for locally
		// added rows. Read-only rows hide the delete icon, show the second icon and open the
		// attachment on tap; editable rows show a delete icon behind a confirmation dialog.
		adapter = new CommonAdapter<JSONObject>(context, R.layout.item_simple_content2, dataList) {
			@Override
			protected void convert(ViewHolder holder, final JSONObject obj, final int position) {
				TextView contentView = (TextView) holder.getView(R.id.item_content);
				View itemIcon = holder.getView(R.id.item_icon);
				View item_icon2 = holder.getView(R.id.item_icon2);
				final String id = obj.getString(idKey);
				final String name = obj.getString(nameKey);
				contentView.setText(name);
				if(readOnly){
					itemIcon.setVisibility(View.INVISIBLE);
					item_icon2.setVisibility(View.VISIBLE);
					holder.getConvertView().setOnClickListener(new DebouncedClickListener() {
						@Override
						public void onNoDoubleClick(View view) {
							// Uses the id and name captured at bind time: the H5 form URL uses
							// only the id, while the OSS URL uses both id and name.
							String downloadUrl = forceH5formWorkflow ? DownloadUtil.getH5FormFileUrl(id) : DownloadUtil.getOssDownloadUrl(id, name);
							openAttachment(downloadUrl, name);
						}
					});
				}
				else{
					itemIcon.setVisibility(View.VISIBLE);
					item_icon2.setVisibility(View.GONE);
					itemIcon.setOnClickListener(new DebouncedClickListener() {
						@Override
						public void onNoDoubleClick(View v) {
							CommonTools.showPromptDialogWithConfirm(context, "\u662f\u5426\u786e\u8ba4\u5220\u9664\uff1f",null, new Runnable() {
								@Override
								public void run() {
									// Removes the row at the position captured when this row was
									// last bound.
									removeItem(position);
								}
							});
						}
					});
				}
			}
		};
		recyclerView.setAdapter(adapter);
		
	}
	
	/**
	 * 删除指定位置的附件项。
	 * <p>从数据列表和文件映射中移除，通知适配器更新。
	 *
	 * @param pos 要删除项的位置索引
	 */
	private void removeItem(int pos){
		JSONObject item = dataList.remove(pos);
		if(item != null){
			// Dropping the name from files lets a file with that name be picked again.
			files.remove(item.getString(nameKey));
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * 设置选择附件的请求码。
	 * <p>用于startActivityForResult的requestCode参数。
	 *
	 * @param requestCode 请求码
	 */
	public void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}
	
	/**
	 * 设置最大附件数量。
	 * <p>设置为0表示无数量限制。
	 *
	 * @param maxCount 最大附件数量
	 */
	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}
	
	/**
	 * 设置是否只选择图片。
	 * <p>为true时使用图片选择器，为false时使用文件选择器。
	 *
	 * @param onlySelectImg 是否只选择图片
	 */
	public void setOnlySelectImg(boolean onlySelectImg) {
		this.onlySelectImg = onlySelectImg;
	}
	
	/**
	 * 设置是否强制使用H5表单工作流下载方式。
	 * <p>为true时使用H5表单的下载URL，为false时使用OSS下载URL。
	 *
	 * @param forceH5formWorkflow 是否强制使用H5表单工作流
	 */
	public void setForceH5formWorkflow(boolean forceH5formWorkflow) {
		this.forceH5formWorkflow = forceH5formWorkflow;
	}

	/**
	 * 设置是否为只读模式。
	 * <p>只读模式下：
	 * <ul>
	 *   <li>显示标签，隐藏添加按钮</li>
	 *   <li>不可删除</li>
	 *   <li>点击可下载/查看</li>
	 * </ul>
	 * 普通模式下显示添加按钮和删除按钮。
	 *
	 * @param readOnly 是否为只读模式
	 */
	public void setReadOnly(boolean readOnly){
		// convert reads readOnly at bind time, so existing rows switch their icons and tap
		// behaviour the next time they are bound.
		this.readOnly = readOnly;
		if(readOnly){
			label.setVisibility(VISIBLE);
			addIcon.setVisibility(GONE);
		}
		else{
			label.setVisibility(GONE);
			addIcon.setVisibility(VISIBLE);
		}
	}
	
	/**
	 * 打开指定附件文件。
	 * <p>步骤：
	 * 1. 检查存储权限
	 * 2. 检查本地是否已下载
	 * 3. 未下载则先下载到本地
	 * 4. 使用FileOpenUtils打开文件
	 *
	 * @param url       附件的下载URL
	 * @param fileName  文件名
	 */
	private void openAttachment(final String url, final String fileName){
		final Activity activity = (Activity) context;
		PermissionUtil.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, "\u5b58\u50a8\u6743\u9650\u88ab\u7981\u6b62\u5f71\u54cd\u7a0b\u5e8f\u6b63\u5e38\u4f7f\u7528,\u662f\u5426\u7533\u8bf7", new Runnable() {
			@Override
			public void run() {
				if(EasyPermissions.hasPermissions(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
					File file;
					// Target is Downloads/<package>/<name>; for example, report.pdf in package
					// com.example.app resolves to Downloads/com.example.app/report.pdf.
					File sdPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
					if(sdPath != null){
						String packageName = activity.getPackageName();
						File folder = new File(sdPath.getPath() + File.separator + packageName);
						file = new File(sdPath.getPath() + File.separator + packageName + File.separator + fileName);
						// fileName comes from the row data, so the resolved path is checked to lie
						// under the package folder. A name such as ../x resolves outside it and is
						// rejected with a toast before any download.
						if(!isInsideFolder(folder, file)){
							CommonTools.showErrorToast(context, "\u6587\u4ef6\u4e0b\u8f7d\u5931\u8d25\uff01");
							return;
						}
						// A file already at that path is opened as is. Otherwise it is downloaded
						// first and opened only from onCompleted; onError does nothing beyond
						// downloadFile's own toast.
						if(file.exists()){
							openFileWithApp(file);
						}
						else{
							downloadFile(url, file, new CompletionCallback() {
								@Override
								public void onCompleted() {
									openFileWithApp(file);
								}

								@Override
								public void onError() {
								}
							});
						}
					}
					else{
						CommonTools.showErrorToast(context, "SD\u5361\u4e0d\u53ef\u7528\uff01");
					}
				}
			}
		});
	}

	/**
	 * 判断文件是否位于指定目录之内。
	 *
	 * @param folder 目录
	 * @param file   文件
	 * @return 位于目录之内时返回true
	 */
	private static boolean isInsideFolder(File folder, File file){
		try {
			// The trailing separator stops /d/pkg from matching /d/pkg2/x. Canonical paths resolve
			// .., so /d/pkg/../x becomes /d/x and fails; an empty name resolves to /d/pkg itself
			// and also fails. An IOException counts as outside.
			String folderPath = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(folderPath);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 处理从文件选择器或图片选择器返回的结果。
	 * <p>支持两种选择方式：
	 * 1. 图片选择器：从列表中批量添加
	 * 2. 文件选择器：添加单个文件
	 *
	 * @param requestCode 请求码，需与setRequestCode设置的值一致
	 * @param resultCode  结果码
	 * @param data        返回的Intent数据
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data){
		// All three conditions must hold; cancelled results and other request codes are ignored
		// without a toast.
		if(requestCode == this.requestCode && resultCode == Activity.RESULT_OK && data != null){
			if(onlySelectImg){
				// In image mode, the result is read as the RESULT_DATA path list. Each path goes
				// through addSelectedFile on its own, so one bad path shows a toast but the rest
				// are still added.
				List<String> list = data.getStringArrayListExtra("RESULT_DATA");
				if(list == null || list.isEmpty()){
					return;
				}
				for (String s : list) {
					addSelectedFile(s);
				}
			}
			else{
				if(useSystemPicker){
					// The content Uri is turned into a filesystem path. A null Uri, an exception
					// or an empty path each fall back to reselectFile.
					Uri uri = data.getData();
					if (uri != null) {
						String path = null;
						try {
							path = UriUtil.getFilePath(context, uri);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (TextUtils.isEmpty(path)) {
							reselectFile();
						} else {
							addSelectedFile(path);
						}
					}
					else{
						reselectFile();
					}
					return;
				}
				// The custom browser returns a plain path; a missing extra gives null, which
				// addSelectedFile rejects with a toast.
				String filePath = data.getStringExtra("RESULT_SELECTFILEPATH");
				addSelectedFile(filePath);
			}
		}
	}

	/**
	 * 重新选择文件。
	 * <p>当系统文件选择器返回的文件路径无效时，使用自定义文件浏览器重新选择。
	 */
	private void reselectFile(){
		CommonTools.showErrorToast(context, "\u6587\u4ef6\u9009\u62e9\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\uff01");
		// Clearing the flag routes the next result for this code to the RESULT_SELECTFILEPATH
		// branch.
		useSystemPicker = false;
		Intent intent = new Intent(context, FileExplorerActivity.class);
		((Activity) context).startActivityForResult(intent, requestCode);
	}

	/**
	 * 添加选中的文件到附件列表。
	 * <p>检查文件有效性、重复性、大小限制（最大20MB）。
	 *
	 * @param filePath 文件路径
	 */
	private void addSelectedFile(String filePath){
		// The checks run in order: empty path, existence, duplicate name, then size. Only a file
		// that passes all four reaches addFile.
		if(TextUtils.isEmpty(filePath)){
			CommonTools.showErrorToast(context, "\u9009\u62e9\u7684\u6587\u4ef6\u4e0d\u5b58\u5728\uff01");
			return;
		}
		File file = new File(filePath);
		if(!file.exists()){
			CommonTools.showErrorToast(context, "\u9009\u62e9\u7684\u6587\u4ef6\u4e0d\u5b58\u5728\uff01");
			return;
		}
		String fileName = file.getName();
		// Duplicates are matched by name only: two a.pdf files from different folders collide, and
		// names loaded through setDataList count too.
		if(files.containsKey(fileName)){
			CommonTools.showErrorToast(context, "\u4e0d\u53ef\u9009\u62e9\u76f8\u540c\u540d\u79f0\u7684\u6587\u4ef6\uff01");
			return;
		}
		// The limit is 20 * 1024 * 1024 = 20,971,520 bytes; a file of exactly that size is
		// accepted, and one byte more is rejected.
		if(file.length() > 20 * 1024 * 1024){
			CommonTools.showErrorToast(context, "\u6587\u4ef6\u5927\u5c0f\u4e0d\u80fd\u8d85\u8fc720M\uff01");
			return;
		}
		addFile(file);
	}

	/**
	 * 显示图片选择器。
	 * <p>计算剩余可选数量传递给选择器。
	 *
	 * @param activity Android Activity
	 */
	private void showImagePicker(final Activity activity) {
		try {
			// The first Runnable opens the photo wall with the remaining slots; for example,
			// maxCount 5 with 2 rows passes 3. The second opens the camera activity, writing into
			// the app's image_common_tempdir directory. Both use requestCode.
			ImageCaptureMgr.showImagePickMenu(activity, new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(activity, PhotoWallActivity.class);
					int count = maxCount - dataList.size();
					intent.putExtra(PhotoWallActivity.EXTRA_MAX_COUNT, count);
					activity.startActivityForResult(intent, requestCode);
				}
			}, new Runnable() {
				@Override
				public void run() {
					File imagePath = activity.getExternalFilesDir("image_common_tempdir");
					Intent in = new Intent(activity, CommonTakeImgActivity.class);
					in.putExtra("output", imagePath.getPath());
					in.putExtra("EXTRA_CAMERATYPE", 1);
					activity.startActivityForResult(in, requestCode);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 添加文件到附件列表。
	 *
	 * @param file 要添加的文件对象
	 */
	private void addFile(File file){
		String fileName = file.getName();
		// The name goes into files before the row is added, keeping the duplicate check in step
		// with the list; the new row carries only nameKey and no id.
		files.put(fileName, file);
		JSONObject item = new JSONObject();
		item.put(nameKey, fileName);
		dataList.add(item);
		adapter.notifyDataSetChanged();
		if(addListener != null){
			addListener.run();
		}
	}

	/**
	 * 获取当前附件的数据列表。
	 *
	 * @return 附件列表，每个元素为JSONObject
	 */
	public List<JSONObject> getDataList() {
		// Returns the live backing list, not a copy.
		return dataList;
	}

	/**
	 * 获取当前附件的文件列表。
	 * <p>只返回本地File对象，不包括只设置了名称但未设置File对象的文件。
	 *
	 * @return 文件列表，不为null
	 */
	@NonNull
	public List<File> getFileList(){
		// Skips null values, which setDataList stores for rows without a local file, so only files
		// added locally are returned, in HashMap iteration order rather than list order.
		List<File> list = new ArrayList<>();
		for (File value : files.values()) {
			if(value != null){
				list.add(value);
			}
		}
		return list;
	}

	/**
	 * 获取当前附件的文件名列表字符串。
	 * <p>多个文件名用逗号分隔。
	 *
	 * @return 文件名列表字符串，如"file1.jpg,file2.pdf"，无数据时返回null
	 */
	public String getFileNames(){
		if(dataList == null || dataList.isEmpty()){
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (JSONObject jsonObject : dataList) {
			// Names are joined in list order; for example, rows a.jpg and b.pdf build
			// "a.jpg,b.pdf," and the final comma is then removed.
			sb.append(jsonObject.getString(nameKey)).append(",");
		}
		if(sb.length() > 0){
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}

	/**
	 * 获取附件数量。
	 *
	 * @return 当前附件数量
	 */
	public int getSize(){
		return dataList.size();
	}

	/**
	 * 设置id的字段名
	 * @param idKey 字段名
	 */
	public void setIdKey(String idKey) {
		this.idKey = idKey;
	}
	
	public void setNameKey(String nameKey) {
		this.nameKey = nameKey;
	}
	
	/**
	 * 设置附件数据列表。
	 * <p>先清空现有数据，再加载新数据。
	 * 每个附件只设置文件名，File对象设为null。
	 *
	 * @param list 附件列表，每个元素包含文件ID和名称
	 */
	public void setDataList(List<JSONObject> list) {
		// Both collections are cleared first, so names from an earlier list no longer block picks.
		// Each new row gets a null File, so its name counts for duplicate checks but is left out
		// of getFileList.
		files.clear();
		dataList.clear();
		if(list != null && !list.isEmpty()){
			for (JSONObject jsonObject : list) {
				String key = jsonObject.getString(nameKey);
				// 已选的附件只加入进名字，File对象本地没有
				files.put(key, null);
				dataList.add(jsonObject);
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * 设置在附件添加后的回调
	 * @param runnable 回调
	 */
	public void setOnAddListener(Runnable runnable){
		this.addListener = runnable;
	}
	
	/**
	 * 下载附件到本地
	 * @param url 文件下载的url
	 * @param file 文件存储的位置
	 * @param listener 下载结果回调监听器，可为null
	 */
	private void downloadFile(final String url, final File file, final CompletionCallback listener){
		// A null url fails at once on the calling thread with a toast and onError, and no progress
		// dialog is shown.
		if(url == null){
			CommonTools.showErrorToast(context, "\u6587\u4ef6\u4e0b\u8f7d\u5931\u8d25\uff01");
			if(listener != null){
				listener.onError();
			}
			return;
		}
		if(context instanceof BaseActivity){
			((BaseActivity) context).showProgress("\u4e0b\u8f7d\u9644\u4ef6\u4e2d...");
		}
		// The download runs on AsyncTask's shared thread pool. The result is posted back with
		// runOnUiThread because the dialog, toasts and callbacks touch the UI.
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final boolean succ = DownloadUtil.downloadToFile(url, file);
				// 切换到UI线程处理结果
				((Activity)context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The progress dialog is dismissed before either outcome is reported,
						// matching the showProgress call made for BaseActivity contexts.
						if(context instanceof BaseActivity){
							((BaseActivity) context).dismissProgressDialog();
						}
						if(succ){
							CommonTools.showErrorToast(context, "\u6587\u4ef6\u5df2\u4e0b\u8f7d\u5230" + file.getPath());
							if(listener != null){
								listener.onCompleted();
							}
						}
						else{
							CommonTools.showErrorToast(context, "\u6587\u4ef6\u4e0b\u8f7d\u5931\u8d25\uff01");
							if(listener != null){
								listener.onError();
							}
						}
					}
				});
			}
		});
	}
	
	/**
	 * 使用外部应用打开文件。
	 * <p>通过FileOpenUtils根据文件选择对应的应用打开。
	 *
	 * @param file 要打开的文件
	 */
	private void openFileWithApp(File file){
		if(file == null){
			CommonTools.showErrorToast(context, "\u6587\u4ef6\u52a0\u8f7d\u5931\u8d25\uff01");
			return;
		}
		try {
			// A null intent from FileOpenUtils is ignored silently; an exception while building or
			// starting it, such as no app for the type, ends in an error toast.
			Intent intent = FileOpenUtils.getOpenFileIntent(context, file);
			if (intent != null) {
				context.startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
			CommonTools.showErrorToast(context, "\u65e0\u5bf9\u5e94\u7a0b\u5e8f\uff01");
		}
	}
}
