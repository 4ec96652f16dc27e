/*
 * Adds even gaps between the cells of a grid or staggered-grid RecyclerView and paints them in one
 * colour. getItemOffsets reserves space around each item from its adapter position and the span
 * count, splitting the horizontal gaps so every column ends up the same width. onDraw fills strips
 * below and to the right of each visible child with the shared Paint. spacing and paint are set
 * once in the constructor and read by both paths.
 */
package com.lorsavio.lib.component.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private Paint paint;
    private int spacing;
    /**
     * 构造器，传入分割线尺寸
     */
    public GridSpacingItemDecoration(int spacing, @ColorInt int color) {
        // spacing is used both as the reserved offset in pixels and as the thickness of each
        // painted strip.
        this.spacing = spacing;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    private void drawSpacing(Canvas c, RecyclerView parent) {

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = parent.getChildAt(i);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
            int left = view.getLeft();
            int right = view.getRight();
            // Bottom strip: it starts past the child's bottom margin, is spacing tall and spans
            // the child's own width.
            int top = view.getBottom() + layoutParams.bottomMargin;
            int bottom = top + spacing;
            if (paint != null) {
                c.drawRect(left, top, right, bottom, paint);
            }

            // Right strip: it starts past the right margin, is spacing wide and runs down to
            // bottom plus spacing, so it meets the bottom strip at the corner.
            top = view.getTop();
            bottom = view.getBottom() + spacing;
            left = view.getRight() + layoutParams.rightMargin;
            right = left + spacing;
            if (paint != null) {
                c.drawRect(left, top, right, bottom, paint);
            }
        }
    }

    /**
     * Returns the span count for grid and staggered-grid managers and -1 for any other layout
     * manager.
     */
    private int getSpanCount(RecyclerView recyclerView) {
        // 列数
        int spanCount = -1;
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            spanCount = ((StaggeredGridLayoutManager) layoutManager)
                    .getSpanCount();
        }
        return spanCount;
    }

    private boolean isLastRow(RecyclerView parent, int pos, int spanCount,
                              int childCount) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            // Rounds the item count up to whole rows, then compares the item's 1-based row with
            // it. With 7 items and 3 spans there are 3 rows, and position 6 gives 6/3+1 = 3, so it
            // is in the last row.
            if ((childCount % spanCount) > 0)
                childCount = childCount / spanCount + 1;
            else
                childCount = childCount / spanCount;

            return (pos / spanCount + 1) == childCount;//计算你是第几个
        }
        if (layoutManager instanceof StaggeredGridLayoutManager) {

            int orientation = ((StaggeredGridLayoutManager) layoutManager).getOrientation();
            // Vertical staggered grids count as last row from childCount minus the remainder
            // onward, so 7 items and 3 spans give positions 6 and up. Horizontal ones test whether
            // the position ends a span group.
            if (orientation == StaggeredGridLayoutManager.VERTICAL) {
                if (pos >= (childCount - (childCount % spanCount)))
                    return true;
            } else {
                if ((pos + 1) % spanCount == 0) {
                    return true;
                }
            }
        }
        return false;

    }

    private boolean isFirstRow(RecyclerView parent, int pos, int spanCount, int childCount) {

        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            if ((childCount % spanCount) > 0) {
                childCount = childCount / spanCount + 1;
            } else {
                childCount = childCount / spanCount;
            }
            // In a grid the first row is any position below spanCount, since only there is
            // pos/spanCount 0.
            return (pos / spanCount + 1) == 1;
        }
        if (layoutManager instanceof StaggeredGridLayoutManager) {

            int orientation = ((StaggeredGridLayoutManager) layoutManager).getOrientation();

            if (orientation == StaggeredGridLayoutManager.VERTICAL) {
                if (pos < spanCount) {
                    return true;
                }
            } else {
                // Horizontal staggered grids treat the position at the start of each span group as
                // first.
                if (pos % spanCount == 0) {
                    return true;
                }
            }

        }

        return false;

    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);


        // 得到完整的分割线
        int pos = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();


        // Column and row come from the layout position and the adapter's item count, so an adapter
        // must be attached.
        int spanCount = getSpanCount(parent);
        int childCount = parent.getAdapter().getItemCount();

        boolean isLastRow = isLastRow(parent, pos, spanCount, childCount);

        boolean isFirstRow = isFirstRow(parent, pos, spanCount, childCount);
        // Only first-row items get a top offset, the same (spanCount-1)*spacing/spanCount amount
        // used for horizontal gaps. Every item gets spacing at the bottom.
        int top = isFirstRow ? (spanCount - 1) * spacing / spanCount : 0;

        // 左右设计时分割线总宽度 / 单item应该减去的左右分割宽度
        int decorationW = (spanCount - 1) * spacing / spanCount;
        // Each item gives up decorationW of width, spread so that columns stay equal. spanCount 3
        // and spacing 30 give decorationW 20, left offsets 0, 10, 20 and right offsets 20, 10, 0.
        // Each neighbouring right plus left is then 30, and every column loses 20.
        int itemLeft = (pos % spanCount) * (spacing - decorationW);
        int itemRight = decorationW - itemLeft; //同比例缩小


        outRect.set(itemLeft, top, itemRight, spacing);

    }

    /**
     * onDraw runs before the children are drawn, so the painted strips sit under the items.
     */
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        drawSpacing(c, parent);
    }
}
