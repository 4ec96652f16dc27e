/*
 * Serves the captureImage and simpleCaptureImage JavaScript actions. It opens the in-app camera
 * screen, the photo-wall picker, or a menu offering both, then returns the chosen images to the
 * page as base64 data URIs. execute stores the JS callback; captureImage resets and reads the
 * options, registers a result listener on the WebView and launches the screen. On a RESULT_OK
 * result with data, onActivityResultAction reads the path list on a background thread, converts
 * each file, and calls success or error. The options and callback are instance fields, so a new
 * request overwrites the settings of the previous one.
 */
package com.lorsavio.lib.common.html.plugin_new;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.AbstractBasicActivity;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.base.view.MyProgressDialog;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.html.interfaces.JsActivityContext;
import com.lorsavio.html.callback.JSCallback;
import com.lorsavio.html.interfaces.JsPlugin;
import com.lorsavio.lib.component.activity.CommonTakeImgActivity;
import com.lorsavio.lib.component.pickimg.ImageCaptureMgr;
import com.lorsavio.lib.component.pickimg.PhotoWallActivity;
import com.lorsavio.lib.tool.util.ImageHelper;
import com.lorsavio.locate.bean.LocationInfo;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.FileUtil;
import com.lorsavio.utils.JsonUtils;
import com.lorsavio.utils.StringUtils;

import java.io.File;
import java.util.List;

