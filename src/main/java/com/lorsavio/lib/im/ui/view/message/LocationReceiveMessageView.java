/*
 * Builds the chat row for a received location. The message content is parsed into a PoiInfo whose
 * name and address appear under a map thumbnail, and tapping the thumbnail opens a navigation
 * screen for that point. The thumbnail path is kept if the file exists or lies inside the location
 * cache directory. Otherwise a new path under that directory, keyed by conversation id and a GUID,
 * is used. An existing file is drawn through ImageSentMessageView.loadThumbnail. A path with a
 * thumbnail URL is downloaded on a background thread and drawn on the UI thread. The title and
 * address widths follow the resulting picture width.
 */
package com.lorsavio.lib.im.ui.view.message;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.common.htmlres.HtmlResZipUtil;
import com.lorsavio.lib.common.util.ImUserHelper;
import com.lorsavio.lib.component.map.PoiInfo;
import com.lorsavio.lib.component.view.CommonImageView;
import com.lorsavio.lib.im.ImFilePaths;
import com.lorsavio.lib.im.R;
import com.lorsavio.lib.im.entity.IMMessage;
import com.lorsavio.lib.im.ui.activity.AMapPoiNaviActivity;
import com.lorsavio.lib.im.ui.activity.ChatActivity;
import com.lorsavio.lib.im.ui.activity.IMBaseActivity;
import com.lorsavio.lib.im.ui.activity.UserInfoActivity;
import com.lorsavio.lib.im.ui.adapter.MessageAdapter;
import com.lorsavio.lib.im.utils.IMMessageOperateUtil;
import com.lorsavio.lib.im.utils.IMMessageUtils;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.util.DownloadUtil;
import com.lorsavio.utils.JsonUtils;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.StringUtils;

import java.io.File;
import java.io.IOException;

/**
 * 接收位置类消息
 *
 */
public class LocationReceiveMessageView extends AbstractMessageView implements MessageBindable {

	private CommonImageView avatarView;// 用户头像
	private ImageView pictureView;// picture
	private ProgressBar progressBar;// 转动的圈
	private TextView percentageText;// 百分比
	private TextView userNameText;// 发送者姓名

	/**
	 * Width of the picture, reused for the text widths. It is also written by the download
	 * callback.
	 */
	private int imageWidth = 0;

	private TextView contentTitleText; // 标题
	private TextView contentAddressText; // 地址
	private ChatActivity chatActivity;// 聊天的activity

	/**
	 * Local thumbnail path for the current bind. It may name a file not yet downloaded.
	 */
	private String imagePath;

	public LocationReceiveMessageView(Context context) {
		super(context);
	}

