package com.lorsavio.lib.im.utils.audio;

import android.media.MediaPlayer;
import android.view.View;

public class VoicePlayClickListener implements View.OnClickListener {
    MediaPlayer mediaPlayer;

    public VoicePlayClickListener() {
    }

    public void onClick(View v) {

    }

    /**
     * Plays the voice file at filePath; when it ends, the player is released and stop() is called.
     * A file that cannot be played is reported in the log only.
     */
    public void playVoice(String filePath) {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mediaPlayer) {
                    VoicePlayClickListener.this.mediaPlayer.release();
                    VoicePlayClickListener.this.mediaPlayer = null;
                    VoicePlayClickListener.this.stop();
                }
            });
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stop(){

    }

}
