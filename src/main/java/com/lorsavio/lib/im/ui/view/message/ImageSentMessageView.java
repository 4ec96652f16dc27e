/*
 * Builds the chat row for an image the local user sent. initView inflates the layout and wires the
 * avatar and retry-icon clicks once, and bindMessage fills the row again for whichever message it
 * is given. The image path comes from the "name" field of the message's JSON content and drives
 * the thumbnail, the full-screen viewer and a resend. The message status chooses between the
 * spinner and the failure icon, and a message still in progress five minutes after its timestamp
 * is marked failed. The static loadThumbnail sizes a cached bitmap into a square box and is also
 * called by LocationReceiveMessageView.
 */
package com.lorsavio.lib.im.ui.view.message;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.lorsavio.base.bean.DataInfo;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.common.htmlres.HtmlResZipUtil;
import com.lorsavio.lib.common.util.ImUserHelper;
import com.lorsavio.lib.component.activity.ZoomableImgShowActivity;
import com.lorsavio.lib.component.view.CommonImageView;
import com.lorsavio.lib.im.R;
import com.lorsavio.lib.im.entity.IMMessage;
import com.lorsavio.lib.im.entity.IMUserGroup;
import com.lorsavio.lib.im.handler.GroupInfoCallback;
import com.lorsavio.lib.im.ui.activity.ChatActivity;
import com.lorsavio.lib.im.ui.activity.IMBaseActivity;
import com.lorsavio.lib.im.ui.activity.UserInfoActivity;
import com.lorsavio.lib.im.ui.adapter.MessageAdapter;
import com.lorsavio.lib.im.utils.IMMessageOperateUtil;
import com.lorsavio.lib.im.utils.IMMessageUtils;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.cache.BitmapLruCacheMgr;
import com.lorsavio.lib.tool.util.ImageHelper;
import com.lorsavio.utils.DebugLog;

import java.io.File;
import java.util.List;

/**
 * 发送图片
 */
public class ImageSentMessageView extends AbstractMessageView implements MessageBindable {
	private CommonImageView avatarView;// 用户头像
	private ImageView pictureView;// picture
	private ProgressBar progressBar;// 转动的圈
	private TextView percentageText;// 百分比
	private TextView readIconView;//已读未读标记
	private ImageView statusIcon;// 错误标识
	private ChatActivity chatActivity;// 聊天的activity

	public ImageSentMessageView(Context context) {
		super(context);
	}

