/*
 * Shows a paged customer list fetched from the cloud, with a text filter, pull-to-refresh and
 * load-more. loadConsumers requests one page using pageNum, pageSize and the current search text,
 * appends the rows to consumers, and copies that whole list into displayConsumers, which backs the
 * adapter. The first load, the search button and a refresh reset paging to page 1 and clear
 * consumers first; load-more keeps them and asks for the next page. hasMore turns false once a
 * page returns fewer than pageSize rows, and load-more then only warns. Tapping a row opens the
 * detail page with the customer id.
 */
package com.lorsavio.yum.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.component.view.SearchLayoutView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.net.config.NetConfig;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.StringUtils;
import com.lorsavio.yum.R;
import com.lorsavio.yum.bean.YumConsumerInfo;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;

import java.util.ArrayList;
import java.util.List;

/**
 * 【客户】客户列表
 */
public class YumFinanceActivity extends BaseActivity {
    private String pageTitle;
    private SearchLayoutView searchLayout;
    private ListView listView;
    private ImageView emptyView;
    private com.zhy.adapter.abslistview.CommonAdapter adapter;
    /**
     * Every row loaded so far across pages; grows with each load-more and is cleared on refresh.
     */
    private List<YumConsumerInfo> consumers = new ArrayList<>();
    /**
     * The adapter's list; its contents are replaced with consumers after each successful load.
     */
    private List<YumConsumerInfo> displayConsumers = new ArrayList<>();

    private BaseActivity activityContext = this;
    /**
     * Next page to request, starting at 1; it only advances after a full page arrives.
     */
    private int pageNum = 1;
    private int pageSize = 10;
    /**
     * Set false when a page comes back short or cannot be parsed; reset to true on refresh.
     */
    private boolean hasMore = true;

    private void initViews() {
        // 标题
        TopBar mTopBar = (TopBar) findViewById(R.id.panel_top);
        String title = "客户列表";
        if (!TextUtils.isEmpty(pageTitle)) {
            title = pageTitle;
        }
        mTopBar.setTitle(title);
        mTopBar.setTopBarClickListener(new TopBarClickListener() {

            @Override
            public void rightBtnClick() {

            }

            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }
        });

        // 搜索栏
        searchLayout = (SearchLayoutView) findViewById(R.id.panel_search);
        searchLayout.setHint("请输入客户名称或地址");
        searchLayout.setAlert("查询");
        searchLayout.setAlertVisible(true);
        // The "查询" text starts a fresh search from page 1, reading the search text when the
        // request is built.
        searchLayout.setRightTextClickListener(new SearchLayoutView.OnRightTextClickListener() {
            @Override
            public void onClick() {
                loadConsumers(true, null);
            }
        });

        // 列表
        listView = (ListView) findViewById(R.id.panel_listview);
        emptyView = (ImageView) findViewById(R.id.panel_emptyview);
        adapter = new com.zhy.adapter.abslistview.CommonAdapter<YumConsumerInfo>(this, R.layout.yum_list_item_consumer, displayConsumers) {
            @Override
            protected void convert(com.zhy.adapter.abslistview.ViewHolder holder, YumConsumerInfo item, int position) {
                bindConsumer(holder, item, position);
            }
        };
        listView.setAdapter(adapter);

