/*
 * Shows one store-photo change request read-only. initData queries a single record by passing
 * businessId as the guid parameter, and the success callback hands it to setData. setData puts the
 * store name into a labelled form field and loads the photos into a view that cannot be updated.
 * Activity results are forwarded to that photo view.
 */
package com.lorsavio.yum.fragment;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.bean.DataInfo;
import com.lorsavio.lib.component.view.FormTextView;
import com.lorsavio.lib.component.view.ImageOperateView;
import com.lorsavio.lib.net.query.NetQueryMgr;
import com.lorsavio.lib.net.querymodule.bean.QueryInfo;
import com.lorsavio.lib.net.querymodule.bean.QueryResultInfo;
import com.lorsavio.lib.net.querymodule.handle.NetQueryResultParser;
import com.lorsavio.lib.net.querymodule.handle.QuerySuccListener;
import com.lorsavio.workflow.fragment.WFDBaseFragment;
import com.lorsavio.yum.R;

/**
 * 门店照片变更详情
 */
public class YumStoreImageChangeDetailFragment extends WFDBaseFragment {
    private FormTextView nameView;
    private ImageOperateView imageView;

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
        // businessId is sent as a named query parameter rather than as a filter condition.
        QueryInfo queryInfo = new QueryInfo.Builder("D309E97DE4D84DD2A6E5212EB2C2404F")
                .addParameter("guid", businessId)
                .build();
        NetQueryMgr.queryOne(queryInfo,queryResultParser);
    }

    @Override
    public void initUI(){
        nameView = (FormTextView) getView().findViewById(R.id.nameView);
        // The label is fixed and the field is not marked required, since the form is view-only.
        nameView.setLabel("门店名称");
        nameView.setRequired(false);

        imageView = (ImageOperateView) getView().findViewById(com.lorsavio.lib.main.R.id.imageView);
        imageView.setData(1);
        imageView.setDescribeInfo("门店照片");
        imageView.setCanUpdate(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards every activity result to the photo view without calling the base
        // implementation.
        imageView.handleCameraResult(requestCode, resultCode, data);
    }

    @Override
    public int fetchContentViewResID(){
        return R.layout.yum_fragment_storeimage_changedetail;
    }

    @Override
    public void setData(JSONObject jsonObject){
        // A null record leaves both views unchanged.
        if(jsonObject!=null){
            String name = jsonObject.getString("store_name");
            nameView.setContent(name);

            String image = jsonObject.getString("image");
            imageView.loadServerImages(image);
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
