/*
 * Lists the items submitted since midnight today, read from history_submitedinfo where visible is
 * 1 and showname is set, newest first. onCreateView inflates the layout, and onActivityCreated
 * binds the list and empty image, then posts a load 500 ms later. loadData fills the list shared
 * with the adapter, shows either the list or the empty image, and refreshes the rows. The host
 * activity must be a BaseActivity, since loadData casts to it for the progress dialog.
 */
package com.lorsavio.lib.core.offline.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsavio.lib.core.R;
import com.lorsavio.lib.net.bean.HistorySubInfo;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.utils.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AreadySubmitFragment extends Fragment {
    private Context activity;
    private ListView listView;
    private SubmitInfoAdapter adapter;
    private ImageView emptyView;
    /**
     * The same list instance is given to the adapter, so it is only ever cleared or appended to,
     * never replaced.
     */
    private List<HistorySubInfo> historyList = new ArrayList<>();

    private void initViews() {
        listView = (ListView) getView().findViewById(R.id.refresh);
        emptyView = (ImageView) getView().findViewById(R.id.empty);

        adapter = new SubmitInfoAdapter(activity, historyList);
        listView.setAdapter(adapter);
    }

    /**
     * When fromCache is true, the list is emptied and a progress dialog is shown first. When it is
     * false, the query results are appended to the rows already there. The dialog is dismissed
     * either way.
     */
    private void loadData(int l, boolean fromCache){
        if(fromCache){
            historyList.clear();
            ((BaseActivity)activity).showProgressDialog("加载数据中...", true);
        }

        // Truncates the current time to 00:00:00.000 today in the device time zone. At 15:40 the
        // cutoff becomes that day's midnight, so only rows submitted after it are returned.
        Calendar c=Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long oneDayMills = c.getTimeInMillis();

        // The cutoff is passed as a string bind argument; a null or empty result leaves the list
        // unchanged.
        List<HistorySubInfo> infos = DbOperations.queryList(HistorySubInfo.class, "select * from history_submitedinfo where submittime > ? and visible = 1 and showname is not null order by submittime desc", new String[]{"" + oneDayMills});
        if(infos != null && infos.size() > 0) {
            historyList.addAll(infos);
        }

        if (historyList.size() <= 0) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();

        ((BaseActivity)activity).dismissProgressDialog();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        initViews();

        // The load is posted on this thread's looper, which is the main one here, with a 500 ms
        // delay instead of running during onActivityCreated.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadData(0, true);
            }
        }, 500);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.new_offline_aready_submit, null);
    }

    private static class SubmitInfoAdapter extends BaseAdapter {

        private Context context;
        private List<HistorySubInfo> dataInfos;

        @Override
        public int getCount() {
            return dataInfos.size();
        }

        @Override
        public Object getItem(int i) {
            return dataInfos.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        private SubmitInfoAdapter(Context context,List<HistorySubInfo> infos) {
            this.context = context;
            this.dataInfos = infos;
        }

        private class ViewHolder {
            private TextView comments;
            private TextView showname;
            private TextView submittime;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // Recycled rows reuse the ViewHolder stored in their tag; only new rows are inflated
            // and looked up.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.adapter_drafsdata_item, null);
                viewHolder = new ViewHolder();
                viewHolder.showname = convertView.findViewById(R.id.offline_name);
                viewHolder.comments = convertView.findViewById(R.id.offline_context);
                viewHolder.submittime = convertView.findViewById(R.id.off_line_time);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            HistorySubInfo historySubInfo = dataInfos.get(position);
            String showname = historySubInfo.getShowname();
            String submittime = DateUtil.formatDateTimeMillis(historySubInfo.getSubmittime());
            String comments = historySubInfo.getComments();
            // Blank names fall back to the same placeholder text as the offline list adapter.
            if(StringUtils.isEmpty(showname)){
                viewHolder.showname.setText("未命名数据");
            } else {
                viewHolder.showname.setText(showname);
            }
            viewHolder.submittime.setText(submittime);
            // Visibility is set on each bind because a recycled row may keep GONE from an earlier
            // item.
            if(StringUtils.isEmpty(comments)) {
                viewHolder.comments.setText("");
                viewHolder.comments.setVisibility(View.GONE);
            }  else {
                viewHolder.comments.setText(comments);
                viewHolder.comments.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

    }

}
