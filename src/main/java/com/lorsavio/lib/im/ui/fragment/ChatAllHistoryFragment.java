/*
 * Keeps two lists: allConversations, rebuilt from the database by loadConversations, and
 * shownConversations, the rows whose name contains the search keyword, which the adapter draws.
 * Every change signal leads back to loadConversations, which refills both lists and notifies the
 * adapter. These signals are EventBus events, ImMessageHandler callbacks, resuming, and the tab
 * becoming visible. The views and adapter are built in onActivityCreated, and loadConversations
 * returns early until then. The listener and EventBus registrations made there are undone in
 * onDestroy.
 */
package com.lorsavio.lib.im.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.common.event.ConversationChangeEvent;
import com.lorsavio.lib.common.event.UnreadNumChangeEvent;
import com.lorsavio.lib.common.htmlres.HtmlResZipUtil;
import com.lorsavio.lib.common.util.ImUserHelper;
import com.lorsavio.lib.component.view.CommonImageView;
import com.lorsavio.lib.component.view.SearchLayoutView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.im.R;
import com.lorsavio.lib.im.entity.IMConversation;
import com.lorsavio.lib.im.entity.IMMessage;
import com.lorsavio.lib.im.entity.IMUserGroup;
import com.lorsavio.lib.im.event.NetConnectChangeEvent;
import com.lorsavio.lib.im.handler.ImMessageHandler;
import com.lorsavio.lib.im.handler.ImMessageListener;
import com.lorsavio.lib.im.ui.activity.ChatActivity;
import com.lorsavio.lib.im.ui.activity.ContactsPickMainActivity;
import com.lorsavio.lib.im.ui.activity.IMBaseActivity;
import com.lorsavio.lib.im.ui.activity.NotificationActivity;
import com.lorsavio.lib.im.utils.DateUtils;
import com.lorsavio.lib.im.utils.IMConversationUtils;
import com.lorsavio.lib.im.utils.IMMessageUtils;
import com.lorsavio.lib.im.utils.SmileyUtils;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.bean.NotificationsInfo;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.lib.tool.util.EventBusUtil;
import com.lorsavio.lib.tool.util.ProjectUtil;

import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * 消息: the messages tab of the main screen. It lists the conversations stored in im_conversation
 * (single chats, group chats and the notice centre), pinned level first and then newest first,
 * each with its name, avatar, last message, time and unread count. A tap opens the chat
 * (ChatActivity) or, for the notice centre, the notice list; a long press offers to delete the
 * conversation; the title bar's right button starts a new chat. The list reloads when messages,
 * notices or unread counts change, and a bar shows while the network is lost.
 */
public class ChatAllHistoryFragment extends Fragment implements ImMessageListener {

    /**
     * Cast from the host in onActivityCreated, so the host must be a BaseActivity or a
     * ClassCastException is thrown.
     */
    private BaseActivity activity;
    /**
     * Every listable conversation from the last database load, in query order; only
     * loadConversations writes it.
     */
    private final List<IMConversation> allConversations = new ArrayList<>();
    /**
     * Backing list of the adapter; filterConversations clears and refills it in place and then
     * notifies the adapter built over it.
     */
    private final List<IMConversation> shownConversations = new ArrayList<>();
    private CommonAdapter<IMConversation> conversationAdapter;
    private TextView netErrorBar;
    /**
     * Last text from the search box; null or empty shows every row. It is kept across reloads, so
     * a filter stays applied after the list refreshes.
     */
    private String keyword;
    private ImMessageHandler messageHandler;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat_all_history, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews must run before loadConversations, because loadConversations does nothing
        // while the adapter is still null.
        activity = (BaseActivity) getActivity();
        initViews();
        messageHandler = ImMessageHandler.getInstance();
        messageHandler.addListener(this);
        EventBusUtil.registerEvents(this);
        loadConversations();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from a chat: its messages are read now and its last message may have changed.
        if (conversationAdapter != null && !isHidden()) {
            loadConversations();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The main screen switches tabs by hiding and showing fragments.
        if (!hidden && conversationAdapter != null) {
            loadConversations();
        }
    }

