/*
 * Shows one customer's summary fields, fetched by id. onCreate reads the customer id from the
 * "param" extra, initViews finds and labels seven FormTextView fields, and loadDetail requests the
 * detail endpoint and copies string values from the JSON object into those fields. initViews must
 * run before loadDetail because the success callback writes into the views it assigns.
 */
package com.lorsavio.yum.activity;

import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.view.FormTextView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.net.config.NetConfig;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.yum.R;

/**
 * 【客户】客户列表-客户汇总
 */
public class YumFinanceDetailActivity extends BaseActivity {
    /**
     * Customer id set by the customer list page and appended to the detail query.
     */
    private String cusId;
    private FormTextView nameView;
    private FormTextView levelView;
    private FormTextView addrView;
    private FormTextView receiveView;
    private FormTextView remainView;
    private FormTextView creditView;
    private FormTextView takeGoodsView;

    private void initViews() {
        // 标题
        TopBar mTopBar = (TopBar) findViewById(R.id.panel_top);
        mTopBar.setTopBarClickListener(new TopBarClickListener() {

            @Override
            public void rightBtnClick() {

            }

            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }
        });

        nameView = (FormTextView) findViewById(R.id.nameView);
        levelView = (FormTextView) findViewById(R.id.levelView);
        addrView = (FormTextView) findViewById(com.lorsavio.sfa.passing.R.id.addrView);
        receiveView = (FormTextView) findViewById(R.id.amountReceiveView);
        remainView = (FormTextView) findViewById(R.id.amountRemainView);
        creditView = (FormTextView) findViewById(R.id.amountCreditView);
        takeGoodsView = (FormTextView) findViewById(R.id.amountTakeGoodsView);
        nameView.setLabel("客户名称");
        levelView.setLabel("客户级别");
        addrView.setLabel("客户地址");
        // The address and take-goods fields hide their divider lines; the other fields keep
        // theirs.
        addrView.setDividerViewVisible(false);
        receiveView.setLabel("应收金额");
        remainView.setLabel("余额");
        creditView.setLabel("信用额");
        takeGoodsView.setLabel("可拿货金额");
        takeGoodsView.setDividerViewVisible(false);
    }

    protected void loadDetail() {
        showProgress("请稍候...");
        String endpoint = NetConfig.getCloudBaseUrl();
        String url = "pssing-biz/v1/get-cus-detail?cus_id=" + cusId;
        NetResultParser npr = new NetResultParser(this);
        npr.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String jsonString) {
                // An empty body leaves the fields showing only their labels.
                if (TextUtils.isEmpty(jsonString)) return;
                JSONObject object = JSON.parseObject(jsonString);
                // getString returns null for a missing key, so an absent field is set to null
                // content.
                nameView.setContent(object.getString("cusname"));
                levelView.setContent(object.getString("cuslevel"));
                addrView.setContent(object.getString("address"));
                // The amounts are read as strings and shown exactly as received, with no number
                // formatting.
                receiveView.setContent(object.getString("yingshou"));
                remainView.setContent(object.getString("yue"));
                creditView.setContent(object.getString("xinyongedu"));
                takeGoodsView.setContent(object.getString("kenahuojine"));
            }
        });
        NetWorkMgr.INSTANCE.execCloudInterface(endpoint, url, false, npr);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yum_activity_finance_detail);
        cusId = this.getIntent().getStringExtra("param");
        initViews();
        loadDetail();
    }
}
