/*
 * Shows one training video item: a title, an HTML description and a play button backed by a local
 * copy of the video file. The file path is the URL's file name under videoDirPath, and whether
 * that file exists decides each later branch. If the copy exists, a frame thumbnail is shown and
 * play hands the file to an external video app. Otherwise play offers a download only on Wi-Fi,
 * and a finished download reveals the thumbnail. Leaving through finishWithAnimation ends the
 * study session that BJTrainAdapter begins before opening this screen.
 */
package com.lorsavio.lib.core.train.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.common.util.TrainEventMgr;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.core.R;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.util.DownloadUI;
import com.lorsavio.lib.tool.util.FileIntentUtils;
import com.lorsavio.utils.DensityUtils;
import com.lorsavio.utils.FileUtil;
import com.lorsavio.utils.StringUtils;

import java.io.File;

public class VideoShowActivity extends BaseActivity {
	private String videoUrl;
	private Context context = this;
	private TextView titleView;//标题
	private WebView contentWebView;//内容
	private String videoFileName;
	/**
	 * Shared with BJTrainAdapter, which builds the same path to decide whether a row shows a local
	 * thumbnail.
	 */
	public static final String videoDirPath = BaseApplication.getSdPackagePath()+"/bjVideo";
	private Bitmap thumbnailBitmap;//缩略图
	private ImageView thumbnailView;//缩略图
	private ImageView playButton;//播放按钮
	private File videoFile;//视频文件
	/**
	 * Overwritten by each isVideoDownloaded call, so it only records the result of the last check.
	 */
	private boolean isDownloaded=false;//是否已下载

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bj_video_show);
		initVideoViews();
	}

	/**
	 * Returns false when there is no active network, and also for mobile data or any other
	 * non-Wi-Fi connection type.
	 */
	private static boolean isWifiConnected(Context context) {
		ConnectivityManager cm =
				(ConnectivityManager) context.getApplicationContext()
						.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Only completion and failure are handled: completion rebuilds the thumbnail from the saved
	 * file, and failure shows the error message as a toast. Start and progress events do nothing
	 * here.
	 */
	private void downloadVideo(String content, String dir, String filename) {
		DownloadUI downloadUI=new DownloadUI(this,"正在下载"+filename);
		downloadUI.setListener(new DownloadUI.IDownload() {
			@Override
			public void onStart(String fileName) {
			}

			@Override
			public void onProgress(String fileName, int progress) {
			}

			@Override
			public void onComplete(String fileName) {
				logDebug("onComplete");
				refreshThumbnail();
			}

			@Override
			public void onFailed(String fileName, String error_msg) {
				CommonTools.showToast(context, error_msg, 2);
			}
		});
		downloadUI.downloadAsync(content,dir,filename);
	}

	/**
	 * 初始化视频界面
	 */
	private void initVideoViews() {
		TopBar topBar=(TopBar)this.findViewById(R.id.video_top);
		thumbnailView=(ImageView)this.findViewById(R.id.video_show);
		playButton=(ImageView)this.findViewById(R.id.video_start);
		titleView=(TextView) this.findViewById(R.id.VideoTitle);
		contentWebView=(WebView) this.findViewById(R.id.VideoContent);
		Intent intent=this.getIntent();
		// The same title extra fills both the on-page heading and the top bar.
		titleView.setText(intent.getStringExtra("title"));
		topBar.setTitle(intent.getStringExtra("title"));
		topBar.setTopBarClickListener(new TopBarClickListener() {
			@Override
			public void leftBtnClick() {
				finishWithAnimation();
			}

			@Override
			public void rightBtnClick() {

			}
		});
		String content = intent.getStringExtra("content");
		// The content extra is loaded as HTML markup, not as a URL to fetch.
		contentWebView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
		videoUrl=intent.getStringExtra("contentUrl");
		// The local file name comes from the URL through StringUtils.getFileName.
		// isVideoDownloaded and BJTrainAdapter derive it the same way, so all three must agree on
		// the path.
		this.videoFileName= StringUtils.getFileName(videoUrl);
		videoFile=new File(videoDirPath+"/"+videoFileName);

		if(isVideoDownloaded()){
			// 320 by 180 dp is a 16:9 frame size, converted to pixels for the current screen
			// density.
			int width = DensityUtils.dpToPx(context, 320);
			int height = DensityUtils.dpToPx(context, 180);
			thumbnailBitmap= FileUtil.getVideoFrameThumbnail(videoDirPath+"/"+videoFileName, width, height, 1);
			thumbnailView.setImageBitmap(thumbnailBitmap);
		}else{
			// With no local copy, the thumbnail stays hidden until refreshThumbnail shows it after
			// a download.
			thumbnailView.setVisibility(View.GONE);
		}

		playButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				// The check runs again at click time, so a file that appeared after onCreate is
				// played directly.
				if(isVideoDownloaded()){
					Intent openIt = new Intent(Intent.ACTION_VIEW);
					// FileIntentUtils attaches the file to the intent with a video MIME type so
					// another app can open it.
					FileIntentUtils.setIntentDataAndType(context,openIt ,"video/*",videoFile);
					context.startActivity(openIt);
				}else{
					// Downloads are offered only on Wi-Fi; on any other connection the user gets
					// an error toast and nothing is fetched.
					if(isWifiConnected(context)){
						new AlertDialog.Builder(context).setTitle("是否下载该视频文件")
								.setNegativeButton("取消", null)
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										downloadVideo(videoUrl,videoDirPath,videoFileName);
									}
								}).show();
					}else{
						CommonTools.showErrorToast(context,"仅在WIFI情况下可以下载");
					}

				}

			}
		});
	}

	@Override
	public void finishWithAnimation() {
		// Ends the study session begun by BJTrainAdapter before it started this screen; the top
		// bar's left button also comes through here.
		TrainEventMgr.INSTANCE.endStudy();
		super.finishWithAnimation();
	}

	/**
	 * Called from the download completion callback; it decodes a frame from the new file and makes
	 * the thumbnail visible.
	 */
	public void refreshThumbnail() {
		CommonTools.showWarningToast(context, "下载成功");
		int width = DensityUtils.dpToPx(context, 320);
		int height = DensityUtils.dpToPx(context, 180);
		thumbnailBitmap= FileUtil.getVideoFrameThumbnail(videoDirPath+"/"+videoFileName, width, height, 1);
		thumbnailView.setImageBitmap(thumbnailBitmap);
		thumbnailView.setVisibility(View.VISIBLE);
	}


	public boolean isVideoDownloaded(){
		// Builds the path again from videoUrl instead of reusing the videoFile field, and tests
		// only whether the file exists.
		File videoFile=new File(videoDirPath+"/"+StringUtils.getFileName(videoUrl));
		if(videoFile.exists()){
			isDownloaded=true;
		}else{
			isDownloaded=false;
		}
		return isDownloaded;
	}


}
