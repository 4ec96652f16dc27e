package com.lorsavio.lib.im.utils.audio;

import android.os.Message;
import android.os.SystemClock;

class VoiceRecorder$1 implements Runnable {
	final /* synthetic */ VoiceRecorder this$0;

	VoiceRecorder$1(VoiceRecorder voiceRecorder) {
		this.this$0 = voiceRecorder;
	}

	public void run() {
		boolean sendMessage = true;
		try {
			while (this.this$0.isRecording) {
				this.this$0.currentTime = System.currentTimeMillis();
                int currentTime = (int) (this.this$0.currentTime - this.this$0.startTime)/1000;
                if (sendMessage && currentTime >= 50) {//时长超过50秒时，提示用户快发送成功了
                    sendMessage = false;
                    Message msg =new Message();
                    msg.arg1 =60-currentTime;
                    msg.what = 2;
                    this.this$0.handler.sendMessage(msg);
                }
				Message message = new Message();
				message.arg1 = (this.this$0.recorder.getMaxAmplitude() * 13) / 32767;
				message.what = 1;
				this.this$0.handler.sendMessage(message);
				SystemClock.sleep(100);// 从开始录音到结束录音中，将录音音量实时出传给自定义组件，来实时显示录音音量在屏幕上
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
