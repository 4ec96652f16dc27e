/*
 * Shows a read-only leave record in four labelled form fields. initData runs one query by a fixed
 * query id with businessId as the guid, and passes the JSON result to setData. setData fills the
 * fields that initUI bound.
 */
package com.lorsavio.yum.fragment;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.bean.DataInfo;
import com.lorsavio.lib.component.view.FormTextView;
import com.lorsavio.lib.net.querymodule.bean.QueryInfo;
import com.lorsavio.lib.net.querymodule.bean.QueryResultInfo;
import com.lorsavio.lib.net.querymodule.handle.NetQueryResultParser;
import com.lorsavio.lib.net.querymodule.handle.QuerySuccListener;
import com.lorsavio.lib.net.query.NetQueryMgr;
import com.lorsavio.sfa.passing.R;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.workflow.fragment.WFDBaseFragment;

public class YumLeaveFragment extends WFDBaseFragment {
    private FormTextView storeView;
    private FormTextView startView;
    private FormTextView endView;
    private FormTextView remarkView;
    @Override
    public void initData() {
        NetQueryResultParser parser=new NetQueryResultParser(getActivity());
        parser.setQuerySuccListener(new QuerySuccListener() {
            @Override
            public void doWhenSucc(QueryResultInfo queryResultInfo) {
                JSONObject json = queryResultInfo.fetchJsonResult();
                setData(json);
            }
        });
        // businessId, not declared here, comes from the base class and selects the record.
        NetQueryMgr.queryOne(new QueryInfo.Builder("8E90E76FF8824BF689630207204335AF").addParameter("guid",businessId).build(),parser);
    }

    @Override
    public int fetchContentViewResID() {
        return com.lorsavio.yum.R.layout.yum_fragment_leave;
    }

    @Override
    public void initUI() {
        storeView = this.getView().findViewById(R.id.storeView);
        startView = this.getView().findViewById(com.lorsavio.yum.R.id.startView);
        endView = this.getView().findViewById(com.lorsavio.yum.R.id.endView);
        remarkView = this.getView().findViewById(com.lorsavio.lib.im.R.id.remarkView);

        storeView.setLabel("门店名称");
        startView.setLabel("开始时间");
        endView.setLabel("结束时间");
        remarkView.setLabel("请假事由");
    }

    @Override
    public void setData(JSONObject json) {
        // A null result leaves the fields empty. start_date and end_date are read as epoch
        // milliseconds for formatDateTimeMillis.
        if(json != null) {
            storeView.setContent(json.getString("store_name"));
            long start = json.getLong("start_date");
            long end = json.getLong("end_date");
            startView.setContent(DateUtil.formatDateTimeMillis(start));
            endView.setContent(DateUtil.formatDateTimeMillis(end));
            remarkView.setContent(json.getString("reason"));
        }
    }

    @Override
    public boolean isEmpty() {
        // Always reports content, so the form is never treated as empty.
        return false;
    }

    @Override
    public void setDataList(DataInfo data) {

    }
}
