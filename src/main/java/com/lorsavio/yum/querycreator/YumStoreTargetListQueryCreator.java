/*
 * Shows the store list with monthly targets. create sets the layout, store_guid as the row key,
 * address and sales-rep renders, and a month picker for year_month. covertDataView fills three
 * views by hand: the month's target, the sales so far, and the completion rate as a percentage.
 */
package com.lorsavio.yum.querycreator;

import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.AbstractBasicActivity;
import com.lorsavio.lib.net.querymodule.bean.Parameter;
import com.lorsavio.querymodule.creator.ICreateQuery;
import com.lorsavio.querymodule.creator.QueryModuleInfo;
import com.lorsavio.utils.StringUtils;
import com.lorsavio.yum.R;

import com.zhy.adapter.abslistview.CommonAdapter;

import java.util.HashMap;
import java.util.List;

/**
 * 门店目标列表
 */
public class YumStoreTargetListQueryCreator implements ICreateQuery {

    private static final long serialVersionUID = -7853440131574991849L;

    @Override
    public QueryModuleInfo create() {
        QueryModuleInfo info = new QueryModuleInfo();
        info.setTitle("门店列表");
        info.setDataLayoutRes("yum_list_item_storetarget_query");
        // Rows are told apart by store_guid.
        info.setDataUniqueKey("store_guid");

        info.setEnableSearch(false);
        info.setSqlKey("5E013878933A43DDA496030781DE77D7");
        info.setShowDivider(false);


        JSONObject remark = new JSONObject();
        remark.put("label","地址: ");
        info.putRender("store_address","cusTextTrans",remark);

        JSONObject createTime = new JSONObject();
        createTime.put("label","业务代表: ");
        info.putRender("dsr_name","cusTextTrans",createTime);

        Parameter p = new Parameter();
        p.setKey("year_month");
        p.setViewType("singleMonth");//月
        // The picker gets the label "选择月份" ("select month"), and months in the future cannot be
        // chosen.
        JSONObject viewParam = new JSONObject();
        viewParam.put("label","选择月份");
        viewParam.put("canSelectFutureDate",false);
        p.setViewParam(viewParam);

        info.addParameter(p);

        return info;
    }

    @Override
    public void covertDataView(AbstractBasicActivity context, CommonAdapter<JSONObject> baseAdapter, View view, final JSONObject data, int position, HashMap<String, String> dynamicColumnValueMap, List<JSONObject> dataList) {
        TextView taskView = (TextView) view.findViewById(R.id.taskView);
        TextView completeView = (TextView) view.findViewById(R.id.completeView);
        TextView completeRateView = (TextView) view.findViewById(R.id.completeRateView);
        // fastjson's getIntValue returns 0 for a missing target or sales value, so such rows show
        // 0 instead of failing.
        taskView.setText("当月任务: " + data.getIntValue("target"));
        completeView.setText("已完成: " + data.getIntValue("sales"));
        // complete_rate is a fraction turned into a percent: 0.5 times 100F gives 50.0, which goes
        // to formatDecimal with 2 and then gets the "%" suffix.
        completeRateView.setText("完成率: " + StringUtils.formatDecimal(data.getFloatValue("complete_rate") * 100F, 2) + "%");
    }
}
