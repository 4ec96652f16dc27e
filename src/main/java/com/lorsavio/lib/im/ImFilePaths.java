package com.lorsavio.lib.im;

import com.lorsavio.base.AbstractBasicApplication;
import com.lorsavio.lib.tool.BaseApplication;

/**
 * 放置IM相关文件保存目录路径
 *
 */
public interface ImFilePaths {
	/**
	 * im图片保存根目录
	 */
	String imMsgImageDir = AbstractBasicApplication.app.getExternalFilesDir("im_msg_image").getPath();
	/**
	 * im音频保存根目录
	 */
	String imMsgAudioDir = AbstractBasicApplication.app.getExternalFilesDir("im_msg_audio").getPath();
	/**
	 * im位置快照保存根目录
	 */
	String imMsgLocationDir = AbstractBasicApplication.app.getExternalFilesDir("im_msg_location").getPath();
	/**
	 * 文件接收目录
	 */
    String imFileRecvDir = BaseApplication.getSdPackagePath() + "imfile_recv";
    /**
	 * 视频缩略图目录
	 * */
	String imMsgVideoThumbDir = AbstractBasicApplication.app.getExternalFilesDir("im_msg_videothumb").getPath();
	/**
	 * 视频目录
	 * */
	String imMsgVideoDir = AbstractBasicApplication.app.getExternalFilesDir("im_msg_video").getPath();
}
