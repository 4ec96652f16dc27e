/*
 * Defines the commitments list for the query module: a list searchable by store name and limited
 * to the current user. Each row shows the commitment text, the expected completion date and a
 * yes/no check flag drawn as an image. All display comes from create; covertDataView adds nothing.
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

public class YumStoreDataCNSYListQueryCreator implements ICreateQuery {

    private static final long serialVersionUID = -6881873197572196393L;

    @Override
    public QueryModuleInfo create() {
        QueryModuleInfo info = new QueryModuleInfo();
        info.setTitle("承诺事宜");
        info.setDataLayoutRes("yum_list_item_storedata_cnsy");

        info.setEnableSearch(true);
        info.setSearchHint("请输入门店名称");
        // Text typed under the search hint is matched against store_name.
        info.addSearchKey("store_name");
        info.setSqlKey("748E79CFBC45A07BE050840A06395410");
        info.setShowDivider(true);

        JSONObject remark = new JSONObject();
        remark.put("label","承诺事宜: ");
        info.putRender("remark","cusTextTrans",remark);

        JSONObject expect_complete_date = new JSONObject();
        expect_complete_date.put("label","预计完成时间: ");
        // Only the date part is shown, as year-month-day.
        expect_complete_date.put("formatter","yyyy-MM-dd");
        info.putRender("expect_complete_date","dateTextTrans",expect_complete_date);

        JSONObject is_check = new JSONObject();
        // The imageResource render maps the field's value to a drawable name: "是" (yes) shows
        // checkbox_yes and "否" (no) shows checkbox_no.
        is_check.put("是","checkbox_yes");
        is_check.put("否","checkbox_no");
        info.putRender("is_check","imageResource",is_check);

        com.lorsavio.lib.net.querymodule.bean.Parameter p = new com.lorsavio.lib.net.querymodule.bean.Parameter();
        // emp_guid is filled from the shared value stored as userGuid, which limits the rows to
        // that user.
        p.setKey("emp_guid");
        p.setSharedKey("userGuid");
        info.addParameter(p);

        return info;
    }

    @Override
    public void covertDataView(AbstractBasicActivity context, CommonAdapter<JSONObject> baseAdapter, View view, JSONObject data, int position, HashMap<String, String> dynamicColumnValueMap, List<JSONObject> dataList) {

    }
}