        // 下拉刷新
        SmartRefreshLayout refreshLayout = (SmartRefreshLayout) findViewById(R.id.panel_refresh);
        refreshLayout.setEnableRefresh(true);
        refreshLayout.setEnableLoadMore(true);
        // Load-more is not offered while the rows do not fill the list.
        refreshLayout.setEnableLoadMoreWhenContentNotFull(false);
        refreshLayout.setRefreshHeader(new ClassicsHeader(activityContext));
        refreshLayout.setRefreshFooter(new ClassicsFooter(activityContext));
        refreshLayout.setOnRefreshListener(new com.scwang.smartrefresh.layout.listener.OnRefreshListener() {
            @Override
            public void onRefresh(final RefreshLayout refreshLayout) {
                // The Runnable is set as the request's completion runnable, which is how the
                // refresh header gets closed.
                loadConsumers(true, new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.finishRefresh();
                    }
                });
            }
        });

        refreshLayout.setOnLoadMoreListener(new com.scwang.smartrefresh.layout.listener.OnLoadMoreListener() {
            @Override
            public void onLoadMore(final RefreshLayout refreshLayout) {
                if (hasMore) {
                    loadConsumers(false, new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.finishLoadMore();
                        }
                    });
                } else {
                    // With hasMore false the footer is closed at once and no request is sent.
                    refreshLayout.finishLoadMore();
                    CommonTools.showWarningToast(activityContext, "无更多数据！");
                }
            }
        });
    }

    /**
     * A null or empty address or level shows as an empty value after its label, e.g. "地址：". The
     * click listener is set on every bind, so a recycled row always replaces its previous item's
     * listener.
     */
    protected void bindConsumer(com.zhy.adapter.abslistview.ViewHolder holder, final YumConsumerInfo item, int position) {
        String addr = "";
        if (!TextUtils.isEmpty(item.getAddress())) {
            addr = item.getAddress();
        }
        String level = "";
        if (!TextUtils.isEmpty(item.getCuslevel())) {
            level = item.getCuslevel();
        }
        holder.setText(R.id.item_name, item.getCusname());
        holder.setText(R.id.item_addr, "地址：" + addr);
        holder.setText(R.id.item_level, "客户级别：" + level);
        View frame = holder.getView(R.id.item_frame);
        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activityContext, YumFinanceDetailActivity.class);
                // The detail page reads the customer id from the "param" extra.
                intent.putExtra("param", item.getCusid());
                startActivity(intent);
            }
        });
    }

    /**
     * releaseRunnable may be null; the first load and the search button pass null.
     */
    protected void loadConsumers(boolean isRefresh, final Runnable releaseRunnable) {
        showProgress("请稍候...");
        if (isRefresh) {
            pageNum = 1;
            hasMore = true;
            consumers.clear();
        }
        String endpoint = NetConfig.getCloudBaseUrl();
        JSONObject params = new JSONObject();
        params.put("user_id", BaseApplication.getCurrentUserId());
        params.put("page_num", pageNum);
        params.put("page_size", pageSize);
        params.put("filter", searchLayout.getContent());

        // The JSON parameters become the query string appended to the path.
        String url = "pssing-biz/v1/get-cus-list" + StringUtils.toQueryString(params);
        NetResultParser npr = new NetResultParser(this);
        npr.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String jsonString) {
                // An empty body leaves paging state and the list unchanged.
                if (TextUtils.isEmpty(jsonString)) return;
                List<YumConsumerInfo> consumersList = JSON.parseArray(jsonString, YumConsumerInfo.class);
                if (consumersList == null) {
                    hasMore = false;
                    return;
                }
                // With pageSize 10, a page of 10 rows moves pageNum from 1 to 2 and keeps hasMore
                // true. A page of 7 rows leaves pageNum at 1 and sets hasMore false, so load-more
                // stops.
                if (consumersList.size() < pageSize) {
                    hasMore = false;
                } else {
                    pageNum++;
                }
                consumers.addAll(consumersList);
                // Passes the whole accumulated list, not just the new page.
                updateConsumerList(consumers);
            }
        });
        npr.setCompleteRunnable(releaseRunnable);
        NetWorkMgr.INSTANCE.execCloudInterface(endpoint, url, false, npr);
    }


    /**
     * 更新客户列表显示
     */
    public void updateConsumerList(final List<YumConsumerInfo> list) {
        if (adapter != null && consumers != null) {
            // 列表和UI更新都在主线程
            activityContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null list keeps the current rows but still updates visibility and notifies
                    // the adapter.
                    if (list != null) {
                        displayConsumers.clear();
                        displayConsumers.addAll(list);
                    }

                    // Switches between the list and the empty image by hand, so an empty result
                    // shows the placeholder.
                    if (displayConsumers == null || displayConsumers.isEmpty()) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_querylist_layout2);
        pageTitle = this.getIntent().getStringExtra("EXTRA_TITLE");
        initViews();
        // initViews comes first because loadConsumers reads searchLayout.
        loadConsumers(true, null);
    }
}
