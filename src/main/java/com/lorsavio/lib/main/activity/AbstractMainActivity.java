/*
 * Base for the main screen with four bottom tabs: message, work, contacts and me. Checking a tab
 * calls showFragment. It builds each tab's fragment lazily through the create methods, adds it to
 * one container once, and afterwards only shows or hides it. The activity registers for event-bus
 * events in initViews and unregisters when finishing or destroyed. It updates the unread badge
 * from UnreadNumChangeEvent, and on every resume it queries unread messages unless HTML push is
 * enabled. Subclasses supply the contacts and work fragments and the tab-selected hooks.
 */
package com.lorsavio.lib.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lorsavio.lib.common.event.ConversationChangeEvent;
import com.lorsavio.lib.common.event.UnreadNumChangeEvent;
import com.lorsavio.lib.component.view.FlowRadioGroup;
import com.lorsavio.lib.im.ImClientCommandImpl;
import com.lorsavio.lib.im.ui.activity.IMBaseActivity;
import com.lorsavio.lib.im.ui.fragment.ChatAllHistoryFragment;
import com.lorsavio.lib.im.utils.PushTypeHelper;
import com.lorsavio.lib.main.R;
import com.lorsavio.lib.main.fragment.AboutMeFragment;
import com.lorsavio.lib.main.fragment.AbstractWorkFragment;
import com.lorsavio.lib.net.offline.OfflineCachingService;
import com.lorsavio.lib.net.service.AlarmMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.util.EventBusUtil;
import com.lorsavio.lib.tool.util.TimeUtil;
import com.lorsavio.utils.DebugLog;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class AbstractMainActivity extends BaseActivity implements FlowRadioGroup.OnCheckedChangeListener {

    protected Fragment messageFragment;
    protected AbstractWorkFragment workFragment;
    protected Fragment contactsFragment;
    protected Fragment meFragment;
    /**
     * The tab now shown, which is hidden before the next tab is shown; it becomes null after a
     * create method returns null.
     */
    protected Fragment currentFragment;
    protected TextView unreadMsgNumber;

    /**
     * elapsedRealtime of the last back press that showed the exit toast; 0 until then.
     */
    private long lastBackPressTime;

    @Override
    public void finishWithAnimation() {
        // The same two steps also run in onDestroy, so both ways of closing clear the foreground
        // flag and the event registration.
        BaseApplication.setMainActivityForeground(false);
        EventBusUtil.unregisterEvents(this);
        super.finishWithAnimation();
    }

    protected void exitApp() {
        BaseApplication.exitApp();
    }

    protected Fragment createMeFragment()
    {
        return new AboutMeFragment();
    }

    protected Fragment createMessageFragment()
    {
        return new ChatAllHistoryFragment();
    }

    protected abstract Fragment createContactsFragment();
    protected abstract AbstractWorkFragment createWorkFragment();
    protected void initViews()
    {
        // Registration comes before the unread notification further down, so this activity's badge
        // handler can receive it.
        EventBusUtil.registerEvents(this);
        AlarmMgr.startLocateAlarms(this); //在主activity上启动定位闹钟
        OfflineCachingService.submitOfflineData(this, false);
        FlowRadioGroup radioGroup =(FlowRadioGroup) findViewById(R.id.radiogroup);
        unreadMsgNumber=(TextView)findViewById(R.id.unread_msg_number);
        radioGroup.setOnCheckedChangeListener(this);
        radioGroup.checkById(R.id.radio_work); //初始tab设置
        IMBaseActivity.notifyUnreadChanged(new UnreadNumChangeEvent()); //发送事件通知更新未读消息数
        RelativeLayout layout1 = findViewById(R.id.massge_layout1);
        if(PushTypeHelper.isPushAvailable()){
            layout1.setVisibility(View.GONE);
        }
    }

    protected void showFragment(int id) {
        // One transaction per call; an id that matches no tab never commits it, so nothing
        // changes.
        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
        if (id == R.id.radio_massge) {
            if (currentFragment != null) {
                // Hiding the previous tab first keeps a single fragment visible in the shared
                // container.
                fm.hide(currentFragment);
            }
            // The first selection creates and adds the fragment; later selections only show it, so
            // its state is kept between switches.
            if (messageFragment == null) {
                messageFragment = createMessageFragment();
                if(messageFragment != null) {
                    fm.add(R.id.frament, messageFragment);
                }
            } else {
                fm.show(messageFragment);
            }
            fm.commit();
            // If the factory returned null, currentFragment becomes null and the next switch hides
            // nothing.
            currentFragment = messageFragment;
            onMessageTabSelected();
        } else if (id == R.id.radio_work) {
            if (currentFragment != null) {
                fm.hide(currentFragment);
            }
            if (workFragment == null) {
                workFragment = createWorkFragment();
                if(workFragment != null) {
                    fm.add(R.id.frament, workFragment);
                }
            } else {
                fm.show(workFragment);
            }
            fm.commit();
            currentFragment = workFragment;
            // onActivityReady runs on every selection of the work tab, not only when the fragment
            // is created.
            if(currentFragment!=null) {
                workFragment.onActivityReady(this);
            }
        } else if (id == R.id.radio_contacts) {
            if (currentFragment != null) {
                fm.hide(currentFragment);
            }
            if (contactsFragment == null) {
                contactsFragment = createContactsFragment();
                if(contactsFragment != null) {
                    fm.add(R.id.frament, contactsFragment);
                }
            } else {
                fm.show(contactsFragment);
            }
            fm.commit();
            currentFragment = contactsFragment;
            // The contacts tab also calls onMessageTabSelected.
            onMessageTabSelected();
        } else if (id == R.id.radio_me) {
            if (currentFragment != null) {
                fm.hide(currentFragment);
            }
            if (meFragment == null) {
                meFragment = createMeFragment();
                if(meFragment != null) {
                    fm.add(R.id.frament, meFragment);
                }
            } else {
                fm.show(meFragment);
            }
            fm.commit();
            currentFragment = meFragment;
            onMeTabSelected();
        }
    }
    /**
     * 底部选项卡"我"显示抽象
     */
    protected abstract void onMeTabSelected();

    /**
     * 底部选项卡"消息"显示抽象
     */
    protected abstract void onMessageTabSelected();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded only to the work and me fragments, and only once they exist.
        if(workFragment!=null){
            workFragment.onActivityResult(requestCode, resultCode, data);
        }
        if(meFragment!=null){
            meFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCheckedChanged(FlowRadioGroup group, int checkedId) {
        showFragment(checkedId);
    }

    @Override
    protected void setStatusBarColor() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tab fragments are not restored: initViews adds them again.
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        initViews();
    }

    @Override
    protected void onDestroy() {
        BaseApplication.setMainActivityForeground(false);
        EventBusUtil.unregisterEvents(this);
        super.onDestroy();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UnreadNumChangeEvent event) {
        DebugLog.logInfo("MainActivity","onEventMainThread:UnreadNumChangeEvent");
        int changedUnreadNum=event.getUnreadNum();
        if(changedUnreadNum<0){ //小于0，通知activity自己去查询新数，否则不需要重新查询，直接用当前值
            changedUnreadNum=IMBaseActivity.getUnreadCount();
        }
        // Counts above 99 show as "99+"; for example, 150 displays "99+", and 0 hides the badge.
        if(changedUnreadNum>0){
            unreadMsgNumber.setVisibility(View.VISIBLE);
            if(changedUnreadNum>99){
                unreadMsgNumber.setText("99+");
            }else {
                unreadMsgNumber.setText(String.valueOf(changedUnreadNum));
            }
        }else{
            unreadMsgNumber.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int keyBack  = KeyEvent.KEYCODE_BACK;
        if(keyCode  == keyBack){
            String exit = getString(com.lorsavio.lib.main.R.string.project_keepalive_exit);
            // When this string resource is "true", back sends the user to the home screen and does
            // not exit the app.
            if("true".equals(exit)){
                BaseApplication.setMainActivityForeground(false);
                Intent intent=new Intent(Intent.ACTION_MAIN);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
            }else{
                // Double press to exit: a press at 10000 ms shows the toast; a second press at
                // 11200 ms is 1200 ms later, within 1500, so exitApp runs. Because
                // lastBackPressTime starts at 0, the first press shows the toast.
                if(SystemClock.elapsedRealtime() - lastBackPressTime > 1500){
                    Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                    lastBackPressTime = SystemClock.elapsedRealtime();
                }else{
                    exitApp();
                }
            }
            // Back is consumed in both branches, so the default finish never runs.
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume; it is cleared in finishWithAnimation, in onDestroy and in the home
        // branch of onKeyDown.
        BaseApplication.setMainActivityForeground(true);
        if(!PushTypeHelper.isHtmlPushEnabled()){
            // The progress dialog stays up until the query's callback dismisses it; that callback
            // also posts a ConversationChangeEvent.
            showProgress("");
            ImClientCommandImpl.getInstance().queryUnreadMessages(this, TimeUtil.getNetTimeMillis(), 200, new Runnable() {
                @Override
                public void run() {
                    AbstractMainActivity.this.dismissProgressDialog();
                    EventBusUtil.postEvent(new ConversationChangeEvent());
                }
            });
        }
    }
}
