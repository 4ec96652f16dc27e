/*
 * Gives page JavaScript simple navigation: closing the current activity, starting an activity by
 * intent action with string extras, and opening one image in ZoomableImgShowActivity. back and
 * zoomImg switch to the UI thread before touching the activity.
 */
package com.lorsavio.lib.common.html.plugin;

import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.lorsavio.base.bean.DataInfo;
import com.lorsavio.lib.component.activity.ZoomableImgShowActivity;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.utils.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class MobileMethod_UI
{
	private BaseActivity activity;
	private WebView webView;
	
	public MobileMethod_UI(BaseActivity activity,WebView wv)
	{
		this.activity=activity;
		this.webView=wv;
	}
	
	@JavascriptInterface
	public void back()
	{
		DebugLog.logInfo("MobileMethod_UI", "back");
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				MobileMethod_UI.this.activity.finishWithAnimation();
			}
		});
	}
	
	/**
	 * When jsonKey is set, the key itself is stored as "title" and json goes under that key; when
	 * jsonKey is null, json is stored as "title". For example, ("A","k","v") gives title=k and
	 * k=v, and a jsonKey of "title" leaves only json under "title".
	 */
	@JavascriptInterface
	public void gotoAction(final String action, final String jsonKey, final String json)
	{
		Intent intent = new Intent(action);
		if (jsonKey != null)
		{
			intent.putExtra("title", jsonKey);
		}
		if (json != null)
		{
			intent.putExtra(jsonKey != null ? jsonKey : "title", json);
		}
		this.activity.startActivity(intent);
	}
	
	@JavascriptInterface
	public void zoomImg(final String url)
	{ 
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// The viewer takes a list, so the single URL is wrapped in a one-element list
				// inside DataInfo.
				List<String> paths=new ArrayList<String>();
				paths.add(url);
				Intent intent = new Intent(activity, ZoomableImgShowActivity.class);
				DataInfo info = new DataInfo();
			    info.setList(paths);
			    intent.putExtra("imgpaths", info);
			    intent.putExtra("pathType", 1);
			    activity.startActivity(intent);
			}});
	}
}
