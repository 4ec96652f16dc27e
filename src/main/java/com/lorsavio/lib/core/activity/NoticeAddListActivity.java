/*
 * Lists the notices returned by the "get_emp_submit_notice" query, with search by title, create,
 * edit, delete, and push or view actions. loadNotices runs on every onResume and fills two lists:
 * allNotices keeps the full result and displayList holds what the adapter shows. Because of this
 * split, filterNotices can rebuild the view from allNotices without refetching. deleteNotice
 * removes an item from both lists only after the server confirms. onCreate reads the status colors
 * and builds the adapter in initViews before any load result calls notifyDataSetChanged.
 */
package com.lorsavio.lib.core.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.component.activity.NaviWebViewActivity;
import com.lorsavio.lib.component.view.SearchLayoutView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.core.R;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.util.ProjectUtil;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.StringUtils;

import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class NoticeAddListActivity extends BaseActivity {

    /**
     * Built over displayList, which is only cleared, added to or removed from and never
     * reassigned, so notifyDataSetChanged always refers to the list the adapter holds.
     */
    private CommonAdapter<JSONObject> adapter;
    private List<JSONObject> displayList = new ArrayList<>();
    private List<JSONObject> allNotices = new ArrayList<>();
    /**
     * Read once in onCreate, before initViews, because convert uses them for every row.
     */
    private int pushedColor;
    private int unpushedColor;

    /**
     * Soft delete: sends data_is_deleted = "1" for the row's guid to "sfa_notice" rather than
     * removing a record. The item is dropped from both lists so the row stays gone after a later
     * search.
     */
    private void deleteNotice(final JSONObject item) {
        showProgress("数据提交中...");
        String guid = item.getString("guid");

        JSONObject updateValues = new JSONObject();
        updateValues.put("data_is_deleted", "1");
        NetResultParser parser = new NetResultParser(this);
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String resultObject) {
                showWarningToast("删除成功");
                displayList.remove(item);
                allNotices.remove(item);
                adapter.notifyDataSetChanged();
            }
        });
        NetWorkMgr.INSTANCE.execCloudUpdate("sfa_notice", guid, updateValues, parser);
    }

    private void filterNotices(String text) {
        displayList.clear();
        // Null restores every notice. Otherwise an item is kept only if it has a non-null title
        // containing the keyword. Example: titles "Sales meeting", "Holiday" and null with keyword
        // "meet" keep only "Sales meeting"; an empty keyword keeps the first two but drops the
        // null title.
        if (text == null) {
            displayList.addAll(allNotices);
        } else {
            for (JSONObject item : allNotices) {
                String title = item.getString("title");
                if (title != null && title.contains(text)) {
                    displayList.add(item);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void loadNotices() {
        NetResultParser parser = new NetResultParser(this);
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String resultObject) {
                // Both lists are cleared before adding, so each onResume replaces the previous
                // result instead of appending duplicates. This also discards any active search
                // filter, and a null parse result leaves the list empty, which shows emptyView.
                displayList.clear();
                allNotices.clear();
                List<JSONObject> list = JSON.parseArray(resultObject, JSONObject.class);
                if (list != null) {
                    displayList.addAll(list);
                    allNotices.addAll(list);
                }
                adapter.notifyDataSetChanged();
            }
        });
        String appid = "get_emp_submit_notice";
        // Passing mode queries the "_bs" variant of the same app id.
        if (ProjectUtil.isPassing()) {
            appid = "get_emp_submit_notice_bs";
        }
        NetWorkMgr.INSTANCE.queryData("mobi2", appid, null, null, null, parser, null);
    }

    private void initViews() {
        TopBar topBar = findViewById(R.id.panel_top);
        ListView noticeListView = findViewById(R.id.panel_listview);
        ImageView emptyView = findViewById(R.id.panel_emptyview);
        SearchLayoutView searchLayoutView = findViewById(R.id.panel_search);
        // Uses a default heading while title is still null.
        if (title == null) {
            title = "公告管理";
        }
        topBar.setTitle(title);
        topBar.setRightText("新建");

        searchLayoutView.setHint("请输入标题信息");
        searchLayoutView.setVisibility(View.VISIBLE);

        noticeListView.setEmptyView(emptyView);

        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {
                // The top bar passes a null item, whereas the row's edit button passes that row's
                // object.
                NoticeAddActivity.gotoAction(NoticeAddListActivity.this, null);
            }
        });
        searchLayoutView.setOnSearchListener(new SearchLayoutView.OnSearchListener() {
            @Override
            public void onSearch(String keyword) {
                filterNotices(keyword);
            }
        });
        // convert runs again for reused row views, so every branch sets the visibility of all
        // three buttons and replaces all three listeners. Otherwise a recycled row could keep
        // another item's buttons or handlers.
        adapter = new CommonAdapter<JSONObject>(this, R.layout.notice_item_addlist, displayList) {
            @Override
            protected void convert(ViewHolder viewHolder, final JSONObject item, final int position) {
                TextView titleView = (TextView) viewHolder.getView(R.id.titleView);
                TextView statusView = (TextView) viewHolder.getView(R.id.statusView);
                TextView timeView = (TextView) viewHolder.getView(R.id.timeView);
                TextView btnEdit = (TextView) viewHolder.getView(R.id.item_btn);
                TextView btnDelete = (TextView) viewHolder.getView(R.id.item_btn2);
                TextView btnPush = (TextView) viewHolder.getView(R.id.item_btn3);

                final String guid = item.getString("guid");
                final String title = item.getString("title");
                final String status = item.getString("push_status");
                String datetime = item.getString("datatime");

                titleView.setText(title);
                statusView.setText(status);
                timeView.setText("时间:" + datetime);
                // The status is matched against the literal text returned by the server. A pushed
                // row hides edit and delete and turns the third button into "view"; any other
                // status shows all three, with the third as "push".
                if ("已推送".equals(status)) {
                    statusView.setTextColor(pushedColor);
                    btnEdit.setVisibility(View.GONE);
                    btnDelete.setVisibility(View.GONE);
                    btnPush.setVisibility(View.VISIBLE);
                    btnPush.setText("查看");
                } else {
                    statusView.setTextColor(unpushedColor);
                    btnEdit.setVisibility(View.VISIBLE);
                    btnDelete.setVisibility(View.VISIBLE);
                    btnPush.setVisibility(View.VISIBLE);
                    btnPush.setText("推送");
                }
                btnEdit.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        NoticeAddActivity.gotoAction(NoticeAddListActivity.this, item);
                    }
                });
                btnDelete.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        // Deletion starts only from the confirm action of the prompt dialog.
                        CommonTools.showPromptDialogWithConfirm(NoticeAddListActivity.this, "确认删除公告?", null, new Runnable() {
                            @Override
                            public void run() {
                                deleteNotice(item);
                            }
                        });
                    }
                });
                btnPush.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        // The third button acts only when ProjectUtil.isPassing() is true. A
                        // pushed notice opens its HTML page in NaviWebViewActivity; otherwise the
                        // click starts whatever handles the "yum_notice_send" action, with the
                        // guid in "EXTRA_DATA".
                        if (ProjectUtil.isPassing()) {
                            if ("已推送".equals(status)) {
                                //查看
                                String url = StringUtils.joinUrl(BaseApplication.getCloudBaseUrl(),
                                        "pssing-biz/feedback-html5/notice.html?notice_guid=" + guid);
                                NaviWebViewActivity.startWebPage(NoticeAddListActivity.this, url, "通知公告", false, true, false);
                            } else {
                                //推送
                                Intent sendIntent = new Intent("yum_notice_send");
                                sendIntent.putExtra("EXTRA_DATA", item.getString("guid"));
                                startActivity(sendIntent);
                            }
                        }
                    }
                });
            }
        };
        noticeListView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_querylist_layout2);
        pushedColor = getResources().getColor(R.color.text_blue);
        unpushedColor = getResources().getColor(R.color.text_red);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate refreshes the list each time the screen returns to
        // the foreground, for example after NoticeAddActivity closes.
        loadNotices();
    }
}
