/*
 * Shows one topic's notices in two tabs, fed by two separate queries. loadNotices refills
 * allNotices or unreadNotices in place and then calls showCurrentTab. showCurrentTab copies the
 * current tab's list through the search filter into displayList, the only list NoticeAdapter
 * reads. The unread radio's label counts unreadNotices, not the filtered rows. Reloading both
 * queries after the notice page returns is what moves a read notice out of the unread tab.
 */
package com.lorsavio.yum.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.common.activity.BaseSelectActivity;
import com.lorsavio.lib.common.adapter2.NotificationItemAdapter;
import com.lorsavio.lib.component.view.FlowRadioGroup;
import com.lorsavio.lib.component.view.SearchLayoutView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.core.notify.NormalNotifyConverter;
import com.lorsavio.lib.net.query.NetQueryMgr;
import com.lorsavio.lib.net.querymodule.bean.QueryInfo;
import com.lorsavio.lib.net.querymodule.bean.QueryResultInfo;
import com.lorsavio.lib.net.querymodule.handle.NetQueryResultParser;
import com.lorsavio.lib.net.querymodule.handle.QuerySuccListener;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.bean.NotificationsInfo;
import com.lorsavio.yum.R;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;

import java.util.ArrayList;
import java.util.List;

/**
 * Notice list of one sales topic (sales share, stock info): a tab with every notice and a tab with
 * the unread ones. Both lists come from cloud queries (query_list) whose ids the subclass names,
 * asked for the current user (emp_guid); rows are notices as NotificationsInfo reads them. Opening a
 * notice sends its read receipt, and both lists reload when the notice page closes.
 */
