/*
 * Renders a sent location message as a chat row, built on the sent-picture row layout. initView
 * looks up the child views and keeps the hosting ChatActivity, and bindMessage then fills the row
 * each time the adapter hands it a message. The message content is parsed as JSON into a PoiInfo,
 * which supplies the place name, address and thumbnail. The message status decides whether the
 * progress bar or the retry icon shows. Tapping the icon resends the location, and tapping the
 * image opens map navigation. The delete, forward and recall actions pass the message from the
 * last bind to IMMessageOperateUtil.
 */
package com.lorsavio.lib.im.ui.view.message;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.common.htmlres.HtmlResZipUtil;
import com.lorsavio.lib.common.util.ImUserHelper;
import com.lorsavio.lib.component.map.PoiInfo;
import com.lorsavio.lib.component.view.CommonImageView;
import com.lorsavio.lib.im.R;
import com.lorsavio.lib.im.entity.IMMessage;
import com.lorsavio.lib.im.entity.IMUserGroup;
import com.lorsavio.lib.im.handler.GroupInfoCallback;
import com.lorsavio.lib.im.ui.activity.AMapPoiNaviActivity;
import com.lorsavio.lib.im.ui.activity.ChatActivity;
import com.lorsavio.lib.im.ui.activity.IMBaseActivity;
import com.lorsavio.lib.im.ui.activity.UserInfoActivity;
import com.lorsavio.lib.im.ui.adapter.MessageAdapter;
import com.lorsavio.lib.im.utils.IMMessageOperateUtil;
import com.lorsavio.lib.im.utils.IMMessageUtils;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.JsonUtils;

public class LocationSentMessageView extends AbstractMessageView implements MessageBindable {
    private ImageView locationImage;
    private ProgressBar progressBar;
    private ImageView statusIcon;
    private TextView percentageText;
    private CommonImageView avatarView;
    private TextView nameText;
    private TextView addressText;
    private TextView readIconView;
    /**
     * Set only in initView, and only when the context is an IMBaseActivity. Resending, the
     * thumbnail loading and every message operation go through it, so it stays null if that check
     * failed.
     */
    private ChatActivity chatActivity;

    public LocationSentMessageView(Context context) {
        super(context);
    }

    /**
     * Resends only while the activity reports the conversation as available. It registers the
     * message under its id, swaps the retry icon for the progress bar, and sends the same message
     * object again with the parsed location. Otherwise it only shows a toast, and the row stays in
     * its failed state.
     */
    private void resendLocation(final PoiInfo p) {
        if (chatActivity.isConversationAvailable()) {
            chatActivity.putPendingMessage(message.getId(), message);
            statusIcon.setVisibility(GONE);
            progressBar.setVisibility(VISIBLE);
            chatActivity.sendLocation(p, message, null);
        }
        else {
            CommonTools.showToast(context, "你已被移出群聊，不能发送消息！", 2);
        }
    }

