/*
 * Renders an incoming image message row, with the sender's avatar, the sender's name in group
 * chats, and a thumbnail of the image. bindMessage reads a local path and a remote address from
 * the message's JSON content and keeps them in fields that the tap handler reads later. It then
 * either loads the thumbnail from disk at once or downloads the file first and loads the thumbnail
 * when the download ends. Until a real size is known, the image area is a square one third of the
 * screen wide. Recall is always disabled; favorite, delete and forward go through
 * IMMessageOperateUtil.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.AbstractBasicActivity;
import com.lorsavio.base.bean.DataInfo;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.common.htmlres.HtmlResZipUtil;
import com.lorsavio.lib.common.util.ImUserHelper;
import com.lorsavio.lib.component.activity.ZoomableImgShowActivity;
import com.lorsavio.lib.component.view.CommonImageView;
import com.lorsavio.lib.im.ImFilePaths;
import com.lorsavio.lib.im.R;
import com.lorsavio.lib.im.entity.IMMessage;
import com.lorsavio.lib.im.ui.activity.ChatActivity;
import com.lorsavio.lib.im.ui.activity.IMBaseActivity;
import com.lorsavio.lib.im.ui.activity.UserInfoActivity;
import com.lorsavio.lib.im.ui.adapter.MessageAdapter;
import com.lorsavio.lib.im.utils.IMMessageOperateUtil;
import com.lorsavio.lib.im.utils.IMMessageUtils;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.util.DownloadUtil;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ImageReceiveMessageView extends AbstractMessageView implements MessageBindable{
	private ImageView imageView;
	private ProgressBar progressBar;
	private CommonImageView avatarView;
	private TextView percentageView;
	private TextView userIdView;

	/**
	 * Thumbnail size reported by loadThumbnail; 0 means no size is known yet and triggers the
	 * square placeholder.
	 */
	private int imageSize = 0;

	/**
	 * Read from the content's name key and possibly replaced later in bindMessage. The tap handler
	 * reads this field when tapped, so it sees the final value.
	 */
	private String localPath;
	private String remoteUrl;

	private ChatActivity chatActivity;

	public ImageReceiveMessageView(Context context) {
		super(context);
	}

	@Override
	protected void initView() {
		LayoutInflater.from(context).inflate(R.layout.row_received_picture, this);
		// If the host is not the chat screen, the user sees a toast, the error is logged, and no
		// widgets are looked up.
		if(context instanceof IMBaseActivity){
			chatActivity = (ChatActivity) context;
		}else{
			CommonTools.showToast(context,"系统异常，请联系管理员！",2);
			DebugLog.logError("ImageReceiveMessageView","聊天视图view没有加载到ChatActivity中");
			return;
		}
		imageView = ((ImageView) findViewById(R.id.iv_sendPicture));
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		avatarView = (CommonImageView) findViewById(R.id.iv_userhead);
		percentageView = (TextView) findViewById(R.id.percentage);
		timeLabel = (TextView) findViewById(R.id.timestamp);
		userIdView = findViewById(R.id.tv_userid);
		progressBar.setVisibility(View.GONE);
		percentageView.setVisibility(View.GONE);
		avatarView.setCircularImage(true);
		avatarView.setDefaultImageResId(R.drawable.default_avatar);
		avatarView.setLocalCache(true, HtmlResZipUtil.imHeadDir);
	}

	@Override
	public void bindMessage(final IMMessage message,MessageAdapter adapter, int position) {
		this.message = message;
		this.adapter = adapter;
		this.position = position;
		updateTimeLabel();
		final String userName = ImUserHelper.getNameByMobile(message.getFromId());

		if(TextUtils.isEmpty(userName)){
			avatarView.setText("#");
		}else{
			int userNameSize = userName.length();
			if(userNameSize>1){
				avatarView.setText(userName.substring(userNameSize-1,userNameSize));
			}else{
				avatarView.setText(userName);
			}
		}

		avatarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(chatActivity, UserInfoActivity.class);
				it.putExtra("mobile", message.getFromId());
				chatActivity.startActivity(it);
			}
		});
		avatarView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				chatActivity.insertAtUser(userName);
				return true;
			}
		});
		
		// Only group chats write the sender name; in other chats the label is not touched.
		if(message.getChatType() == IMMessage.ChatType.GroupChat){
			userIdView.setText(userName);
		}

		String msg = message.getContent();
		// Empty content clears both fields, which later leads to a generated path and no download.
		if(TextUtils.isEmpty(msg)){
			localPath = null;
			remoteUrl = null;
		}else{
			JSONObject json = JSON.parseObject(msg);
			localPath = json.getString("name");
			remoteUrl = json.getString("url");
		}

		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty path shows a dialog. If the file does not exist yet, for example while
				// it downloads, the tap does nothing. Otherwise the viewer opens with all image
				// paths collected by the chat screen, starting at this image's index in that list,
				// which is -1 when the path is absent.
				if(TextUtils.isEmpty(localPath)){
					AbstractBasicActivity.showMessageDialog(context, "提示", "图片无法加载", false);
				}else if(new File(localPath).exists()){
					Intent intent = new Intent(context, ZoomableImgShowActivity.class);
					List<String> contain = chatActivity.collectImagePaths();
					DataInfo dataInfo = new DataInfo();
					dataInfo.setList(contain);
					intent.putExtra("imgpaths", dataInfo);
					intent.putExtra("EXTRAKEY_CANDOWNLOAD", true);
					intent.putExtra("defaultShowNum", contain.indexOf(localPath));
					context.startActivity(intent);
				}
			}
		});
		imageView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showPopupMenu(imageView);
				return true;
			}
		});
		{
			avatarView.setPhone(message.getFromId());
			avatarView.initCache();
			avatarView.loadImage(IMMessageUtils.getSenderIcon(message));
		}
		// A stored path is dropped when its file does not exist and it lies outside the IM image
		// directory, so downloads are written only inside that directory. A missing path inside
		// the directory is kept and reused as the download target.
		if(!TextUtils.isEmpty(localPath) && !new File(localPath).exists() && !isInsideDir(localPath, ImFilePaths.imMsgImageDir)){
			localPath = null;
		}
		if(TextUtils.isEmpty(localPath)){
			// A generated path has the form image directory, conversation id, new GUID, so all
			// images of one conversation share a folder.
			localPath = ImFilePaths.imMsgImageDir + File.separator + message.getConversationId()+ File.separator + StringUtils.generateGuid();
		}
		File file = new File(localPath);
		if(file.exists()){
			imageSize = ImageSentMessageView.loadThumbnail(chatActivity,imageView,localPath,R.drawable.default_image2,BaseApplication.getScreenWidth()/3);
		}else{
			imageSize = 0;
			// The download runs off the UI thread and the thumbnail is loaded back on it.
			// imageSize is therefore still unset when the check below runs, and the square
			// placeholder size applies first. Without a remote address nothing is downloaded.
			if(!TextUtils.isEmpty(remoteUrl)) AsyncTask.execute(new Runnable() {
				@Override
				public void run() {
					DownloadUtil.downloadToFile(remoteUrl,file);
					chatActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							imageSize = ImageSentMessageView.loadThumbnail(chatActivity,imageView,localPath,R.drawable.default_image2,BaseApplication.getScreenWidth()/3);
						}
					});
				}
			});
		}
		// With no size known yet, the view becomes a square one third of the screen wide, for
		// example 360 by 360 px on a 1080 px screen.
		if(imageSize==0){
			imageSize = BaseApplication.getScreenWidth()/3;
			ViewGroup.LayoutParams params = imageView.getLayoutParams();
			params.width=imageSize;
			params.height=imageSize;
			imageView.setLayoutParams(params);
		}
	}

	/**
	 * Compares canonical paths, so dot segments and symbolic links are resolved before the prefix
	 * test. The separator is appended so that a directory named imgs does not match a sibling
	 * named imgs2. An IOException while resolving either path counts as outside.
	 */
	private static boolean isInsideDir(String path, String dir) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	protected void recallMessage() {
	}

	@Override
	protected boolean isRecallEnabled() {
		// Received images can never be recalled.
		return false;
	}

	@Override
	protected void copyMessage() {

	}

	@Override
	protected void favoriteMessage() {
		IMMessageOperateUtil.addFavorite(chatActivity,message);
	}

	@Override
	protected void deleteMessage() {
		IMMessageOperateUtil.deleteMessage(chatActivity,message,adapter,position);
	}

	@Override
	protected void forwardMessage() {
		IMMessageOperateUtil.startForward(chatActivity,message);
	}
}
