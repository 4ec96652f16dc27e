/*
 * Builds a work home screen with a profile header, an optional embedded web panel and a 4-column
 * menu grid, and switches the status bar style as the header scrolls out of view. initUI fills two
 * copies of the profile, the large header and a compact top bar, from values read through
 * DbEditor. It then sizes and wires the two NativeWebView panels and registers zoom and scroll
 * listeners on HeadZoomScrollView. The scroll listener and onActivityReady share mTopBarHidden,
 * which must stay in step with topBarLayout's visibility. EventBus handlers run on the main thread
 * and refresh the avatars, menu unread flags and menu progress, and onResume reloads the web
 * panels whenever homeUrl was resolved.
 */
package com.lorsavio.lib.main.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.html.view.NativeWebView;
import com.lorsavio.lib.common.event.IMUserIconChangeEvent;
import com.lorsavio.lib.common.event.MenuUnreadEvent;
import com.lorsavio.lib.common.htmlres.HtmlResZipUtil;
import com.lorsavio.lib.common.util.ImUserHelper;
import com.lorsavio.lib.component.view.CommonImageView;
import com.lorsavio.lib.component.view.GridSpacingItemDecoration;
import com.lorsavio.lib.component.view.HeadZoomScrollView;
import com.lorsavio.lib.main.R;
import com.lorsavio.lib.main.adapter.MenuAdapter;
import com.lorsavio.lib.main.event.MenuUpdataProgressChangeEvent;
import com.lorsavio.lib.tool.bean.IMUser;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.lib.tool.util.ProjectUtil;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.DensityUtils;
import com.lorsavio.utils.StatusBarUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Director_WorkFragment extends AbstractWorkFragment {
    private LinearLayout topBarLayout;
    private RelativeLayout userNameLayout;
    private CommonImageView userAvatar;
    private CommonImageView topUserAvatar;
    private NativeWebView webView;
    private String homeUrl;

    private NativeWebView topWebView;
    /**
     * Guards webView's load listener so that homeUrl is reloaded from it at most once per fragment
     * instance.
     */
    private int loadCount = 0;
    /**
     * True until topWebView's first load callback, which schedules the panel to become visible;
     * later callbacks do nothing.
     */
    private boolean firstLoad = true;

    /**
     * Returns the avatar's on-screen position as {x, y}; it is only meaningful after layout, which
     * is why it is called from userAvatar.post.
     */
    private int[] getAvatarLocation(){
        int[] location = new int[2];
        userAvatar.getLocationOnScreen(location);
        return location;
    }

    /**
     * Screen Y of the avatar, compared with the scroll offset to decide when the top bar appears;
     * it stays 0 until the posted measurement runs, so until then any positive scroll shows the
     * bar.
     */
    private float mAvatarTop = 0;
    /**
     * Drives the status bar mode in onActivityReady and is flipped by the scroll listener; it
     * starts true, so header mode applies first.
     */
    private boolean mTopBarHidden = true;

    @Override
    protected void initUI() {
        super.initUI();
        TextView name_tv = (TextView) rootView.findViewById(R.id.user_name);
        TextView dept_tv = (TextView) rootView.findViewById(R.id.user_dept);
        TextView no_tv = (TextView) rootView.findViewById(R.id.user_no);
        TextView time_tv = (TextView) rootView.findViewById(R.id.user_time);
        RecyclerView gridView = (RecyclerView) rootView.findViewById(R.id.gridView);
        userAvatar = (CommonImageView) rootView.findViewById(R.id.user_avatar);
        webView = (NativeWebView) rootView.findViewById(R.id.panel_webview);
        topWebView = (NativeWebView) rootView.findViewById(R.id.panel_webview_top);

        // Profile fields default to "", so missing values show as empty text, for example "ID:"
        // with nothing after it.
        String username = DbEditor.INSTANCE.getString("userGuid", "");
        String realName = DbEditor.INSTANCE.getString("userName", "");
        String phone = DbEditor.INSTANCE.getString("mobile", "");
        String deptName = DbEditor.INSTANCE.getString("deptName", "");
        String name1 = DbEditor.INSTANCE.getString("userCode", "");

        IMUser imUser = ImUserHelper.getUserByGuid(username);
        name_tv.setText(realName);
        no_tv.setText("ID:" + name1);
        String rolesName = DbEditor.INSTANCE.getString("rolesName", "");
        // The same role check is reused for the top bar below so both profile copies show the same
        // department text; when roles are shown they follow the department after two spaces.
        boolean isShowRoles = ProjectUtil.shouldShowRoleName();
        if (isShowRoles) {
            dept_tv.setText(deptName + "  " + rolesName);
        } else {
            dept_tv.setText(deptName);
        }
        userAvatar.setCircularImage(true);
        userAvatar.setStrokeWidth(DensityUtils.dpToPx(activity, 2f));
        userAvatar.setPlaceholderText(realName, phone);
        userAvatar.loadUserIcon(imUser);

        Calendar cal = Calendar.getInstance();
        // Locale.CHINA makes EEEE produce the full weekday name in Chinese; the string is built
        // once and shared by both time views, so it is not refreshed while the fragment stays
        // alive.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日    EEEE", Locale.CHINA);
        String timeStr = sdf.format(cal.getTime());
        time_tv.setText(timeStr);

        // The stored height is in dp: 0 or absent hides the main web panel, while a value such as
        // 120 is converted with dpToPx to pixels for the current screen density.
        int webView_homeapi_height = DbEditor.INSTANCE.getInt("webview_homeapi_height", 0);
        if(webView_homeapi_height>0){
            int height = DensityUtils.dpToPx(activity, webView_homeapi_height);
            ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
            layoutParams.height = height;
            webView.setLayoutParams(layoutParams);
            // topWebView receives the same LayoutParams object as webView, so both panels get the
            // same height.
            topWebView.setLayoutParams(layoutParams);

            // On the first load callback webView loads homeUrl again; the loadCount check limits
            // this to a single reload.
            webView.setLoadListener(new Runnable() {
                @Override
                public void run() {
                    if(loadCount==0){
                        loadCount++;
                        webView.loadUrl(homeUrl);
                    }
                }
            });
            topWebView.setLoadListener(new Runnable() {
                @Override
                public void run() {
                    // Only the first load callback reveals topWebView, after a 500 ms delay posted
                    // on the view itself.
                    if(firstLoad){
                        firstLoad = false;
                        topWebView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                topWebView.setVisibility(View.VISIBLE);
                            }
                        }, 500);
                    }
                }
            });

            // homeUrl is set only when a URL value is stored, but the address loaded comes from
            // the "home_kpi/index.html" resource resolved by HtmlResZipUtil, not from the stored
            // value.
            String webview_homeapi_url = DbEditor.INSTANCE.getString("webview_homeapi_url", "");
            if(!TextUtils.isEmpty(webview_homeapi_url)){
                homeUrl = HtmlResZipUtil.resolveH5Url(activity, "home_kpi/index.html", null);
            }
        }else{
            webView.setVisibility(View.GONE);
        }

        // The compact top bar repeats the header's name, ID, department, avatar and time; unlike
        // the header avatar, it gets no stroke width.
        topUserAvatar = (CommonImageView) rootView.findViewById(R.id.top_user_avatar);
        TextView top_user_name = (TextView) rootView.findViewById(R.id.top_user_name);
        TextView top_user_dept = (TextView) rootView.findViewById(R.id.top_user_dept);
        TextView top_user_no = (TextView) rootView.findViewById(R.id.top_user_no);
        TextView top_user_time = (TextView) rootView.findViewById(R.id.top_user_time);

        top_user_name.setText(realName);
        top_user_no.setText("ID:" + name1);

        if (isShowRoles) {
            top_user_dept.setText(deptName + "  " + rolesName);
        } else {
            top_user_dept.setText(deptName);
        }
        topUserAvatar.setCircularImage(true);
        topUserAvatar.setPlaceholderText(realName, phone);
        topUserAvatar.loadUserIcon(imUser);

        top_user_time.setText(timeStr);

        topBarLayout = (LinearLayout) rootView.findViewById(R.id.ll_top_bar);
        userNameLayout = (RelativeLayout) rootView.findViewById(R.id.ll_user_name);

        // Posted so the measurement runs after the view has been laid out; reading the location
        // directly here would give a pre-layout position.
        userAvatar.post(new Runnable() {
            @Override
            public void run() {
                int[] avatarLocation = getAvatarLocation();
                mAvatarTop = avatarLocation[1];
            }
        });

        ImageView image = (ImageView) rootView.findViewById(R.id.image);

        HeadZoomScrollView hzScrollView = (HeadZoomScrollView) rootView.findViewById(R.id.hzScrollView);
        hzScrollView.setZoomView(image);
        hzScrollView.setOnZoomListener(new HeadZoomScrollView.onZoomListener() {
            @Override
            public void onZoom(float value) {
                // The pull-to-zoom amount enlarges the avatar and shifts the name block: a value
                // of 200 gives scale 1.2, and (int) -200 / 5 = -40 scrolls the layout to x = -40,
                // moving its content 40 px right.
                userAvatar.setScaleX(1.0f + value / 1000);
                userAvatar.setScaleY(1.0f + value / 1000);
                userNameLayout.scrollTo((int) -value / 5, 0);
            }
        });
        hzScrollView.setOnScrollListener(new HeadZoomScrollView.OnScrollListener() {
            @Override
            public void onScroll(int scrollX, int scrollY, int oldX, int oldY) {
                // 滚动超过头像位置时显示顶部栏
                if(scrollY>mAvatarTop){
                    // State changes only when scrollY crosses mAvatarTop, so the visibility and
                    // status bar calls run once per crossing rather than on every scroll event;
                    // scrollY equal to mAvatarTop counts as hidden.
                    if(mTopBarHidden){
                        mTopBarHidden = false;
                        topBarLayout.setVisibility(View.VISIBLE);
                        // Called after mTopBarHidden is updated so that onActivityReady picks the
                        // status bar mode for the new state.
                        onActivityReady(activity);
                    }
                }else{
                    if(mTopBarHidden ==false) {
                        mTopBarHidden = true;
                        topBarLayout.setVisibility(View.GONE);
                        onActivityReady(activity);
                    }
                }
            }
        });

        // Four columns; vertical scrolling is turned off so the grid does not scroll on its own
        // inside the enclosing scroll view.
        GridLayoutManager layoutManager = new GridLayoutManager(activity, 4)
        {
            @Override
            public boolean canScrollVertically()
            {
                return false;
            }
        };
        gridView.setLayoutManager(layoutManager);
        gridView.addItemDecoration(new GridSpacingItemDecoration(1, getResources().getColor(R.color.line)));
        // The adapter is built from getMenuItems with this fragment passed in, and menuAdapter is
        // kept for the refresh in the MenuUnreadEvent handler.
        menuAdapter = new MenuAdapter(activity, getMenuItems(), this);
        gridView.setAdapter(menuAdapter);
    }

    private MenuAdapter menuAdapter;

    @Override
    public void onActivityReady(Activity activity) {
        if (mTopBarHidden) {
            StatusBarUtil.setHeaderMode(activity, null);
        } else {
            StatusBarUtil.setTopBarMode(activity, null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_director_work, null);
        return view;
    }

    @Override
    public void onDestroy() {
        // Both panels are released here, including webView when its height setting hid it.
        webView.destroyWebView();
        topWebView.destroyWebView();
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MenuUpdataProgressChangeEvent event) {
        DebugLog.logInfo("Director_WorkFragment", "onEventMainThread:UnreadNumChangeEvent");
        updateProgress(event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads both panels every time the fragment resumes, but only when homeUrl was resolved
        // in initUI; otherwise they are never given a URL.
        if(!TextUtils.isEmpty(homeUrl)){
            webView.loadUrl(homeUrl);
            topWebView.loadUrl(homeUrl);
        }
    }

    @Override
    protected void updateUnreadNotify() {
        // Runs the base unread update first, then only ever sets the flag on the "sale/ddzt_axsp"
        // item, when the stored "axsp_orderalert_ids" object has entries; this method never clears
        // the flag and does not refresh the adapter.
        super.updateUnreadNotify();

        MenuItem khspItem =  menuItemMap.get("sale/ddzt_axsp");
        if(khspItem!=null){
            JSONObject data = DbEditor.INSTANCE.getJson("axsp_orderalert_ids");
            if(data!=null && data.isEmpty()==false){
                khspItem.setShowUnreadIcon(true);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(IMUserIconChangeEvent event) {
        String icon = event.getIcon();
        // The new icon URL goes to both avatars so the header and top bar stay in sync.
        userAvatar.loadUrl(icon);
        topUserAvatar.loadUrl(icon);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MenuUnreadEvent event) {
        String action = event.getMenuAction();
        MenuItem menuItem = menuItemMap.get(action);
        // The item is updated and the grid refreshed only when the flag actually changes; unknown
        // actions and repeats of the current state are ignored.
        if(menuItem!=null && menuItem.isShowUnreadIcon()!=event.isShowIcon()){
            menuItem.setShowUnreadIcon(event.isShowIcon());
            if(menuAdapter!=null){
                menuAdapter.notifyDataSetChanged();
            }
        }
    }
}
