/*
 * Base for vertical page sections: it keeps the context and a raw data string set by setData, and
 * subclasses build their views in initUI, reload in refreshData, validate through hasAlert and
 * getAlertList, and save through submitData.
 */
package com.lorsavio.yum.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import java.util.List;

//抽象类，用于页面赋值数据，并展示在页面上
public abstract class YumAbstractMainUIView extends LinearLayout {
    protected Context context;
    protected String data;

    public YumAbstractMainUIView(Context context) {
        this(context, null);
    }
    public YumAbstractMainUIView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors end here, so every instance lays out its children vertically.
     */
    public YumAbstractMainUIView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        setOrientation(VERTICAL);
    }

    public void setData(String data){
        this.data = data;
    }

    public abstract void initUI();

    public abstract void refreshData();

    /**
     * 校验函数
     */
    public abstract boolean hasAlert();

    public abstract List<String> getAlertList();

    /**
     * 提交函数
     */
    public abstract void submitData();
}
