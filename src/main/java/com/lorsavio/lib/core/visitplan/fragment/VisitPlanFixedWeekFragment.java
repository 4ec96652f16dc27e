/*
 * Shows a user's fixed rolling visit plan as one, two or four week panels, chosen by planType.
 * loadPlan either redraws from weeksCache or requests the plan for the type. handlePlanResponse
 * groups the returned day entries by week into weeksCache, and updateWeekPanels then sets the
 * title, the panel visibility and, through applySelectedData, each visible panel's entries. All of
 * these share planType, weeksCache and loadedTypes, and initViews must have bound the views in
 * onActivityCreated before any redraw.
 */
package com.lorsavio.lib.core.visitplan.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.lorsavio.lib.core.R;
import com.lorsavio.lib.core.visitplan.activity.VisitPlanSelectedStoreActivity;
import com.lorsavio.lib.core.visitplan.bean.VisitPlanDayDetailInfo;
import com.lorsavio.lib.core.visitplan.bean.VisitPlanWeeksDataInfo;
import com.lorsavio.lib.core.visitplan.view.VisitPlanWeekView;
import com.lorsavio.lib.net.config.NetConfig;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 固定拜访路线
 */

public class VisitPlanFixedWeekFragment extends Fragment {
    /**
     * Plan kind set by loadPlan: 1, 2 and 3 are drawn as one, two and four weeks; any other value
     * leaves the title and panel visibility as they were.
     */
    private int planType;
    private TextView titleLabel;
    private VisitPlanWeekView firstWeekView, secondWeekView, thirdWeekView, fourthWeekView;
    /**
     * Written by a panel's day listener just before the store screen opens; the value is that
     * panel's week, 1 to 4.
     */
    private int selectedWeek;//当前选中的周
    /**
     * Parsed plan per plan type, each holding a map from week number to that week's day entries.
     */
    private Map<Integer, VisitPlanWeeksDataInfo> weeksCache = new HashMap<>();
    /**
     * Types that have had a non-empty reply; entries are only ever added, so a type can appear
     * more than once.
     */
    private List<Integer> loadedTypes = new ArrayList<>();

