/*
 * Single-method callback that receives a LocationInfo result.
 */
package com.lorsavio.lib.net.callback;

import com.lorsavio.locate.bean.LocationInfo;

/**
 * 执行代理回调函数
 */
public interface LocationCallback {
    public void run(LocationInfo locationInfo);
}
