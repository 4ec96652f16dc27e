/*
 * Defines the customer-problem collection list for the query module. It is searchable by store
 * name and limited to the current user. Each row shows the problem description, the time, and
 * whether the problem is solved, drawn as a checkbox image. covertDataView adds nothing beyond the
 * renders.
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

public class YumStoreDataKHWTSJListQueryCreator implements ICreateQuery {

    private static final long serialVersionUID = -6881873197572196393L;

    @Override
    public QueryModuleInfo create() {
        QueryModuleInfo info = new QueryModuleInfo();
        info.setTitle("客户问题收集");
        info.setDataLayoutRes("yum_list_item_storedata_khwtsj");

        info.setEnableSearch(true);
        info.setSearchHint("请输入门店名称");
        info.addSearchKey("store_name");
        info.setSqlKey("748D2F449F343627E050840A06394E6A");
        info.setShowDivider(true);

        JSONObject question_desc = new JSONObject();
        question_desc.put("label","问题描述: ");
        info.putRender("question_desc","cusTextTrans",question_desc);

        JSONObject data_time = new JSONObject();
        data_time.put("label","时间: ");
        // No formatter is given here, so data_time is rendered as plain text, unlike the date
        // renders in the other lists.
        info.putRender("data_time","cusTextTrans",data_time);

        JSONObject is_solve = new JSONObject();
        is_solve.put("是","checkbox_yes");
        // A value of "是" shows checkbox_yes and "否" shows checkbox_no; these are the two values
        // mapped to an image.
        is_solve.put("否","checkbox_no");
        info.putRender("is_solve","imageResource",is_solve);

        com.lorsavio.lib.net.querymodule.bean.Parameter p = new com.lorsavio.lib.net.querymodule.bean.Parameter();
        // The shared userGuid value fills emp_guid, so each user sees only their own records.
        p.setKey("emp_guid");
        p.setSharedKey("userGuid");
        info.addParameter(p);

        return info;
    }

    @Override
    public void covertDataView(AbstractBasicActivity context, CommonAdapter<JSONObject> baseAdapter, View view, JSONObject data, int position, HashMap<String, String> dynamicColumnValueMap, List<JSONObject> dataList) {

    }
}
