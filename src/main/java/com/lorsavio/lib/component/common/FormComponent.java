package com.lorsavio.lib.component.common;

import com.alibaba.fastjson.JSONObject;

/**
 * 表单控件:有自己的提交字段名(submitKey),可以从一条记录(JSON)里按字段名取值显示。
 * ViewStyleUtil.fillSubmitData 用它把整条记录填进一组表单控件。
 */
public interface FormComponent {

    /**
     * 控件对应的提交字段名
     */
    String getSubmitKey();

    /**
     * 从 data 中取 key 对应的值设置到控件上
     */
    void setContentFromJson(JSONObject data, String key);
}
