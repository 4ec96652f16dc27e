/*
 * Shows one paged list of workflow tasks, picked by listType (set through setType, default 0).
 * Each list type has its own endpoint. The JSON "result" array it returns is parsed into TaskInfo
 * rows, which are appended to taskList for MyAdapter to draw. All four loaders share taskList,
 * pageIndex and hasMore, and loadForType and refresh call only the one that matches listType.
 * refresh resets paging and reloads page 1 on each resume while visible and each time the fragment
 * is shown again, the load-more footer fetches the next page, and a tapped row goes to
 * WfActionDispatcher.
 */
package com.lorsavio.workflow.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.component.view.CommonImageView;
import com.lorsavio.lib.net.config.NetConfig;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.util.ImageHelper;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.net.util.NetPostMgr;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.utils.NumberUtil;
import com.lorsavio.workflow.R;
import com.lorsavio.workflow.domain.TaskInfo;
import com.lorsavio.workflow.support.WfActionDispatcher;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

public class ApproveListFragment extends Fragment implements AdapterView.OnItemClickListener {
    private List<TaskInfo> taskList = new ArrayList<>();
    private BaseActivity activity;
    private MyAdapter adapter;
    private int colorOrange;
    private int colorRed;
    private int colorGreen;
    private String cloudUrl;
    private String userId;
    /**
     * Kept by onHiddenChanged so that onResume skips the reload while the fragment is hidden;
     * showing it again triggers its own refresh.
     */
    private boolean hidden; //使用hide 和 show 的方式切换进来。

    /**
     * Turns false once a page comes back shorter than pageSize or cannot be parsed; only refresh
     * sets it back to true.
     */
    private boolean hasMore = true;
    /**
     * One-based page number sent with the next request; it advances only after a full page
     * arrives.
     */
    private int pageIndex=1;
    private int pageSize=10;

    /**
     * Any value outside 0 to 3 makes loadForType and refresh load nothing.
     */
    private int listType; //0:我申请的，1：待处理，2：已处理 3：抄送到我的

