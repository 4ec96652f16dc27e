/*
 * Shows the signed-in user's "me" page from account values stored in DbEditor, with rows that open
 * system settings, about, collection records, the invoice web page and logout. Choosing a new
 * avatar comes back through onBitmapReady, which uploads the file and, on success, updates the
 * view, the stored user icon and other listeners. The fragment registers with ImMessageHandler in
 * onActivityCreated and removes itself in onDestroy. Of the message callbacks, only onNotifyInfo
 * does anything: it reloads the avatar. A zoom listener on the header scroll view enlarges the
 * avatar and moves the name down as the header is pulled.
 */
package com.lorsavio.lib.main.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.common.event.IMUserIconChangeEvent;
import com.lorsavio.lib.common.util.ImUserHelper;
import com.lorsavio.lib.component.activity.SimpleNaviWebViewActivity;
import com.lorsavio.lib.component.view.FormSelectView;
import com.lorsavio.lib.component.view.HeadZoomScrollView;
import com.lorsavio.lib.component.view.SigImgSelectView;
import com.lorsavio.lib.component.view.callback.BitmapCallback;
import com.lorsavio.lib.im.ImClientCommandImpl;
import com.lorsavio.lib.im.entity.IMConversation;
import com.lorsavio.lib.im.entity.IMMessage;
import com.lorsavio.lib.im.entity.IMUserGroup;
import com.lorsavio.lib.im.handler.ImMessageHandler;
import com.lorsavio.lib.im.handler.ImMessageListener;
import com.lorsavio.lib.im.ui.activity.CollectionRecordActivity;
import com.lorsavio.lib.im.utils.PushTypeHelper;
import com.lorsavio.lib.main.R;
import com.lorsavio.lib.net.utils.RegUtils;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.bean.IMUser;
import com.lorsavio.lib.tool.bean.NotificationsInfo;
import com.lorsavio.lib.tool.util.AppIntents;
import com.lorsavio.lib.tool.util.EventBusUtil;
import com.lorsavio.lib.tool.util.ProjectUtil;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.DensityUtils;
import com.lorsavio.utils.FileUtil;
import com.lorsavio.utils.StringUtils;

import java.io.File;
import java.util.HashSet;

/**
 * 我的（即设置）fragment
 */
public class AboutMeFragment extends Fragment implements BitmapCallback , ImMessageListener {


    /**
     * Host activity, set in onActivityCreated; the upload callback and the click listeners use it,
     * so they only work after that point.
     */
    private BaseActivity activity;

    /**
     * Signed-in mobile number, read in onActivityCreated; the avatar upload uses it to update the
     * stored icon.
     */
    private String mobile;

    /**
     * Resting top margin of the name, 10dp converted to pixels; the zoom listener adds its offset
     * to this base rather than to the current margin.
     */
    private int baseTopMargin;

    private SigImgSelectView avatarView;

    /**
     * Kept so onDestroy can remove the same listener; onDestroy checks for null in case
     * onActivityCreated never ran.
     */
    private ImMessageHandler messageHandler ;

    /**
     * Looks the user up again by the stored userGuid, so the avatar reflects whatever icon is
     * stored now.
     */
    private void refreshAvatar(){
        IMUser imUser = ImUserHelper.getUserByGuid(DbEditor.INSTANCE.getString("userGuid",""));
        avatarView.loadUserIcon(imUser);
    }

