package com.lorsavio.lib.im.utils.audio;

import android.media.MediaPlayer;

/**
 * 语音播放点击监听事件
 */
class VoicePlayClickListener$1 implements MediaPlayer.OnCompletionListener {
	final /* synthetic */ VoicePlayClickListener this$0;

	VoicePlayClickListener$1(VoicePlayClickListener voicePlayClickListener) {
		this.this$0 = voicePlayClickListener;
	}

	public void onCompletion(MediaPlayer mediaPlayer) {
		this.this$0.mediaPlayer.release();
		this.this$0.mediaPlayer = null;
		this.this$0.stop();
	}
}
