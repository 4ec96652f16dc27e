package com.lorsavio.lib.component.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The plain scrolling list the training tabs (bj_train_fragment) lay out; it scrolls by itself,
 * unlike ScrollListView, which expands inside a ScrollView.
 */
public class CommonListView extends ListView {

    public CommonListView(Context context) {
        super(context);
    }

    public CommonListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommonListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
