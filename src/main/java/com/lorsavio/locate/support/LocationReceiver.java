package com.lorsavio.locate.support;

import com.lorsavio.locate.bean.LocationInfo;

/**
 * 定位结果回调
 * */
public interface LocationReceiver {

    /**
     * 单次持续定位结果回调
     * @param locationInfo 定位结果（高德、百度等）
     * */
    void onReceive(LocationInfo locationInfo);

}
