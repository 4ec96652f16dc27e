/*
 * Binds each store into a card row for the visit plan screen and forwards row taps to an optional
 * listener. The constructor flags decide which card parts show. Visit mode 1 adds the planned
 * visit time, which the activity looks up by store guid.
 */
package com.lorsavio.yum.adapter;

import com.lorsavio.lib.common.view.StoreItemView;
import com.lorsavio.yum.R;
import com.lorsavio.yum.activity.YumVisitPlanActivity;
import com.lorsavio.yum.bean.YumStoreInfo;

import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.List;

public class YumStoreItemAdapter extends CommonAdapter<YumStoreInfo> {

    private YumVisitPlanActivity activity;
    private OnItemClickListener itemClickListener;
    private int limit;
    private boolean showDistance;
    private boolean showState;
    private int visitMode;

    public YumStoreItemAdapter(YumVisitPlanActivity activity, List<YumStoreInfo> list, int limit, boolean showDistance, boolean showState, int visitMode) {
        super(activity, R.layout.item_outplan_store, list);
        this.activity = activity;
        this.limit = limit;
        this.showDistance = showDistance;
        this.showState = showState;
        this.visitMode = visitMode;
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        itemClickListener = listener;
    }

    @Override
    public void convert(ViewHolder holder, final YumStoreInfo storeInfo, final int position) {
        // The sale time segment view is reused further down to show the customer level label.
        StoreItemView itemView = (StoreItemView) holder.getView(R.id.panel_storeitem);
        //显示卡片
        itemView.bindStoreInfoWithState(activity,storeInfo,limit,storeInfo.getState_check());
        itemView.setCaptitalViewVisible(false);
        itemView.setSaleTimeSegViewVisible(true);
        itemView.setLevelViewVisible(false);
        // Hiding the distance also hides the state, so the state shows only when both showDistance
        // and showState are true. For example, showDistance false with showState true still hides
        // it.
        if (!showDistance)
        {
            itemView.setDistanceViewVisbile(false);
            itemView.setStateViewVisbile(false);
        }
        if (!showState)
        {
            itemView.setStateViewVisbile(false);
        }
        String level = storeInfo.getCustom_level();
        itemView.setSaleTimeSegViewText("客户级别:"+ level);

        // A null time from the activity is shown as an empty suffix after the label.
        if (visitMode == 1){
            String time = activity.getVisitTime(storeInfo.getGuid());
            itemView.setVisitTimeSeg("计划拜访时段："+ (time == null?"":time));
        }

        // With no listener set, taps do nothing. The position passed on is the one given to this
        // bind.
        itemView.setListener(new StoreItemView.OnItemClickListener() {
            @Override
            public void onClick() {
                if (itemClickListener != null){
                    itemClickListener.onItemClick(storeInfo,position);
                }
            }
        });
    }

    public interface OnItemClickListener{
        void onItemClick(YumStoreInfo storeInfo,int position);
    }
}
