package com.lorsavio.lib.component.stickyheader;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws list dividers for item decorations.
 */
public final class DividerDrawer {

    private DividerDrawer() {
    }

    /**
     * Draws divider across the child's width, just below the child's bottom margin, as high as the
     * drawable's intrinsic height. Drawn in onDraw it lies under the items, so it shows only where
     * the decoration left a gap. A null divider draws nothing.
     */
    public static void drawDivider(Canvas c, Drawable divider, View child, RecyclerView.LayoutParams params) {
        if (divider == null) {
            return;
        }
        int left = child.getLeft() - params.leftMargin;
        int right = child.getRight() + params.rightMargin;
        int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
        int bottom = top + divider.getIntrinsicHeight();
        divider.setBounds(left, top, right, bottom);
        divider.draw(c);
    }
}
