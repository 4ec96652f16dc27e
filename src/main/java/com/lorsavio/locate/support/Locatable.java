package com.lorsavio.locate.support;

import android.content.Context;

/**
 * 可定位接口
 * */
public interface Locatable {

    /**
     * 启动
     * */
    void start(final Context context, LocateCallback listener);

    /**
     * 启动定位
     * */
    void locate();

    /**
     * 实现类是否被初始化
     * */
    boolean isInitialized();

    /**
     * 关闭定位业务
     * */
    void stopLocate();

}
