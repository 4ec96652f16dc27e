package com.lorsavio.yum.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.common.event.MenuUnreadEvent;
import com.lorsavio.lib.component.view.GridSpacingItemDecoration;
import com.lorsavio.lib.main.adapter.MenuAdapter;
import com.lorsavio.lib.main.event.MenuUpdataProgressChangeEvent;
import com.lorsavio.lib.main.fragment.AbstractWorkFragment;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.StatusBarUtil;
import com.lorsavio.yum.R;
import com.lorsavio.yum.action.PassingFeedbackAction;
import com.lorsavio.yum.utils.YumVisitUtils;
import com.lorsavio.yum.view.YumAbstractMainUIView;
import com.lorsavio.yum.view.YumEmpMainUIView;
import com.lorsavio.yum.view.YumMgrMainUIView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The work tab of the Yum main screen. On top, the dashboard of the user's highest role: field
 * staff (导购, 业务代表, 督导) get YumEmpMainUIView, managers and every other role
 * YumMgrMainUIView. Below it, the four-column grid of the top-level menu entries with their
 * unread dots; a tap runs the entry's action. The dashboard figures reload whenever the tab is
 * shown again.
 */
public class YumWorkFragment extends AbstractWorkFragment {

    private static final String TAG = "YumWorkFragment";
    /**
     * Role levels (YumVisitUtils.mapRoleToLevel) from this one up see the manager dashboard.
     */
    private static final int LEVEL_MANAGER = 4;
    /**
     * Menu action whose unread count (open feedback) is fetched when the tab opens.
     */
    private static final String FEEDBACK_ACTION = "yum/passing_feedback";

    private YumAbstractMainUIView mainUIView;
    private MenuAdapter menuAdapter;

    /**
     * The user's highest-level role name among the stored roles ([{guid, name}]), as login picks
     * it; the stored rolesName when the roles cannot be read.
     */
    private static String findTopRoleName() {
        String topName = null;
        int topLevel = 0;
        String roles = DbEditor.INSTANCE.getString("roles", "");
        if (!TextUtils.isEmpty(roles)) {
            try {
                JSONArray array = JSON.parseArray(roles);
                for (int i = 0; array != null && i < array.size(); i++) {
                    JSONObject role = array.getJSONObject(i);
                    String name = role == null ? null : role.getString("name");
                    if (TextUtils.isEmpty(name)) {
                        continue;
                    }
                    int level = YumVisitUtils.mapRoleToLevel(name);
                    if (level > topLevel) {
                        topLevel = level;
                        topName = name;
                    }
                }
            } catch (Exception e) {
                DebugLog.logException(TAG, "stored roles cannot be read", e);
            }
        }
        if (topName == null) {
            topName = DbEditor.INSTANCE.getString("rolesName", "");
        }
        return topName == null ? "" : topName;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.yum_fragment_work, container, false);
    }

    @Override
    protected void initUI() {
        super.initUI();
        String roleName = findTopRoleName();
        if (YumVisitUtils.mapRoleToLevel(roleName) >= LEVEL_MANAGER) {
            mainUIView = new YumMgrMainUIView(activity);
        } else {
            mainUIView = new YumEmpMainUIView(activity);
        }
        // The dashboards choose their layout and queries from the role name, so it goes in first.
        mainUIView.setData(roleName);
        ViewGroup panel = rootView.findViewById(R.id.panel_container);
        panel.addView(mainUIView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mainUIView.initUI();

        RecyclerView gridView = rootView.findViewById(R.id.gridView);
        // The page scrolls as a whole, so the grid lays out all its rows and never scrolls itself.
        GridLayoutManager layoutManager = new GridLayoutManager(activity, 4) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        gridView.setLayoutManager(layoutManager);
        gridView.setNestedScrollingEnabled(false);
        gridView.addItemDecoration(new GridSpacingItemDecoration(1, getResources().getColor(R.color.line)));
        menuAdapter = new MenuAdapter(activity, getMenuItems(), this);
        gridView.setAdapter(menuAdapter);
    }

    @Override
    protected void initData() {
        super.initData();
        if (menuItemMap.containsKey(FEEDBACK_ACTION)) {
            PassingFeedbackAction.refreshUnreadNum(activity);
        }
    }

    @Override
    public void onActivityReady(Activity activity) {
        StatusBarUtil.setColor(activity, R.color.panelbg_statusbar);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshPage();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refreshPage();
        }
    }

    /**
     * Reloads the dashboard figures and redraws the menu's unread dots.
     */
    private void refreshPage() {
        if (mainUIView != null) {
            mainUIView.submitData();
        }
        if (menuAdapter != null) {
            updateUnreadNotify();
            menuAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onProgressFinished() {
        // Menu data was just updated: the dashboard may read it.
        if (mainUIView != null) {
            mainUIView.refreshData();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MenuUpdataProgressChangeEvent event) {
        updateProgress(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MenuUnreadEvent event) {
        MenuItem menuItem = menuItemMap.get(event.getMenuAction());
        if (menuItem != null && menuItem.isShowUnreadIcon() != event.isShowIcon()) {
            menuItem.setShowUnreadIcon(event.isShowIcon());
            if (menuAdapter != null) {
                menuAdapter.notifyDataSetChanged();
            }
        }
    }
}