    @Override
    public void onDestroy() {
        // Null when onDestroy runs without onActivityCreated having set it.
        if (messageHandler != null) {
            messageHandler.removeListener(this);
        }
        EventBusUtil.unregisterEvents(this);
        super.onDestroy();
    }

    /**
     * Needs getView() to be non-null, which holds here because onCreateView returned the inflated
     * layout.
     */
    private void initViews() {
        View rootView = getView();
        TopBar topBar = rootView.findViewById(R.id.panel_top);
        netErrorBar = rootView.findViewById(R.id.panel_hint);
        SearchLayoutView searchView = rootView.findViewById(R.id.panel_search);
        ListView listView = rootView.findViewById(R.id.listview);
        ImageView emptyView = rootView.findViewById(R.id.no_data);

        topBar.setTitle("消息");
        topBar.setLeftVisible(false);
        topBar.setRightText("发起聊天");
        // The left button is hidden, so leftBtnClick has nothing to do.
        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
            }

            @Override
            public void rightBtnClick() {
                startNewChat();
            }
        });

        searchView.setHint("请输入人员或群组名称");
        searchView.setOnSearchListener(new SearchLayoutView.OnSearchListener() {
            @Override
            public void onSearch(String text) {
                // A search only refilters the rows already loaded; it does not query the database
                // again.
                keyword = text;
                filterConversations();
            }
        });

        // The empty image also shows when rows exist but none matches the keyword.
        listView.setEmptyView(emptyView);
        conversationAdapter = new CommonAdapter<IMConversation>(activity, R.layout.row_chat_history, shownConversations) {
            @Override
            protected void convert(ViewHolder holder, IMConversation item, int position) {
                bindConversationItem(holder, item);
            }
        };
        listView.setAdapter(conversationAdapter);
    }

    /**
     * Reloads the conversation rows from the database. Conversations marked unavailable (the user
     * left the group) and kinds with no screen to open are not listed.
     */
    private void loadConversations() {
        // Callbacks and events can arrive before the views exist; skipping then avoids touching a
        // null adapter.
        if (activity == null || conversationAdapter == null) {
            return;
        }
        allConversations.clear();
        // Rows with a lower level come first, and within one level the later time comes first. For
        // example, level 0 at time 100 precedes level 1 at time 500.
        String sql = "select * from " + IMConversation.TABNAME + " order by level, time desc";
        List<IMConversation> stored = DbOperations.queryList(IMConversation.class, sql, null);
        for (IMConversation conversation : stored) {
            // A null type is skipped here, which also keeps the type comparisons below from seeing
            // null.
            if (!conversation.isAvailable() || conversation.getType() == null) {
                continue;
            }
            IMConversation.Type type = conversation.getType();
            String conversationId = conversation.getId();
            // Chat rows get their unread count, icon and last message from the message store, so
            // they reflect the messages read or sent since the last load.
            if (type == IMConversation.Type.NORMAL || type == IMConversation.Type.GROUP) {
                conversation.setUnreadMsgCount(IMMessageUtils.getUnreadCount(conversationId));
                conversation.setIcon(IMConversationUtils.getConversationIcon(activity, conversation));
                IMMessage lastMessage = IMMessageUtils.getLastMessage(activity, conversationId);
                conversation.addMessage(lastMessage);
            } else if (type == IMConversation.Type.ANNOUNCEMENT) {
                // The notice centre takes its unread number from the notifications, not from chat
                // messages.
                conversation.setUnreadMsgCount(NotificationsInfo.q_number());
            } else {
                // Any other conversation type is left out of the list.
                continue;
            }
            // The name is set after the type-specific data, for every kind that is listed.
            conversation.setName(IMConversationUtils.getConversationName(conversation));
            allConversations.add(conversation);
        }
        filterConversations();
    }

    private void filterConversations() {
        shownConversations.clear();
        for (IMConversation conversation : allConversations) {
            // The match is a case-sensitive substring test. A conversation with a null name shows
            // only when there is no keyword.
            if (TextUtils.isEmpty(keyword) || (conversation.getName() != null && conversation.getName().contains(keyword))) {
                shownConversations.add(conversation);
            }
        }
        conversationAdapter.notifyDataSetChanged();
    }

    /**
     * Runs for each visible row. Rows are reused, so every view's state (text colour, failure
     * mark, unread label, listeners) is set again here on each call.
     */
    private void bindConversationItem(ViewHolder holder, final IMConversation item) {
        TextView nameView = holder.getView(R.id.name);
        TextView unreadLabel = holder.getView(R.id.unread_msg_number);
        TextView messageView = holder.getView(R.id.message);
        TextView timeView = holder.getView(R.id.time);
        CommonImageView avatar = holder.getView(R.id.avatar);
        View msgState = holder.getView(R.id.msg_state);

        IMConversation.Type type = item.getType();
        String name = item.getName();
        nameView.setText(name);

        avatar.setCircularImage(true);
        avatar.setLocalCache(true, HtmlResZipUtil.imHeadDir);
        avatar.initCache();
        // Groups get a fixed picture. Other rows get a one-character placeholder, and only single
        // chats also load a picture by phone and icon.
        if (type == IMConversation.Type.GROUP) {
            avatar.setMyImageResource(R.drawable.chaticon_group);
        } else {
            // The placeholder is the last character of the name, e.g. "张三" shows "三".
            avatar.setText(TextUtils.isEmpty(name) ? "#" : name.substring(name.length() - 1));
            if (type == IMConversation.Type.NORMAL) {
                avatar.setPhone(item.getAssociatedId());
                avatar.loadImage(item.getIcon());
            }
        }

        int unreadNum = item.getUnreadMsgCount();
        if (unreadNum > 0) {
            // For example, 5 shows "5" and 120 shows "99+".
            unreadLabel.setText(unreadNum > 99 ? "99+" : String.valueOf(unreadNum));
            unreadLabel.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the label's space, so the row layout does not
            // shift.
            unreadLabel.setVisibility(View.INVISIBLE);
        }

        // Defaults to the conversation's last operation time; a chat that has a last message uses
        // that message's show time instead.
        long lastTime = item.getLastOptime();
        // These two lines reset a reused row before the branches below may change them.
        messageView.setTextColor(Color.GRAY);
        msgState.setVisibility(View.GONE);
        if (type == IMConversation.Type.ANNOUNCEMENT) {
            NotificationsInfo latest = IMConversationUtils.getLatestNotification();
            messageView.setText(latest == null || latest.getTitle() == null ? "" : latest.getTitle());
        } else {
            IMMessage msg = item.getLastMessage(activity);
            if (msg == null) {
                messageView.setText("");
            } else {
                lastTime = msg.getShowTime();
                bindLastMessage(messageView, msgState, type, msg);
            }
        }
        // A time of zero or less shows no label.
        timeView.setText(lastTime > 0 ? DateUtils.formatTime(new Date(lastTime)) : "");

        // The listeners are set on every bind so that they capture this row's current item rather
        // than the item the row showed before.
        holder.getConvertView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openConversation(item);
            }
        });
        holder.getConvertView().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                confirmDelete(item);
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
    }

    /**
     * The last message as a digest; in a group the sender's name goes in front. An unheard voice
     * shows green, and a sent message that failed shows the failure mark.
     */
    private void bindLastMessage(TextView messageView, View msgState, IMConversation.Type type, IMMessage msg) {
        String digest = IMMessage.getMessageDigest(msg);
        if (digest == null) {
            digest = "";
        }
        // Command messages get no sender prefix. Others in a group read, for example, "张三:好的", and
        // the prefix is added only when the sender's name is found.
        if (type == IMConversation.Type.GROUP && msg.getType() != IMMessage.Type.CMD && !TextUtils.isEmpty(msg.getFromId())) {
            String sender = ImUserHelper.getNameByMobile(msg.getFromId());
            if (!TextUtils.isEmpty(sender)) {
                digest = sender + ":" + digest;
            }
        }
        if (msg.getType() == IMMessage.Type.VOICE && msg.getDirect() == IMMessage.Direct.RECEIVE
                && msg.getStatus() == IMMessage.Status.CREATE) {
            messageView.setTextColor(getResources().getColor(R.color.text_green));
        }
        // Only text messages are turned into smiley spans; other digests are set as plain text.
        if (msg.getType() == IMMessage.Type.TEXT) {
            messageView.setText(SmileyUtils.toSmileySpannable(activity, digest), TextView.BufferType.SPANNABLE);
        } else {
            messageView.setText(digest);
        }
        if (msg.getDirect() == IMMessage.Direct.SEND && msg.getStatus() == IMMessage.Status.FAIL) {
            msgState.setVisibility(View.VISIBLE);
        }
    }

    private void openConversation(IMConversation conversation) {
        IMConversation.Type type = conversation.getType();
        Intent intent;
        if (type == IMConversation.Type.ANNOUNCEMENT) {
            // When ProjectUtil.isPassing() is true, the notice list is started by an action string
            // that another component must declare. Otherwise NotificationActivity opens directly.
            intent = ProjectUtil.isPassing() ? new Intent("yum_notice_type_list") : new Intent(activity, NotificationActivity.class);
        } else {
            intent = new Intent(activity, ChatActivity.class);
            intent.putExtra("associatedId", conversation.getAssociatedId());
            // The type must map to a message chat type; the extra carries that enum constant's
            // name as a string.
            intent.putExtra("chatType", type.getMessageChatType().name());
            intent.putExtra("conversationId", conversation.getId());
        }
        startActivity(intent);
    }

    private void confirmDelete(final IMConversation conversation) {
        // The Runnable runs only on "删除"; the cancel action is null, so "取消" just closes the
        // dialog.
        CommonTools.showConfirmCancelDialog(activity, "提示", "删除与" + conversation.getName() + "的聊天记录？",
                "删除", "取消", false, new Runnable() {
                    @Override
                    public void run() {
                        // The group itself stays, only the conversation and its messages go.
                        IMConversationUtils.deleteConversation(conversation, false);
                        // The deleted messages may have been unread, so the unread totals shown
                        // elsewhere need updating.
                        IMBaseActivity.notifyUnreadChanged(new UnreadNumChangeEvent());
                        loadConversations();
                    }
                }, null);
    }

    private void startNewChat() {
        Intent intent = ProjectUtil.isPassing() ? new Intent("yum_contacts_pickmain") : new Intent(activity, ContactsPickMainActivity.class);
        startActivity(intent);
    }

    /**
     * Can be reached before initViews has found the bar, hence the null check.
     */
    private void showNetworkState(boolean connected) {
        if (netErrorBar != null) {
            netErrorBar.setVisibility(connected ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * All three subscribers run on the main thread because they touch views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ConversationChangeEvent event) {
        loadConversations();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UnreadNumChangeEvent event) {
        loadConversations();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NetConnectChangeEvent event) {
        showNetworkState(event.isConnected());
    }

    /**
     * Same effect as a NetConnectChangeEvent: the handler reports the connection state directly.
     */
    @Override
    public void onConnectionChanged(boolean state) {
        showNetworkState(state);
    }

    /**
     * Group changes can alter names, membership and availability, which loadConversations reads
     * from the database again.
     */
    @Override
    public void onGroupCreated(IMUserGroup group) {
        loadConversations();
    }

    @Override
    public void onGroupDismissed(IMUserGroup group) {
        loadConversations();
    }

    @Override
    public void onGroupInfoChanged(IMUserGroup group) {
        loadConversations();
    }

    @Override
    public void onGroupMemberAdded(IMUserGroup group) {
        loadConversations();
    }

    @Override
    public void onGroupMemberRemoved(IMUserGroup group) {
        loadConversations();
    }

    @Override
    public void onGroupUpdated(IMUserGroup group) {
        loadConversations();
    }

    @Override
    public void onNotifyInfo(String loginName, String iconUpdateTime) {
        loadConversations();
    }

    /**
     * Read receipts change nothing this list shows, so they are ignored.
     */
    @Override
    public void onReadReceipt(String account, String conversationId, HashSet<String> messageIds) {
    }

    @Override
    public void onReceiveMessage(IMMessage message) {
        loadConversations();
    }

    @Override
    public void onReceiveNotice(NotificationsInfo info) {
        loadConversations();
    }

    @Override
    public void onReceiveUnreadMessage(IMConversation conversation) {
        loadConversations();
    }

    /**
     * Reloading lets a failed send show its failure mark, and a successful one clear it.
     */
    @Override
    public void onSendResult(String messageId, boolean success) {
        loadConversations();
    }
}
