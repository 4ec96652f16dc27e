/*
 * Starts the system camera for page JavaScript and reports the captured image back as a content
 * URI. takeImage stores the callback name and launches IMAGE_CAPTURE with output set to
 * IMAGE_DIR/temp.jpg and request code 1225. The hosting activity must then pass the result to
 * afterCamera, which calls the stored callback only on RESULT_OK. Only the latest callback is
 * kept.
 */
package com.lorsavio.lib.common.html.plugin;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.util.FileIntentUtils;
import com.lorsavio.utils.DebugLog;

import java.io.File;

public class MobileMethod_Media {

	public static final String IMAGE_DIR=BaseApplication.getSdPackagePath()+"html/image/";
	private BaseActivity activity;
	private WebView webView;
	private String callback;
	
	public MobileMethod_Media(BaseActivity activity,WebView wv){
		this.activity=activity;
		this.webView=wv;
		// Creates the image directory up front so the camera has somewhere to write temp.jpg.
		File file=new File(IMAGE_DIR);
		if(!file.exists())
			file.mkdirs();
	}
	
	public void afterCamera(int requestCode, int resultCode, Intent data) {
		DebugLog.logInfo("MobileMethod_Media", "afterCamera:"+requestCode+"-"+resultCode);
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// Points the page at the same temp.jpg the camera wrote, through a content URI
				// rather than a file path.
				String imgurl="content://mobile.plugin.fileprovider/normal" + IMAGE_DIR + "temp.jpg";
				String url="javascript:"+callback+"('"+imgurl+"')";
				webView.loadUrl(url);
			}});
	}
	
	@JavascriptInterface
	public void takeImage(String callback){
		this.callback=callback;
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				 File temp=new File(IMAGE_DIR+"temp.jpg");
				intent.putExtra("output",FileIntentUtils.getUriForFile(activity,temp));
				activity.startActivityForResult(intent, 1225);
			}});
	}
	
	
}
