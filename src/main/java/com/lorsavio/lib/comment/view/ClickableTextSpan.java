/*
 * A clickable text span that passes taps to an optional debounced listener and draws its text in a
 * fixed blue with no underline.
 */
package com.lorsavio.lib.comment.view;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.lorsavio.base.click.DebouncedClickListener;

public class ClickableTextSpan extends ClickableSpan {

    private DebouncedClickListener listener;

    public ClickableTextSpan(DebouncedClickListener listener){
        super();
        this.listener=listener;
    }

    @Override
    public void onClick( final View view) {
        // A span built with a null listener keeps its styling but ignores taps.
        if(listener!=null)
            listener.onClick(view);
    }
    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(0xff157efb);
        ds.setUnderlineText(false);
    }
}
