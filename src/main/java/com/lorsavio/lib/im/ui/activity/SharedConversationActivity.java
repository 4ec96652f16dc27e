/*
 * Lets the user pick a recent conversation to forward to. The content is either an IM message
 * passed in the "EXTRA_DATA" extra or a file shared in from another app through ACTION_SEND.
 * onCreate reads the extras, detects share mode and resolves the shared file and its message type,
 * builds the views, then loads normal and group conversations from the local database. They go
 * into a full list and a filtered list that backs the adapter. Searching rebuilds the filtered
 * list by name. Tapping a row asks for confirmation and forwards. The address-book row opens a
 * contact picker with request code 99, and an OK result from it closes this screen too.
 */
package com.lorsavio.lib.im.ui.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.common.htmlres.HtmlResZipUtil;
import com.lorsavio.lib.common.util.ImUserHelper;
import com.lorsavio.lib.component.view.CommonImageView;
import com.lorsavio.lib.component.view.FormSelectView;
import com.lorsavio.lib.component.view.SearchLayoutView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.im.R;
import com.lorsavio.lib.im.entity.IMConversation;
import com.lorsavio.lib.im.entity.IMMessage;
import com.lorsavio.lib.im.utils.DateUtils;
import com.lorsavio.lib.im.utils.IMConversationUtils;
import com.lorsavio.lib.im.utils.IMMessageOperateUtil;
import com.lorsavio.lib.im.utils.IMMessageUtils;
import com.lorsavio.lib.im.utils.SmileyUtils;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.utils.StringUtils;

