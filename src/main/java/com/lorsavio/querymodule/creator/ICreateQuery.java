package com.lorsavio.querymodule.creator;

import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.AbstractBasicActivity;

import com.zhy.adapter.abslistview.CommonAdapter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/**
 * 生成查询界面的接口
 */
public interface ICreateQuery extends Serializable{

    /**
     * 创建一个查询界面
     * @return moduleInfo: QueryModuleInfo
     */
    QueryModuleInfo create();

    /**
     * 转换查询结果的展示
     */
    void covertDataView(AbstractBasicActivity activity, CommonAdapter<JSONObject> adapter, View rowView, JSONObject row, int pos, HashMap<String, String> param, List<JSONObject> dataList);

}
