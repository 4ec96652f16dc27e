// Replacement of SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout, not served): a footer that tells the load-more state in words.
package com.scwang.smartrefresh.layout.footer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.constant.RefreshState;

/**
 * 60 dp high; shows "上拉加载更多", "释放立即加载", "正在加载..." and "加载完成".
 */
public class ClassicsFooter extends LinearLayout implements RefreshFooter {

    private final TextView titleView;

    public ClassicsFooter(Context context) {
        this(context, null);
    }

    public ClassicsFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));
        titleView = new TextView(context);
        titleView.setTextColor(0xFF666666);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setText("上拉加载更多");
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
        // Only the title text follows the state here; the library's footer also shows an arrow and
        // a progress image beside it, which this stub lacks.
        switch (newState) {
            case None:
            case PullUpToLoad:
                titleView.setText("上拉加载更多");
                break;
            case ReleaseToLoad:
                titleView.setText("释放立即加载");
                break;
            case Loading:
                titleView.setText("正在加载...");
                break;
            case LoadFinish:
                titleView.setText("加载完成");
                break;
            default:
                break;
        }
    }
}
