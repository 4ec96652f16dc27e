/*
 * Lets page JavaScript request a location fix and receive it through a named JavaScript function.
 * startLocate registers a listener for that call with LocateManager on the UI thread. When a
 * LocationInfo arrives, the listener packs lng, lat and addr into a JSON object and calls the
 * function in the same WebView by loading a javascript: URL.
 */
package com.lorsavio.lib.common.html.plugin;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.locate.bean.LocationInfo;
import com.lorsavio.locate.support.LocateManager;
import com.lorsavio.locate.support.LocationReceiver;
import com.lorsavio.utils.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileMethod_Locate {

	private BaseActivity activity;
	private WebView webView;
	
	public MobileMethod_Locate(BaseActivity activity,WebView wv){
		this.activity=activity;
		this.webView=wv;
	}
	
	@JavascriptInterface
	public void startLocate(final String callback)
	{
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				LocateManager.INSTANCE.startMainLocationClient(new MyReceiveListenner(callback));
			}});
	}
	
	/**
	 * Holds the callback name, so each startLocate call answers its own JavaScript function.
	 */
	private class MyReceiveListenner implements LocationReceiver
    {
		private String callback;

		public MyReceiveListenner(String callback)
		{
			this.callback=callback;
		}
		
		@Override
		public void onReceive(final LocationInfo info) {
			JSONObject jsonObj=new JSONObject();
			try {
				jsonObj.put("lng", info.getLng());
				jsonObj.put("lat",info.getLat());
				jsonObj.put("addr",info.getAddress());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			final String resultStr=jsonObj.toString();
			if (DebugLog.enabled) {
				DebugLog.logDebug("MobileMethod_Locate", "locate resultStr:" + resultStr);
			}
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					// For callback "onLoc" this builds
					// javascript:onLoc({"lng":...,"lat":...,"addr":"..."}), passing the object as
					// a JavaScript literal.
					String url="javascript:"+callback+"("+resultStr+")";
					webView.loadUrl(url);
				}});
		}
    }
}
