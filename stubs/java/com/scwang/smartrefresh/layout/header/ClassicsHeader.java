// Replacement of SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout, not served): a header that tells the refresh state in words.
package com.scwang.smartrefresh.layout.header;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.constant.RefreshState;

/**
 * 60 dp high; shows "下拉可以刷新", "释放立即刷新", "正在刷新..." and "刷新完成".
 */
public class ClassicsHeader extends LinearLayout implements RefreshHeader {

    private final TextView titleView;

    public ClassicsHeader(Context context) {
        this(context, null);
    }

    public ClassicsHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));
        titleView = new TextView(context);
        titleView.setTextColor(0xFF666666);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setText("下拉可以刷新");
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onMoving(float percent) {
    }

    @Override
    public void onStateChanged(RefreshState newState) {
        // Only the title text follows the state here; the library's header also shows an arrow, a
        // progress image and a last-update time line, which this stub lacks.
        switch (newState) {
            case None:
            case PullDownToRefresh:
                titleView.setText("下拉可以刷新");
                break;
            case ReleaseToRefresh:
                titleView.setText("释放立即刷新");
                break;
            case Refreshing:
                titleView.setText("正在刷新...");
                break;
            case RefreshFinish:
                titleView.setText("刷新完成");
                break;
            default:
                break;
        }
    }
}
