/*
 * Describes the market-opportunity-point list for the shared query module, with search disabled.
 * create returns a QueryModuleInfo that names the item layout and the query key, adds four
 * labelled field renders, and adds one date-range parameter. covertDataView leaves each row as the
 * renders draw it and adds no click handling.
 */
package com.lorsavio.yum.querycreator;

import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.AbstractBasicActivity;
import com.lorsavio.lib.net.querymodule.bean.Parameter;
import com.lorsavio.querymodule.creator.ICreateQuery;
import com.lorsavio.querymodule.creator.QueryModuleInfo;

import com.zhy.adapter.abslistview.CommonAdapter;

import java.util.HashMap;
import java.util.List;

/**
 * 市场机会点列表
 */
public class YumChancePointListQueryCreator implements ICreateQuery {

    private static final long serialVersionUID = 1092967825966073834L;

    @Override
    public QueryModuleInfo create() {
        QueryModuleInfo info = new QueryModuleInfo();
        info.setTitle("市场机会点");
        info.setDataLayoutRes("yum_list_item_chancepoint");

        info.setEnableSearch(false);
        info.setSqlKey("F7F6AD8F83104EC39DE6BA787F0D6C90");
        info.setShowDivider(false);

        // Each render ties a row field to a renderer name plus its options; here the only option
        // is the label shown before the value.
        JSONObject target_emp_name = new JSONObject();
        target_emp_name.put("label","人员姓名: ");
        info.putRender("target_emp_name","cusTextTrans",target_emp_name);

        JSONObject role_name = new JSONObject();
        role_name.put("label","人员岗位: ");
        info.putRender("role_name","cusTextTrans",role_name);

        JSONObject data_time = new JSONObject();
        data_time.put("label","提交时间: ");
        // The pattern shows the submit time down to seconds, as year-month-day hour:minute:second.
        data_time.put("formatter","yyyy-MM-dd HH:mm:ss");
        info.putRender("data_time","dateTextTrans",data_time);

        JSONObject content = new JSONObject();
        content.put("label","市场机会点: ");
        info.putRender("content","cusTextTrans",content);

        // One parameter covers both ends of the range: key feeds start_date and key2 feeds
        // end_date, both picked through a date view.
        com.lorsavio.lib.net.querymodule.bean.Parameter p = new com.lorsavio.lib.net.querymodule.bean.Parameter();
        p.setKey("start_date");
        p.setKey2("end_date");
        p.setViewType("date");
        info.addParameter(p);

        return info;
    }

    @Override
    public void covertDataView(AbstractBasicActivity context, CommonAdapter<JSONObject> baseAdapter, View view, JSONObject data, int position, HashMap<String, String> dynamicColumnValueMap, List<JSONObject> dataList) {

    }
}
