/*
 * Adapts a list of OfflineInfo items to ListView rows built from adapter_drafsdata_item, each
 * showing a name, optional comments and the formatted offline time. The adapter holds the caller's
 * list reference, so the caller changes that list and calls notifyDataSetChanged to update the
 * rows.
 */
package com.lorsavio.lib.core.offline.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorsavio.lib.core.R;
import com.lorsavio.lib.core.offline.fragment.BaseOfflineFragment;
import com.lorsavio.lib.net.offline.OfflineInfo;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.utils.StringUtils;

import java.util.List;

public class CachingDataListAdapter extends BaseAdapter {
    private LayoutInflater inflater = null;
    private Context context;
    private BaseOfflineFragment listener;
    private List<OfflineInfo> dataList;

    public CachingDataListAdapter(Context _context, BaseOfflineFragment _listener, List<OfflineInfo> _dataList, String cursorId) {
        this.context = _context;
        this.listener = _listener;
        this.dataList = _dataList;
        this.inflater = LayoutInflater.from(_context);
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they shift when items are added or removed ahead of a
        // row.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Rows are inflated only when the ListView has none to recycle. The three text views are
        // cached in a ViewHolder stored as the row's tag, so recycled rows skip findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = this.inflater.inflate(R.layout.adapter_drafsdata_item, null);

            holder.nameView = (TextView) convertView.findViewById(R.id.offline_name);
            holder.commentsView = (TextView) convertView.findViewById(R.id.offline_context);
            holder.timeView = (TextView) convertView.findViewById(R.id.off_line_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        OfflineInfo offlineInfo = dataList.get(position);
        String showname = offlineInfo.getShowname();
        String comments = offlineInfo.getComments();
        String offlineTime = DateUtil.formatDateTimeMillis(offlineInfo.getOfflinetime());
        // Items with no name show the placeholder "未命名数据" instead of a blank title.
        if (StringUtils.isEmpty(showname)) {
            showname = "未命名数据";
        }
        holder.nameView.setText(showname);
        holder.commentsView.setVisibility(View.VISIBLE);
        // Visibility is set on every bind because a recycled row may still be hidden from an
        // earlier item with empty comments.
        if (StringUtils.isEmpty(comments)){
            holder.commentsView.setText("");
            holder.commentsView.setVisibility(View.GONE);
        } else {
            holder.commentsView.setText(comments);
            holder.commentsView.setVisibility(View.VISIBLE);
        }
        holder.timeView.setText(offlineTime);
        return convertView;

    }

    private static class ViewHolder {
        public TextView commentsView;
        public TextView nameView;
        public TextView timeView;
    }
}