    /**
     * Fetches the current page of tasks this user started, matched by promoterId, and appends it.
     * r becomes the parser's completion runnable, which the pull-down and load-more callbacks use
     * to close their header or footer.
     */
    private void loadMyApplyList(final Runnable r){
        activity.showProgress("更新数据中...");
        NetResultParser resultParser = new NetResultParser(activity);
        resultParser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String wResult) {
                // An empty body or an empty "result" field returns early, leaving taskList,
                // pageIndex and hasMore as they were.
                if(TextUtils.isEmpty(wResult))return;
                JSONObject jsonObject = JSON.parseObject(wResult);
                String result = jsonObject.getString("result");
                if(TextUtils.isEmpty(result))return;

                List<TaskInfo> tmpList = JSON.parseArray(result,TaskInfo.class);
                // A null parse is treated as the last page, so later load-more pulls only show the
                // no-more toast.
                if(tmpList==null) {
                    hasMore = false;
                    return;
                }
                // With pageSize 10, a page of 10 rows moves pageIndex from 1 to 2 and keeps
                // hasMore true. A page of 7 rows leaves pageIndex at 1 and clears hasMore.
                if(tmpList.size()<pageSize){
                    hasMore = false;
                }else{
                    pageIndex++;
                }
                // Appends rather than replaces, because clearing belongs to refresh; the adapter
                // reads taskList directly.
                taskList.addAll(tmpList);
                adapter.notifyDataSetChanged();
            }
        });
        resultParser.setCompleteRunnable(r);
        // pageIndex is read here when the URL is built, so the request uses the value from before
        // this response can advance it.
        String wUrl = "workflow-service2/wf/my_apply_list?pageSize="+pageSize + "&pageIndex="+pageIndex+"&promoterId="+userId;


        NetPostMgr.INSTANCE.execCloudInterface(cloudUrl,wUrl,false,false,resultParser);
    }

    private void loadTodoList(final Runnable r){
        activity.showProgress("更新数据中...");
        NetResultParser resultParser = new NetResultParser(activity);
        resultParser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String wResult) {
                if(TextUtils.isEmpty(wResult))return;
                JSONObject jsonObject = JSON.parseObject(wResult);
                String result = jsonObject.getString("result");
                if(TextUtils.isEmpty(result))return;

                List<TaskInfo> tmpList = JSON.parseArray(result,TaskInfo.class);
                if(tmpList==null) {
                    hasMore = false;
                    return;
                }
                if(tmpList.size()<pageSize){
                    hasMore = false;
                }else{
                    pageIndex++;
                }
                taskList.addAll(tmpList);
                adapter.notifyDataSetChanged();
            }
        });
        resultParser.setCompleteRunnable(r);
        String wUrl = "workflow-service2/wf/todo_list?pageSize="+pageSize + "&pageIndex="+pageIndex+"&userId="+userId;

        NetPostMgr.INSTANCE.execCloudInterface(cloudUrl,wUrl,false,false,resultParser);
    }

    /**
     * Same flow for handled tasks; without an attached activity it returns before showing progress
     * or sending a request.
     */
    private void loadHaveDoneList(final Runnable r){
        if(activity==null)return;
        activity.showProgress("更新数据中...");
        NetResultParser resultParser = new NetResultParser(activity);
        resultParser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String wResult) {
                if(TextUtils.isEmpty(wResult))return;
                JSONObject jsonObject = JSON.parseObject(wResult);
                String result = jsonObject.getString("result");
                if(TextUtils.isEmpty(result))return;

                List<TaskInfo> tmpList = JSON.parseArray(result,TaskInfo.class);
                if(tmpList==null) {
                    hasMore = false;
                    return;
                }
                if(tmpList.size()<pageSize){
                    hasMore = false;
                }else{
                    pageIndex++;
                }
                taskList.addAll(tmpList);
                adapter.notifyDataSetChanged();
            }
        });
        resultParser.setCompleteRunnable(r);
        String wUrl = "workflow-service2/wf/havedone_list?pageSize="+pageSize + "&pageIndex="+pageIndex+"&userId="+userId;

        NetPostMgr.INSTANCE.execCloudInterface(cloudUrl,wUrl,false,false,resultParser);
    }

    /**
     * Same flow for tasks copied to the user, also returning early when there is no activity.
     */
    private void loadCcToMeList(final Runnable r){
        if(activity==null)return;
        activity.showProgress("更新数据中...");
        NetResultParser resultParser = new NetResultParser(activity);
        resultParser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String wResult) {
                if(TextUtils.isEmpty(wResult))return;
                JSONObject jsonObject = JSON.parseObject(wResult);
                String result = jsonObject.getString("result");
                if(TextUtils.isEmpty(result))return;

                List<TaskInfo> tmpList = JSON.parseArray(result,TaskInfo.class);
                if(tmpList==null) {
                    hasMore = false;
                    return;
                }
                if(tmpList.size()<pageSize){
                    hasMore = false;
                }else{
                    pageIndex++;
                }
                taskList.addAll(tmpList);
                adapter.notifyDataSetChanged();
            }
        });
        resultParser.setCompleteRunnable(r);
        String wUrl = "workflow-service2/wf/cc_to_me_list?pageSize="+pageSize + "&pageIndex="+pageIndex+"&userId="+userId;

        NetPostMgr.INSTANCE.execCloudInterface(cloudUrl,wUrl,false,false,resultParser);
    }
    /**
     * Picks the loader for listType without resetting paging, so load-more gets the next page
     * appended.
     */
    private void loadForType(final Runnable r){
        if(listType==0){
            loadMyApplyList(r);
        }  else if(listType==1){
            loadTodoList(r);
        }else if(listType==2){
            loadHaveDoneList(r);
        }else if(listType==3){
            loadCcToMeList(r);
        }
    }

    private void initUI(){
        // getView() returns the inflated layout only after onCreateView, which is why initUI runs
        // from onActivityCreated.
        final ListView lvTaskList = (ListView) getView().findViewById(R.id.panel_listview);
        final ImageView emptyView= (ImageView) getView().findViewById(R.id.panel_emptyview);
        // The empty image shows whenever taskList is empty, including right after refresh clears
        // it.
        lvTaskList.setEmptyView(emptyView);

        adapter = new MyAdapter();
        lvTaskList.setAdapter(adapter);
        lvTaskList.setOnItemClickListener(this);

        SmartRefreshLayout smartRefreshLayout = (SmartRefreshLayout) getView().findViewById(R.id.refresh);
        // Load-more is not offered while the rows do not fill the list.
        smartRefreshLayout.setEnableLoadMoreWhenContentNotFull(false);
        smartRefreshLayout.setRefreshHeader(new ClassicsHeader(activity));
        smartRefreshLayout.setRefreshFooter(new ClassicsFooter(activity));
        smartRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(final RefreshLayout refreshLayout) {
                // Pull-down does a full reset through refresh; the runnable closes the header when
                // the request completes.
                refresh(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.finishRefresh();
                    }
                });
            }
        });
        
        //加载更多
        smartRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(final RefreshLayout refreshLayout) {
                // With no pages left, the footer is closed at once and a toast says there is no
                // more data.
                if(hasMore){
                    loadForType(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.finishLoadMore();
                        }
                    });
                }else{
                    refreshLayout.finishLoadMore();
                    CommonTools.showInfoToast(activity,"无更多数据！");
                }
            }
        });
    }

    /**
     * Resets paging and empties the list before loading page 1 for listType. The adapter may still
     * be null if this runs before initUI, hence the guarded notify. r is passed on as the chosen
     * loader's completion runnable.
     */
    public void refresh(final Runnable r){
        pageIndex=1;
        taskList.clear();
        if(adapter!=null)adapter.notifyDataSetChanged();
        hasMore = true;
        if(listType==0){
            loadMyApplyList(r);
        }
        else  if(listType==1){
            loadTodoList(r);
        }else if(listType==2){
            loadHaveDoneList(r);
        }
        else if(listType==3){
            loadCcToMeList(r);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // activity and userId must be set before initUI and before any loader runs, since the
        // loaders use both; userId falls back to "" when nothing is stored.
        cloudUrl = NetConfig.getCloudBaseUrl();
        activity = (BaseActivity) getActivity();
        userId = DbEditor.INSTANCE.getString("userGuid","");

        // Colors resolved once here are the ones getView applies to the status text.
        colorOrange = activity.getResources().getColor(R.color.text_orange_3);
        colorRed = activity.getResources().getColor(R.color.text_red);
        colorGreen = activity.getResources().getColor(R.color.text_green_3);

        initUI();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout parameters from the XML are not resolved
        // against a container.
        View view =inflater.inflate(R.layout.fragment_approve_list,null);
        return view;
    }



    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        this.hidden = hidden;
        // Each time the fragment is shown again, the list reloads from page 1.
        if(!hidden){
            refresh(null);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes taskList directly, matching the order the adapter draws rows in.
        TaskInfo item = taskList.get(position);

        WfActionDispatcher.dispatch(activity,listType,item, position);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume while visible reloads from page 1.
        if(!hidden){
            refresh(null);
        }
    }

    /**
     * The new type takes effect on the next refresh or load; rows already on screen are not
     * redrawn here.
     */
    public void setType(int type) {
        listType = type;
    }


    /**
     * Adapter over the fragment's taskList, reading the fragment's colors and listType while
     * binding.
     */
    private class MyAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return taskList==null?0:taskList.size();
        }

        @Override
        public Object getItem(int position) {
            return taskList.get(position );
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private class ViewHolder{
            private CommonImageView imageView;

            private TextView tvName;
            private TextView tvType;
            private TextView tvStatus;
            private TextView tvStartTimePre;
            private TextView tvStartTime;
            private View tvEndTimeLayout;
            private TextView tvEndTime;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder ;
            View veiw = null;
            // New rows are inflated and their child views cached in a ViewHolder tag; recycled
            // rows reuse that holder.
            if(convertView == null){
                holder = new ViewHolder();
                veiw = LayoutInflater.from(activity).inflate(R.layout.list_item_approve_list,null);
                holder.imageView = (CommonImageView) veiw.findViewById(R.id.image);
                holder.tvName = (TextView)veiw.findViewById(R.id.tv_name);
                holder.tvType = (TextView)veiw.findViewById(R.id.tv_type);
                holder.tvStatus = (TextView)veiw.findViewById(R.id.tv_status);
                holder.tvStartTimePre = (TextView)veiw.findViewById(R.id.tv_start_time_pre);
                holder.tvStartTime = (TextView)veiw.findViewById(R.id.tv_start_time);
                holder.tvEndTimeLayout =  veiw.findViewById(R.id.tv_end_time_layout);
                holder.tvEndTime = (TextView)veiw.findViewById(R.id.tv_end_time);

                holder.imageView.setCircularImage(true);
                holder.imageView.setDefaultImageResId(R.drawable.ic_user_head);

                // Copied-to-me rows relabel the start time and hide the end time. This runs only
                // when a row is inflated, so recycled rows keep whatever setup they were built
                // with.
                if(listType==3){
                    holder.tvStartTimePre.setText("抄送时间：");
                    holder.tvEndTimeLayout.setVisibility(View.GONE);
                }

                veiw.setTag(holder);
            }else{
                veiw = convertView;
                holder = (ViewHolder) veiw.getTag();
            }

            TaskInfo item = taskList.get(position);
            String icon = item.getPromoterIcon();
            icon = ImageHelper.getShowImageUrl(icon);
            holder.imageView.loadUrl(icon);

            // For the user's own applications, the stored main post name, if any, is appended in
            // parentheses: promoter X with post Y shows "X(Y)".
            if(listType==0){
                String postName = DbEditor.INSTANCE.getString("yum_mainpost_name",null);
                if(TextUtils.isEmpty(postName)){
                    holder.tvName.setText(item.getPromoterName());
                }
                else{
                    holder.tvName.setText(item.getPromoterName()+"("+postName+")");
                }
            }else{
                holder.tvName.setText(item.getPromoterName());
            }

            holder.tvType.setText(item.getSubject());
            String state = item.getState();
            int color;
            // The completed value is green, the two in-progress values are orange and the
            // withdrawn value is red. Any other value, null included, falls through to orange.
            if("已完成".equals(state)){
                color = colorGreen;
            }else if("处理中".equals(state) || "审批中".equals(state)){
                color = colorOrange;
            }else if("已撤回".equals(state)){
                color = colorRed;
            }
            else{
                color = colorOrange;
            }
            holder.tvStatus.setText(state);
            holder.tvStatus.setTextColor(color);

            // Dates arrive as millisecond strings, parsed with NumberUtil and formatted as
            // yyyy-MM-dd HH:mm:ss; a null date shows as empty text.
            String startTime = item.getCreateDate();
            if(startTime==null)startTime = "";
            else{
                startTime =  DateUtil.formatMillis(NumberUtil.parseLong(startTime),"yyyy-MM-dd HH:mm:ss");
            }
            String endTime = item.getEndDate();
            if(endTime==null){
                endTime = "";
            }else{
                endTime =  DateUtil.formatMillis(NumberUtil.parseLong(endTime),"yyyy-MM-dd HH:mm:ss");
            }
            holder.tvStartTime.setText( startTime);
            holder.tvEndTime.setText( endTime);

            return veiw;
        }
    }
}