public class CameraJSModulePlugin implements JsPlugin {

	
	private static final String TAG = "CameraJSModulePlugin";
	/**
	 * The request code tells the result handler whether the paths came from the picker, which are
	 * re-encoded first, or from the camera screen, which are read as they are.
	 */
	private final int REQUESTCODE_TAKEIMAGE = 1936;
	private final int REQUESTCODE_SELECTIMAGE = 1937;
	private JSCallback mCallback;
	/**
	 * App-specific external directory where camera output and re-encoded picker images are
	 * written. It is null when shared storage is unavailable.
	 */
	private File outDir;
	private Activity activity;
	private Integer captureType = 1;// 1 拍照 2 相册 3 拍照或相册
	private Boolean useFront = false;
	private Integer maxCount = 0;
	private MyProgressDialog progressDialog;
	private String waterPrint;
	
	
	/**
	 * Posts the toast to the UI thread because it is called from the background worker in
	 * onActivityResultAction.
	 */
	private void alertError(String error){
		this.activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				CommonTools.showErrorToast(activity,error);
			}});
		}
	
	/**
	 * Defaults are reset on every call so options from an earlier request do not carry over.
	 * Options come from the "arg_1" object. A missing or non-positive captureType becomes 1, a
	 * missing useFront becomes false, and a missing or non-positive maxCount falls back to the
	 * stored max_pics_limit, or 10 when none is stored.
	 */
	private void captureImage(JsActivityContext context,JSONObject param, final JSCallback jsCallback) {
		this.activity = context.getActivity();
		outDir = activity.getExternalFilesDir("image_common_tempdir");
		if(outDir==null){
			// Uses the stored callback, so execute must set mCallback before this runs.
			this.mCallback.error("shared storage is not currently available.");
			return;
		}
		captureType = 1;
		useFront = false;
		maxCount = 0;
		waterPrint = null;
		JSONObject tmpParam = param.getJSONObject("arg_1");
		if (tmpParam != null) {
			captureType = tmpParam.getInteger("captureType");
			if (captureType == null || captureType <= 0) {
				captureType = 1;
			}
			useFront = tmpParam.getBoolean("useFront");
			if(useFront==null){
				useFront = false;
			}
			maxCount = tmpParam.getInteger("maxCount");
			waterPrint = tmpParam.getString("waterPrint");
		}

		if (maxCount == null || maxCount <= 0) {
			maxCount = DbEditor.INSTANCE.getInt("max_pics_limit", 10);
		}
		// The listener is installed before the screen is launched so this request's result arrives
		// here. Canceled results, or results without data, return without calling any callback.
		context.getWebView().setOnActivityResultListener(
				new AbstractBasicActivity.ActivityResultListener() {
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				if(data==null||resultCode!=Activity.RESULT_OK) return;
				onActivityResultAction(requestCode, data);
			}
		});
		
		// Any captureType other than 2 or 3 opens the camera.
		if(captureType==1){
			takeImage();
		}else if(captureType==2){
			selectImage();
		}else if(captureType==3){
			ImageCaptureMgr.showImagePickMenu(this.activity, new Runnable(){
				@Override
				public void run() {
					selectImage();
				}}, new Runnable(){
				@Override
				public void run() {
					takeImage();	
				}});
		}else{
			takeImage();
		}
	}
	
	private void closeWaitDialog() {
		try {
			if(progressDialog!=null)
				progressDialog.dismiss();
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	// 图片转换Base64
	private void initResultFile(File tmpFile, JSONArray resultData){
		// Reads the whole file into memory and appends {imgName, imgBase64Data}. For example,
		// abc.jpg yields imgName "abc" and a value starting "data:image/jpg;base64,".
		// Base64.DEFAULT wraps the output with line breaks every 76 characters.
		byte[] datas = FileUtil.readBytes(tmpFile);
		String base64Data = Base64.encodeToString(datas, Base64.DEFAULT);
		JSONObject result = new JSONObject();
		result.put("imgName", FileUtil.getNameWithoutExtension(tmpFile.getName()));
		result.put("imgBase64Data", "data:image/jpg;base64," + base64Data);
		resultData.add(result);
	}
	
	/**
	 * The dialog is shown on the calling thread before the work moves to AsyncTask's serial
	 * executor. Both exit paths close it through runOnUiThread.
	 */
	private void onActivityResultAction(final int requestCode, final Intent data) {
		showWaitDialog();
		AsyncTask.execute(new Runnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				// The result screens return image paths under "RESULT_DATA". An absent or empty
				// list reports an error instead of success.
				List<String> selectedImageList = data.getStringArrayListExtra("RESULT_DATA");
				if (selectedImageList == null || selectedImageList.isEmpty()) {
					mCallback.error("无待解析图片！");
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							closeWaitDialog();
						}
					});
					return;
				}
				JSONArray resultData = new JSONArray();
				for (String path1 : selectedImageList) {
					DebugLog.logInfo(TAG, "图片解析路径:" + path1);
					// Picker images are decoded downsampled toward 720x720 and saved as a new JPEG
					// named by a GUID in outDir, so the page receives the re-encoded copy.
					if(requestCode==REQUESTCODE_SELECTIMAGE){
						Bitmap bmp = ImageHelper.decodeSampledFile(path1, 720, 720);
						if (bmp == null) {
							DebugLog.logInfo(TAG, "解析图片异常");
							alertError("解析图片异常1:"+path1);
							continue;
						}
						String newName = StringUtils.generateGuid();
						String newPath = outDir.getPath() + File.separator + newName + ".jpg";
						File newFile = new File(newPath);
						
						ImageHelper.saveBitmapToFile(bmp, newFile, 100);
						// Whether the save succeeded is judged by whether the new file exists.
						if (newFile.exists() == false) {
							DebugLog.logInfo(TAG, "解析图片异常");
							alertError("解析图片异常2:"+path1);
							continue;
						}else{
							initResultFile(newFile,resultData);
						}
					}else{
						// Camera results are already files and are encoded directly.
						File tmpFile = new File(path1);
						if (tmpFile.exists() == false) {
							DebugLog.logInfo(TAG, "解析图片异常");
							alertError("解析图片异常3:"+path1);
							continue;
						}else{
							initResultFile(tmpFile,resultData);
						}
					}
				}

				// Images that fail are skipped after a toast. Success can therefore carry fewer
				// entries than were selected, or an empty array when every image fails.
				mCallback.success(resultData);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						closeWaitDialog();
					}
				});
			}
		});

	}
	
	@SuppressWarnings("deprecation")
	private void selectImage(){
		Intent intent = new Intent(this.activity, PhotoWallActivity.class);
		intent.putExtra(PhotoWallActivity.EXTRA_MAX_COUNT,maxCount);
	
		this.activity.startActivityForResult(intent, REQUESTCODE_SELECTIMAGE);
	}
	
	/**
	 * Creates the dialog once and reuses it. Back can dismiss it, but a touch outside cannot.
	 */
	private void showWaitDialog() {
		try {
			if(progressDialog==null){
				progressDialog = MyProgressDialog.create(activity);
				progressDialog.setCanceledOnTouchOutside(false);
			}
			progressDialog.setCancelable(true);
			if(!progressDialog.isShowing())
				progressDialog.show();
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * A maxCount of 1 selects camera type 1; anything larger selects type 2. "VISIT_STEP" adds the
	 * address from the stored current-visit location JSON when it is present and parsable. "NONE"
	 * turns the watermark off, and other values leave the camera screen's defaults.
	 */
	@SuppressWarnings("deprecation")
	private void takeImage(){
		Intent intent = new Intent(this.activity, CommonTakeImgActivity.class);
		intent.putExtra("output", outDir.getPath());
		intent.putExtra("EXTRA_ISOPENFRONT", useFront);
		intent.putExtra("EXTRA_MAXCOUNT", maxCount);
		if(this.maxCount==1)
			intent.putExtra("EXTRA_CAMERATYPE", 1);
		else
			intent.putExtra("EXTRA_CAMERATYPE", 2);
		
		if("VISIT_STEP".equals(waterPrint)){
			String locateInfoStr = DbEditor.INSTANCE.getString("currvisit_locationinfo", "");
			if (!TextUtils.isEmpty(locateInfoStr)) {
				try {
					LocationInfo myloc = JsonUtils.fromJson(locateInfoStr, LocationInfo.class);
					intent.putExtra("EXTRA_WATERMARK_TEXT_LOCATE", myloc.getAddress());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}else if("NONE".equals(waterPrint)){
			intent.putExtra("IS_NEED_WATER", false);
		}
		
		this.activity.startActivityForResult(intent, REQUESTCODE_TAKEIMAGE);
	}
	
	/**
	 * Returns true only for captureImage. simpleCaptureImage runs the same flow but returns false,
	 * and unknown actions do nothing and return false.
	 */
	@Override
	public Object execute(JsActivityContext context, String action, JSONObject param, JSCallback jsCallback) {
		if (DebugLog.enabled) {
			DebugLog.logDebug(TAG, "param-->" + JSON.toJSONString(param));
		}
		this.mCallback = jsCallback;
		if ("captureImage".equals(action)) {
			captureImage(context,param, jsCallback);
			return true;
		} else if("simpleCaptureImage".equals(action)) {
			captureImage(context,param, jsCallback);
		}
		
		return false;
	}


}
