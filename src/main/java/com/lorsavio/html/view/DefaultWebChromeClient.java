/*
 * Chrome client that turns page geolocation requests and JavaScript alert, confirm and prompt
 * calls into native dialogs, and copies each page title onto the host activity. Each JS dialog
 * handler returns true and resolves its JsResult from a dialog button, so the script waits until
 * the user answers.
 */
package com.lorsavio.html.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import com.lorsavio.base.util.CommonTools;

public class DefaultWebChromeClient extends WebChromeClient {
	private Context context;
	
	public DefaultWebChromeClient(Context context){
		this.context=context;
	}
	
	@Override
	public void onGeolocationPermissionsShowPrompt(final String origin,
			final GeolocationPermissions.Callback callback) {
		super.onGeolocationPermissionsShowPrompt(origin, callback);
		CommonTools.showSimpleConfirmDialog(context, null, origin + " 请求获取您的位置信息", new Runnable(){

			@Override
			public void run() {
				// The third argument false means the choice is not retained, so the next request
				// from this origin asks again.
				callback.invoke(origin, true, false);
			}
			
		}, new Runnable(){

			@Override
			public void run() {
				callback.invoke(origin, false, false);
			}
			
		});
	}

	/*
	  对Alert框进行设置
	   * @param view 产生这个对话框的WebView组件
	   * * @param url 这个对话框关联的url
	   * * @param message 这个对话框需要显示的message信息
	   * * @param result 返回显示结果的javascript组件 */
	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		// Confirming the single button resolves the alert and lets the script continue.
		CommonTools.showPromptDialog(context, "提示", message, "确定", false, new Runnable() {
			@Override
			public void run() {
				result.confirm();
			}
		});
	    return true;
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message,
			final JsResult result) {
		// OK makes the script's confirm() return true and cancel makes it return false.
		CommonTools.showSimpleConfirmDialog(context, null, message, new Runnable(){

			@Override
			public void run() {
				result.confirm();
			}
			
		}, new Runnable(){

			@Override
			public void run() {
				result.cancel();
			}
			
		});
		return true;
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message,
			String defaultValue, final JsPromptResult result) {
		// The field starts with the script's default value; the dialog is not cancelable, so the
		// prompt ends only through one of its buttons.
		final EditText input = new EditText(context);
		input.setText(defaultValue);
		new AlertDialog.Builder(context).setMessage(message).setView(input)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The edited text becomes prompt()'s return value, while cancel makes it return
				// null.
				result.confirm(input.getText().toString());
			}
			
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				result.cancel();
			}
			
		}).show();
		return true;
	}

	/**
	 * The cast assumes the context is an Activity; any other context throws ClassCastException.
	 */
	@Override
	public void onReceivedTitle(WebView view, String title) {
		((Activity)context).setTitle(title);
	}
	
	

}
