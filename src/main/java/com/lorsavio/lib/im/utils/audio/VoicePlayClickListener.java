package com.lorsavio.lib.im.utils.audio;

import android.media.MediaPlayer;
import android.view.View;

public class VoicePlayClickListener implements View.OnClickListener {
    MediaPlayer mediaPlayer;

    public VoicePlayClickListener() {
    }

    public void onClick(View v) {

    }

    public void stop(){

    }

}
