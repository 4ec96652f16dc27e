package com.lorsavio.lib.im.utils.audio;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.im.entity.IMMessage;
import com.lorsavio.lib.im.handler.AudioPlayerHandler;
import com.lorsavio.lib.im.utils.IMMessageUtils;

import java.io.File;

/**
 * 语音消息点击播放: the click listener of a voice message bubble. A tap plays the message's voice
 * file (content JSON "name" = local path) through AudioPlayerHandler, or stops it when that message
 * is the one playing. While it plays, the bubble's voice icon blinks (or runs its frame animation
 * when it has one). Playing a received voice that was not heard yet (status CREATE) marks it heard:
 * status SUCCESS, stored, and the unread dot hidden. The static members serve the chat screen:
 * recording stops playback and holds the audio focus, and a switch between speaker and earpiece
 * replays the current message on the new stream.
 */
public class VoicePlaySpeexClickListener implements View.OnClickListener {

    /**
     * The listener whose message is playing, or null.
     */
    private static VoicePlaySpeexClickListener current;

    private static final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Recording keeps going whatever other apps do with the focus.
        }
    };

    private final Context context;
    private final IMMessage message;
    private final ImageView voiceIcon;
    private final ImageView unreadIcon;

    /**
     * unreadIcon is the unread dot of a received voice, null for a sent one.
     */
    public VoicePlaySpeexClickListener(Context context, IMMessage message, ImageView voiceIcon, ImageView unreadIcon) {
        this.context = context;
        this.message = message;
        this.voiceIcon = voiceIcon;
        this.unreadIcon = unreadIcon;
    }

    /**
     * Stops any voice playing and takes the audio focus, so no other sound runs into the recording.
     */
    public static void onRecordStart(Context context) {
        AudioPlayerHandler.getInstance().stop();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
    }

    /**
     * Gives back the audio focus taken by onRecordStart.
     */
    public static void onRecordStop(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.abandonAudioFocus(focusListener);
        }
    }

    /**
     * Plays the current message again from the start, on the stream that fits the audio mode now
     * set. Does nothing when no voice is playing.
     */
    public static void replayCurrent() {
        VoicePlaySpeexClickListener playing = current;
        if (playing != null && AudioPlayerHandler.getInstance().isPlaying()) {
            playing.play();
        }
    }

    @Override
    public void onClick(View v) {
        VoicePlaySpeexClickListener playing = current;
        if (playing != null && isSameMessage(playing.message, message) && AudioPlayerHandler.getInstance().isPlaying()) {
            AudioPlayerHandler.getInstance().stop();
            return;
        }
        play();
    }

    private void play() {
        String path = getVoicePath(message);
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            CommonTools.showToast(context, "语音文件不存在！", 2);
            return;
        }
        // Ends the clip playing (its listener then stops its own animation) before this one starts.
        boolean started = AudioPlayerHandler.getInstance().play(context, path, new Runnable() {
            @Override
            public void run() {
                if (current == VoicePlaySpeexClickListener.this) {
                    current = null;
                }
                stopAnimation();
            }
        });
        if (!started) {
            CommonTools.showToast(context, "语音播放失败！", 2);
            return;
        }
        current = this;
        startAnimation();
        markHeard();
    }

    private void markHeard() {
        if (message.getDirect() == IMMessage.Direct.RECEIVE && message.getStatus() == IMMessage.Status.CREATE) {
            message.setStatus(IMMessage.Status.SUCCESS);
            IMMessageUtils.updateMessageStatus(context, message.getId(), IMMessage.Status.SUCCESS);
        }
        if (unreadIcon != null) {
            unreadIcon.setVisibility(View.GONE);
        }
    }

    private void startAnimation() {
        if (voiceIcon == null) {
            return;
        }
        Drawable drawable = voiceIcon.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).start();
            return;
        }
        AlphaAnimation blink = new AlphaAnimation(1.0F, 0.3F);
        blink.setDuration(500L);
        blink.setRepeatMode(Animation.REVERSE);
        blink.setRepeatCount(Animation.INFINITE);
        voiceIcon.startAnimation(blink);
    }

    private void stopAnimation() {
        if (voiceIcon == null) {
            return;
        }
        Drawable drawable = voiceIcon.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            AnimationDrawable frames = (AnimationDrawable) drawable;
            frames.stop();
            frames.selectDrawable(0);
        }
        voiceIcon.clearAnimation();
    }

    /**
     * Voice content is JSON {"name": local path, "time": seconds}.
     */
    private static String getVoicePath(IMMessage msg) {
        String content = msg.getContent();
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        try {
            JSONObject json = JSON.parseObject(content);
            return json == null ? null : json.getString("name");
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isSameMessage(IMMessage a, IMMessage b) {
        if (a == b) {
            return true;
        }
        return a != null && b != null && a.getId() != null && a.getId().equals(b.getId());
    }
}
