/*
 * Shows the member grid and settings for one chat, either with a single user or with a group, and
 * hands the outcome back to the screen that opened it. onCreate reads the chat type, associated
 * id, conversation id and availability from the intent. initViews then wires the top bar, history,
 * rename and exit actions and fills members, which ends with two null placeholders that
 * GridAdapter draws as add and remove cells. Renames, removals and add results append IMMessage
 * entries to messages. finishWithAnimation packs these, with the cleared and exited flags, into
 * the result Intent and cancels the network requests whose tags were recorded in getTags().
 */
package com.lorsavio.lib.im.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsavio.base.bean.DataInfo;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.common.event.UnreadNumChangeEvent;
import com.lorsavio.lib.common.htmlres.HtmlResZipUtil;
import com.lorsavio.lib.common.util.ImUserHelper;
import com.lorsavio.lib.component.view.CommonImageView;
import com.lorsavio.lib.component.view.ExpandGridView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.im.R;
import com.lorsavio.lib.im.entity.IMGroup;
import com.lorsavio.lib.im.entity.IMMessage;
import com.lorsavio.lib.im.entity.IMUserGroup;
import com.lorsavio.lib.im.utils.IMConversationUtils;
import com.lorsavio.lib.im.utils.IMGroupHelper;
import com.lorsavio.lib.im.utils.IMMessageUtils;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.bean.IMUser;
import com.lorsavio.lib.tool.util.ProjectUtil;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.net.util.OkHttpMgr;
import com.lorsavio.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class GroupDetailsActivity extends IMBaseActivity {
	private ExpandGridView gridView;
	/**
	 * Users shown in the grid, followed after initViews by two trailing nulls; for group chats the
	 * list is replaced by the one returned from IMGroupHelper.getGroupMembers.
	 */
	private List<IMUser> members = new ArrayList<IMUser>();
	private GridAdapter gridAdapter;
	private Button deleteButton;
	private TopBar topBar;
	private String associatedId;
	/**
	 * While true, the add and remove cells are hidden and members other than the creator show a
	 * delete badge; a touch-down on the grid clears it.
	 */
	private boolean deleteMode;
	private IMMessage.ChatType chatType;
	private RelativeLayout clearHistoryLayout;
	private String conversationId;
	private RelativeLayout changeNameLayout;
	private TextView groupNameView;
	/**
	 * System messages created on this screen, such as rename, removal and add results, which are
	 * returned to the caller in the result Intent.
	 */
	private List<IMMessage> messages = new ArrayList<>();
	private boolean historyCleared = false;
	private boolean exited = false;
	private IMGroup group;
	/**
	 * Turns false once the current user is removed from the group; it gates both the rename dialog
	 * and the add cell.
	 */
	private boolean available = true;
	private String currentUserMobile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_details);
		// Enum.valueOf throws if the extra is missing or does not match a ChatType constant name,
		// so callers must always pass it.
		chatType = IMMessage.ChatType.valueOf(getIntent().getStringExtra("chatType"));
		associatedId = getIntent().getStringExtra("associatedId");
		conversationId = getIntent().getStringExtra("conversationId");
		available = getIntent().getBooleanExtra("available", true);
		// The stored mobile number is used to recognise the current user when a member event names
		// them.
		currentUserMobile = DbEditor.INSTANCE.getString("mobile", "");
		initViews();
	}

	private void initViews(){
		topBar = findViewById(R.id.panel_top);
		clearHistoryLayout = findViewById(R.id.clear_all_history);
		View lookHistoryLayout = findViewById(R.id.look_all_history);
		gridView = findViewById(R.id.gridview);
		deleteButton = findViewById(R.id.btn_delete_grp);
		changeNameLayout = findViewById(R.id.rl_change_group_name);
		groupNameView = findViewById(R.id.groupinfo_name);
		topBar.setTopBarClickListener(new TopBarClickListener() {
			@Override
			public void leftBtnClick() {
				finishWithAnimation();
			}

			@Override
			public void rightBtnClick() {

			}
		});
		clearHistoryLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirming runs clearChatHistory; cancelling does nothing.
				CommonTools.showConfirmCancelDialog(GroupDetailsActivity.this, "确定删除本会话的聊天记录吗？", null, "清空", null, false, new Runnable() {
					@Override
					public void run() {
						clearChatHistory();
					}
				}, null);
			}
		});
		lookHistoryLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GroupDetailsActivity.this, HistoryRecordActivity.class);
				intent.putExtra("associatedId", associatedId);
				intent.putExtra("chatType", chatType.toString());
				GroupDetailsActivity.this.startActivity(intent);
			}
		});
		changeNameLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (available) {
					final AlertDialog dialog = new AlertDialog.Builder(GroupDetailsActivity.this, R.style.systemDialog)
							.create();
					dialog.show();
					// Let the dialog take focus so the keyboard can be shown for the name input
					dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
							| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
					dialog.setCanceledOnTouchOutside(false);
					InputMethodManager imm = (InputMethodManager) GroupDetailsActivity.this
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					// Toggles the soft keyboard so it is open when the name dialog appears.
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					Window window = dialog.getWindow();
					window.setContentView(R.layout.alert_dialog);
					WindowManager.LayoutParams lp = window.getAttributes();
					lp.width = WindowManager.LayoutParams.MATCH_PARENT;
					window.setAttributes(lp);
					TextView ok = window.findViewById(R.id.tv_confirm);
					TextView con = window.findViewById(R.id.tv_cancel);
					TextView txt = window.findViewById(R.id.tv_con);
					txt.setText("请输入您要修改的名称");
					final EditText editText = window.findViewById(R.id.clear_days);
					String name = groupNameView.getText().toString();
					final String nameTemp;
					// The "未命名" display text is turned into an empty field, and nameTemp keeps the
					// starting value so an unchanged name just closes the dialog.
					if (name.equals("未命名")) {
						name = "";
					}
					nameTemp = name;
					editText.setText(name);
					editText.setFocusable(true);


					ok.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final String getName = editText.getText().toString();
							if (TextUtils.isEmpty(getName)) {
								CommonTools.showWarningToast(v.getContext(), "名称不能为空");
							} else {
								// Names over 20 characters are rejected locally and no request is
								// sent.
								if (getName.length() > 20) {
									CommonTools.showToast(v.getContext(), "群聊名称过长！", 2);
								} else if (getName.equals(nameTemp)) {
									dialog.dismiss();
								} else {
									showProgress("正在保存...");
									NetResultParser parser = new NetResultParser(GroupDetailsActivity.this);
									parser.setSuccessCallback(new SuccessCallback() {
										@Override
										public void doWhenSucc(String retData) {
											// The local group is renamed, and the resulting
											// message recorded for the caller, only after the
											// server reports success.
											IMMessage message = IMGroupHelper.renameGroup(associatedId, getName,
													conversationId, true);
											messages.add(message);
											groupNameView.setText(getName);
											dialog.dismiss();
										}
									});
									// Each request gets a fresh GUID tag stored in getTags(), so
									// finishWithAnimation can cancel it if the screen closes
									// first.
									String tag = StringUtils.generateGuid();
									getTags().add(tag);
									imClient.renameGroup(GroupDetailsActivity.this, associatedId, getName, parser,
											tag);
								}
							}
						}
					});
					con.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				} else {
					CommonTools.showToast(GroupDetailsActivity.this, "你已被移出群聊！", 2);
				}
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exitGroup();
			}
		});

		gridView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The first touch-down in delete mode leaves that mode and redraws the cells;
				// returning true consumes every event that reaches this listener.
				if (event.getAction() == MotionEvent.ACTION_DOWN && deleteMode) {
					deleteMode = false;
					gridAdapter.notifyDataSetChanged();
				}
				return true;
			}
		});
		// A single chat has exactly one real member, the peer looked up by mobile, and hides
		// rename and exit. If the lookup fails, the method returns before the placeholders and the
		// adapter are set up.
		if (chatType == IMMessage.ChatType.Chat) {
			IMUser user = ImUserHelper.getUserByMobile(associatedId);
			if (user == null) {
				showErrorToast("获取用户信息失败");
				finishWithAnimation();
				return;
			} else {
				members.add(user);
			}
			changeNameLayout.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
		} else {
			changeNameLayout.setVisibility(View.VISIBLE);
			deleteButton.setVisibility(View.VISIBLE);

			// group may be null; exitGroup and getView then treat the current user as the creator.
			group = IMGroupHelper.getGroup(associatedId);
			members = IMGroupHelper.getGroupMembers(associatedId);
			groupNameView.setText(IMGroupHelper.getGroupDisplayName(this, associatedId));
		}
		// Two trailing placeholders for the add and remove buttons
		members.add(null);
		// Example: a group of 3 users gives a size of 5, so the add cell is at index 3, the remove
		// cell at index 4, and the title shows 3.
		members.add(null);
		updateTitle();
		gridAdapter = new GridAdapter(this);
		gridView.setAdapter(gridAdapter);
	}

	private void removeConversation() {
		// Deletes the conversation locally, posts an unread-count change and sets exited so the
		// caller receives exit=true, then closes the screen.
		IMConversationUtils.deleteConversation(IMConversationUtils.getConversationById(conversationId), true);
		notifyUnreadChanged(new UnreadNumChangeEvent());
		exited = true;
		finishWithAnimation();
	}


	private void clearChatHistory() {
		showProgressDialog("正在清空聊天记录...", true);
		// Deletion runs synchronously between showing and dismissing the progress dialog, then the
		// pending messages are dropped because their history is gone.
		IMMessageUtils.deleteConversationMessages(conversationId);
		historyCleared = true;
		messages.clear();
		dismissProgressDialog();
		CommonTools.showToast(GroupDetailsActivity.this, "已清空聊天记录", 1);
	}


	private void exitGroup() {
		CommonTools.showConfirmCancelDialog(this, "删除并退出后，将不再接收此群聊消息", null, null, null, false,
				new Runnable() {
					@Override
					public void run() {
						// If the user is no longer a member, no request is sent and only the local
						// conversation is removed.
						if (!IMGroupHelper.isMemberOfGroup(GroupDetailsActivity.this, BaseApplication.getCurrentUserId(), associatedId)) {
							removeConversation();
							return;
						}
						boolean isGroupCreatorCurrenMobile;
						if (group == null) {
							isGroupCreatorCurrenMobile = true;
						} else {
							isGroupCreatorCurrenMobile = DbEditor.INSTANCE.getString("mobile", "")
									.equals(group.getCreator());
						}
						// The size includes the two placeholders, so more than 3 means at least
						// two real members. Example: with 2 users the size is 4, and the
						// conversation is removed only in the success callback. With 1 user the
						// size is 3, so the request is sent without a parser and the conversation
						// is removed at once.
						if (members.size() > 3) {
							showProgressDialog("正在退出群组...", true);
							NetResultParser parser = new NetResultParser(GroupDetailsActivity.this);
							parser.setSuccessCallback(new SuccessCallback() {
								@Override
								public void doWhenSucc(String retData) {
									removeConversation();
								}
							});
							String tag = StringUtils.generateGuid();
							getTags().add(tag);
							if (isGroupCreatorCurrenMobile) {
								imClient.dismissGroup(GroupDetailsActivity.this, associatedId, parser, tag);
							} else {
								imClient.removeMember(GroupDetailsActivity.this, associatedId,
										BaseApplication.getCurrentUserId(), parser, tag);
							}
						} else {
							String tag = StringUtils.generateGuid();
							getTags().add(tag);
							if (isGroupCreatorCurrenMobile) {
								imClient.dismissGroup(GroupDetailsActivity.this, associatedId, null, tag);
							} else {
								imClient.removeMember(GroupDetailsActivity.this, associatedId,
										BaseApplication.getCurrentUserId(), null, tag);
							}
							// Dropping the tag before removeConversation keeps cancelTag in
							// finishWithAnimation from cancelling the request that was just sent.
							getTags().remove(tag);
							removeConversation();
						}
					}
				}, null);
	}

	private void updateTitle(){
		int count = members.size();
		// A size of 3 means one real entry, so no count is shown. Otherwise the two placeholders
		// are subtracted, so a size of 6 shows "聊天信息(4)".
		if(count==3){
			topBar.setTitle("聊天信息");
		}else{
			count = count-2;
			topBar.setTitle("聊天信息("+count+")");
		}
	}

	@Override
	public void finishWithAnimation() {
		DataInfo dataInfo = new DataInfo();
		// The collected messages travel to the caller inside a DataInfo under the "detail" extra.
		dataInfo.setList(messages);
		Intent data = new Intent();
		data.putExtra("clear", historyCleared);
		data.putExtra("detail", dataInfo);
		data.putExtra("exit", exited);
		setResult(RESULT_OK, data);
		// The result is set before closing, and every tagged request still pending is cancelled so
		// no callback reaches a finished screen.
		OkHttpMgr.getInstance().cancelTag(getTags());
		super.finishWithAnimation();
	}

	@Override
	public void onGroupCreated(IMUserGroup data) {
		// For a matching conversation, the named user is removed from the grid and the title
		// recounted; if that user is the current one, available turns false.
		logDebug("onReceiveRemoveGroupMemberMessage");
		String cvsId = data.getConversationId();
		if (conversationId.equals(cvsId)) {
			members.remove(data.getLinkUser());
			gridAdapter.notifyDataSetChanged();
			updateTitle();
			if(available && data.getLinkUser().getMobile().equals(currentUserMobile)){
				available = false;
			}
		}
	}

	@Override
	public void onGroupDismissed(IMUserGroup data) {
		logDebug("onReceiveAddGroupMembersMessage");
		String cvsId = data.getConversationId();
		if (conversationId.equals(cvsId)) {
			for (IMUser member : data.getLinkMembers()) {
				// Each new member goes in just before the two placeholders. Example: at size 5 the
				// member is inserted at index 3, keeping the nulls last.
				members.add(members.size() - 2, member);
			}
			gridAdapter.notifyDataSetChanged();
			updateTitle();
			// Availability comes back only if the current user, looked up by mobile, is among the
			// added members; contains relies on IMUser equality.
			if(!available){
				IMUser currentUser = ImUserHelper.getUserByMobile(currentUserMobile);
				if(data.getLinkMembers().contains(currentUser)){
					available = true;
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// Request code 1 is the contact picker launched from the add cell, and 5 returns a new
			// group name under RESULT_GROUPNAME; any other code is ignored.
			switch (requestCode) {
				case 1:
					if (data != null) {
						IMUserGroup addInfo = (IMUserGroup) data.getSerializableExtra("addInfo");
						messages.add(addInfo.getMessage());
						for (IMUser member : addInfo.getLinkMembers()) {
							// Each member is inserted ahead of the placeholders, and the grid and
							// title refresh after each insertion.
							members.add(members.size() - 2, member);
							gridAdapter.notifyDataSetChanged();
							updateTitle();
						}
						notifyUnreadChanged(new UnreadNumChangeEvent());
					}
					break;
				case 5:
					if (data != null) {
						String newGroupName = data.getStringExtra("RESULT_GROUPNAME");
						if (!TextUtils.isEmpty(newGroupName)) {
							IMMessage message = IMGroupHelper.renameGroup(associatedId, newGroupName, conversationId, true);
							messages.add(message);
							groupNameView.setText(newGroupName);
						}
					}
			}
		}
	}


	@Override
	public void onGroupUpdated(IMUserGroup data) {
		logDebug("onReceiveRenameGroupMessage");
		String cvsId = data.getConversationId();
		if (conversationId.equals(cvsId)) {
			String name = data.getGroupName();
			groupNameView.setText(name);
		}
	}

	@Override
	public void onGroupMemberAdded(IMUserGroup data) {
		logDebug("onReceiveExitGroupMessage");
		String cvsId = data.getConversationId();
		if (conversationId.equals(cvsId)) {
			// For a matching conversation, the named user is dropped from the grid and the title
			// recounted; availability is left unchanged.
			members.remove(data.getLinkUser());
			gridAdapter.notifyDataSetChanged();
			updateTitle();
		}
	}

	/**
	 * Binds members to grid cells: the last position is the remove cell, the second-last the add
	 * cell, and every other position is a user avatar.
	 */
	private class GridAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;

		private GridAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return members.size();
		}

		@Override
		public Object getItem(int item) {
			return members.get(item);
		}

		@Override
		public long getItemId(int item) {
			return item;
		}

		@Override
		public View getView(final int position, View row, ViewGroup parent) {
			ViewHolder holder;
			if (row == null) {
				// A row is inflated only when none is recycled; its ViewHolder is kept in the row
				// tag for reuse.
				row = inflater.inflate(R.layout.grid, null);
				holder = new ViewHolder();
				holder.avatarView = row.findViewById(R.id.user_avatar);
				holder.nameView = row.findViewById(R.id.user_name);
				holder.deleteIcon = row.findViewById(R.id.badge_delete);
				holder.avatarView.setLocalCache(true,HtmlResZipUtil.imHeadDir);
				row.setTag(holder);
			} else {
				holder = (ViewHolder) row.getTag();
			}
			// Whether the current user created the group is worked out on every bind; a null group
			// counts as yes.
			boolean isGroupCreatorCurrenMobile;
			if (group == null) {
				isGroupCreatorCurrenMobile = true;
			} else {
				isGroupCreatorCurrenMobile = DbEditor.INSTANCE.getString("mobile", "")
						.equals(group.getCreator());
			}
			final IMUser user = members.get(position);
			// The remove cell is shown only to the creator of a known group and only outside
			// delete mode; tapping it enters delete mode.
			if (position == getCount() - 1) {
				holder.nameView.setText("");
				holder.avatarView.setTag("");
				holder.avatarView.setCircularImage(false);
				holder.avatarView.setImageResource(R.drawable.smiley_minus_btn);
				if (group!=null&&isGroupCreatorCurrenMobile) {
					if (deleteMode) {
						row.setVisibility(View.INVISIBLE);
					} else {
						row.setVisibility(View.VISIBLE);
						// The badge is hidden explicitly because a recycled row may still have it
						// visible from a user cell.
						row.findViewById(R.id.badge_delete).setVisibility(View.INVISIBLE);
					}
					holder.avatarView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							deleteMode = true;
							notifyDataSetChanged();
						}
					});
				} else {
					row.setVisibility(View.INVISIBLE);
				}
			} else if (position == getCount() - 2) {
				holder.nameView.setText("");
				holder.avatarView.setTag("");
				holder.avatarView.setCircularImage(false);
				holder.avatarView.setImageResource(R.drawable.smiley_add_btn);
				if (deleteMode) {
					row.setVisibility(View.INVISIBLE);
				} else {
					row.setVisibility(View.VISIBLE);
					row.findViewById(R.id.badge_delete).setVisibility(View.INVISIBLE);
				}
				holder.avatarView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if(available){
							Intent intent;
							// ProjectUtil.isPassing() chooses between the implicit
							// "yum_contacts_pickmain" action and the explicit
							// ContactsPickMainActivity.
							if(ProjectUtil.isPassing()){
								intent = new Intent("yum_contacts_pickmain");
							}else{
								intent = new Intent(GroupDetailsActivity.this, ContactsPickMainActivity.class);
							}
							intent.putExtra("conversationId", conversationId);
							if (chatType == IMMessage.ChatType.GroupChat) {
								intent.putExtra("groupId", associatedId);
							} else {
								intent.putExtra("userId", associatedId);
							}
							startActivityForResult(intent, 1);
						}else{
							CommonTools.showToast(GroupDetailsActivity.this,
									"你已被移出群聊！", 2);
						}
					}
				});
			} else {
				// Marks whether this cell's user is the group creator; with a null group every
				// user counts as creator, so none can be badged or removed.
				boolean isCreator;
				if (group == null) {
					isCreator = true;
				} else {
					isCreator = group.getCreator().equals(user.getMobile());
				}
				final String curUserName = user.getName();
				row.setVisibility(View.VISIBLE);
				holder.nameView.setText(curUserName);
				if (deleteMode&&!isCreator) {
					holder.deleteIcon.setVisibility(View.VISIBLE);
				} else {
					holder.deleteIcon.setVisibility(View.INVISIBLE);
				}
				holder.avatarView.setCircularImage(true);
				holder.avatarView.setPlaceholderText(user.getName(), user.getMobile());
				holder.avatarView.loadUserIcon(user);
				final boolean finalIsSelf = isCreator;
				holder.avatarView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (deleteMode) {
							// Taps on the creator's cell are ignored in delete mode.
							if (finalIsSelf) {
								return;
							}
							showProgress("正在移除联系人");
							NetResultParser parser = new NetResultParser(GroupDetailsActivity.this);
							parser.setSuccessCallback(new SuccessCallback() {
								@Override
								public void doWhenSucc(String retData) {
									// The user captured when this cell was bound is removed.
									members.remove(user);
									// Local membership is updated and a removal message recorded
									// only after the server confirms the removal.
									IMMessage message = IMGroupHelper.removeMember(GroupDetailsActivity.this, associatedId, user.getGuid(), true);
									messages.add(message);
									dismissProgressDialog();
									notifyDataSetChanged();
									updateTitle();
									notifyUnreadChanged(new UnreadNumChangeEvent());
								}
							});
							String tag = StringUtils.generateGuid();
							getTags().add(tag);
							imClient.removeMember(GroupDetailsActivity.this, associatedId, user.getGuid(), parser, tag);
						} else {
							Intent intent = new Intent(GroupDetailsActivity.this, UserInfoActivity.class);
							// Tapping the current user's own avatar opens the profile with NO_SEND
							// instead of passing a mobile number.
							if (user.getMobile().equals(DbEditor.INSTANCE.getString("mobile", ""))) {
								intent.putExtra("NO_SEND", true);
							} else {
								intent.putExtra("mobile", user.getMobile());
							}
							startActivity(intent);
						}
					}
				});
				// Long-press into delete mode is wired only when the current user created a known
				// group.
				if (group!=null && isGroupCreatorCurrenMobile) {
					holder.avatarView.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							if (!deleteMode) {
								deleteMode = true;
								notifyDataSetChanged();
							}
							return true;
						}
					});
				}
			}
			return row;
		}

		/**
		 * Caches the cell's views so recycled rows skip findViewById.
		 */
		private class ViewHolder {
			private CommonImageView avatarView;
			private TextView nameView;
			private ImageView deleteIcon;
		}
	}
}
