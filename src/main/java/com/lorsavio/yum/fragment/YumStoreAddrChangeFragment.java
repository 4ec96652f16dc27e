/*
 * Shows one store-address change request read-only inside the workflow detail base class. initData
 * asks for a single record with guid equal to businessId. The success callback passes that record
 * to setData, which fills the store name, address, photo and remark. setData writes to the views
 * bound in initUI, so initUI must have run before the query answers.
 */
package com.lorsavio.yum.fragment;

import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.bean.DataInfo;
import com.lorsavio.lib.component.view.ImageOperateView;
import com.lorsavio.lib.net.query.NetQueryMgr;
import com.lorsavio.lib.net.querymodule.bean.QueryCnd;
import com.lorsavio.lib.net.querymodule.bean.QueryInfo;
import com.lorsavio.lib.net.querymodule.bean.QueryResultInfo;
import com.lorsavio.lib.net.querymodule.handle.NetQueryResultParser;
import com.lorsavio.lib.net.querymodule.handle.QuerySuccListener;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.sfa.passing.R;
import com.lorsavio.workflow.fragment.WFDBaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 地址变更申请
 */
public class YumStoreAddrChangeFragment extends WFDBaseFragment {
    //视图
    private TextView storeView;
    private TextView addrView;
    private ImageOperateView imageView;
    private TextView remarkView;

    /**
     * Builds a one-entry list that matches guid to businessId, in the NetWorkMgr.Condition form
     * rather than the QueryCnd form used by initData.
     */
    private List<NetWorkMgr.Condition> initConditions() {
        List<NetWorkMgr.Condition> conditionList = new ArrayList<>();
        NetWorkMgr.Condition cnd = new NetWorkMgr.Condition();
        cnd.setCode("guid");
        cnd.setOp("=");
        cnd.setValue(businessId);
        conditionList.add(cnd);

        return conditionList;
    }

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
        // Filters on guid = businessId, and queryOne hands a single record to fetchJsonResult.
        QueryInfo queryInfo = new QueryInfo.Builder("2ECDD2917B344EFFB35B1D804813CA36")
                .addCondition(new QueryCnd("guid","=",businessId))
                .build();
        NetQueryMgr.queryOne(queryInfo,queryResultParser);
    }

    @Override
    public void initUI(){
        storeView = (TextView) getView().findViewById(R.id.storeView);
        addrView = (TextView) getView().findViewById(R.id.addrView);
        // View ids come from the R classes of several modules, so each id must exist in the layout
        // returned by fetchContentViewResID.
        imageView = (ImageOperateView) getView().findViewById(com.lorsavio.yum.R.id.image_operate_view);
        remarkView = (TextView) getView().findViewById(com.lorsavio.lib.im.R.id.remarkView);

        // The photo view is configured for display only, with updating turned off.
        imageView.setData(1);
        imageView.setDescribeInfo("门店照片");
        imageView.setCanUpdate(false);
    }

    @Override
    public int fetchContentViewResID(){
        return com.lorsavio.yum.R.layout.yum_fragment_store_addr_change;
    }

    @Override
    public void setData(JSONObject jsonObject){
        // A null record leaves the views unchanged.
        if(jsonObject!=null){
            String storeName = jsonObject.getString("store_name");
            String addrStr = jsonObject.getString("address");
            String image = jsonObject.getString("image");
            String remark = jsonObject.getString("remark");

            storeView.setText(storeName);
            addrView.setText(addrStr);
            // The image field is passed unchanged to the photo view for loading.
            imageView.loadServerImages(image);
            remarkView.setText(remark);
        }
    }

    /**
     * List data is not used by this read-only form.
     */
    @Override
    public void setDataList(DataInfo dataInfo){

    }

    @Override
    public boolean isEmpty(){
        // Reports non-empty whatever the record holds.
        return false;
    }

}
