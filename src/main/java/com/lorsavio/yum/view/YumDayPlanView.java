/*
 * Shows one day of a plan: a week and date header, a review status with an optional reason, and a
 * list of plan entries kept as JSONObjects in planDataList. MultiAdapter draws each entry
 * according to its "visit_type": REST_1 is the rest placeholder, SFA_STORE and SFA_EMPLOYEE are
 * deletable visits, and RECRUIT is a recruit entry. Entries arrive through setPlanData,
 * setShowDataByDb (a database row keyed by the date text) or addFromIntent, and leave through the
 * delete button. Whenever the list would otherwise be empty, it holds the shared restData
 * placeholder instead. Each add or delete marks every entry "未审核" through resetStatus, and
 * canModify gates both adding and deleting.
 */
package com.lorsavio.yum.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.yum.R;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;
import com.zhy.adapter.recyclerview.base.ItemViewDelegate;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YumDayPlanView extends LinearLayout {
    private Context context;
    private TextView weekView;
    private TextView dateView;
    private TextView statusView;
    private TextView reasonView;
    private TextView addBtn;
    private SwipeMenuRecyclerView recyclerView;
    private MultiAdapter adapter;
    /**
     * One placeholder instance is reused every time the list would be empty. Because resetStatus
     * writes "status" into each list entry, any status it receives persists on this shared object.
     */
    private JSONObject restData;

    /**
     * The adapter holds this exact list. setPlanData replaces it and loadFromDb appends to it, and
     * both then build a new adapter over the current list.
     */
    private List<JSONObject> planDataList=new ArrayList<>();
    /**
     * The last status applied by showStatus or resetStatus; it stays null until one of them runs.
     */
    private String status;

    private boolean canModify=true;

    public YumDayPlanView(Context context) {
        this(context,null);
    }

    public YumDayPlanView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }

    public YumDayPlanView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context=context;
        setOrientation(VERTICAL);

        int color_blue = context.getResources().getColor(R.color.text_blue);
        int color_red = context.getResources().getColor(R.color.text_red);

        // The placeholder has no "guid", so getPlanDataList and getSelectedDataMap leave it out.
        restData = new JSONObject();
        restData.put("name","休息");
        restData.put("visit_type","REST_1");
        // initViews must run first, because updateAddButton reads addBtn and recyclerView.
        initViews();
        updateAddButton();
    }

    /**
     * Three delegates share one row layout and are chosen per entry by "visit_type"; the same
     * value never matches more than one of them.
     */
    private class MultiAdapter extends MultiItemTypeAdapter<JSONObject>{

        private MultiAdapter(Context context, List<JSONObject> datas) {
            super(context, datas);

            addItemViewDelegate(new ItemViewDelegate<JSONObject>() {
                @Override
                public void convert(ViewHolder holder, JSONObject jsonObject, int position) {
                    bindRestItem(holder,jsonObject,position);
                }

                @Override
                public boolean isForViewType(JSONObject item, int position) {
                    return "REST_1".equals(item.getString("visit_type"));
                }

                @Override
                public int getItemViewLayoutId() {
                    return R.layout.yum_recycle_item_day_plan;
                }
            });

            addItemViewDelegate(new ItemViewDelegate<JSONObject>() {
                @Override
                public void convert(ViewHolder holder, JSONObject jsonObject, int position) {
                    bindSfaItem(holder,jsonObject,position);

                }

                @Override
                public boolean isForViewType(JSONObject item, int position) {
                    String visitType = item.getString("visit_type");
                    return "SFA_STORE".equals(visitType)||"SFA_EMPLOYEE".equals(visitType);
                }

                @Override
                public int getItemViewLayoutId() {
                    return R.layout.yum_recycle_item_day_plan;
                }
            });

            addItemViewDelegate(new ItemViewDelegate<JSONObject>() {
                @Override
                public void convert(ViewHolder holder, JSONObject jsonObject, int position) {
                    bindRecruitItem(holder,jsonObject,position);
                }

                @Override
                public boolean isForViewType(JSONObject item, int position) {
                    return "RECRUIT".equals(item.getString("visit_type"));
                }

                @Override
                public int getItemViewLayoutId() {
                    return R.layout.yum_recycle_item_day_plan;
                }
            });
        }
    }

    /**
     * Binds a visit row. A row without a guid and named "休息" is drawn as a red rest row without a
     * time or a button. Every other visit gets a delete button only while canModify is true.
     */
    private void bindSfaItem(ViewHolder holder, JSONObject jsonObject, final int position)
    {
        TextView nameView = (TextView)holder.getView(R.id.item_name);
        TextView timeView = (TextView)holder.getView(R.id.item_time);
        TextView statusView = (TextView)holder.getView(R.id.item_status);
        TextView btnView = (TextView)holder.getView(R.id.item_btn);
        String name = jsonObject.getString("name");
        String visit_type = jsonObject.getString("visit_type");
        nameView.setText(name);
        timeView.setText(jsonObject.getString("time"));


        boolean isDel = TextUtils.isEmpty(jsonObject.getString("guid"))&&"休息".equals(name);
        if(isDel){
            nameView.setTextColor(getResources().getColor(R.color.text_red));
            timeView.setVisibility(View.GONE);
            btnView.setVisibility(View.GONE);
        }else{
            nameView.setTextColor(getResources().getColor(R.color.text_common_large));
            timeView.setVisibility(View.VISIBLE);
            if(canModify)
            {
                btnView.setVisibility(View.VISIBLE);
                btnView.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onNoDoubleClick(View view) {
                        // The position is captured when the row is bound. A removal in deleteItem
                        // calls notifyDataSetChanged, so the rows rebind with fresh positions
                        // before the next click.
                        deleteItem(position);
                        resetStatus();
                    }
                });
            }else
            {
                btnView.setVisibility(View.GONE);
            }

        }
    }
    /**
     * Recruit rows only get a name in blue and a time; no delete handler is set on them here.
     */
    private void bindRecruitItem(ViewHolder holder, JSONObject jsonObject, int position)
    {
        TextView nameView = (TextView)holder.getView(R.id.item_name);
        TextView timeView = (TextView)holder.getView(R.id.item_time);
        nameView.setText(jsonObject.getString("name"));
        nameView.setTextColor(getResources().getColor(R.color.text_blue));
        timeView.setText(jsonObject.getString("time"));
    }

    /**
     * The rest placeholder is shown as red text with its time hidden.
     */
    private void bindRestItem(ViewHolder holder, JSONObject jsonObject,final int position)
    {
        TextView nameView = (TextView)holder.getView(R.id.item_name);
        TextView timeView = (TextView)holder.getView(R.id.item_time);
        nameView.setText(jsonObject.getString("name"));
        nameView.setTextColor(getResources().getColor(R.color.text_red));
        timeView.setVisibility(GONE);
    }


    private void removeData(int position)
    {
        planDataList.remove(position);
    }

    /**
     * Looks up the row whose date equals the header's date text and appends its "data" JSON array
     * to planDataList without clearing the list first. With nothing found the placeholder is
     * added; otherwise the status is taken from the first entry.
     */
    private void loadFromDb()
    {
        String date=getDate();
        Map<String, String> map = DbOperations.getUniqueMap("select * from yum_week_plan_info where date = ?", new String[]{date});
        if(map!=null)
        {
            String data = map.get("data");
            if(!TextUtils.isEmpty(data))
            {
                JSONArray array = JSON.parseArray(data);
                if(array!=null&&array.size()>0)
                {
                    for(int i=0;i<array.size();i++)
                    {
                        JSONObject json = array.getJSONObject(i);
                        planDataList.add(json);
                    }

                }
            }
        }

        if(planDataList.size()==0)
        {
            planDataList.add(restData);
        }else{
            showStatus();
        }
        adapter=new MultiAdapter(context,planDataList);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Status and reason come only from the first entry. "通过" is shown in blue, "拒绝" in red and
     * anything else in black. The reason line appears only for "拒绝" with a non-empty reason.
     */
    private void showStatus()
    {
        JSONObject json=planDataList.get(0);
        String status=json.getString("status");
        String reason=json.getString("reason");

        setStatus(status);
        statusView.setText(TextUtils.isEmpty(status)?"":status);
        statusView.setVisibility(VISIBLE);
        if("通过".equals(status))
        {
            statusView.setTextColor(getResources().getColor(R.color.text_blue));
        }else if("拒绝".equals(status))
        {
            statusView.setTextColor(getResources().getColor(R.color.text_red));
        }else
        {
            statusView.setTextColor(getResources().getColor(R.color.text_black));
        }

        if("拒绝".equals(status)&&!TextUtils.isEmpty(reason))
        {
            reasonView.setText("拒绝原因："+reason);
            reasonView.setVisibility(VISIBLE);
        }else
        {
            reasonView.setVisibility(GONE);
        }
    }

    /**
     * The two-argument inflate attaches the layout to this view. Nested scrolling is off, so the
     * list scrolls with its outer container, and swipe menus are disabled.
     */
    private void initViews()
    {
        LayoutInflater.from(context).inflate(R.layout.yum_ui_day_plan_layout,this);
        weekView=findViewById(R.id.tv_week);
        dateView=findViewById(R.id.tv_date);
        statusView=findViewById(R.id.tv_status);
        reasonView=this.findViewById(R.id.tv_reason);
        addBtn=this.findViewById(R.id.btn_add);

        recyclerView=findViewById(R.id.swipeRecyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setSwipeItemMenuEnabled(false);

        addBtn.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // The view adds nothing itself: it only notifies the registered listener.
                // addFromIntent is the method that appends a picked entry.
                if(!canModify){
                    return;
                }
                if(addClickListener!=null)
                {
                    addClickListener.onClick();
                }
            }
        });
    }

    public void setShowComplete(boolean showComplete){
    }

    /**
     * Marks every entry, including the placeholder when it is present, as "未审核". INVISIBLE keeps
     * the status label's space while hiding it.
     */
    private void resetStatus()
    {
        statusView.setVisibility(INVISIBLE);
        reasonView.setVisibility(GONE);
        for(JSONObject json:planDataList)
        {
            json.put("status","未审核");
        }
        setStatus("未审核");
    }

    /**
     * The last remaining entry is swapped for the placeholder rather than removed, so the list
     * never becomes empty. With 3 entries, the one at the position is removed and the whole list
     * refreshes; with 1, only that row is redrawn.
     */
    private void deleteItem(int position)
    {
        if(!canModify){
            return;
        }

        if(planDataList.size()==1)
        {
            planDataList.set(0,restData);
            adapter.notifyItemChanged(position);
        }else
        {
            removeData(position);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Turning modification off also disables item swipe. Turning it back on shows the button again
     * but does not re-enable swipe.
     */
    private void updateAddButton()
    {
        if(canModify)
        {
            addBtn.setVisibility(VISIBLE);
        }else
        {
            addBtn.setVisibility(GONE);
            recyclerView.setItemViewSwipeEnabled(false);
        }
    }

    private void setStatus(String status)
    {
        this.status=status;
    }

    /**
     * Keyed by "guid". Entries without one all share the null key, and for duplicate guids the
     * later entry replaces the earlier one.
     */
    public Map<String,JSONObject> getAllDataMap()
    {
        Map<String,JSONObject> map=new HashMap<>();
        for(JSONObject json:planDataList)
        {
            map.put(json.getString("guid"),json);
        }

        return map;
    }

    /**
     * The header text doubles as the key loadFromDb uses for its database lookup.
     */
    public String getDate()
    {
        return dateView.getText().toString();
    }

    /**
     * Returns a new list holding only entries with a non-empty guid, so the rest placeholder is
     * never included.
     */
    public List<JSONObject> getPlanDataList() {
        List<JSONObject> dayPlanDataList = new ArrayList<>();
        for(JSONObject json:planDataList)
        {
            if(!TextUtils.isEmpty(json.getString("guid"))){
                dayPlanDataList.add(json);
            }
        }
        return dayPlanDataList;
    }

    /**
     * Returns the live list, placeholder included; changes made through it bypass the adapter.
     */
    public List<JSONObject> getSelectedDataList() {
        return planDataList;
    }

    public Map<String, JSONObject> getSelectedDataMap() {
        Map<String, JSONObject> map = new HashMap<>();
        for(JSONObject json:planDataList)
        {
            if(!TextUtils.isEmpty(json.getString("guid")))
            {
                map.put(json.getString("guid"),json);
            }
        }
        return map;
    }

    public String getStatus() {
        return status;
    }

    public String getWeek() {
        return weekView.getText().toString();
    }


    /**
     * A lone REST_1 placeholder is dropped before the new entry is appended. requestCode 1000
     * makes an SFA entry, SFA_STORE when storeType is 0 and SFA_EMPLOYEE otherwise; any other code
     * makes a RECRUIT entry. A missing duration becomes 0.
     */
    public void addFromIntent(int requestCode, int resultCode, Intent data,int storeType)
    {
        if(data!=null)
        {
            if(planDataList.size()==1&&"REST_1".equals(planDataList.get(0).getString("visit_type")))
            {
                planDataList.clear();
            }

            JSONObject sfaJson = new JSONObject();
            sfaJson.put("guid",data.getStringExtra("guid"));
            sfaJson.put("name",data.getStringExtra("name"));
            sfaJson.put("time",data.getStringExtra("time"));
            sfaJson.put("duration",data.getLongExtra("duration",0));
            if(requestCode==1000)
            {
                if(storeType==0){
                    sfaJson.put("visit_type","SFA_STORE");
                }else {
                    sfaJson.put("visit_type","SFA_EMPLOYEE");
                }
            }else
            {
                sfaJson.put("visit_type","RECRUIT");
            }
            planDataList.add(sfaJson);
            adapter.notifyDataSetChanged();
            resetStatus();
        }

    }

    /**
     * The caller's list is copied, so later edits do not change that list, although the
     * JSONObjects inside it are shared. A null or empty input yields the placeholder.
     */
    public void setPlanData(String date, List<JSONObject> dataList){
        dateView.setText(date);
        if(dataList ==null){
            planDataList=new ArrayList<>();
        }else{
            planDataList=new ArrayList<>(dataList);
        }

        if(planDataList.isEmpty()){
            planDataList.add(restData);
        }
        adapter=new MultiAdapter(context,planDataList);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Rows already on screen keep their current delete buttons until the adapter next rebinds
     * them.
     */
    public void setCanModify(boolean canModify) {
        this.canModify = canModify;
        updateAddButton();
    }

    public static interface OnAddClickListener{
        public void onClick();
    }

    private OnAddClickListener addClickListener;
    public void setOnAddClickListener(OnAddClickListener listener)
    {
        this.addClickListener=listener;
    }

    /**
     * The date must be set before loadFromDb, because that method reads it back from the header
     * view.
     */
    public void setShowDataByDb(String date)
    {
        this.dateView.setText(date);

        loadFromDb();


    }

    public void setWeek(String week)
    {
        this.weekView.setText(week);
    }
}
