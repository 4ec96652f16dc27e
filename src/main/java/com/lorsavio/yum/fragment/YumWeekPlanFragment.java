/*
 * Shows a read-only week of visit plans, one day view from Monday to Sunday. The host calls
 * setData with a mode and a map from date string to that day's plan items before the fragment's
 * activity is created. onActivityCreated then sets up the seven views and fills each one with the
 * date for the chosen week and the list found for that date.
 */
package com.lorsavio.yum.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.yum.R;
import com.lorsavio.yum.utils.YumTimeUtil;
import com.lorsavio.yum.view.YumDayPlanView;

import java.util.List;
import java.util.Map;

public class YumWeekPlanFragment extends Fragment {
    private int mode;
    /**
     * Keyed by the date strings that YumTimeUtil returns; a date with no key gives a null list to
     * that day's view.
     */
    private Map<String, List<JSONObject>> planMap;
    private YumDayPlanView monDayView;
    private YumDayPlanView tueDayView;
    private YumDayPlanView wedDayView;
    private YumDayPlanView thuDayView;
    private YumDayPlanView friDayView;
    private YumDayPlanView satDayView;
    private YumDayPlanView sunDayView;

    /**
     * With no map the day views keep only their setup from initUI. Mode 0 uses the current week, 1
     * the previous week, and any other value the next week.
     */
    private void initData() {
        if(planMap==null){
            return;
        }
        List<String> weekList;
        if (mode == 0) {
            weekList = YumTimeUtil.getCurrentWeekDates();
        } else if (mode == 1) {
            weekList = YumTimeUtil.getPreviousWeekDates();
        } else {
            weekList = YumTimeUtil.getNextWeekDates();
        }
        String weekDay;
        List<JSONObject> list;

        // The index in the week list picks the view, from 0 for Monday to 6 for Sunday; any dates
        // past the seventh are ignored.
        for(int i=0;i<weekList.size();i++) {
            weekDay = weekList.get(i);
            list = planMap.get(weekDay);

            if (i == 0) {
                monDayView.setPlanData(weekDay, list);
            } else if (i == 1) {
                tueDayView.setPlanData(weekDay, list);
            } else if (i == 2) {
                wedDayView.setPlanData(weekDay, list);
            } else if (i == 3) {
                thuDayView.setPlanData(weekDay, list);
            } else if (i == 4) {
                friDayView.setPlanData(weekDay, list);
            } else if (i == 5) {
                satDayView.setPlanData(weekDay, list);
            } else if (i == 6) {
                sunDayView.setPlanData(weekDay, list);
            }
        }
    }

    /**
     * The layout's top bar is hidden, and every day view is made non-editable with a fixed weekday
     * label and completion display turned on.
     */
    private void initUI() {

        View view = getView();
        if (view == null) {
            return;
        }
        TopBar topBar = view.findViewById(R.id.plan_select_week_topbar);
        topBar.setVisibility(View.GONE);

        monDayView = (YumDayPlanView) view.findViewById(R.id.monDayPlanView);
        monDayView.setCanModify(false);
        monDayView.setWeek("周一");
        tueDayView = (YumDayPlanView) view.findViewById(R.id.tueDayPlanView);
        tueDayView.setCanModify(false);
        tueDayView.setWeek("周二");
        wedDayView = (YumDayPlanView) view.findViewById(R.id.wedDayPlanView);
        wedDayView.setCanModify(false);
        wedDayView.setWeek("周三");
        thuDayView = (YumDayPlanView) view.findViewById(R.id.thuDayPlanView);
        thuDayView.setCanModify(false);
        thuDayView.setWeek("周四");
        friDayView = (YumDayPlanView) view.findViewById(R.id.friDayPlanView);
        friDayView.setCanModify(false);
        friDayView.setWeek("周五");
        satDayView = (YumDayPlanView) view.findViewById(R.id.satDayPlanView);
        satDayView.setCanModify(false);
        satDayView.setWeek("周六");
        sunDayView = (YumDayPlanView) view.findViewById(R.id.sunDayPlanView);
        sunDayView.setCanModify(false);
        sunDayView.setWeek("周日");

        monDayView.setShowComplete(true);
        tueDayView.setShowComplete(true);
        wedDayView.setShowComplete(true);
        thuDayView.setShowComplete(true);
        friDayView.setShowComplete(true);
        satDayView.setShowComplete(true);
        sunDayView.setShowComplete(true);

    }



    /**
     * Only stores the values; they take effect when onActivityCreated runs initData, so calls made
     * after that are not shown.
     */
    public void setData(int planMode, Map<String, List<JSONObject>> map) {
        this.mode = planMode;
        this.planMap = map;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initUI();
        // initUI must run first, because initData writes into the day views that it looks up.
        initData();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View inflate = inflater.inflate(R.layout.yum_activity_plan_select_week, null);
        return inflate;
    }
}
