/*
 * Shows a store's sales time span read-only. initData queries one record by passing businessId as
 * the guid parameter, and the success callback hands it to setData. setData fills the store name
 * and joins sale_time_1 and sale_time_2 into one line.
 */
package com.lorsavio.yum.fragment;

import android.text.TextUtils;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.bean.DataInfo;
import com.lorsavio.lib.net.query.NetQueryMgr;
import com.lorsavio.lib.net.querymodule.bean.QueryInfo;
import com.lorsavio.lib.net.querymodule.bean.QueryResultInfo;
import com.lorsavio.lib.net.querymodule.handle.NetQueryResultParser;
import com.lorsavio.lib.net.querymodule.handle.QuerySuccListener;
import com.lorsavio.sfa.passing.R;
import com.lorsavio.workflow.fragment.WFDBaseFragment;

/**
 * 门店销售时段
 */
public class YumStoreSaleTimeFragment extends WFDBaseFragment {
    //视图
    private TextView storeView;
    private TextView timeView;

    @Override
    public void initData(){
        NetQueryResultParser queryResultParser = new NetQueryResultParser(getActivity());
        queryResultParser.setQuerySuccListener(new QuerySuccListener(){
            @Override
            public void doWhenSucc(QueryResultInfo resultInfo){
                JSONObject jsonObject = resultInfo.fetchJsonResult();
                setData(jsonObject);
            }
        });
        // businessId is sent as the guid parameter of a single-record query.
        QueryInfo queryInfo = new QueryInfo.Builder("74D496D4FE594C0AABD10C355DB4A3C7")
                .addParameter("guid", businessId)
                .build();
        NetQueryMgr.queryOne(queryInfo, queryResultParser);
    }

    @Override
    public void initUI(){
        storeView = (TextView) getView().findViewById(R.id.storeView);
        // The time view id comes from another module's R class, so it must exist in the layout
        // chosen by fetchContentViewResID.
        timeView = (TextView) getView().findViewById(com.lorsavio.lib.im.R.id.timeView);
    }

    @Override
    public int fetchContentViewResID(){
        return com.lorsavio.yum.R.layout.yum_fragment_store_sale_time;
    }

    @Override
    public void setData(JSONObject jsonObject){
        if(jsonObject!=null){
            String storeName = jsonObject.getString("store_name");
            String start = jsonObject.getString("sale_time_1");
            String end = jsonObject.getString("sale_time_2");
            storeView.setText(storeName);
            // Missing parts become empty strings, so the text never shows "null". For example, a
            // start of 10:00 with no end gives "10:00 ", and neither value gives a single space.
            timeView.setText((TextUtils.isEmpty(start)?"":start)+" "+(TextUtils.isEmpty(end)?"":end));
        }
    }

    @Override
    public void setDataList(DataInfo dataInfo){

    }

    @Override
    public boolean isEmpty(){
        // Reports non-empty whatever the record holds.
        return false;
    }

}
