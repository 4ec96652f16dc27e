/*
 * Measures the children in one pass that breaks them into lines, and keeps each line's views, used
 * width and height in three parallel lists. onLayout places the children from those lists without
 * measuring again, so it depends on onMeasure having run first. populate rebuilds every child from
 * the adapter, either on request or through the registered DataSetObserver. The mode, justify and
 * spread-out setters only store their value and request a new layout.
 */
package com.lorsavio.form.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays its children out left to right and starts a new line when the next child does not fit.
 * Children come from an Adapter: each item view is made at once when the adapter is set and made
 * again on notifyDataChanged (or when the adapter reports a change), so item views exist as soon as
 * setAdapter returns.
 */
public class SimpleFlowLayout extends ViewGroup {
    /** Children flow into lines and wrap (default). */
    public static final int UI_MODE_FLOW = 0;
    /** One child per line; a match_parent child takes the whole width. */
    public static final int UI_MODE_SINGLE_COLUMN = 1;

    /** Lines are centred. */
    public static final int JUSTIFY_CENTER = 0;
    /** Lines start at the left edge (default). */
    public static final int JUSTIFY_START = 1;
    /** The first child starts at the left, the last ends at the right, the space between is shared. */
    public static final int JUSTIFY_SPACE_BETWEEN = 2;
    /** Lines end at the right edge. */
    public static final int JUSTIFY_END = 3;

    private Adapter adapter;
    /**
     * Registered on the adapter given to setAdapter and unregistered from the one before it, so
     * only the current adapter can start a rebuild.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };

    private int uiMode = UI_MODE_FLOW;
    private int justifyContent = JUSTIFY_START;
    /**
     * When set, the free space of each line is shared out among its children, which then fill the
     * line.
     */
    private boolean itemSpreadOut;

    /** Lines found by the last measure: child views and the width they use. */
    private final List<List<View>> lines = new ArrayList<>();
    /**
     * These share indices with lines. lineWidths holds a line's measured widths plus horizontal
     * margins, and lineHeights holds the height of its tallest child with vertical margins.
     */
    private final List<Integer> lineWidths = new ArrayList<>();
    private final List<Integer> lineHeights = new ArrayList<>();

    public SimpleFlowLayout(Context context) {
        super(context);
    }

    public SimpleFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleFlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdapter(Adapter adapter) {
        // The old adapter is detached first so that its later changes no longer rebuild this
        // layout.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        // populate also runs when adapter is null, which removes all children.
        populate();
    }

    public boolean hasAdapter() {
        return adapter != null;
    }

    /**
     * Makes every item view again from the adapter.
     */
    public void notifyDataChanged() {
        populate();
    }

    public void setUIMode(int uiMode) {
        this.uiMode = uiMode;
        requestLayout();
    }

    public void setJustifyContent(int justifyContent) {
        this.justifyContent = justifyContent;
        requestLayout();
    }

    public void setItemSpreadOut(boolean itemSpreadOut) {
        this.itemSpreadOut = itemSpreadOut;
        requestLayout();
    }

