/*
 * Shows one of three comment lists owned by the hosting CommentActivity inside a pull-to-refresh
 * ListView. setListParams must run before onActivityCreated, because that is when listType picks
 * the activity list that the adapter is built on. Pull-down and pull-up gestures are passed to the
 * activity with a Runnable that stops the matching spinner once the activity runs it. refreshList
 * and re-showing the fragment only notify the adapter and never fetch data themselves.
 */
package com.lorsavio.lib.comment.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.comment.R;
import com.lorsavio.lib.comment.activity.CommentActivity;
import com.lorsavio.lib.comment.adapter.CommentAdapter;
import com.lorsavio.lib.comment.bean.CommentInfo;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.scwang.smartrefresh.layout.footer.BallPulseFooter;
import com.scwang.smartrefresh.layout.header.BezierRadarHeader;

import java.util.List;

public class CommentListFragment extends Fragment {

    /**
     * Cast from getActivity() in onActivityCreated, so a host of any other type fails with
     * ClassCastException there.
     */
    private CommentActivity activity;
    /**
     * Handed to CommentAdapter when initUI builds it; changing it later has no effect on an
     * existing adapter.
     */
    private boolean enabled;
    private int listType;                // 列表类型
    /**
     * Stays null until initUI runs, which is why refreshList checks it before notifying.
     */
    private CommentAdapter adapter;
    private List<CommentInfo> comments;

    /**
     * 刷新
     */
    public void refreshList() {
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Only takes effect if called before onActivityCreated, since that callback reads listType and
     * initUI reads enabled.
     */
    public void setListParams(String businessType, String businessGuid, int listType, boolean enabled) {
        this.listType = listType;
        this.enabled = enabled;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = (CommentActivity) getActivity();
        // 1 selects getComments, 2 selects getAttentionComments, and any other value, including
        // the default 0, selects getReplyComments.
        if (listType == 1) {
            comments = activity.getComments();
        } else if (listType == 2) {
            comments = activity.getAttentionComments();
        } else {
            comments = activity.getReplyComments();
        }
        initUI();
    }

    private void initUI() {
        View view = getView();
        // getView is null when no view was created; the host is then closed rather than left with
        // an empty screen.
        if (view == null) {
            CommonTools.showErrorToast(activity, "界面加载异常！");
            activity.finish();
            return;
        }

        // 取得刷新控件
        final SmartRefreshLayout smartRefresh = view.findViewById(R.id.refresh);
        ImageView noDataView = view.findViewById(R.id.no_data);
        // 取得列表
        ListView listView = view.findViewById(R.id.lv);
        // The no_data image replaces the list whenever the adapter reports zero items.
        listView.setEmptyView(noDataView);

        // Stops load-more from firing when the rows do not fill the screen.
        smartRefresh.setEnableLoadMoreWhenContentNotFull(false);
        // A refresh triggers once the header is pulled to half its height.
        smartRefresh.setHeaderTriggerRate(0.5f);

        // 加载下拉刷新头部
        BezierRadarHeader header = new BezierRadarHeader(activity);
        header.setPrimaryColor(getResources().getColor(R.color.text_blue));
        header.setEnableHorizontalDrag(true);
        smartRefresh.setRefreshHeader(header);
        // 加载上拉加载更多footer
        BallPulseFooter footer = new BallPulseFooter(activity);
        footer.setSpinnerStyle(SpinnerStyle.Scale);
        smartRefresh.setRefreshFooter(footer);

        smartRefresh.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(final RefreshLayout refreshLayout) {
                // finishRefresh runs only when the activity calls this Runnable, so if the
                // activity never calls it, the header keeps spinning.
                activity.refresh(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.finishRefresh();
                    }
                });
            }
        });
        smartRefresh.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(final RefreshLayout refreshLayout) {
                // When the activity reports no more pages, the footer is closed at once with a
                // notice instead of starting a request.
                if (activity.hasMore()) {
                    activity.loadComments(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.finishLoadMore();
                        }
                    });
                } else {
                    CommonTools.showInfoToast(activity, "无更多数据！");
                    refreshLayout.finishLoadMore();
                }
            }
        });

        adapter = new CommentAdapter(activity, comments, enabled);
        listView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.comment_fragment_list, null);
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Redraws when the fragment becomes visible again, so changes made to the list while it
        // was hidden appear.
        if (!hidden) {
            refreshList();
        }
    }
}
