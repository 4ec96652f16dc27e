package com.lorsavio.lib.component.render;

import android.view.View;

import com.alibaba.fastjson.JSONObject;

/**
 * 渲染函数:按配置改变控件外观或转换要显示的数据。
 * 查询模块按渲染类型(textColor、backgroundImage、textTrans 等)各建一个实例并共用,
 * 所以实现类不能保存单个控件的状态。
 */
public interface IRenderFunction {

    /**
     * @param view   要渲染的控件
     * @param config 该渲染类型的 JSON 配置;表单行调用时为 null
     * @param data   原始数据
     * @return 渲染(转换)后的数据;只改外观的渲染原样返回 data
     */
    String render(View view, JSONObject config, String data);
}
