/*
 * Shows an HTML detail page from the url extra in a NativeWebView, with a progress dialog while
 * each page loads. The top bar's right action opens the comment list in simple mode for the notice
 * category, keyed by the guid extra, and is hidden unless the can_be_comment extra is exactly "1".
 * When the enable-watermark string resource is "true", the web view is made see-through and a
 * watermark is applied to the root layout.
 */
package com.lorsavio.lib.comment.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorsavio.base.AbstractBasicActivity;
import com.lorsavio.html.view.NativeWebView;
import com.lorsavio.lib.comment.R;
import com.lorsavio.lib.comment.html.JSNative;
import com.lorsavio.lib.component.watermark.WatermarkHelper;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.utils.StatusBarUtil;

public class CommentHtmlInfoActivity extends BaseActivity implements TopBarClickListener{

	private String url;
	private NativeWebView webView;
	private String guid;
	private String canBeComment;

	@Override
	public void finishWithAnimation() {
		// The web view is destroyed before the base finish, so onCreate must already have assigned
		// it.
		webView.destroyWebView();
		super.finishWithAnimation();
	}

	@Override
	public void leftBtnClick() {
		finishWithAnimation();
	}


	@Override
	public void rightBtnClick() {

		CommentActivity.launchSimple(this, false, "notice", guid);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_activity_htmlinfo);
		StatusBarUtil.setStatusBarColor(this, Color.WHITE);
		TopBar topBar = (TopBar) findViewById(R.id.work_top_bar);
		topBar.setTitle("详情");
		topBar.setTopBarClickListener(this);
		
		webView = (NativeWebView) findViewById(R.id.webView);
		webView.getSettings().setSupportZoom(true); 

		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url,
					String userAgent,
					String contentDisposition,
					String mimetype,
					long contentLength) {
				// A download is refused with a dialog when external storage is not mounted.
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					AbstractBasicActivity.showMessageDialog(CommentHtmlInfoActivity.this, "提示", "需要安装SD卡", false);
					return;
				}
			}
		});
		final JSNative jsNative = new JSNative(this, webView);
		// Page scripts reach the JSNative bridge under the name _Native.
		webView.addJavascriptInterface(jsNative, "_Native");

		url = getIntent().getStringExtra("url");
		guid = getIntent().getStringExtra("guid");
		canBeComment = getIntent().getStringExtra("can_be_comment");
		// A null value or anything other than "1" hides the right button.
		if(!"1".equals(canBeComment)){
			topBar.setRightTextVisible(false);
		}

		webView.loadUrl(url);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				dismissProgressDialog();
			}

			@Override
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				showProgress("请稍候！");
			}

		});
		if ("true".equals(CommentHtmlInfoActivity.this.getString(R.string.project_privacyactivity_enablewatermark))) {
			// A transparent background (0 is a fully transparent color) and 60% view opacity let
			// the watermark behind the page show through; the background drawable, if any, is set
			// to alpha 2 out of 255.
			webView.setBackgroundColor(0);
			webView.setAlpha(0.6f);
			Drawable wvBg = webView.getBackground();
			if (wvBg != null) {
				wvBg.setAlpha(2);
			}
			WatermarkHelper.applyWatermark(this, findViewById(R.id.rootLayout), -1);
		}
	}
}