    /**
     * No view is recycled: convertView is always null, so every populate makes new item views. A
     * null from the adapter leaves that position out.
     */
    private void populate() {
        removeAllViews();
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            View child = adapter.getView(i, null, this);
            if (child != null) {
                addView(child);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int paddingH = getPaddingLeft() + getPaddingRight();
        int paddingV = getPaddingTop() + getPaddingBottom();
        // With no width limit, maxLineWidth is Integer.MAX_VALUE. The width test below then never
        // wraps a child in flow mode, and the checks below read this value as the unlimited case.
        int maxLineWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : widthSize - paddingH;

        lines.clear();
        lineWidths.clear();
        lineHeights.clear();

        List<View> line = new ArrayList<>();
        int lineWidth = 0;
        int widestLine = 0;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int marginH = lp.leftMargin + lp.rightMargin;
            int childWidthSpec;
            // A fixed width from the params is used exactly, even when it is wider than the line.
            if (lp.width >= 0) {
                childWidthSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
            } else if (maxLineWidth == Integer.MAX_VALUE) {
                // With unlimited width, the child is measured at its own size whatever its params
                // say.
                childWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            } else if (lp.width == LayoutParams.MATCH_PARENT && uiMode == UI_MODE_SINGLE_COLUMN) {
                childWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, maxLineWidth - marginH), MeasureSpec.EXACTLY);
            } else {
                // In flow mode a match_parent child is measured like wrap_content, or it would
                // fill every line by itself.
                childWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, maxLineWidth - marginH), MeasureSpec.AT_MOST);
            }
            // A match_parent height is measured as wrap_content; otherwise one child could take
            // the parent's whole height for a single line.
            int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, paddingV + lp.topMargin + lp.bottomMargin,
                    lp.height == LayoutParams.MATCH_PARENT ? LayoutParams.WRAP_CONTENT : lp.height);
            child.measure(childWidthSpec, childHeightSpec);

            int childWidth = child.getMeasuredWidth() + marginH;
            // A child starts a new line when the current line already holds a child and either
            // single-column mode is on or the child would overflow. The first child of a line is
            // always placed, even when it is wider than maxLineWidth. For example, with
            // maxLineWidth 300, a line at 200 and a child of 120 with margins, 320 > 300, so the
            // child opens the next line.
            boolean newLine = !line.isEmpty()
                    && (uiMode == UI_MODE_SINGLE_COLUMN || lineWidth + childWidth > maxLineWidth);
            if (newLine) {
                closeLine(line, lineWidth);
                widestLine = Math.max(widestLine, lineWidth);
                line = new ArrayList<>();
                lineWidth = 0;
            }
            line.add(child);
            lineWidth += childWidth;
        }
        if (!line.isEmpty()) {
            closeLine(line, lineWidth);
            widestLine = Math.max(widestLine, lineWidth);
        }

        // Spreading needs a known width, so it is skipped when the width is unspecified.
        // Afterwards widestLine is at least maxLineWidth.
        if (itemSpreadOut && maxLineWidth != Integer.MAX_VALUE) {
            spreadOut(maxLineWidth, heightMeasureSpec, paddingV);
            widestLine = Math.max(widestLine, maxLineWidth);
        }

        int totalHeight = paddingV;
        for (int h : lineHeights) {
            totalHeight += h;
        }
        // EXACTLY takes the given size. Otherwise the width is the widest line plus padding,
        // capped at the given size under AT_MOST.
        int width = widthMode == MeasureSpec.EXACTLY ? widthSize : widestLine + paddingH;
        if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(width, widthSize);
        }
        // resolveSize applies the height spec's mode to the summed line heights plus padding.
        setMeasuredDimension(width, resolveSize(totalHeight, heightMeasureSpec));
    }

    /**
     * The width passed in already includes horizontal margins. The line's height is its tallest
     * child with vertical margins.
     */
    private void closeLine(List<View> line, int lineWidth) {
        int height = 0;
        for (View child : line) {
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            height = Math.max(height, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
        }
        lines.add(line);
        lineWidths.add(lineWidth);
        lineHeights.add(height);
    }

    /**
     * Widens the children of each line by an equal share of the line's free space.
     */
    private void spreadOut(int maxLineWidth, int heightMeasureSpec, int paddingV) {
        for (int l = 0; l < lines.size(); l++) {
            List<View> line = lines.get(l);
            int free = maxLineWidth - lineWidths.get(l);
            if (free <= 0 || line.isEmpty()) {
                continue;
            }
            // For example, 10 free pixels over 3 children give a share of 3 and a rest of 1. The
            // last child widens by 4, so the line ends exactly at maxLineWidth.
            int share = free / line.size();
            int rest = free - share * line.size();
            for (int i = 0; i < line.size(); i++) {
                View child = line.get(i);
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                int width = child.getMeasuredWidth() + share + (i == line.size() - 1 ? rest : 0);
                int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, paddingV + lp.topMargin + lp.bottomMargin,
                        lp.height == LayoutParams.MATCH_PARENT ? LayoutParams.WRAP_CONTENT : lp.height);
                // Each child is measured again at an EXACTLY width, so its measured width now
                // includes its share.
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), childHeightSpec);
            }
            lineWidths.set(l, maxLineWidth);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Free space is counted against the width actually given to this layout, and a negative
        // result is clamped to 0.
        int available = r - l - getPaddingLeft() - getPaddingRight();
        int top = getPaddingTop();
        for (int i = 0; i < lines.size(); i++) {
            List<View> line = lines.get(i);
            int free = Math.max(0, available - lineWidths.get(i));
            int left = getPaddingLeft();
            int gap = 0;
            if (justifyContent == JUSTIFY_CENTER) {
                left += free / 2;
            } else if (justifyContent == JUSTIFY_END) {
                left += free;
            } else if (justifyContent == JUSTIFY_SPACE_BETWEEN && line.size() > 1) {
                // With one child on a line, the gap stays 0 and the child sits at the left. The
                // remainder of the division is not shared out, so the last child can end a few
                // pixels before the right edge.
                gap = free / (line.size() - 1);
            }
            for (View child : line) {
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                int childLeft = left + lp.leftMargin;
                int childTop = top + lp.topMargin;
                child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
                left += child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin + gap;
            }
            top += lineHeights.get(i);
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        // Every child's params become MarginLayoutParams because measure and layout cast them to
        // that type.
        if (p instanceof MarginLayoutParams) {
            return new MarginLayoutParams((MarginLayoutParams) p);
        }
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }
}