    /**
     * Panels are filled before they are shown or hidden. With a null info, meaning nothing cached,
     * all four panels are cleared, but the title and visibility still follow planType.
     */
    private void updateWeekPanels(VisitPlanWeeksDataInfo info) {
        applySelectedData(info);
        switch (planType) {
            case 1:
                titleLabel.setText("单周滚动计划");
                firstWeekView.setVisibility(View.VISIBLE);
                secondWeekView.setVisibility(View.GONE);
                thirdWeekView.setVisibility(View.GONE);
                fourthWeekView.setVisibility(View.GONE);
                break;

            case 2:
                titleLabel.setText("双周滚动计划");
                firstWeekView.setVisibility(View.VISIBLE);
                secondWeekView.setVisibility(View.VISIBLE);
                thirdWeekView.setVisibility(View.GONE);
                fourthWeekView.setVisibility(View.GONE);
                break;

            case 3:
                titleLabel.setText("四周滚动计划");
                firstWeekView.setVisibility(View.VISIBLE);
                secondWeekView.setVisibility(View.VISIBLE);
                thirdWeekView.setVisibility(View.VISIBLE);
                fourthWeekView.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Example: entries with weeks 1, 1 and 2 give the map {1: [a, b], 2: [c]}. loadPlan removes
     * the type's cache entry before requesting, so this normally starts from a new
     * VisitPlanWeeksDataInfo rather than appending to old data.
     */
    private void handlePlanResponse(String info) {
        List<VisitPlanDayDetailInfo> plans = JSON.parseArray(info, VisitPlanDayDetailInfo.class);
        if (plans != null && plans.size() > 0) {
            VisitPlanWeeksDataInfo weeksDataInfo = weeksCache.get(planType);
            if (weeksDataInfo == null) {
                weeksDataInfo = new VisitPlanWeeksDataInfo();
            }
            for (VisitPlanDayDetailInfo item : plans) {
                if (weeksDataInfo.getWeeksDataMap().containsKey(item.getWeek())) {
                    weeksDataInfo.getWeeksDataMap().get(item.getWeek()).add(item);
                } else {
                    List<VisitPlanDayDetailInfo> weeksData = new ArrayList<>();
                    weeksData.add(item);
                    weeksDataInfo.getWeeksDataMap().put(item.getWeek(), weeksData);
                }
            }
            weeksCache.put(planType, weeksDataInfo);
        }
        // An empty list stores nothing, so this lookup gives null and every panel is cleared.
        updateWeekPanels(weeksCache.get(planType));
    }

    private void applySelectedData(VisitPlanWeeksDataInfo info) {
        if (info == null) {
            firstWeekView.clearSelectedData();
            secondWeekView.clearSelectedData();
            thirdWeekView.clearSelectedData();
            fourthWeekView.clearSelectedData();
        } else {
            // Each panel reads the map entry for its own week number; a week with no entries
            // passes null to its panel.
            switch (planType) {
                case 1:
                    firstWeekView.setSelectedData(info.getWeeksDataMap().get(1));
                    break;
                case 2:
                    firstWeekView.setSelectedData(info.getWeeksDataMap().get(1));
                    secondWeekView.setSelectedData(info.getWeeksDataMap().get(2));
                    break;
                case 3:
                    firstWeekView.setSelectedData(info.getWeeksDataMap().get(1));
                    secondWeekView.setSelectedData(info.getWeeksDataMap().get(2));
                    thirdWeekView.setSelectedData(info.getWeeksDataMap().get(3));
                    fourthWeekView.setSelectedData(info.getWeeksDataMap().get(4));
                    break;
            }
        }
    }

    /**
     * Every lookup goes through getView(), so this needs the layout inflated in onCreateView. The
     * four listeners differ only in the week they record, and each launches the store screen with
     * request code 100.
     */
    private void initViews() {
        titleLabel = getView().findViewById(R.id.panel_label);
        firstWeekView = getView().findViewById(R.id.panel_first_week);
        secondWeekView = getView().findViewById(R.id.panel_second_week);
        thirdWeekView = getView().findViewById(R.id.panel_third_week);
        fourthWeekView = getView().findViewById(R.id.panel_fourth_week);
        firstWeekView.setLabel("第一周");
        secondWeekView.setLabel("第二周");
        thirdWeekView.setLabel("第三周");
        fourthWeekView.setLabel("第四周");

        firstWeekView.setOnSelectedDayListener(new VisitPlanWeekView.OnSelectedDayListener() {
            @Override
            public void onSelected(int day) {
                selectedWeek = 1;
                VisitPlanSelectedStoreActivity.start(getActivity(), planType, selectedWeek, day, null, 100);
            }
        });

        secondWeekView.setOnSelectedDayListener(new VisitPlanWeekView.OnSelectedDayListener() {
            @Override
            public void onSelected(int day) {
                selectedWeek = 2;
                VisitPlanSelectedStoreActivity.start(getActivity(), planType, selectedWeek, day, null, 100);
            }
        });

        thirdWeekView.setOnSelectedDayListener(new VisitPlanWeekView.OnSelectedDayListener() {
            @Override
            public void onSelected(int day) {
                selectedWeek = 3;
                VisitPlanSelectedStoreActivity.start(getActivity(), planType, selectedWeek, day, null, 100);
            }
        });

        fourthWeekView.setOnSelectedDayListener(new VisitPlanWeekView.OnSelectedDayListener() {
            @Override
            public void onSelected(int day) {
                selectedWeek = 4;
                VisitPlanSelectedStoreActivity.start(getActivity(), planType, selectedWeek, day, null, 100);
            }
        });
    }

    /**
     * 加载拜访计划
     *
     * @param type
     */
    public void loadPlan(int type, boolean cache) {
        // Set first, because the cache lookup and the response callback both read planType. A
        // response that arrives after a later call has changed the type is dropped.
        planType = type;
        // With cache false and a type that has already had a reply, the panels are redrawn from
        // weeksCache and no request is sent. With cache true, the type's cached data is always
        // dropped and the server is asked again.
        if (!cache && loadedTypes.contains(type)) {
            updateWeekPanels(weeksCache.get(planType));
            return;
        }
        weeksCache.remove(this.planType);
        NetResultParser parser = new NetResultParser(getActivity());
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String info) {
                try {
                    if (TextUtils.isEmpty(info)) {
                        return;
                    }
                    if (type != planType) {
                        return;
                    }
                    // Recorded only for a non-empty reply, so a type whose reply was empty is
                    // requested again even with cache false.
                    loadedTypes.add(planType);
                    handlePlanResponse(info);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        String url = "api/visit-service/visit-plan/v2/query-plan-detail?"
                + "emp_guid=" + BaseApplication.getCurrentUserId() + "&plan_type=" + planType;
        String method = NetConfig.getCloudBaseUrl();
        NetWorkMgr.INSTANCE.execCloudInterface(method, url, false, parser);
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.visitplan_fragment_fixed_week, container, false);
    }

    /**
     * True only when the current type has cached data with at least one week. It is false after an
     * empty reply, and also while a request is pending, because loadPlan removed the entry.
     */
    public boolean hasData() {
        return weeksCache.get(planType) != null && weeksCache.get(planType).getWeeksDataMap().size() > 0;
    }
}
