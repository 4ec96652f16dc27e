package com.lorsavio.lib.tool.util;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

/**
 * Animations shared by the views, such as the spinning refresh / loading icon.
 */
public class AnimationFactory {

    /**
     * One full turn per second around the view's centre, repeated until the view's animation is
     * cleared.
     */
    public static RotateAnimation createRotateAnimation() {
        RotateAnimation animation = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1000);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.RESTART);
        return animation;
    }
}
