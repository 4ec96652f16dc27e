/*
 * Reserves and paints a divider under selected rows of a RecyclerView, using the theme's list
 * divider drawable. Row offsets depend on the adapter's view type for each row. Drawing is handed
 * to a shared divider drawer for every attached child.
 */
package com.lorsavio.lib.component.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;

    /**
     * A one-entry attribute array, so index 0 of the styled attributes is the divider.
     */
    private final int[] dividerAttrs = {
            android.R.attr.listDivider
    };

    public SpaceItemDecoration(Context context) {
        final TypedArray a = context.obtainStyledAttributes(dividerAttrs);
        divider = a.getDrawable(0);
        // The TypedArray is recycled once the drawable is read, so it must not be used after this.
        a.recycle();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        try {
            int itemViewType = parent.getAdapter().getItemViewType(parent.getChildAdapterPosition(view));
            // Only view types 1 and 3 get bottom space equal to the divider's intrinsic height.
            // Every other type gets none.
            if (itemViewType == 1 || itemViewType == 3) {
                outRect.set(0, 0, 0, divider.getIntrinsicHeight());
            }
            else {
                outRect.set(0, 0, 0, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Called for every attached child whatever its view type, with that child's layout
            // params.
            com.lorsavio.lib.component.stickyheader.DividerDrawer.drawDivider(c, divider, child, params);
        }
    }
}
