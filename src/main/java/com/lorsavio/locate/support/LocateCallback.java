package com.lorsavio.locate.support;

import androidx.annotation.NonNull;

import com.lorsavio.locate.bean.LocationInfo;

/**
 * 定位API回调
 * */
public interface LocateCallback {

    /**
     * 发布定位结果
     * */
    void notifyLocateResult(@NonNull LocationInfo locationInfo, boolean mock);

    /**
     * 定位业务是否要进行持续定位
     * */
    boolean isLocateContinuously();

    /**
     * 定位业务持续运行时获取最后一次定位结果
     * */
    LocationInfo getLastLocation();

    /**
     * 定位业务停止了（关闭业务）
     * */
    void stopLocate();

    /**
     * 取消定位流程
     * */
    void postCancelPlan();
}
