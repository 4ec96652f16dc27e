/*
 * Builds the manager main screen: a header with department and post names from DbEditor, today's
 * date, a marquee of alerts and a donut showing the visit-plan completion rate. The constructors
 * end in initView, which reads local settings and the alert list once. The rate is fetched only
 * when initUI calls loadVisitPlanRate. A tap on the department-level panel opens
 * YumPlanDeptLevelListActivity.
 */
package com.lorsavio.yum.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.net.config.NetConfig;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.utils.NumberUtil;
import com.lorsavio.yum.R;
import com.lorsavio.yum.activity.YumPlanDeptLevelListActivity;
import com.lorsavio.yum.utils.YumVisitUtils;
import com.sunfusheng.marqueeview.MarqueeView;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面--负责人视图
 */
public class YumMgrMainUIView extends YumAbstractMainUIView {

    private DonutProgress salesProgress;
    private TextView progressContent;
    private TextView alertText;
    private TextView alertText2;
    private View notifyLayout;
    private MarqueeView marqueeView;

    /**
     * Cached alert messages; null means either not yet loaded or no low-stock rows found.
     */
    private List<String> alertList;

    public YumMgrMainUIView(Context context) {
        this(context, null);
    }

    public YumMgrMainUIView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All constructors end here; initView runs after the superclass constructor and inflates with
     * the inherited context field.
     */
    public YumMgrMainUIView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    private void initView() {
        // Inflating with a root and no attach flag attaches the layout directly to this view.
        LayoutInflater.from(context).inflate(R.layout.yum_view_mainui_mgr, this);
        View label = findViewById(R.id.progress_salecomplete_label);
        View label2 = findViewById(R.id.progress_salecomplete_label2);
        salesProgress = findViewById(R.id.progress_salecomplete);
        progressContent = findViewById(R.id.progress_salecomplete_content);
        alertText = findViewById(R.id.panel_alert);
        alertText2 = findViewById(R.id.panel_alert2);
        View deptLevelLayout = findViewById(R.id.panel_deptlevel_layout);
        notifyLayout = findViewById(R.id.notifyLayout);
        marqueeView = findViewById(R.id.marqueeView);

        String deptName = DbEditor.INSTANCE.getString("deptName", "");
        String postName = DbEditor.INSTANCE.getString("yum_mainpost_name", "");
        alertText.setText(deptName + "-" + postName);
        // For posts whose name contains "总经理", the progress widgets become INVISIBLE and keep
        // their layout space; loadVisitPlanRate still sets the hidden donut unless its own check
        // returns early.
        if (postName.contains("总经理")) {
            salesProgress.setVisibility(View.INVISIBLE);
            progressContent.setVisibility(View.INVISIBLE);
            label.setVisibility(View.INVISIBLE);
            label2.setVisibility(View.INVISIBLE);
        }

        long now = System.currentTimeMillis();
        String dateStr = DateUtil.formatMillis(now, "M月dd日 EEEE");
        alertText2.setText(dateStr);

        List<String> data = getAlertList();
        // getAlertList returns null when the table has no rows, so a single placeholder message is
        // shown instead.
        if(data == null){
            data = new ArrayList<>();
            data.add("暂无通知");
        }

        marqueeView.startWithList(data, R.anim.anim_bottom_in, R.anim.anim_top_out);


        deptLevelLayout.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                Intent intent = new Intent(context,YumPlanDeptLevelListActivity.class);
                context.startActivity(intent);
            }
        });

    }

    private void loadVisitPlanRate() {
        // Skips the request when YumVisitUtils.isRepOrPurchaser(data) is true, leaving the donut
        // at its layout default.
        if(YumVisitUtils.isRepOrPurchaser(data)){
            return;
        }
        NetResultParser parser = new NetResultParser(context);
        parser.setKeepProgress(true);
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String str) {

                // The response is read as a fraction: "0.756" becomes 75.6, the int cast truncates
                // it to 75, and the label shows "75%".
                float rate = NumberUtil.parseFloat(str);
                int rateProgress = (int)(rate * 100f);
                salesProgress.setProgress(rateProgress);
                progressContent.setText(rateProgress + "%");
            }
        });

        String baseUrl = NetConfig.getBaseUrl();
        String path = "pssing-biz/v2/visit-plan-rate?emp_guid=" + BaseApplication.getCurrentUserId();
        NetWorkMgr.INSTANCE.execCloudInterface(baseUrl, path, false, parser);
    }

    /**
     * Always true, even when getAlertList returns null.
     */
    @Override
    public boolean hasAlert() {
        return true;
    }

    @Override
    public List<String> getAlertList() {
        // The query runs only while alertList is null. A non-empty result is cached, but an empty
        // table leaves it null, so that case queries again on every call. Three rows, for example,
        // give one message carrying the count 3.
        if(alertList == null){
            String sql = "select * from yum_customer_understock_info";
            List<?> list = DbOperations.queryJsonObjects(sql, null);
            if(list.isEmpty()){
                alertList = null;
            }else{
                alertList = new ArrayList<>();
                alertList.add("有"+ list.size()+"个客户低库存 请注意查看");
            }
        }
        return alertList;
    }

    @Override
    public void refreshData() {

    }

    @Override
    public void initUI() {
        loadVisitPlanRate();
    }

    @Override
    public void submitData() {

    }
}