    @Override
    public void bindMessage(IMMessage msg, MessageAdapter adapter, int position) {
        // These base-class fields are overwritten on every bind because rows are reused.
        // deleteMessage, forwardMessage, recallMessage and isRecallEnabled later read them to act
        // on the message this row currently shows.
        this.message = msg;
        this.adapter = adapter;
        this.position = position;

        updateTimeLabel();

        msg.initReadIconView(readIconView);
        // The avatar shows the last character of the sender's name. For example, a three-character
        // name gives substring(2, 3). A null or empty name shows "#".
        final String name = ImUserHelper.getNameByMobile(msg.getFromId());
        if (TextUtils.isEmpty(name))
            avatarView.setText("#");
        else {
            int num = name.length();
            if (num > 1)
                avatarView.setText(name.substring(num - 1, num));
            else
                avatarView.setText(name);
        }

        IMMessage.ChatType chatType = msg.getChatType();
        IMMessage.Status status = msg.getStatus();
        long msgTime = msg.getTime();
        long curTime = System.currentTimeMillis();
        // 发送消息TODO 暂定超过5分钟没发送出去算做失败
        if (status == IMMessage.Status.INPROGRESS && (curTime - msgTime) > 1000 * 60 * 5) {
            IMMessageUtils.updateMessageStatus(context, msg.getId(), IMMessage.Status.FAIL);
            msg.setStatus(IMMessage.Status.FAIL);
            status = IMMessage.Status.FAIL;
        }

        // The location is final so that the click listeners below use the values parsed in this
        // bind.
        final PoiInfo location = JsonUtils.fromJson(msg.getContent(), PoiInfo.class);
        final String poiName = location.getName();
        String address = location.getAddr();
        nameText.setText(poiName);
        // Visibility is set in both branches because a reused row may still have the address line
        // hidden, or may still show another message's address.
        if (TextUtils.isEmpty(address))
            addressText.setVisibility(GONE);
        else {
            addressText.setVisibility(VISIBLE);
            addressText.setText(address);
        }

        // The listeners are reattached on every bind so that they capture this bind's location,
        // not the location of an earlier message shown in the same row.
        statusIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                resendLocation(location);
            }
        });

        locationImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The whole PoiInfo goes to the navigation screen under the key "EXTRA_NAVIDATA".
                Intent intent = new Intent(context, AMapPoiNaviActivity.class);
                intent.putExtra("EXTRA_NAVIDATA", location);
                context.startActivity(intent);
            }
        });

        locationImage.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showPopupMenu(locationImage);
                return true;
            }
        });

        // SUCCESS hides both indicators and FAIL shows only the retry icon. Any other status,
        // including INPROGRESS, shows only the progress bar.
        switch (status) {
            case SUCCESS:
                progressBar.setVisibility(GONE);
                statusIcon.setVisibility(GONE);
                break;
            case FAIL:
                progressBar.setVisibility(GONE);
                statusIcon.setVisibility(VISIBLE);
                break;
            default:
                progressBar.setVisibility(VISIBLE);
                statusIcon.setVisibility(GONE);
                break;
        }

        avatarView.setPhone(msg.getFromId());
        avatarView.initCache();
        String url = IMMessageUtils.getSenderIcon(msg);
        avatarView.loadImage(url);
        //加载地址缩略图
        String thumbnail = location.getThumbnail();
        // The thumbnail is capped at the screen width divided by 1.68, and the call returns the
        // width it used. A result of 0 means loading failed, so a fixed size is applied instead.
        // For example, on a 1080-pixel-wide screen the width is (int) 642.857 = 642, and the
        // height is 642 * 2 / 3 = 428.
        int width = ImageSentMessageView.loadThumbnail(chatActivity, locationImage, thumbnail, R.drawable.im_locationicon_default, (int)(BaseApplication.getScreenWidth() / 1.68));
        //加载url失败则与发送的宽度一致
        if (width == 0) {
            width = (int)(BaseApplication.getScreenWidth() / 1.68);
            int height = width * 2 / 3;
            ViewGroup.LayoutParams lp = locationImage.getLayoutParams();
            lp.width = width;
            lp.height = height;
            locationImage.setLayoutParams(lp);
        }
        // The name and address lines are given the image's width so the captions line up under the
        // thumbnail.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)nameText.getLayoutParams();
        lp.width = width;
        nameText.setLayoutParams(lp);

        LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams)addressText.getLayoutParams();
        lp2.width = width;
        addressText.setLayoutParams(lp2);
    }

    @Override
    protected void initView() {
        // The picture row is reused for locations. The content layout is made visible to hold the
        // name and address, and the percentage text is hidden.
        LayoutInflater.from(context).inflate(R.layout.row_sent_picture, this);
        if (context instanceof IMBaseActivity) {
            this.chatActivity = (ChatActivity)context;
            locationImage = ((ImageView)findViewById(R.id.iv_sendPicture));
            progressBar = (ProgressBar)findViewById(R.id.progressBar);
            statusIcon = (ImageView)findViewById(R.id.msg_status);
            avatarView = (CommonImageView)findViewById(R.id.iv_userhead);
            percentageText = (TextView)findViewById(R.id.percentage);
            timeLabel = (TextView) findViewById(R.id.timestamp);
            nameText = (TextView)findViewById(R.id.img_contentview1);
            addressText = (TextView)findViewById(R.id.img_contentview2);
            LinearLayout contentLayout = (LinearLayout)findViewById(R.id.img_contentlayout);
            readIconView = (TextView) findViewById(R.id.readIcon);

            contentLayout.setVisibility(VISIBLE);
            percentageText.setVisibility(INVISIBLE);
            avatarView.setCircularImage(true);
            avatarView.setDefaultImageResId(R.drawable.default_avatar);
            avatarView.setLocalCache(true, HtmlResZipUtil.imHeadDir);
            // This listener does not depend on the message, so it is set once here. It opens the
            // user info screen with NO_SEND set to true and passes no user id.
            avatarView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(chatActivity, UserInfoActivity.class);
                    intent.putExtra("NO_SEND", true);
                    chatActivity.startActivity(intent);
                }
            });
        }
        else {
            // In this branch no views are looked up and chatActivity stays null. The failure is
            // reported by a toast and a log line.
            CommonTools.showToast(context, "系统异常，请联系管理员！", 2);
            DebugLog.logError("LocationSentMessageView", "聊天视图view没有加载到ChatActivity中");
        }
    }

    @Override
    protected void favoriteMessage() {

    }

    @Override
    protected void copyMessage() {

    }

    @Override
    protected void deleteMessage() {
        IMMessageOperateUtil.deleteMessage(chatActivity, message, adapter, position);
    }

    @Override
    protected void forwardMessage() {
        IMMessageOperateUtil.startForward(chatActivity, message);
    }

    @Override
    protected boolean isRecallEnabled() {
        // Recall is offered only while IMMessageOperateUtil says the withdraw time limit has not
        // passed.
        return !IMMessageOperateUtil.isOverWithdrawTime(message);
    }

    @Override
    protected void recallMessage() {
        // After the withdraw, the callback gives the returned group config to the activity.
        IMMessageOperateUtil.withdrawMessage(chatActivity, message, new GroupInfoCallback() {
            @Override
            public void onCallback(IMUserGroup gConfig) {
                chatActivity.onGroupInfoChanged(gConfig);
            }
        });
    }

    @Override
    protected boolean isFavoriteEnabled() {
        return false;
    }
}