    /**
     * Called by the avatar view once an image is ready. If it has no file, nothing is uploaded and
     * no progress is shown.
     */
    @Override
    public void onBitmapReady(final Bitmap bitmap) {
        File file = avatarView.getFile();
        if(file == null){
            return;
        }
        activity.showProgress("请稍候..");
        NetResultParser parser = new NetResultParser(activity);
        // On success the returned string s is used as the new icon in four places: the view, the
        // stored user, an IMUserIconChangeEvent for other screens, and an image-URL message over
        // the IM client.
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String s) {
                avatarView.showAvatar(s, bitmap);
                ImUserHelper.updateIconByMobile(mobile,s);
                EventBusUtil.postEvent(new IMUserIconChangeEvent(s));
                ImClientCommandImpl.getInstance().sendImageUrl(activity,s);
            }
        });
        ImClientCommandImpl.getInstance().sendBytes(file,parser);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registration happens before the root view check below, so the listener is in place even
        // when setup stops early; onDestroy still removes it.
        messageHandler = ImMessageHandler.getInstance();
        messageHandler.addListener(this);
        activity = (BaseActivity) getActivity();
        baseTopMargin = DensityUtils.dpToPx(activity,10.0F);
        // Creates the im_head folder in the app's external files directory.
        FileUtil.createDir(activity.getExternalFilesDir("im_head"));

        View root_view = getView();
        // Without a root view there is nothing to bind, so the host activity is closed and the
        // rest of setup is skipped.
        if(root_view == null){
            activity.finishWithAnimation();
            return ;
        }

        // Each value falls back to an empty string when it is not stored, so the text views show
        // blank rather than null.
        mobile = DbEditor.INSTANCE.getString("mobile","");
        String userGuid = DbEditor.INSTANCE.getString("userGuid","");
        String userName = DbEditor.INSTANCE.getString("userName","");
        String deptName = DbEditor.INSTANCE.getString("deptName","");
        String userCode = DbEditor.INSTANCE.getString("userCode","");
        String lastLoginTime = DbEditor.INSTANCE.getString("login_time","");
        IMUser imUser = ImUserHelper.getUserByGuid(userGuid);
        final TextView user_name= root_view.findViewById(R.id.user_name);
        TextView user_dept = root_view.findViewById(R.id.user_dept);
        TextView user_no = root_view.findViewById(R.id.user_no);
        TextView user_no_desc = root_view.findViewById(R.id.user_no_label);
        TextView time_lastlogin = root_view.findViewById(R.id.time_lastlogin);

        FormSelectView item_systemsetting = root_view.findViewById(R.id.item_systemsetting);
        FormSelectView item_about = root_view.findViewById(R.id.item_systemabout);
        FormSelectView item_collection = root_view.findViewById(R.id.item_collection);
        FormSelectView item_billinginfo = root_view.findViewById(R.id.item_billinginfo);
        TextView btn_exit = root_view.findViewById(R.id.btn_exit);
        avatarView = root_view.findViewById(R.id.user_avatar);

        item_systemsetting.setLabel("系统设置");
        item_systemsetting.setContent(" ");
        item_systemsetting.setDividerMargin(0);
        item_systemsetting.setIconViewVisible(true);
        item_systemsetting.setIconView(R.drawable.arrow_right_black);

        item_about.setLabel("关于" + getString(R.string.app_name));
        item_about.setContent(" ");
        item_about.setIconViewVisible(true);
        item_about.setIconView(R.drawable.arrow_right_black);

        item_billinginfo.setLabel("发票信息");
        item_billinginfo.setContent(" ");
        item_billinginfo.setIconViewVisible(true);
        item_billinginfo.setDividerViewVisible(false);
        item_billinginfo.setIconView(R.drawable.arrow_right_black);

        // The collection row is set up and made visible only when HTML push is off; otherwise it
        // keeps the visibility the layout gives it.
        if(!PushTypeHelper.isHtmlPushEnabled()){
            item_collection.setLabel("收藏");
            item_collection.setContent(" ");
            item_collection.setIconViewVisible(true);
            item_collection.setIconView(R.drawable.arrow_right_black);
            item_collection.setVisibility(View.VISIBLE);
        }

        HeadZoomScrollView scroll = root_view.findViewById(R.id.main_layout);
        scroll.setOnZoomListener(new HeadZoomScrollView.onZoomListener() {
            @Override
            public void onZoom(float f) {
                // Scale grows linearly with the zoom amount f. For example, f = 400 gives scale
                // 1.0 + 400/800 = 1.5, and the name margin becomes base + 80 px.
                avatarView.setScaleX(1.0f + f/800.0f);
                avatarView.setScaleY(1.0f + f/800.0f);
                // This cast requires the name view's parent to be a LinearLayout.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)user_name.getLayoutParams();
                layoutParams.topMargin = (int)(baseTopMargin +  f/5.0f);
                user_name.setLayoutParams(layoutParams);
            }
        });


        avatarView.initCache();
        avatarView.setListener(this);
        avatarView.setStrokeWidth(DensityUtils.dpToPx(activity,2.0F));
        avatarView.setCircularImage(true);
        // Placeholder built from name and mobile, shown when there is no icon image to display.
        avatarView.setPlaceholderText(userName, mobile);

        user_dept.setText(deptName);
        time_lastlogin.setText(lastLoginTime);
        // Mobile-account projects show the mobile number under the label 手机号码 and always load the
        // icon, but do not set the name. Other projects show the user code, and set the name and
        // load the icon only when a user name is stored.
        if(ProjectUtil.isMobileAccountProject()){
            user_no.setText(mobile);
            user_no_desc.setText("手机号码");
            avatarView.loadUserIcon(imUser);
        }else{
            user_no.setText(userCode);
            if(!TextUtils.isEmpty(userName)){
                user_name.setText(userName);
                avatarView.loadUserIcon(imUser);
            }
        }


        item_systemsetting.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                // Implicit intent by action string; the target activity must declare a matching
                // intent filter.
                Intent intent = new Intent("com.lorsavio.lib.core.activity.SystemSettingsActivity");
                startActivity(intent);
            }
        });

        item_about. setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                Intent intent = new Intent("com.lorsavio.lib.core.activity.SystemAboutActivity");
                startActivity(intent);
            }
        });

        item_collection.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                Intent intent = new Intent(activity, CollectionRecordActivity.class);
                intent.putExtra("EXTRA_TITLE","收藏记录");
                startActivity(intent);
            }
        });

        item_billinginfo.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                String fromPaths = BaseApplication.getBaseUrl();
                // The invoice page path is joined onto the application's base URL, so it follows
                // whichever server the app is pointed at.
                String url = StringUtils.joinUrl(fromPaths,"/plugins/invoice-info/detail.html");
                SimpleNaviWebViewActivity.open(activity, url, "发票信息", true, true, false);
            }
        });

        btn_exit.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                // The login screen opens only if confirmLogout runs the callback after the user
                // confirms.
                RegUtils.confirmLogout(activity, new Runnable() {
                    @Override
                    public void run() {
                        AppIntents.startLoginActivity(activity,true,null);
                    }
                });
            }
        });
        // These rows are hidden after their listeners are attached, so the listeners exist but
        // cannot be tapped.
        if(ProjectUtil.isSettingsHiddenProject()){
            item_systemsetting.setVisibility(View.GONE);
            item_about.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is passed to the avatar view without calling super.
        avatarView.handleActivityResult(requestCode,resultCode,data);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the layout root's own layout_* attributes are not
        // applied.
        View view = inflater.inflate(R.layout.fragment_me,null);
        return view;
    }

    @Override
    public void onDestroy() {
        if(messageHandler != null) {
            messageHandler.removeListener(this);
        }
        super.onDestroy();
    }

    /**
     * The empty callbacks mean the fragment ignores connection, message, group, notice, receipt
     * and unread events.
     */
    @Override
    public void onConnectionChanged(boolean b) {

    }

    @Override
    public void onSendResult(String s, boolean b) {

    }

    @Override
    public void onReceiveMessage(IMMessage imMessage) {

    }

    @Override
    public void onGroupCreated(IMUserGroup imUserGroup) {

    }

    @Override
    public void onGroupDismissed(IMUserGroup imUserGroup) {

    }

    @Override
    public void onGroupMemberAdded(IMUserGroup imUserGroup) {

    }

    @Override
    public void onGroupMemberRemoved(IMUserGroup imUserGroup) {

    }

    @Override
    public void onGroupUpdated(IMUserGroup imUserGroup) {

    }

    @Override
    public void onGroupInfoChanged(IMUserGroup imUserGroup) {

    }

    @Override
    public void onReceiveNotice(NotificationsInfo notificationsInfo) {

    }

    /**
     * Any notify info reloads the avatar, whatever the two strings contain.
     */
    @Override
    public void onNotifyInfo(String s, String s1) {
        refreshAvatar();
    }

    @Override
    public void onReadReceipt(String s, String s1, HashSet<String> hashSet) {

    }

    @Override
    public void onReceiveUnreadMessage(IMConversation imConversation) {

    }
}