	@Override
	protected void initView() {
		LayoutInflater.from(context).inflate(R.layout.row_sent_picture, this);
		// Views are looked up and listeners attached only for an activity context. In any other
		// context every view field stays null, and only a toast and a log line are produced.
		if (context instanceof IMBaseActivity) {
			chatActivity = (ChatActivity) context;
			pictureView = (ImageView) findViewById(R.id.iv_sendPicture);
			progressBar = (ProgressBar) findViewById(R.id.progressBar);
			statusIcon = (ImageView) findViewById(R.id.msg_status);
			avatarView = (CommonImageView) findViewById(R.id.iv_userhead);
			percentageText = (TextView) findViewById(R.id.percentage);
			timeLabel = (TextView) findViewById(R.id.timestamp);
			readIconView = (TextView) findViewById(R.id.readIcon);
			percentageText.setVisibility(View.INVISIBLE);

			avatarView.setCircularImage(true);
			avatarView.setDefaultImageResId(R.drawable.default_avatar);
			avatarView.setLocalCache(true, HtmlResZipUtil.imHeadDir);
			avatarView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(chatActivity, UserInfoActivity.class);
					intent.putExtra("NO_SEND", true);
					chatActivity.startActivity(intent);
				}
			});

			// The status icon is shown only in the failed state, so tapping it is the retry
			// action.
			statusIcon.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					resendImage();
				}
			});

		} else {
			CommonTools.showToast(context, "系统异常，请联系管理员！", 2);
			DebugLog.logInfo("ImageSentMessageView", "聊天视图view没有加载到ChatActivity中");
		}
	}

	/**
	 * Resends only while the conversation is available, swapping the failure icon for the spinner
	 * first. It re-reads the path from the content, so a row whose content has no "name" falls
	 * straight back to the failed state.
	 */
	private void resendImage() {
		if (chatActivity.isConversationAvailable()) {
			statusIcon.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);

			// 从消息内容中读取图片路径
			String content = message.getContent();
			String path = null;
			if (!TextUtils.isEmpty(content)) {
				JSONObject jsonObject = JSON.parseObject(content);
				path = jsonObject.getString("name");
			}

			// Empty content or a missing "name" key leaves path null, which restores the failure
			// icon and shows a toast.
			if (path == null) {
				progressBar.setVisibility(View.GONE);
				statusIcon.setVisibility(View.VISIBLE);
				CommonTools.showErrorToast(context, "图片不存在！");
			} else {
				// The message is registered as pending under its own id, and that same id is
				// passed to the send along with a one-element file array.
				chatActivity.putPendingMessage(message.getId(), message);
				File[] filePaths = new File[1];
				filePaths[0] = new File(path);
				chatActivity.getImClient().sendMediaMessage(chatActivity, message, filePaths, message.getId(), null, null);
			}
		} else {
			CommonTools.showErrorToast(context, "你已被移出群聊，不能发送消息！");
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
	protected boolean isRecallEnabled() {
		return !IMMessageOperateUtil.isOverWithdrawTime(message);
	}

	@Override
	protected void recallMessage() {
		IMMessageOperateUtil.withdrawMessage(chatActivity, message, new GroupInfoCallback() {
			@Override
			public void onCallback(IMUserGroup imUserGroup) {
				chatActivity.onGroupInfoChanged(imUserGroup);

			}
		});
	}

	@Override
	public void bindMessage(final IMMessage message, MessageAdapter adapter, int position) {
		// Keeps the message, adapter and position so the popup-menu actions (delete, forward, and
		// so on) act on the row currently bound.
		this.message = message;
		this.adapter = adapter;
		this.position = position;

		updateTimeLabel();
		
		// 显示阅读、未读标记
		message.initReadIconView(readIconView);
		
		// 头像
		String name = ImUserHelper.getNameByMobile(message.getFromId());
		// The avatar shows the last character of the sender's name, or "#" when the name is empty.
		// For a name "Lee" the text is "e".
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
		avatarView.setPhone(message.getFromId());

		IMMessage.ChatType chatType = message.getChatType();
		// 发送超过5分钟仍未完成的消息标记为失败
		IMMessage.Status status = message.getStatus();
		long msgTime = message.getTime();
		long curTime = System.currentTimeMillis();
		// The limit is 5 * 60 * 1000 = 300000 ms. An INPROGRESS message sent at T is marked FAIL
		// on any bind at T + 300001 or later, in storage and in memory, and the local status is
		// changed so the switch below shows the failure icon.
		if (status == IMMessage.Status.INPROGRESS
				&& curTime - msgTime > 5 * 60 * 1000) {
			IMMessageUtils.updateMessageStatus(context,message.getId(), IMMessage.Status.FAIL);
			message.setStatus(IMMessage.Status.FAIL);
			status = IMMessage.Status.FAIL;
		}

		// 从消息内容中读取图片路径
		String content = message.getContent();
		String path = null;
		if (!TextUtils.isEmpty(content)) {
			JSONObject jsonObject = JSON.parseObject(content);
			path = jsonObject.getString("name");
		}

		// The listener needs a final copy of the path.
		final String fpath = path;
		pictureView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The viewer opens only when the local file exists.
				if (fpath == null || !new File(fpath).exists()) {
					// image not exist
					return;
				}

				Intent intent = new Intent(context, ZoomableImgShowActivity.class);
				List<String> urlList= chatActivity.collectImagePaths();
				DataInfo dataInfo = new DataInfo();
				dataInfo.setList(urlList);
				intent.putExtra("imgpaths", dataInfo);
				intent.putExtra("EXTRAKEY_CANDOWNLOAD", true);
				// The start index is the path's position in the chat's collected image list. It is
				// -1 when the path is not in that list.
				intent.putExtra("defaultShowNum", urlList.indexOf(fpath));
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

		// Every status other than SUCCESS and FAIL, including INPROGRESS, shows the spinner.
		switch (status) {
			case SUCCESS:
				progressBar.setVisibility(View.GONE);
				statusIcon.setVisibility(View.GONE);
				break;
			case FAIL:
				progressBar.setVisibility(View.GONE);
				statusIcon.setVisibility(View.VISIBLE);
				break;
			default:
				progressBar.setVisibility(View.VISIBLE);
				statusIcon.setVisibility(View.GONE);
				break;
		}
		
		this.avatarView.initCache();
		this.avatarView.loadImage(IMMessageUtils.getSenderIcon(message));

		// The thumbnail box is one third of the screen width. A return of 0 (no path, missing file
		// or undecodable bitmap) sets the picture to a fixed square of that size instead.
		int load_width = loadThumbnail(chatActivity, pictureView, path, R.drawable.default_image, BaseApplication.getScreenWidth() / 3);
		if (load_width == 0) {
			int width = BaseApplication.getScreenWidth() / 3;
			int height = width;
			ViewGroup.LayoutParams params = pictureView.getLayoutParams();
			params.width = width;
			params.height = height;

			pictureView.setLayoutParams(params);
		}
	}

	/**
	 * 加载本地缩略图，按最大边长等比缩放（宽高不小于75），返回显示宽度，加载失败返回0
	 */
	public static int loadThumbnail(final Context _context, final ImageView imageView, String path, final int defaultImageId,
			final int MAX_WIDTH) {
		// Bitmaps are cached by path, so rebinding the same image skips decoding. On a miss the
		// file is decoded with 720 × 720 as the sampling bounds.
		if (TextUtils.isEmpty(path)) {
			return 0;
		}
		if (!new File(path).exists()) {
			return 0;
		}

		BitmapLruCacheMgr bitmapCache = BitmapLruCacheMgr.getInstance();
		Bitmap bitmap = bitmapCache.getBitmap(path);
		if (bitmap == null) {
			bitmap = ImageHelper.decodeSampledFile(path, 720, 720);
			bitmapCache.putBitmap(path, bitmap);
		}

		if (bitmap == null) {
			return 0;
		}
		// Glide shows defaultImageId if loading the bitmap fails.
		RequestOptions options = new RequestOptions().error(defaultImageId);

		RequestBuilder<Drawable> builder = Glide.with(_context).load(bitmap);
		builder.apply(options);
		builder.into(imageView);

		int picWidth = 0;
		int picHeight = 0;
		picWidth = bitmap.getWidth();
		picHeight = bitmap.getHeight();
		// The longer side becomes MAX_WIDTH and the other side keeps the ratio using truncating
		// integer division. For a 1080 × 720 bitmap and MAX_WIDTH 360, the height is 720 * 360 /
		// 1080 = 240. For 400 × 1200 the width is 400 * 360 / 1200 = 120. A square bitmap takes
		// the else branch and becomes 360 × 360.
		if (picWidth > picHeight) {
			picHeight = picHeight * MAX_WIDTH / picWidth;
			picWidth = MAX_WIDTH;
		} else {
			picWidth = picWidth * MAX_WIDTH / picHeight;
			picHeight = MAX_WIDTH;
		}

		if (picWidth > MAX_WIDTH) {
			picWidth = MAX_WIDTH;
		}

		if (picHeight > MAX_WIDTH) {
			picHeight = MAX_WIDTH;
		}

		// The 75 floor keeps very thin images tappable. For 50 × 1000 with MAX_WIDTH 360 the
		// scaled width is 18, which is raised to 75.
		if (picWidth < 75) {
			picWidth = 75;
		}
		if (picHeight < 75) {
			picHeight = 75;
		}

		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		params.width = picWidth;
		params.height = picHeight;

		imageView.setLayoutParams(params);
		// Only the width is returned; the height is applied through the layout params.
		return picWidth;
	}

}