public abstract class AbstractSaleNoticeActivity extends BaseSelectActivity implements AdapterView.OnItemClickListener,
        TopBarClickListener {

    /**
     * Request code that onActivityResult matches to tell the notice page's return apart from other
     * results.
     */
    private static final int REQUEST_NOTICE = 99;

    /**
     * 0 shows every notice, 1 the unread ones.
     */
    private int currentTab = 0;

    private SearchLayoutView searchLayout;
    private SmartRefreshLayout refreshLayout;
    private RadioButton unreadRadio;

    /**
     * loadNotices' success listener captures these lists and refills them in place, so they must
     * stay the same objects. Reassigning a field would leave later answers filling a list that no
     * tab reads.
     */
    private List<NotificationsInfo> allNotices = new ArrayList<>();
    private List<NotificationsInfo> unreadNotices = new ArrayList<>();
    /**
     * Rows currently shown: the current tab's list after the search filter. A row position in the
     * ListView indexes this list.
     */
    private List<NotificationsInfo> displayList = new ArrayList<>();

    private NoticeAdapter noticeAdapter;

    /**
     * Title of the screen.
     */
    protected abstract String getPageTitle();

    /**
     * Query id of every notice of this topic.
     */
    protected abstract String getAllNoticesApi();

    /**
     * Query id of the unread notices of this topic (the submenu counts its rows for its badge).
     */
    protected abstract String getUnreadNoticesApi();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_history);
        // initViews must run before reloadAll, because a query's answer reaches showCurrentTab,
        // which reads searchLayout, and loadData, which sets unreadRadio's text.
        initViews();
        // Null here because no pull-to-refresh is waiting to be finished.
        reloadAll(null);
    }

    private void initViews() {
        TopBar topBar = findViewById(R.id.notifi_top_bar);
        FlowRadioGroup radioGroup = findViewById(R.id.panel_group);
        RadioButton allRadio = findViewById(R.id.radiobtn_content);
        unreadRadio = findViewById(R.id.radiobtn_content2);
        View dateView = findViewById(R.id.panel_dateview);
        searchLayout = findViewById(R.id.panel_search);
        ImageView emptyView = findViewById(R.id.iv_empty_view);
        ListView listView = findViewById(R.id.listview_notice_history);
        refreshLayout = findViewById(R.id.refresh_notice_history);

        topBar.setTitle(getPageTitle());
        topBar.setTopBarClickListener(this);
        listView.setEmptyView(emptyView);
        // The queries take no date range.
        dateView.setVisibility(View.GONE);
        searchLayout.setHint("请输入标题");
        searchLayout.setVisibility(View.VISIBLE);
        allRadio.setText("全部");
        // Before any data arrives, unreadNotices is empty, so the label is just "未读".
        updateUnreadText();

        refreshLayout.setEnableRefresh(true);
        // Each query answers its whole list, so there is nothing more to load.
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(final RefreshLayout layout) {
                // finishRefresh is tied only to the all-notices query, so the header can close
                // while the unread query is still running.
                reloadAll(new Runnable() {
                    @Override
                    public void run() {
                        layout.finishRefresh();
                    }
                });
            }
        });

        radioGroup.setOnCheckedChangeListener(new FlowRadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(FlowRadioGroup group, int checkedId) {
                // Tab 0 is the list of every notice and tab 1 the unread list. Any other id leaves
                // currentTab unchanged.
                if (checkedId == R.id.radiobtn_content) {
                    switchTab(0);
                } else if (checkedId == R.id.radiobtn_content2) {
                    switchTab(1);
                }
            }
        });

        searchLayout.setOnSearchListener(new SearchLayoutView.OnSearchListener() {
            @Override
            public void onSearch(String searchStr) {
                filterNotices(searchStr);
            }
        });

        noticeAdapter = new NoticeAdapter();
        listView.setAdapter(noticeAdapter);
        listView.setOnItemClickListener(this);
    }

    /**
     * Loads both lists; afterRunnable (may be null) runs when the list of every notice has
     * answered.
     */
    private void reloadAll(Runnable afterRunnable) {
        // The two queries run independently and may answer in either order. Each answer refilters
        // the current tab, so the shown rows are right whichever answers last.
        loadNotices(getAllNoticesApi(), allNotices, afterRunnable);
        loadNotices(getUnreadNoticesApi(), unreadNotices, null);
    }

    private void loadNotices(String queryId, final List<NotificationsInfo> target, Runnable completeRunnable) {
        showProgress("界面加载中...");
        NetQueryResultParser parser = new NetQueryResultParser(this);
        parser.setQuerySuccListener(new QuerySuccListener() {
            @Override
            public void doWhenSucc(QueryResultInfo resultInfo) {
                // The list is emptied only inside the success callback, so the previous rows stay
                // until an answer arrives.
                target.clear();
                List<JSONObject> rows = resultInfo.fetchJsonListResult();
                // A null row list is treated like no rows.
                if (rows != null) {
                    for (JSONObject row : rows) {
                        target.add(new NotificationsInfo(row));
                    }
                }
                NotificationsInfo.topRanking(target);
                // Refilters whichever tab is current, not necessarily the list just loaded, and
                // through loadData also refreshes the unread count.
                showCurrentTab();
            }
        });
        parser.setCompleteRunnable(completeRunnable);
        QueryInfo queryInfo = new QueryInfo.Builder(queryId)
                .addParameter("emp_guid", BaseApplication.getCurrentUserId())
                .build();
        NetQueryMgr.queryList(queryInfo, parser);
    }

    private void switchTab(int index) {
        currentTab = index;
        showCurrentTab();
    }

    /**
     * Refills the shown list from the current tab, keeping the search text in force.
     */
    private void showCurrentTab() {
        // The search text stays in force across tab switches and reloads; a search for "库存" still
        // filters after the unread list answers.
        filterNotices(searchLayout.getContent());
    }

    /**
     * Keeps the notices whose title or type contains input; an empty input keeps all.
     */
    private void filterNotices(String input) {
        displayList.clear();
        List<NotificationsInfo> source = currentTab == 0 ? allNotices : unreadNotices;
        for (NotificationsInfo info : source) {
            // Emptiness is checked per row, so an empty search copies the whole source. A text of
            // spaces is not empty and keeps only rows whose title or type contains those spaces.
            if (TextUtils.isEmpty(input)) {
                displayList.add(info);
                continue;
            }
            String title = info.getTitle();
            String noticeType = info.getNotice_type();
            // contains is case-sensitive and matches anywhere, so "share" finds the type "sales
            // share" but not "Share".
            if ((title != null && title.contains(input)) || (noticeType != null && noticeType.contains(input))) {
                displayList.add(info);
            }
        }
        loadData();
    }

    private void updateUnreadText() {
        int count = unreadNotices.size();
        // Three unread notices give "未读 3条". The count ignores the search filter and the current
        // tab.
        unreadRadio.setText(count > 0 ? "未读 " + count + "条" : "未读");
    }

    @Override
    public void loadData() {
        updateUnreadText();
        // Guards against calls made before initViews has created the adapter.
        if (noticeAdapter != null) {
            noticeAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NotificationsInfo notice = displayList.get(position);
        // Rows without a url do nothing: no receipt is posted and no page opens.
        if (notice == null || TextUtils.isEmpty(notice.getUrl())) {
            return;
        }
        // The receipt goes out before the page opens, whatever the page later returns.
        NormalNotifyConverter.postReceipt(notice);
        Intent intent = new Intent();
        // The page is opened by action string, not by class. It receives the url, whether comments
        // are allowed, and the notice guid.
        intent.setAction("android.intent.action.HtmlInfoActivity");
        intent.putExtra("url", notice.getUrl());
        intent.putExtra("can_be_comment", notice.getCanBeComment());
        intent.putExtra("guid", notice.getGuid());
        startActivityForResult(intent, REQUEST_NOTICE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked, so leaving the page with back also reloads both lists.
        if (requestCode == REQUEST_NOTICE) {
            // The opened notice is read now: both lists are asked again.
            reloadAll(null);
        }
    }

    @Override
    public void leftBtnClick() {
        finishWithAnimation();
    }

    @Override
    public void rightBtnClick() {
    }

    private class NoticeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return displayList.size();
        }

        @Override
        public Object getItem(int position) {
            return displayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change when the filter or a reload reorders rows.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NotificationsInfo notice = displayList.get(position);
            // A new converter is made for each row. Its getView inflates a row only when
            // convertView is null, and convert then binds the notice into whichever view is used.
            NotificationItemAdapter itemView = new NormalNotifyConverter(true, true);
            if (convertView == null) {
                convertView = itemView.getView(AbstractSaleNoticeActivity.this);
            }
            itemView.convert(AbstractSaleNoticeActivity.this, convertView, notice, position);
            return convertView;
        }
    }
}
