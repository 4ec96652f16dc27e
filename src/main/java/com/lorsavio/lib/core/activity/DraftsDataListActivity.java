/*
 * Shows locally saved drafts in a swipe list, lets the user delete one draft or all of them, and
 * reopens a draft in the screen class stored with it. The drafts field is shared by the activity
 * and its adapter: refreshDrafts replaces it with what DraftsMgr.getDrafts returns and switches
 * between the list and the empty image, and the adapter reads the field for every row. initViews
 * must run before the first refresh, because refreshDrafts uses the views and the adapter it
 * creates. A draft opened for editing is started for a result, and an OK result reloads the list.
 */
package com.lorsavio.lib.core.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.component.view.SwipeListView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.core.R;
import com.lorsavio.lib.form.ICreateForm;
import com.lorsavio.lib.net.drafts.DraftsMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.bean.DraftsInfo;
import com.lorsavio.lib.tool.controller.ItemListener;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class DraftsDataListActivity extends BaseActivity implements TopBarClickListener {

    private ImageView noDataView;// 无数据时显示的图片
    private SwipeListView listView; // 列表数据
    private Context context = this; // 上下文
    private DrafsAdapter adapter; // 列表数据适配器
    private List<DraftsInfo> drafts = new ArrayList<>();

    // 刷新列表信息
    private void refreshDrafts() {
        // The old list is emptied before the field is replaced. The adapter always reads the
        // field, so it picks up the new list on the next notify. drafts.size() below relies on
        // getDrafts returning a non-null list.
        if (drafts != null) drafts.clear();
        drafts = DraftsMgr.getDrafts();

        if (drafts.size() == 0) {// 当无数据时显示设定图，并且隐藏列表
            noDataView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            noDataView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
        // Must come after the field is replaced, so the list redraws from the new drafts.
        adapter.notifyDataSetChanged();
    }

    private void initViews() {
        String title = getIntent().getStringExtra("EXTRA_TITLE");
        TopBar topbar = findViewById(R.id.form_topbar);
        topbar.setTitle(title);
        topbar.setTopBarClickListener(this);

        //1.初始化控件数据
        noDataView = findViewById(R.id.no_data);
        listView = findViewById(R.id.lv);
        adapter = new DrafsAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    public void leftBtnClick() {
        finishWithAnimation();
    }

    /**
     * onResume also runs after returning from the editor, so an OK result loads the list a second
     * time.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            refreshDrafts();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drafsdata_main);

        initViews();
        // onResume follows onCreate, so on first launch the list is loaded twice.
        refreshDrafts();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshDrafts();
    }

    @Override
    public void rightBtnClick() {
        // The right top bar button deletes every draft, and only after the user confirms.
        CommonTools.showPromptDialogWithConfirm(this, "是否全部删除?", null, new Runnable() {
            @Override
            public void run() {
                DraftsMgr.deleteAll();
                refreshDrafts();
            }
        });
    }

    // 适配器数据
    private class DrafsAdapter extends BaseAdapter {

        public void clear() {
            drafts.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return drafts.size();
        }

        @Override
        public Object getItem(int position) {
            return drafts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row position doubles as the item id, so ids are not stable across reloads.
            return position;
        }

        private class ViewHolder {
            public TextView nameView;
            public TextView timeView;
            public TextView statusView;
            public TextView commentsView;
            public TextView delect;
            public RelativeLayout detailViewGroup;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A row is inflated and wired only when no recycled view is offered. Recycled rows get
            // their ViewHolder back from the tag, so findViewById runs once per row view.
            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.adapter_drafsdata_item, null);
                viewHolder.detailViewGroup = convertView.findViewById(R.id.off_line_layout);
                viewHolder.nameView = convertView.findViewById(R.id.offline_name);
                viewHolder.commentsView = convertView.findViewById(R.id.offline_context);
                viewHolder.timeView = convertView.findViewById(R.id.off_line_time);
                viewHolder.delect = convertView.findViewById(R.id.stick_delect);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                viewHolder.detailViewGroup.setLayoutParams(params);
                // The delete button's width comes from listView.getRightViewWidth(), so the button
                // and the swipe list agree on the width of the right-hand area.
                LinearLayout.LayoutParams cos = new LinearLayout.LayoutParams(
                        listView.getRightViewWidth(),
                        LinearLayout.LayoutParams.MATCH_PARENT);
                viewHolder.delect.setLayoutParams(cos);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // These final locals are captured by the click listeners below, so each listener acts
            // on the draft bound at this position.
            final DraftsInfo data = drafts.get(position);
            final String dataId = data.getId();
            final String name = data.getShowname();
            String comments = data.getComments();
            viewHolder.nameView.setText(name);
            viewHolder.timeView.setText(DateUtil.formatDateTimeMillis(data.getDatatime()));

            // Recycled rows keep their old text, so an empty comment has to be cleared to ""
            // rather than skipped.
            if (!StringUtils.isEmpty(comments)) {
                viewHolder.commentsView.setText(comments);
            } else {
                viewHolder.commentsView.setText("");
            }
            viewHolder.delect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonTools.showPromptDialogWithConfirm(DraftsDataListActivity.this, "是否确定删除?", null, new Runnable() {
                        @Override
                        public void run() {
                            // The draft is deleted from storage first. The in-memory list then
                            // drops the captured position, and refreshDrafts reloads everything
                            // from DraftsMgr, so the list shown matches storage.
                            DraftsMgr.deleteDraft(dataId);
                            drafts.remove(position);
                            refreshDrafts();
                        }
                    });
                }
            });

            viewHolder.detailViewGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The stored class name is instantiated only to test whether it implements
                        // ItemListener, and only such classes are opened. A class that cannot be
                        // loaded or instantiated goes to the catch and shows the same not-editable
                        // toast.
                        Class<?> cls = Class.forName(data.getShowclass());
                        if (cls.newInstance() instanceof ItemListener) {
                            Intent intent = new Intent( DraftsDataListActivity.this, cls);
                            // The editor receives the whole draft as JSON, its id, and the draft's
                            // display name as the title.
                            intent.putExtra("drafts_data", JSON.toJSONString(data));
                            intent.putExtra("data_id", data.getId());
                            intent.putExtra("EXTRA_TITLE", name);
                            String configcode = data.getConfigcode();

                            // A non-empty config code is taken as a class name. That class is
                            // instantiated as an ICreateForm and sent along with the code itself;
                            // a failed cast or load also ends in the catch.
                            if (!TextUtils.isEmpty(configcode)) {
                                ICreateForm form = (ICreateForm) Class.forName(configcode).newInstance();
                                intent.putExtra("EXTRA_DATA", form);
                                intent.putExtra("EXTRA_CREATORPATH", configcode);
                            }
                            // onActivityResult does not check request code 2000; any OK result
                            // reloads the list.
                            startActivityForResult(intent, 2000);
                        } else {
                            CommonTools.showToast(context, "本条数据不可编辑！", 2);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        CommonTools.showToast(context, "本条数据不可编辑！", 2);
                    }
                }
            });
            return convertView;
        }

    }
}
