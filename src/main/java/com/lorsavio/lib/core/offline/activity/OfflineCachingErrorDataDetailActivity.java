/*
 * Shows the details of one offline-cached data item. initViews reads a DataInfo from the intent
 * extra "draftDataInfo" and takes its OfflineInfo for the name and offline time. It then looks up
 * the draftsdatainfo row whose draftsid equals that item's id to get the submit time and result,
 * and writes all four values into text views. onCreate and onNewIntent both run initViews, so a
 * reused instance redraws for the newest intent. The manual handling button is always hidden, and
 * the back button closes the screen with its animation.
 */
package com.lorsavio.lib.core.offline.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsavio.base.bean.DataInfo;
import com.lorsavio.lib.core.R;
import com.lorsavio.lib.net.offline.OfflineInfo;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.utils.NumberUtil;
import com.lorsavio.utils.StatusBarUtil;

import java.util.Map;

/**
 * 异常数据通知详情界面
 */
public class OfflineCachingErrorDataDetailActivity  extends BaseActivity
{
    private void initViews() {
        TextView txtName;
        TextView txtOfflineTime;
        TextView txtSubmitTime;
        TextView txtResult;
        Button btnHandler;
        // 离线服务名称
        String name;
        // 离线开始时间
        String offlineTime;
        // 离线结束时间
        String submitTime;
        String result;

        TextView txtTitle = (TextView) findViewById(R.id.title);
        ImageView leftBtn = (ImageView) findViewById(R.id.btn_back);
        txtName = (TextView) findViewById(R.id.offlineCachingDetail_name);
        txtOfflineTime = (TextView) findViewById(R.id.offlineCachingDetail_offlinetime);
        txtSubmitTime = (TextView) findViewById(R.id.offlineCachingDetail_submittime);
        txtResult = (TextView) findViewById(R.id.offlineCachingDetail_result);
        btnHandler = (Button) findViewById(R.id.offlineCachingDetail_handleBtn);

        // 设置标题
        txtTitle.setText("异常数据详情");

        // Precondition: the caller must put a DataInfo under this key whose object info is an
        // OfflineInfo, or the cast on the next line fails.
        DataInfo dataInfo = getIntent().getParcelableExtra("draftDataInfo");
        OfflineInfo offlineInfo = (OfflineInfo) dataInfo.getObjectInfo();

        String id = offlineInfo.getId() ;
        name =  offlineInfo.getShowname();
        offlineTime = DateUtil.formatDateTimeMillis(offlineInfo.getOfflinetime());
        Map<String, String> map = DbOperations.getUniqueMap("select * from draftsdatainfo where draftsid = ?", new String[]{id});
        // submittime is read as text holding epoch milliseconds, so it is parsed to a long before
        // DateUtil formats it.
        submitTime = DateUtil.formatDateTimeMillis(NumberUtil.parseLong(map.get("submittime")));
        result = map.get("result");

        txtName.setText(name);
        txtOfflineTime.setText(offlineTime);
        txtSubmitTime.setText(submitTime);
        txtResult.setText(result);

        // 隐藏手工处理按钮
        btnHandler.setVisibility(View.GONE);

        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithAnimation();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        logDebug("onActivityResult");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offlinecaching_data_detail);
        StatusBarUtil.setStatusBarColor(this, 0xFF3BACE1);
        initViews();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes initViews read the new extras instead of those of the
        // intent that first started the activity.
        setIntent(intent);
        initViews();
    }

}
