/*
 * Lets the user browse departments and their employees from local database tables, search users by
 * name or mobile, and then either open a user's details or return chosen users to the hosting
 * activity as JSON. onActivityCreated builds the views and adapter, then fills the list from a
 * fixed set of initial members or from the database through initData. Department clicks, tab
 * clicks and searches all refill displayedItems in place and refresh the adapter, and currentDept
 * decides which level is loaded. Row clicks act by selectMode: they open a profile, toggle a
 * checkbox in selectedUsers, or finish the activity with one user. The fragment also listens for
 * IM events so a changed user icon shows up in the visible list.
 */
package com.lorsavio.yum.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.component.view.CheckableImageView;
import com.lorsavio.lib.component.view.CommonImageView;
import com.lorsavio.lib.component.view.SearchLayoutView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.im.entity.IMConversation;
import com.lorsavio.lib.im.entity.IMMessage;
import com.lorsavio.lib.im.entity.IMUserGroup;
import com.lorsavio.lib.im.handler.ImMessageHandler;
import com.lorsavio.lib.im.handler.ImMessageListener;
import com.lorsavio.lib.im.ui.activity.BaseIMActivity;
import com.lorsavio.lib.im.ui.activity.UserInfoActivity;
import com.lorsavio.lib.im.ui.fragment.AbstractIMContactsSelectFragment;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.bean.DepartmentInfo;
import com.lorsavio.lib.tool.bean.IMUser;
import com.lorsavio.lib.tool.bean.NotificationsInfo;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.yum.R;
import com.lorsavio.yum.bean.YumAddressBookItemInfo;
import com.lorsavio.yum.bean.YumAddressBookLevel;
import com.lorsavio.yum.bean.YumBaseAddressBookItemInfo;
import com.lorsavio.yum.bean.YumEmpInfo;
import com.lorsavio.yum.view.YumDeptTabView;

import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;
import com.zhy.adapter.recyclerview.base.ItemViewDelegate;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Selection state (selectedUsers, initialMembers, multiSelect, allowEmpty) and activity are
 * inherited, not declared here; the IM listener interface is used only to react to icon changes.
 */
