// Replacement of SwipeRecyclerView (com.yanzhenjie.recyclerview.swipe; the served 1.1.4 is support-library based): one button of a swipe menu.
package com.yanzhenjie.recyclerview.swipe;

import android.content.Context;
import android.view.ViewGroup;

/**
 * Text, colours and size (pixels, or ViewGroup.LayoutParams.MATCH_PARENT / WRAP_CONTENT) of a
 * menu button.
 */
public class SwipeMenuItem {

    /**
     * Only text, colours and size are kept here; the library's item also takes an image, a text
     * size and a weight, which this stub lacks.
     */
    private final Context context;
    private String text;
    private int textColor = 0xFF000000;
    private int backgroundColor;
    private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int height = ViewGroup.LayoutParams.WRAP_CONTENT;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public SwipeMenuItem setText(String text) {
        this.text = text;
        return this;
    }

    public SwipeMenuItem setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public SwipeMenuItem setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public SwipeMenuItem setWidth(int width) {
        this.width = width;
        return this;
    }

    public SwipeMenuItem setHeight(int height) {
        this.height = height;
        return this;
    }

    String getText() {
        return text;
    }

    int getTextColor() {
        return textColor;
    }

    int getBackgroundColor() {
        return backgroundColor;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }
}
