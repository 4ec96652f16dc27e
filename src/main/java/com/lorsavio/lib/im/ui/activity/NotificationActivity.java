/*
 * Lists stored notifications in a ListView, reloading them from NotificationsInfo on each resume
 * and on each ConversationChangeEvent. The query is limited to the supported push types when
 * PushTypeHelper gives a non-empty string, and the result is ordered by topRanking. Each row's
 * view, binding and click are delegated to a converter that NotifyConverterFactory picks by notify
 * type. The top bar's right button marks everything read after confirmation; the left button
 * clears the static isVisible flag and closes. EventBus registration lasts from onCreate until
 * finish or destroy.
 */
package com.lorsavio.lib.im.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.common.activity.BaseSelectActivity;
import com.lorsavio.lib.common.adapter2.NotificationItemAdapter;
import com.lorsavio.lib.common.event.ConversationChangeEvent;
import com.lorsavio.lib.common.event.UnreadNumChangeEvent;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.im.R;
import com.lorsavio.lib.im.ui.view.notifymessage.NotifyConverterFactory;
import com.lorsavio.lib.im.utils.PushTypeHelper;
import com.lorsavio.lib.tool.bean.NotificationsInfo;
import com.lorsavio.lib.tool.util.EventBusUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NotificationActivity extends BaseSelectActivity implements AdapterView.OnItemClickListener,
        TopBarClickListener{
    /**
     * The one list behind the adapter; it is cleared and refilled in place so the adapter never
     * needs a new reference.
     */
    private ArrayList<NotificationsInfo> notifications = new ArrayList<>();
    private NotifiAdapter adapter;
    /**
     * Static flag other classes can read. It is set on create and cleared when leaving
     * through the top bar's left button or when the screen is destroyed.
     */
    public static boolean isVisible = false;

    @Override
    public void loadData() {
        // Only redraws from the current list; it does not query the database again.
        if(adapter!=null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void finishWithAnimation() {
        // Unregistering before the finish keeps a ConversationChangeEvent from reloading the list
        // while the screen closes; onDestroy unregisters as well.
        EventBusUtil.unregisterEvents(this);
        super.finishWithAnimation();
    }

    private void loadNotifications() {
        notifications.clear();
        String supportedTypesStr = PushTypeHelper.getSupportedPushTypesString();
        List<NotificationsInfo> notification = null;
        // An empty supported-types string means no type filter at all.
        if(TextUtils.isEmpty(supportedTypesStr)){
            notification = NotificationsInfo.queryAll();
        }else{
            notification = NotificationsInfo.queryAllByType(supportedTypesStr);
        }
        notifications.addAll(NotificationsInfo.topRanking(notification));
        adapter.notifyDataSetChanged();
    }

    private void initViews() {
        TopBar topBar = (TopBar) findViewById(R.id.notifi_top_bar);
        topBar.setTitle("消息中心");
        topBar.setRightText("全部已读");
        topBar.setTopBarClickListener(this);

        ListView listView = findViewById(R.id.notifi_listview);
        listView.setAdapter(adapter = new NotifiAdapter());
        listView.setOnItemClickListener(this);
    }

    private class NotifiAdapter  extends BaseAdapter {
        @Override
        public int getCount() {
            return notifications.size();
        }

        @Override
        public Object getItem(int position) {
            return notifications.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Android requires getItemViewType to return a value from 0 to this count minus one, so
         * every notify type ordinal must stay below MAX_COUNT.
         */
        @Override
        public int getViewTypeCount() {
            return NotificationsInfo.MAX_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            // Positions outside the list fall back to view type 0.
            if(notifications==null||notifications.size()<=0||position<0||position>=notifications.size()){
                return 0;
            }
            NotificationsInfo info = notifications.get(position);
            return info.fetchNotifyType().ordinal();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NotificationsInfo info = notifications.get(position);
            NotificationItemAdapter converter = NotifyConverterFactory.createConverter(info.fetchNotifyType());
            // A recycled convertView is bound directly because rows are grouped by notify type, so
            // the recycled view came from a converter of the same type.
            if(convertView==null){
                if(converter!=null){
                    convertView =converter.getView(NotificationActivity.this);
                }
            }
            if(converter!=null){
                converter.convert(NotificationActivity.this,convertView,info,position);
            }
            return convertView;
        }
    }

    private void markAllRead() {
        showProgress("请稍候...");
        StringBuilder sb = new StringBuilder();
        // Sets the in-memory flags first, then joins the unread guids as quoted, comma-separated
        // values, e.g. guids a and b give "'a','b'" once the trailing comma is removed.
        for(NotificationsInfo notif: notifications) {
            if(!notif.isIsread()) {
                notif.setIsread(true);
                sb.append("'");
                sb.append(notif.getGuid());
                sb.append("'");
                sb.append(",");
            }
        }
        // The database update and the UnreadNumChangeEvent happen only when at least one item was
        // unread.
        if(sb.length()>0){
            sb.deleteCharAt(sb.length()-1);
            NotificationsInfo.setReads(sb.toString());
            IMBaseActivity.notifyUnreadChanged(new UnreadNumChangeEvent());
        }
        adapter.notifyDataSetChanged();
        dismissProgressDialog();
    }

    @Override
    public void rightBtnClick() {
        // markAllRead runs only when "是" is chosen; the cancel action is null.
        CommonTools.showConfirmCancelDialog(this, "提示", "是否全部置为已读？",
                "是", "否", false, new Runnable() {
                    @Override
                    public void run() {
                        //全部置已读
                        markAllRead();
                    }
                }, null);
    }

    @Override
    public void leftBtnClick() {
        isVisible = false;
        finishWithAnimation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifi);
        isVisible = true;
        EventBusUtil.registerEvents(this);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume shows read-state changes made on other screens when the user
        // comes back.
        loadNotifications();
    }

    @Override
    protected void onDestroy() {
        EventBusUtil.unregisterEvents(this);
        isVisible = false;
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ConversationChangeEvent event) {
        loadNotifications();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NotificationsInfo info = notifications.get(position);
        // Guards against a null entry in the list before asking for a converter.
        if (info==null){
            return;
        }
        // Uses the same factory as getView, so the click handler matches how the row was drawn.
        NotificationItemAdapter converter = NotifyConverterFactory.createConverter(info.fetchNotifyType());
        if(converter !=null){
            converter.onItemClick(NotificationActivity.this,info,position);
        }
    }
}
