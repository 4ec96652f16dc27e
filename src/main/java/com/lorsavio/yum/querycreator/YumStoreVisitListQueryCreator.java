/*
 * Lists visit records for the current user on one received visit_date; rows are keyed by
 * visit_guid and show the address, store code and visit time. Tapping a row opens
 * YumStoreVisitDetailActivity with the visit's guid, start time, end time and duration as separate
 * string extras.
 */
package com.lorsavio.yum.querycreator;

import android.content.Intent;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.AbstractBasicActivity;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.lib.net.querymodule.bean.Parameter;
import com.lorsavio.querymodule.creator.ICreateQuery;
import com.lorsavio.querymodule.creator.QueryModuleInfo;
import com.lorsavio.yum.activity.YumStoreVisitDetailActivity;

import com.zhy.adapter.abslistview.CommonAdapter;

import java.util.HashMap;
import java.util.List;

public class YumStoreVisitListQueryCreator implements ICreateQuery {

    private static final long serialVersionUID = -6371154723609795990L;

    @Override
    public QueryModuleInfo create() {
        QueryModuleInfo info = new QueryModuleInfo();
        info.setTitle("拜访记录");
        info.setDataLayoutRes("yum_list_item_storevisit_select");
        // Each visit row is identified by its visit_guid.
        info.setDataUniqueKey("visit_guid");

        info.setEnableSearch(false);
        info.setSqlKey("74A2A1500BA6014FE050840A06393F63");
        info.setShowDivider(true);

        JSONObject remark = new JSONObject();
        remark.put("label","地址: ");
        info.putRender("start_address","cusTextTrans",remark);



        JSONObject createTime = new JSONObject();
        createTime.put("label","编码: ");
        info.putRender("store_code","cusTextTrans",createTime);

        JSONObject statTime = new JSONObject();
        statTime.put("label","拜访时间: ");
        info.putRender("stime","cusTextTrans",statTime);


        Parameter p = new Parameter();
        // emp_guid comes from the shared userGuid value, so only the current user's visits are
        // listed.
        p.setKey("emp_guid");
        p.setSharedKey("userGuid");
        info.addParameter(p);
        // visit_date is filled from the value received under the same key (the tapped day).
        Parameter d = new Parameter();
        d.setKey("visit_date");
        d.setReceiveKey("visit_date");
        info.addParameter(d);

        return info;
    }

    @Override
    public void covertDataView(AbstractBasicActivity context, CommonAdapter<JSONObject> baseAdapter, View view, final JSONObject data, int position, HashMap<String, String> dynamicColumnValueMap, List<JSONObject> dataList) {


        // The listener captures the final row data, and binding replaces any earlier listener on a
        // recycled view.
        view.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                Intent intent = new Intent(context, YumStoreVisitDetailActivity.class);
                // Unlike the feedback list, only the visit_guid is passed here, not the whole row.
                // getString gives null for a missing field, and that null is passed on as the
                // extra.
                intent.putExtra("EXTRA_DATA", data.getString("visit_guid"));
                intent.putExtra("EXTRA_STARTTIME", data.getString("stime"));
                intent.putExtra("EXTRA_ENDTIME", data.getString("etime"));
                intent.putExtra("EXTRA_DURATION", data.getString("visit_duration"));
                context.startActivity(intent);
            }
        });
    }
}