	@Override
	public void bindMessage(final IMMessage message, MessageAdapter adapter, int position) {
		this.message = message;
		this.adapter = adapter;
		this.position = position;
		updateTimeLabel();
		// 头像
		final String name = ImUserHelper.getNameByMobile(message.getFromId());
		if (TextUtils.isEmpty(name)) {
			avatarView.setText("#");
		} else {
			int nameLen = name.length();
			if (nameLen > 1) {
				avatarView.setText(name.substring(nameLen - 1, nameLen));
			} else {
				avatarView.setText(name);
			}
		}
		avatarView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(chatActivity, UserInfoActivity.class);
				intent.putExtra("mobile", message.getFromId());
				chatActivity.startActivity(intent);
			}
		});

		avatarView.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				// 长按用户头像自动@用户
				chatActivity.insertAtUser(name);
				return true;
			}
		});

		// The sender's name is shown only in group chats.
		if (message.getChatType() == IMMessage.ChatType.GroupChat) {
			userNameText.setText(name);
		}

		final PoiInfo location = JsonUtils.fromJson(message.getContent(), PoiInfo.class);
		final String poiName = location.getName();
		String poiAddress = location.getAddr();

		contentTitleText.setText(poiName);

		if (TextUtils.isEmpty(poiAddress)) {
			contentAddressText.setVisibility(View.GONE);
		} else {
			contentAddressText.setVisibility(View.VISIBLE);
			contentAddressText.setText(poiAddress);
		}

		pictureView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, AMapPoiNaviActivity.class);
				intent.putExtra("EXTRA_NAVIDATA", location);
				context.startActivity(intent);
			}
		});

		pictureView.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				showPopupMenu(pictureView);
				return true;
			}
		});

		this.avatarView.setPhone(message.getFromId());
		this.avatarView.initCache();
		this.avatarView.loadImage(IMMessageUtils.getSenderIcon(message));
		this.imagePath = location.getThumbnail();
		// A path is replaced when it is empty, or when its file is missing and it lies outside the
		// location directory. A missing file inside that directory is kept so it can be downloaded
		// to.
		if(TextUtils.isEmpty(this.imagePath)
				|| (!new File(this.imagePath).exists() && !isInLocationDir(this.imagePath)))
		{
			//移动端下载云端图片后，在本地没有实际图片对应，本地通过固定目录形式缓存
			StringBuilder sbImagePath = new StringBuilder(ImFilePaths.imMsgLocationDir);
			sbImagePath.append(File.separator).append(this.message.getConversationId());
			sbImagePath.append(File.separator).append(StringUtils.generateGuid());
			this.imagePath = sbImagePath.toString();
		}
		// Reset because the row is reused for other messages and must not keep a previous bind's
		// width.
		this.imageWidth = 0;
		final File imageFile = new File(this.imagePath);
		if(imageFile.exists())
		{
			this.imageWidth = ImageSentMessageView.loadThumbnail(this.chatActivity, this.pictureView,
					this.imagePath, R.drawable.default_image, (int) (BaseApplication.getScreenWidth() / 1.68));
		}else if(!TextUtils.isEmpty(location.getThumbnailUrl()) && isInLocationDir(this.imagePath))
		{
			//本地没有缓存，则进行异步下载
			AsyncTask.execute(new Runnable() {
				@Override
				public void run() {
					DownloadUtil.downloadToFile(location.getThumbnailUrl(), imageFile);
					chatActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							imageWidth = ImageSentMessageView.loadThumbnail(chatActivity, pictureView,
									imagePath, R.drawable.default_image, (int) (BaseApplication.getScreenWidth() / 1.68));
						}
					});
				}
			});
		}
		// This is the fallback size while nothing has loaded. For a 1080-pixel screen, 1080 / 1.68
		// = 642.86 truncates to 642, and the height is 642 * 2 / 3 = 428.
		if (this.imageWidth == 0) {
			imageWidth = (int) (BaseApplication.getScreenWidth() / 1.68);
			int height = imageWidth * 2 / 3;

			ViewGroup.LayoutParams params = pictureView.getLayoutParams();
			params.width = imageWidth;
			params.height = height;

			pictureView.setLayoutParams(params);
		}
		

		// 设置自定义内容控件的宽度
		LinearLayout.LayoutParams contentTitleParams = (LinearLayout.LayoutParams) this.contentTitleText.getLayoutParams();
		// The casts require both text views to sit directly in a LinearLayout. Setting both widths
		// to imageWidth lines the text up with the picture.
		contentTitleParams.width = this.imageWidth;
		this.contentTitleText.setLayoutParams(contentTitleParams);
		LinearLayout.LayoutParams contentAddressParams = (LinearLayout.LayoutParams) this.contentAddressText.getLayoutParams();
		contentAddressParams.width = this.imageWidth;
		this.contentAddressText.setLayoutParams(contentAddressParams);
	}

	@Override
	protected boolean isRecallEnabled() {
		// A received location cannot be recalled.
		return false;
	}

	@Override
	protected void initView() {
		// This reuses the received-picture layout and turns on its content area for the title and
		// address. The spinner and percentage are hidden because a received location has no
		// upload.
		LayoutInflater.from(context).inflate(R.layout.row_received_picture, this);
		if (context instanceof IMBaseActivity) {
			chatActivity = (ChatActivity) context;
			pictureView = (ImageView) findViewById(R.id.iv_sendPicture);
			progressBar = (ProgressBar) findViewById(R.id.progressBar);
			avatarView = (CommonImageView) findViewById(R.id.iv_userhead);
			percentageText = (TextView) findViewById(R.id.percentage);
			timeLabel = (TextView) findViewById(R.id.timestamp);
			userNameText = (TextView) findViewById(R.id.tv_userid);

			contentTitleText = (TextView) findViewById(R.id.img_contentview1);
			contentAddressText = (TextView) findViewById(R.id.img_contentview2);
			LinearLayout contentLayout = (LinearLayout) findViewById(R.id.img_contentlayout);
			contentLayout.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			percentageText.setVisibility(View.GONE);

			avatarView.setDefaultImageResId(R.drawable.default_avatar);
			avatarView.setLocalCache(true, HtmlResZipUtil.imHeadDir);
		} else {
			CommonTools.showToast(context, "系统异常，请联系管理员！", 2);
			DebugLog.logInfo("LocationReceiveMessageView", "聊天视图view没有加载到ChatActivity中");
		}
	}

	@Override
	protected void forwardMessage() {
		IMMessageOperateUtil.startForward(chatActivity, message);
	}

	@Override
	protected void copyMessage() {

	}

	@Override
	protected void deleteMessage() {
		IMMessageOperateUtil.deleteMessage(chatActivity, message, adapter, position);
	}

	@Override
	protected void favoriteMessage() {
		IMMessageOperateUtil.addFavorite(chatActivity, message);
	}

	@Override
	protected void recallMessage() {
	}

	/**
	 * Both paths are made canonical so ".." segments and links are resolved before comparing. The
	 * trailing separator stops a sibling such as "/a/loc2/x" from matching a base of "/a/loc". Any
	 * IOException counts as outside.
	 */
	private static boolean isInLocationDir(String path) {
		try {
			String base = new File(ImFilePaths.imMsgLocationDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

}