public class YumAddressBookFragment3 extends AbstractIMContactsSelectFragment implements ImMessageListener {
    private MultiItemTypeAdapter<YumBaseAddressBookItemInfo> adapter;
    /**
     * allItems is filled only in initial-members mode and is the source for in-memory filtering;
     * displayedItems is the list object the adapter was built on, so every refresh clears and
     * refills it instead of assigning a new list.
     */
    private List<YumBaseAddressBookItemInfo> allItems, displayedItems;
    private View emptyView;
    SearchLayoutView searchLayout;
    /**
     * Null means the root level, listing root departments only; otherwise the department whose
     * child departments and employees are listed.
     */
    YumAddressBookItemInfo currentDept = null;
    private YumDeptTabView deptTabView;
    /**
     * Defaults to an empty string when nothing is stored. It is used to leave out the user's own
     * entry and to open their own profile in mode 0.
     */
    private String myMobile;
    int selectMode;
    private ImMessageHandler messageHandler;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.yum_activity_address_book, null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Removed again in onDestroy, so no update reaches a destroyed fragment.
        messageHandler = ImMessageHandler.getInstance();
        messageHandler.addListener(this);
        // Read before any load, since every load compares users against it.
        myMobile = DbEditor.INSTANCE.getString("mobile", "");
        allItems = new ArrayList<>();
        displayedItems = new ArrayList<>();
        // The adapter, search box and tab strip must exist before the first load.
        initUI();
        // Only multi-select with a non-empty initial member list skips the database browsing
        // entirely.
        if (hasSelectedUsers()) {
            showInitialMembers();
        } else {
            initData();
        }
    }

    @Override
    public void onDestroy() {
        if (messageHandler != null) {
            messageHandler.removeListener(this);
        }
        super.onDestroy();
    }

    /**
     * Mode 0 browses and opens a user's details, 1 picks chat members, 3 returns the picked users;
     * any other mode returns the one user tapped. Set before the fragment is shown.
     */
    public void setSelectMode(int selectMode) {
        this.selectMode = selectMode;
    }

    private void initUI() {
        // Non-null here because onActivityCreated runs after onCreateView has returned the
        // inflated layout.
        View rootView = getView();
        TopBar topBar = rootView.findViewById(R.id.topBar);
        searchLayout = rootView.findViewById(R.id.searchView);
        deptTabView = rootView.findViewById(R.id.deptTabView);
        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        emptyView = rootView.findViewById(R.id.emptyView);

        topBar.setTitle("通讯录");
        // The confirm button appears only in the two checkbox modes, matching the right-button
        // handling below.
        if (selectMode == 1 || selectMode == 3) {
            topBar.setRightText("确认");
        }
        searchLayout.setHint("请输入人员名称或手机号");
        deptTabView.setFirstData("通讯录");

        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                handleBack();
            }

            @Override
            public void rightBtnClick() {
                // Mode 3 returns the selection directly; mode 1 passes the activity's IM client to
                // the inherited submitSelection, but only when the host is a BaseIMActivity; every
                // other mode ignores the button.
                if (selectMode != 1) {
                    if (selectMode == 3)
                        confirmSelection();
                } else if (activity instanceof BaseIMActivity) {
                    submitSelection(((BaseIMActivity) activity).getImClient());
                }
            }
        });

        searchLayout.setOnSearchListener(new SearchLayoutView.OnSearchListener() {
            @Override
            public void onSearch(String key) {
                // In initial-members mode search filters allItems in memory. Otherwise an empty
                // box reloads the current department level, and any text queries the whole user
                // table regardless of currentDept.
                if (hasSelectedUsers()) {
                    filterItems(key);
                } else if (searchLayout.isContentEmpty()) {
                    loadAddressBook();
                } else {
                    searchEmployees(searchLayout.getContent());
                }
            }
        });

        deptTabView.setListener(new YumDeptTabView.OnItemClickListener() {
            @Override
            public void onItemClick(YumAddressBookItemInfo info, int position) {
                // A tab of level Default goes back to the root list, and any other tab becomes the
                // department to load.
                if (info.getLevel() == YumAddressBookLevel.Default) {
                    currentDept = null;
                } else {
                    currentDept = info;
                }
                initData();
            }
        });

        // Both delegates are registered on this one adapter, and each item picks a layout by
        // isEmpInfo.
        adapter = new MultiItemTypeAdapter<YumBaseAddressBookItemInfo>(activity, displayedItems);
        // Department rows. Its isForViewType is the exact opposite of the employee handler's, so each
        // item matches only one of them.
        adapter.addItemViewDelegate(new ItemViewDelegate<YumBaseAddressBookItemInfo>() {
            @Override
            public void convert(ViewHolder holder, YumBaseAddressBookItemInfo item, int position) {
                convertDept(holder, item, position);
            }

            @Override
            public int getItemViewLayoutId() {
                return R.layout.yum_recycle_item_dept;
            }

            @Override
            public boolean isForViewType(YumBaseAddressBookItemInfo item, int position) {
                return !item.isEmpInfo();
            }
        });
        // Employee rows.
        adapter.addItemViewDelegate(new ItemViewDelegate<YumBaseAddressBookItemInfo>() {
            @Override
            public void convert(ViewHolder holder, YumBaseAddressBookItemInfo item, int position) {
                convertEmployee(holder, item, position);
            }

            @Override
            public int getItemViewLayoutId() {
                return R.layout.user_select_fragment_item;
            }

            @Override
            public boolean isForViewType(YumBaseAddressBookItemInfo item, int position) {
                return item.isEmpInfo();
            }
        });
        recyclerView.setAdapter(adapter);
    }

    /**
     * With initial members (multi-select into an existing group) the list holds only those members,
     * as employees, and search filters them in memory; the department tabs are hidden.
     */
    private void showInitialMembers() {
        // Department navigation makes no sense for a fixed member list, so the tab strip is hidden
        // for good.
        deptTabView.setVisibility(View.GONE);
        allItems.clear();
        for (IMUser user : initialMembers) {
            if (user == null) {
                continue;
            }
            YumEmpInfo emp = new YumEmpInfo();
            emp.setEmpId(user.getGuid());
            emp.setEmpName(user.getName());
            emp.setMobile(user.getMobile());
            emp.setDeptId(user.getDeptGuid());
            emp.setDeptName(user.getDeptName());
            emp.setMainPostName(user.getRole_name());
            emp.setIcon(user.getIcon());
            allItems.add(emp);
        }
        // A null key copies every member into the displayed list.
        filterItems(null);
        emptyView.setVisibility(displayedItems.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean handleBack() {
        if (multiSelect) {
            CommonTools.hideSoftInput(activity);
            initialMembers = null;
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finishWithAnimation();
        } else if (deptTabView.getVisibility() == View.VISIBLE && searchLayout.isContentEmpty()) {
            activity.finishWithAnimation();
        } else if (!searchLayout.isContentEmpty()) {
            CommonTools.hideSoftInput(activity);
            searchLayout.setContent("");
        } else {
            activity.finishWithAnimation();
        }
        return false;
    }

    final void loadAddressBook() {
        displayedItems.clear();
        // 未选部门时只显示根部门
        if (currentDept == null) {
            // Only departments flagged isroot = 1 are listed, sorted by name, and they are marked
            // root without reading the flag.
            List<DepartmentInfo> resultList = DbOperations.queryList(DepartmentInfo.class, "select * from t_auth_dept where isroot = 1 order by name", null);
            for (DepartmentInfo info : resultList) {
                YumAddressBookItemInfo item = new YumAddressBookItemInfo();
                item.setGuid(info.getGuid());
                item.setName(info.getName());
                item.setRoot(true);
                displayedItems.add(item);
            }
        } else {
            // Child departments are added before the department's employees, so departments always
            // precede employees; the divider logic in convertDept depends on this order.
            List<DepartmentInfo> resultList = DbOperations.queryList(DepartmentInfo.class, "select * from t_auth_dept where parent_guid = ? order by name", new String[] { currentDept.getGuid() });
            for (DepartmentInfo info : resultList) {
                YumAddressBookItemInfo item = new YumAddressBookItemInfo();
                item.setGuid(info.getGuid());
                item.setName(info.getName());
                item.setRoot(info.getIsroot() == 1);
                displayedItems.add(item);
            }
            List<IMUser> userList = DbOperations.queryList(IMUser.class, "select * from im_user where deptId = ? order by name", new String[] { currentDept.getGuid() });
            for (IMUser user : userList) {
                YumEmpInfo emp = new YumEmpInfo();
                emp.setEmpId(user.getGuid());
                emp.setEmpName(user.getName());
                emp.setMobile(user.getMobile());
                emp.setDeptId(user.getDeptGuid());
                emp.setDeptName(user.getDeptName());
                emp.setMainPostName(user.getRole_name());
                emp.setIcon(user.getIcon());
                displayedItems.add(emp);
                // When allowEmpty is false, the row for the user's own mobile is removed right
                // after it is added, so the user never appears in the list.
                if (!allowEmpty && myMobile.equals(user.getMobile())) {
                    displayedItems.remove(emp);
                }
            }
        }
        // The empty view reflects the list after self-exclusion, so a department holding only the
        // current user shows as empty.
        if (displayedItems.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Lists matching employees only, with no departments, across all departments. The two LIKE
     * patterns wrap the key in %, so it matches anywhere in the name or mobile. A key of "12"
     * matches any mobile containing "12", and a % or _ in the key acts as a SQL wildcard.
     */
    final void searchEmployees(String key) {
        displayedItems.clear();
        // The key is passed as bound arguments rather than spliced into the SQL text.
        List<IMUser> users = DbOperations.queryList(IMUser.class, "select * from im_user where name like ? or mobile like ? order by name", new String[] { "%" + key + "%", "%" + key + "%" });
        for (IMUser user : users) {
            YumEmpInfo emp = new YumEmpInfo();
            emp.setEmpId(user.getGuid());
            emp.setEmpName(user.getName());
            emp.setMobile(user.getMobile());
            emp.setDeptId(user.getDeptGuid());
            emp.setDeptName(user.getDeptName());
            emp.setMainPostName(user.getRole_name());
            emp.setIcon(user.getIcon());
            displayedItems.add(emp);
            if (!allowEmpty && myMobile.equals(user.getMobile())) {
                displayedItems.remove(emp);
            }
        }
        if (displayedItems.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Called only for items whose isEmpInfo is false, which are assumed to be
     * YumAddressBookItemInfo; the query button is always hidden.
     */
    final void convertDept(ViewHolder holder, YumBaseAddressBookItemInfo item, int pos) {
        final YumAddressBookItemInfo info = (YumAddressBookItemInfo) item;
        TextView deptView = holder.getView(R.id.deptView);
        TextView queryView = holder.getView(R.id.queryBtn);
        View line = holder.getView(R.id.dividerView);
        deptView.setText(info.getName());
        queryView.setVisibility(View.GONE);
        // 仅在最后一个部门与第一个员工之间显示分隔线
        if (pos >= displayedItems.size() - 1) {
            line.setVisibility(View.GONE);
        } else {
            YumBaseAddressBookItemInfo next = displayedItems.get(pos + 1);
            if ((!item.isEmpInfo()) && next.isEmpInfo()) {
                line.setVisibility(View.VISIBLE);
            } else {
                line.setVisibility(View.GONE);
            }
        }
        // Drilling down pushes a tab, makes the department current and reloads through initData,
        // which first clears any search text.
        holder.getConvertView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deptTabView.addTab(info);
                currentDept = info;
                initData();
            }
        });
    }

    final void convertEmployee(ViewHolder holder, YumBaseAddressBookItemInfo item, int pos) {
        YumEmpInfo info = (YumEmpInfo) item;
        CommonImageView imageView = holder.getView(R.id.image);
        TextView nameView = holder.getView(R.id.name);
        TextView lastMsgView = holder.getView(R.id.roleName);
        TextView timeView = holder.getView(R.id.phone);
        CheckableImageView checkbox = holder.getView(R.id.checkbox);

        final String empId = info.getEmpId();
        final String empName = info.getEmpName();
        final String mobile = info.getMobile();
        String mainPostName = info.getMainPostName();
        String deptName = info.getDeptName();
        // This one IMUser serves as the icon source, the key for the initial-member check, and the
        // object stored or returned on click.
        final IMUser fMember = info.initIMUser();

        nameView.setText(empName);
        timeView.setText(mobile);
        timeView.setVisibility(View.VISIBLE);
        // The subtitle reads "department-post", or just the post when the department name is
        // empty.
        if (TextUtils.isEmpty(deptName)) {
            lastMsgView.setText(mainPostName);
        } else {
            lastMsgView.setText(deptName + "-" + mainPostName);
        }

        imageView.setPhone(mobile);
        imageView.setCircularImage(true);
        // The avatar shows the name's last character ("Alice" gives "e"), the whole name if it has
        // one character, or "#" if it has none.
        if (TextUtils.isEmpty(empName)) {
            imageView.setText("#");
        } else {
            int len = empName.length();
            if (len > 1) {
                imageView.setText(empName.substring(len - 1, len));
            } else {
                imageView.setText(empName);
            }
        }
        imageView.loadUserIcon(fMember);

        // Only modes 1 and 3 show checkboxes. Initial members use the always-checked drawable, and
        // others are checked when their mobile is in selectedUsers.
        if (selectMode == 1 || selectMode == 3) {
            checkbox.setVisibility(View.VISIBLE);
            checkbox.setUnCheckedBgDrawableResId(R.drawable.checkbox_normal_1);
            // Membership is tested with contains, so it depends on how IMUser defines equality. A
            // user's selection state is keyed by their mobile in selectedUsers.
            if (initialMembers != null && initialMembers.contains(fMember)) {
                checkbox.setCheckedBgDrawableResId(R.drawable.checkbox_alwayschecked_1);
                checkbox.setChecked(true);
            } else {
                checkbox.setCheckedBgDrawableResId(R.drawable.checkbox_checked_1);
                if (selectedUsers.get(mobile) == null) {
                    checkbox.setChecked(false);
                } else {
                    checkbox.setChecked(true);
                }
            }
        }

        holder.getConvertView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectMode == 1 || selectMode == 3) {
                    // The toggled state is computed first and applied only if the rules below
                    // allow the change.
                    boolean isChecked = !checkbox.isChecked();
                    // Initial members cannot be unchecked; a click just keeps them checked.
                    if (initialMembers != null && initialMembers.contains(fMember)) {
                        checkbox.setChecked(true);
                    } else {
                        // The current user can never be toggled. In mode 1 an attempt to check
                        // them is refused with a toast, and in mode 3 the click does nothing.
                        if (empId != null && empId.equals(BaseApplication.getCurrentUserId())) { //不能同自己聊天
                            if (isChecked && selectMode == 1) {
                                checkbox.setChecked(false);
                                CommonTools.showErrorToast(activity, "您不能同自己聊天！");
                            }
                        } else {
                            if (isChecked) {
                                // The stored user gets an empty icon, like the single-user result
                                // below.
                                fMember.setIcon("");
                                selectedUsers.put(mobile, fMember);
                            } else {
                                selectedUsers.remove(mobile);
                            }
                            checkbox.setChecked(isChecked);
                        }
                    }
                } else if (selectMode == 0) {
                    // Opens the profile, and the boolean flag is true only when the mobile is the
                    // user's own.
                    String mobile = fMember.getMobile();
                    if (myMobile.equals(mobile)) {
                        UserInfoActivity.start(activity, mobile, true, fMember.getName());
                    } else {
                        UserInfoActivity.start(activity, mobile, false, fMember.getName());
                    }
                } else {
                    // Any mode other than 0, 1 or 3 ends the screen with this one user as JSON
                    // under "userinfo".
                    Intent data = new Intent();
                    fMember.setIcon("");
                    data.putExtra("userinfo", JSON.toJSONString(fMember));
                    activity.setResult(Activity.RESULT_OK, data);
                    activity.finishWithAnimation();
                }
            }
        });
    }

    /**
     * True only in multi-select with at least one initial member; it decides both the initial fill
     * and how search behaves.
     */
    final boolean hasSelectedUsers() {
        return multiSelect && initialMembers != null && initialMembers.size() > 0;
    }

    /**
     * The cast relies on allItems holding only employees, as showInitialMembers fills it. A member
     * is matched by name first, then by mobile, so each one is added at most once, and contains is
     * case-sensitive.
     */
    final void filterItems(String key) {
        displayedItems.clear();
        if (TextUtils.isEmpty(key)) {
            displayedItems.addAll(allItems);
        } else {
            for (YumBaseAddressBookItemInfo info : allItems) {
                YumEmpInfo emp = (YumEmpInfo) info;
                String name = emp.getEmpName();
                String mobile = emp.getMobile();
                if (!TextUtils.isEmpty(name) && name.contains(key)) {
                    displayedItems.add(emp);
                } else if (!TextUtils.isEmpty(mobile) && mobile.contains(key)) {
                    displayedItems.add(emp);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * At least one newly checked user is required. The result lists initial members first, then
     * the selected users, as one JSON array under "userinfo".
     */
    final void confirmSelection() {
        if (selectedUsers.isEmpty()) {
            CommonTools.showErrorToast(activity, "请选择用户！");
            return;
        }
        List<IMUser> members;
        if (initialMembers == null) {
            members = new ArrayList<>();
        } else {
            members = new ArrayList<>(initialMembers);
        }
        members.addAll(selectedUsers.values());
        Intent data = new Intent();
        data.putExtra("userinfo", JSON.toJSONString(members));
        activity.setResult(Activity.RESULT_OK, data);
        activity.finishWithAnimation();
    }

    /**
     * With search text present, this method only clears the box and does not reload. The reload
     * comes from the search listener's empty-content branch, if clearing the text triggers it.
     */
    final void initData() {
        if (searchLayout.isContentEmpty()) {
            loadAddressBook();
        } else {
            searchLayout.setContent("");
        }
    }

    /**
     * A user's icon changed: the shown employee with that guid takes the new icon.
     */
    @Override
    public void onNotifyInfo(String userId, String iconUrl) {
        // displayedItems is null until onActivityCreated runs, and an update may arrive before
        // that.
        if (userId == null || displayedItems == null) {
            return;
        }
        // Only the first matching employee is updated, and the adapter is refreshed once.
        for (YumBaseAddressBookItemInfo item : displayedItems) {
            if (item.isEmpInfo() && userId.equals(((YumEmpInfo) item).getEmpId())) {
                ((YumEmpInfo) item).setIcon(iconUrl);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    // The other IM events do not change the address book.
    @Override
    public void onConnectionChanged(boolean state) {}

    @Override
    public void onGroupCreated(IMUserGroup group) {}

    @Override
    public void onGroupInfoChanged(IMUserGroup group) {}

    @Override
    public void onGroupMemberAdded(IMUserGroup group) {}

    @Override
    public void onGroupMemberRemoved(IMUserGroup group) {}

    @Override
    public void onGroupUpdated(IMUserGroup group) {}

    @Override
    public void onReadReceipt(String account, String conversationId, HashSet<String> messageIds) {}

    @Override
    public void onReceiveMessage(IMMessage message) {}

    @Override
    public void onReceiveNotice(NotificationsInfo info) {}

    @Override
    public void onReceiveUnreadMessage(IMConversation conversation) {}

    @Override
    public void onSendResult(String messageId, boolean success) {}

}
