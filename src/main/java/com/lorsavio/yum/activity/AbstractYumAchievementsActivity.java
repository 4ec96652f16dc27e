/*
 * Base screen for a performance summary header above a vertical list of table rows. onCreate sets
 * the shared layout and reads an optional row passed under "EXTRA_DATA". It then calls initViews
 * and finally loadData, so a subclass's loader always runs after the header views and the adapter
 * exist. Subclasses supply the title, the row layout, the row binding and the loading. The adapter
 * renders dataList, and showAchievements fills the header from a summary object.
 */
package com.lorsavio.yum.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.utils.StringUtils;
import com.lorsavio.yum.R;
import com.lorsavio.yum.bean.YumAchievementsInfo;
import com.lorsavio.yum.bean.YumAchievementsTableInfo;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractYumAchievementsActivity extends BaseActivity {
    protected Context context = this;
    private RecyclerView recyclerView;
    protected CommonAdapter adapter;
    /**
     * Null when the screen was opened without an "EXTRA_DATA" row; initViews uses this to choose
     * the source of the displayed name.
     */
    protected YumAchievementsTableInfo tableInfo;
    protected TextView scoreView, rankView, salesTargetView, salesVolumeView, saleCompleteRateView, competitionRatioView;
    /**
     * Handed to the adapter in initViews, so rows must be added to this same list object rather
     * than to a replacement.
     */
    protected List<YumAchievementsTableInfo> dataList = new ArrayList<>();

    protected void initViews()
    {
        TopBar topBar = (TopBar) findViewById(R.id.panel_top);
        topBar.setTitle(getTopBarTitle());
        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {

            }
        });

        TextView nameView = (TextView) findViewById(R.id.name);
        scoreView = (TextView) findViewById(R.id.score);
        rankView = (TextView) findViewById(R.id.rank);
        salesTargetView = (TextView) findViewById(R.id.salesTarget);
        salesVolumeView = (TextView) findViewById(R.id.salesVolume);
        saleCompleteRateView = (TextView) findViewById(R.id.saleCompleteRate);
        competitionRatioView = (TextView) findViewById(R.id.competitionRatio);

        // With no passed row the header shows the locally stored user name; otherwise it shows the
        // employee named in that row.
        if (tableInfo == null)
        {
            nameView.setText("姓名：" + DbEditor.INSTANCE.getString("userName", ""));
        }
        else
        {
            nameView.setText("姓名：" + tableInfo.getEmp_name());
        }

        recyclerView = (RecyclerView) findViewById(R.id.panel_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        //设置适配器
        adapter = new CommonAdapter<YumAchievementsTableInfo>(this, getItemLayoutId(), dataList) {
            @Override
            protected void convert(ViewHolder holder, YumAchievementsTableInfo info, int position) {
                // Each row's binding is delegated to the subclass, which decides which fields of
                // the row appear in the item layout.
                convertItem(holder, info, position);
            }
        };
        recyclerView.setAdapter(adapter);
    }

    protected abstract int getItemLayoutId();
    protected abstract void convertItem(ViewHolder holder, YumAchievementsTableInfo info, int position);
    public abstract String getTopBarTitle();

    protected abstract void loadData();

    /**
     * A null summary changes nothing. The ratio and completion-rate lines are also skipped when
     * their strings are empty, so those views keep whatever text they had before.
     */
    public void showAchievements(YumAchievementsInfo achievementsInfo)
    {
        if (achievementsInfo != null)
        {
            scoreView.setText("绩效：" + achievementsInfo.getScore());
            rankView.setText("排名：" + achievementsInfo.getRank());
            salesVolumeView.setText("销量：" + achievementsInfo.getSalesVolume());
            salesTargetView.setText("目标：" + achievementsInfo.getSalesTarget());

            String competitionRatio = achievementsInfo.getCompetitionRatio();
            if (!TextUtils.isEmpty(competitionRatio))
            {
                competitionRatioView.setText("竞争对手比值：" + competitionRatio);
            }

            String saleCompleteRate = achievementsInfo.getSaleCompleteRate();
            if (!TextUtils.isEmpty(saleCompleteRate))
            {
                // The rate arrives as a fraction string: "0.8567" parses to 0.8567, times 100
                // gives 85.67, formatted with 2 as the precision and suffixed to read "85.67%". A
                // non-numeric string makes Float.valueOf throw NumberFormatException.
                saleCompleteRate = StringUtils.formatDecimal(Float.valueOf(saleCompleteRate)*100, 2) + "%";
                saleCompleteRateView.setText("销售完成率：" + saleCompleteRate);
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yum_activity_common_achievement);
        // getSerializableExtra returns null when the extra is absent, which is the case initViews
        // checks for.
        tableInfo = (YumAchievementsTableInfo) getIntent().getSerializableExtra("EXTRA_DATA");
        initViews();
        loadData();
    }
}