import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SharedConversationActivity extends BaseActivity {
  /**
   * allConversations keeps every loaded conversation. shownConversations is the list the adapter
   * was built with, so it is cleared and refilled in place, never reassigned, or the adapter would
   * keep showing the old list.
   */
  private List<IMConversation> allConversations = new ArrayList<>();
  private List<IMConversation> shownConversations = new ArrayList<>();
  private CommonAdapter<IMConversation> conversationAdapter;
  private String groupId;
  private String conversationId;
  private String userId;
  private boolean filterGroup = false;
  private boolean containSelf = true;
  /**
   * message is what gets forwarded in normal mode. file and messageType are set only by
   * handleSendIntent in share mode.
   */
  private IMMessage message;
  private boolean shareMode = false;
  private File file;
  private IMMessage.Type messageType;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_shared_conversation);
    groupId = getIntent().getStringExtra("groupId");
    conversationId = getIntent().getStringExtra("conversationId");
    userId = getIntent().getStringExtra("userId");
    filterGroup = getIntent().getBooleanExtra("isFilterGroup", false);
    containSelf = getIntent().getBooleanExtra("isContainSelf", true);
    message = (IMMessage) getIntent().getSerializableExtra("EXTRA_DATA");
    // finish() inside handleSendIntent does not stop onCreate, so initViews and loadConversations
    // still run. loadConversations must come after initViews because it calls notifyDataSetChanged
    // on the adapter created there.
    handleSendIntent();
    initViews();
    loadConversations();
  }

  private void initViews() {
    TopBar topBar = findViewById(R.id.panel_top);
    SearchLayoutView searchView = findViewById(R.id.panel_search);
    FormSelectView addressLink = findViewById(R.id.panel_address_book);
    ListView listView = findViewById(R.id.panel_listview);
    ImageView no_data = findViewById(R.id.no_data);
    listView.setEmptyView(no_data);

    // The default heading is used when the inherited title is null or empty.
    topBar.setTitle(TextUtils.isEmpty(title) ? "选择联系人" : title);
    addressLink.setLabel("通讯录");
    addressLink.setHint("请选择");
    addressLink.setDividerViewVisible(false);
    searchView.setHint("请输入人员或群组名称");

    // The adapter holds shownConversations by reference, and each row is filled by
    // bindConversationItem.
    conversationAdapter = new CommonAdapter<IMConversation>(this, R.layout.row_chat_history, shownConversations) {
      @Override
      protected void convert(ViewHolder holder, IMConversation item, int position) {
        bindConversationItem(holder, item, position);
      }
    };
    listView.setAdapter(conversationAdapter);

    topBar.setTopBarClickListener(new TopBarClickListener() {
      @Override
      public void leftBtnClick() {
        SharedConversationActivity.this.finishWithAnimation();
      }

      @Override
      public void rightBtnClick() {
      }
    });
    addressLink.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // In share mode the picker gets the file path and the type's enum name. Otherwise the
        // original launch extras and the message are passed on unchanged. Both paths use request
        // code 99, the code onActivityResult checks.
        if (shareMode) {
          SharedContactsActivity.startWithFile(SharedConversationActivity.this,
              file.getAbsolutePath(), messageType.name(), 99);
        } else {
          //跳转到联系人选择界面
          SharedContactsActivity.startWithMessage(SharedConversationActivity.this,
              groupId, conversationId, userId, filterGroup,
              containSelf, message, 99);
        }
      }
    });
    searchView.setOnSearchListener(new SearchLayoutView.OnSearchListener() {
      @Override
      public void onSearch(String keyword) {
        filterConversations(keyword);
      }
    });
  }

  /**
   * Share mode is entered only for ACTION_SEND with a non-null MIME type. A "file" URI is always
   * sent as FILE whatever its MIME type. Any other URI is resolved to a path and typed by MIME:
   * "image/png" gives IMAGE, "video/mp4" gives VIDEO, and "video/3gpp" or "application/pdf" give
   * FILE.
   */
  private void handleSendIntent() {
    Intent intent = getIntent();
    String action = intent.getAction();
    String type = intent.getType();
    if (Intent.ACTION_SEND.equals(action) && type != null) {
      shareMode = true;
      //处理分享来的消息
      Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
      if (imageUri == null) {
        // Closes the screen when no stream URI was shared. The return keeps the code below from
        // dereferencing the null URI.
        finish();
        return;
      }
      if ("file".equals(imageUri.getScheme())) {
        String filePath = imageUri.getPath();
        file = new File(filePath);
        messageType = IMMessage.Type.FILE;
      } else {
        String filePath = getPathFromUri(imageUri);
        if (filePath == null) {
          // A content URI with no resolvable path also closes the screen.
          finish();
          return;
        }
        file = new File(filePath);
        if (type.startsWith("image/")) {
          messageType = IMMessage.Type.IMAGE;
        } else if ("video/mp4".equals(type)) {
          messageType = IMMessage.Type.VIDEO;
        } else {
          messageType = IMMessage.Type.FILE;
        }
      }
    } else {
      shareMode = false;
    }
  }

  /**
   * Asks the content resolver for the single DATA column and reads only the first row. It returns
   * null when the cursor is null, when there are no rows, or when the column index is negative.
   * The cursor is closed on both row paths.
   */
  private String getPathFromUri(Uri uri) {
    String[] data = { MediaStore.Images.Media.DATA };
    ContentResolver resolver = getContentResolver();
    Cursor cursor = resolver.query(uri, data, null, null, null);
    if (cursor == null) {
      return null;
    }
    if (cursor.moveToNext()) {
      int i = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
      String path = i < 0 ? null : cursor.getString(i);
      cursor.close();
      return path;
    } else {
      cursor.close();
      return null;
    }
  }

  /**
   * A null or empty keyword restores the full list. Otherwise the match is a case-sensitive
   * substring test on the name, and entries with a null name are skipped. For example, "Li"
   * matches "Lisa" but not "lisa".
   */
  private void filterConversations(String keyword) {
    shownConversations.clear();
    if (TextUtils.isEmpty(keyword)) {
      shownConversations.addAll(allConversations);
    } else {
      for (IMConversation conversation : allConversations) {
        if (conversation.getName() != null && conversation.getName().contains(keyword)) {
          shownConversations.add(conversation);
        }
      }
    }
    if (conversationAdapter != null) {
      conversationAdapter.notifyDataSetChanged();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // 99 is the request code given to SharedContactsActivity. Only an OK result closes this
    // screen; a cancelled pick leaves it open for another choice.
    if (requestCode == 99 && resultCode == RESULT_OK) {
      finishWithAnimation();
    }
  }

  /**
   * A null requestCode uses plain startActivity, so the caller gets no result back.
   */
  public static void start(BaseActivity activity, String groupId, String conversationId, String userId,
                           boolean filterGroup, boolean containSelf, IMMessage message, Integer requestCode) {
    Intent intent = new Intent(activity, SharedConversationActivity.class);
    intent.putExtra("groupId", groupId);
    intent.putExtra("conversationId", conversationId);
    intent.putExtra("userId", userId);
    intent.putExtra("isFilterGroup", filterGroup);
    intent.putExtra("isContainSelf", containSelf);
    intent.putExtra("EXTRA_DATA", message);
    if (requestCode != null) {
      activity.startActivityForResult(intent, requestCode);
    } else {
      activity.startActivity(intent);
    }
  }

  private void loadConversations() {
    // Sorts by level ascending, then newest time first within each level.
    String sql = "select * from im_conversation order by level,time desc";
    List<IMConversation> result = DbOperations.queryList(IMConversation.class, sql, null);
    for (IMConversation conversation : result) {
      IMConversation.Type type = conversation.getType();
      // Only NORMAL and GROUP conversations are kept; every other type is dropped.
      if (type == IMConversation.Type.NORMAL || type == IMConversation.Type.GROUP) {
        String conversationId = conversation.getId();
        int unreadCount = IMMessageUtils.getUnreadCount(conversationId);
        // The stored name and icon are overwritten with freshly computed values. The last message
        // is attached through addMessage so that bindConversationItem can read it back with
        // getLastMessage.
        conversation.setUnreadMsgCount(unreadCount);
        conversation.setName(IMConversationUtils.getConversationName(conversation));
        conversation.setIcon(IMConversationUtils.getConversationIcon(this, conversation));
        IMMessage lastMsg = IMMessageUtils.getLastMessage(this, conversationId);
        conversation.addMessage(lastMsg);
        allConversations.add(conversation);
      }
    }
    // Fills the filtered list once after all rows are prepared, so the initial view shows
    // everything.
    shownConversations.addAll(allConversations);
    conversationAdapter.notifyDataSetChanged();
  }

  private void bindConversationItem(ViewHolder holder, final IMConversation item, int position) {
    TextView name = holder.getView(R.id.name);
    TextView unreadLabel = holder.getView(R.id.unread_msg_number);
    TextView message = holder.getView(R.id.message);
    TextView time = holder.getView(R.id.time);
    CommonImageView avatar = holder.getView(R.id.avatar);
    View msgState = holder.getView(R.id.msg_state);

    // Rows are recycled, so the message text is cleared first. Without this, a conversation with
    // no last message would show the previous row's text.
    message.setText("");
    avatar.setCircularImage(true);
    avatar.setLocalCache(true, HtmlResZipUtil.imHeadDir);
    avatar.initCache();
    IMConversation.Type type = item.getType();
    // Group rows get a fixed group icon. Other rows show the last character of the name as
    // placeholder text and load the icon by phone and URL, so "Wang" shows "g".
    if (type == IMConversation.Type.GROUP) {
      avatar.setMyImageResource(R.drawable.chaticon_group);
    } else {
      String sub = "";
      String contactName = item.getName();
      if (contactName != null) {
        int length = contactName.length();
        sub = item.getName().substring(length - 1, length);
      }
      avatar.setText(sub);
      avatar.setPhone(item.getAssociatedId());
      avatar.loadImage(item.getIcon());
    }
    // lastOptime is read as epoch milliseconds.
    time.setText(DateUtils.formatTime(new Date(item.getLastOptime())));
    name.setText(item.getName());

    // 显示未读消息个数
    int unreadNum = item.getUnreadMsgCount();
    // A count of zero or less hides the badge with INVISIBLE, which keeps its layout space.
    if (unreadNum > 0) {
      unreadLabel.setText(String.valueOf(unreadNum));
      unreadLabel.setVisibility(View.VISIBLE);
    } else {
      unreadLabel.setVisibility(View.INVISIBLE);
    }
    // 把最后一条消息的内容作为item的message内容
    IMMessage msg = item.getLastMessage(this);
    if (msg != null) {
      String digest = IMMessage.getMessageDigest(msg);
      // An empty digest is replaced with a single space.
      if (TextUtils.isEmpty(digest)) {
        digest = " ";
      }
      // A voice message still in CREATE status is shown in green; every other last message is
      // gray.
      if (msg.getType() == IMMessage.Type.VOICE && msg.getStatus() == IMMessage.Status.CREATE) {
        message.setTextColor(getResources().getColor(R.color.text_green));
      } else {
        message.setTextColor(Color.GRAY);
      }

      // Text messages go through smiley conversion and are set as a spannable. Other types are set
      // as plain text. In group rows both paths prefix the sender's name when getNameByMobile
      // finds one for the sender id, giving for example "Wang:hello".
      if (msg.getType() == IMMessage.Type.TEXT) {
        if (type == IMConversation.Type.GROUP) {
          String sendId = msg.getFromId();
          if (!StringUtils.isEmpty(sendId)) {
            String sendName = ImUserHelper.getNameByMobile(sendId);
            if (!StringUtils.isEmpty(sendName)) {
              digest = sendName + ":" + digest;
            }
          }
        }
        message.setText(SmileyUtils.toSmileySpannable(this, digest), TextView.BufferType.SPANNABLE);
      } else {
        if (type == IMConversation.Type.GROUP) {
          String sendId = msg.getFromId();
          if (!StringUtils.isEmpty(sendId)) {
            String sendName = ImUserHelper.getNameByMobile(sendId);
            if (!StringUtils.isEmpty(sendName)) {
              digest = sendName + ":" + digest;
            }
          }
        }
        message.setText(digest);
      }
      // The failure marker appears only for outgoing messages whose status is FAIL.
      if (msg.getDirect() == IMMessage.Direct.SEND && msg.getStatus() == IMMessage.Status.FAIL) {
        msgState.setVisibility(View.VISIBLE);
      } else {
        msgState.setVisibility(View.GONE);
      }
    }
    // The click listener is replaced on every bind, so a recycled row forwards to its current item
    // rather than an earlier one.
    holder.getConvertView().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        confirmForward(item);
      }
    });
  }

  /**
   * Confirming forwards to the tapped conversation. Cancelling closes the whole screen, not just
   * the dialog.
   */
  private void confirmForward(final IMConversation item) {
    CommonTools.showConfirmCancelDialog(this, "提示",
                                        "确认发送给" + item.getName(),
                                        "确定", "取消",
                                        false,
                                        new Runnable() {
                                          @Override
                                          public void run() {
                                            sendToConversation(item.getAssociatedId(), item.getType());
                                          }
                                        }, new Runnable() {
          @Override
          public void run() {
            finishWithAnimation();
          }
        });
  }

  /**
   * Passes both the message and the file with its type. In normal mode file and messageType are
   * null; in share mode message is whatever the extra held. The screen closes right after the send
   * call returns.
   */
  private void sendToConversation(String associatedId, IMConversation.Type type) {
    IMMessageOperateUtil.sendForwardMessage(this, associatedId, type, message, file, messageType);
    finishWithAnimation();
  }
}
