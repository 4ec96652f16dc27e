/*
 * Shows the IM users stored in the local database as a pinyin-sorted list with letter headers and
 * a sidebar index, and lets the user view, @-mention, multi-select or single-select contacts
 * depending on mode. onActivityCreated registers for IM notifications, reads the logged-in mobile,
 * builds the UI, then fills the list either from preselected members or from the database.
 * Searches, avatar updates and every reload mutate the shared contacts list in place and then
 * notify the adapter. Clicks record choices in the inherited selectedUsers map, and the confirm
 * button or a single-select tap hands results back through the host activity's result Intent.
 */
package com.lorsavio.lib.im.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.common.view.Sidebar;
import com.lorsavio.lib.component.view.CheckableImageView;
import com.lorsavio.lib.component.view.CommonImageView;
import com.lorsavio.lib.component.view.SearchLayoutView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.im.R;
import com.lorsavio.lib.im.entity.IMConversation;
import com.lorsavio.lib.im.entity.IMMessage;
import com.lorsavio.lib.im.entity.IMUserGroup;
import com.lorsavio.lib.im.handler.ImMessageHandler;
import com.lorsavio.lib.im.handler.ImMessageListener;
import com.lorsavio.lib.im.ui.activity.BaseIMActivity;
import com.lorsavio.lib.im.ui.activity.UserInfoActivity;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.bean.IMUser;
import com.lorsavio.lib.tool.bean.NotificationsInfo;
import com.lorsavio.lib.tool.database.DbOperations;

import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class AddressBookFragment extends AbstractIMContactsSelectFragment implements ImMessageListener{

    /**
     * Backing list of the adapter; every refresh clears or fills this same instance and then calls
     * notifyDataSetChanged, so it must not be reassigned.
     */
    private List<IMUser> contacts = new ArrayList<>();
    private String currentMobile;
    private int mode;//0 为查看，1为@，3为多选，其他为单选返回
    private YumContactlistAdapter adapter;
    /**
     * Sorted copy of the preselected members, filled only by showSortedContacts;
     * filterLocalContacts rebuilds contacts from it so searches never touch the database in that
     * case.
     */
    private List<IMUser> allContacts = new ArrayList<>();
    private SearchLayoutView searchView;
    private View emptyView;
    private ImMessageHandler messageHandler;
    private OnItemSelectedListener itemSelectedListener;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        messageHandler = ImMessageHandler.getInstance();
        // Paired with removeListener in onDestroy so the singleton handler does not keep calling a
        // destroyed fragment.
        messageHandler.addListener(this);
        // Falls back to an empty string so the equals checks that drop the logged-in user never
        // see null.
        currentMobile = DbEditor.INSTANCE.getString("mobile","");
        initUI();
        // When multi-select starts with preselected members, only those members are listed and the
        // full user table is never loaded.
        if(hasPreselectedUsers()){
            showSortedContacts();
        }else{
            initData();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The returned view is what getView() yields in initUI, which runs later in
        // onActivityCreated.
        View rootView = inflater.inflate(R.layout.fragment_address_book,null);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Guards the case where the fragment is destroyed before onActivityCreated assigned the
        // handler.
        if (messageHandler!=null){
            messageHandler.removeListener(this);
        }
        super.onDestroy();
    }

    /**
     * Must be called before onActivityCreated, because initUI configures the top bar from mode
     * once, while item binding and clicks read it again on every bind.
     */
    public void setType(int type){
        this.mode = type;
    }

    /**
     * Adds section indexing so the sidebar can jump between header letters; getSections rebuilds
     * both maps and must run before either lookup method is used.
     */
    private  class YumContactlistAdapter extends CommonAdapter<IMUser> implements SectionIndexer {
        private SparseIntArray positionOfSection;
        private SparseIntArray sectionOfPosition;
        private List<String> list;

        public YumContactlistAdapter(Context context, int layoutId, List<IMUser> datas) {
            super(context, layoutId, datas);
        }

        @Override
        protected void convert(ViewHolder holder, IMUser Friend, int position) {
            bindContactItem(holder,Friend,position);
        }

        @Override
        public int getPositionForSection(int section) {
            // SparseIntArray.get returns 0 for an unknown key, so an unknown section jumps to the
            // top of the list.
            return positionOfSection.get(section);
        }

        @Override
        public int getSectionForPosition(int position) {
            return sectionOfPosition.get(position);
        }

        @Override
        public Object[] getSections() {
            // Index 0 is always the "↑" entry mapped to position 0, so the sections start one
            // entry ahead of the first letter.
            positionOfSection = new SparseIntArray();
            sectionOfPosition = new SparseIntArray();
            list = new ArrayList<>();
            list.add("↑");
            positionOfSection.put(0, 0); // 加header
            sectionOfPosition.put(0, 0);
            int count = getCount();
            String hederStr="";
            // Example with headers A, A, B: sections become ↑, A, B, positionOfSection is {0:0,
            // 1:0, 2:2} and sectionOfPosition is {0:1, 1:1, 2:2}, overwriting the initial 0 to 0
            // entry.
            for(int i = 0; i < count; i++) {
                hederStr = getItem(i).getHeader();
                String preLetter=list.get(list.size() - 1);
                // A new section opens only when the header differs from the last section added;
                // after a null section the check fails, so a run of null headers collapses into
                // one entry.
                if(preLetter!=null && !preLetter .equals(hederStr)) {
                    list.add(hederStr);
                    positionOfSection.put(list.size() - 1,i);
                }
                sectionOfPosition.put(i, list.size() - 1);
            }
            return list.toArray(new String[list.size()]);
        }
    }

    private void searchRemoteUsers(String content) {
        this.contacts.clear();
        // Matches the text anywhere in name or mobile via LIKE; characters such as % or _ in the
        // input act as SQL wildcards, and results arrive already ordered by full_pinyin.
        List<IMUser> list = DbOperations.queryList(IMUser.class,"select * from im_user where name like ? or mobile like ? order by full_pinyin", new String[]{"%" + content + "%","%" + content + "%" });
        for (IMUser contact : list) {
            contacts.add(contact);
            // 去除当前登录用户
            if(!allowEmpty) {
                if (currentMobile.equals(contact.getMobile())) {
                    contacts.remove(contact);
                }
            }
        }

        // Shows the empty placeholder only when the filtered list has no rows.
        if (contacts.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
    }

    private void showSortedContacts(){
        for (IMUser contact : initialMembers) {
            allContacts.add(contact);
            // 去除当前登录用户
            if(!allowEmpty) {
                if (currentMobile.equals(contact.getMobile())) {
                    allContacts.remove(contact);
                }
            }
        }
        // Nulls are compared as empty strings, so users without pinyin sort first: null, "an",
        // "li" orders as null, "an", "li".
        Collections.sort(allContacts, new Comparator<IMUser>() {
            @Override
            public int compare(IMUser o1, IMUser o2) {
                String s1 = o1.getFull_pinyin();
                String s2 = o2.getFull_pinyin();
                if(s1==null){
                    s1="";
                }
                if(s2==null){
                    s2="";
                }
                return s1.compareTo(s2);
            }
        });
        this.contacts.addAll(allContacts);
        adapter.notifyDataSetChanged();
    }

    private boolean hasPreselectedUsers(){
        // Preselection counts only in multi-select mode with at least one member.
        return multiSelect && initialMembers != null && initialMembers.size() > 0;
    }

    private void returnSelectedUsers(){
        // At least one newly picked user is required; preselected members alone do not satisfy
        // this.
        if(selectedUsers.isEmpty()){
            CommonTools.showErrorToast(activity,"请选择用户！");
            return ;
        }
        // The result lists the preselected members followed by the new picks; two preselected plus
        // one picked gives a three-element JSON array under "userinfo".
        List<IMUser> resultUsers  = initialMembers == null ? new ArrayList<IMUser>() : new ArrayList<>(initialMembers);
        resultUsers.addAll(selectedUsers.values());
        Intent data = new Intent();
        data.putExtra("userinfo", JSON.toJSONString(resultUsers));
        activity.setResult(BaseActivity.RESULT_OK, data);
        activity.finishWithAnimation();
    }

    private void loadAllUsers(){
        contacts.clear();
        // Reloads the whole im_user table in pinyin order, dropping the logged-in user under the
        // same allowEmpty rule as searches.
        List<IMUser> users = DbOperations.queryList(IMUser.class, "select * from im_user order by full_pinyin", null);
        for (IMUser contact : users) {
            contacts.add(contact);
            // 去除当前登录用户
            if(!allowEmpty) {
                if (currentMobile.equals(contact.getMobile())) {
                    contacts.remove(contact);
                }
            }
        }
        if (contacts.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
    }

    private void filterLocalContacts(String keyword) {
        contacts.clear();
        // An empty keyword restores the full preselected list.
        if (TextUtils.isEmpty(keyword)) {
            contacts.addAll(allContacts);
        } else {
            for (IMUser user : allContacts) {
                String name = user.getName();
                String mobile = user.getMobile();
                // Case-sensitive substring test on name first, then mobile; the else branch keeps
                // a user matching both fields from being added twice.
                if (!TextUtils.isEmpty(name) && name.contains(keyword)) {
                    contacts.add(user);
                } else if (!TextUtils.isEmpty(mobile) && mobile.contains(keyword)) {
                    contacts.add(user);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // 本地查询IM用户
        if(searchView.isContentEmpty()) {
            // Loads directly only when the search box is empty; otherwise only the box is cleared
            // here and the list is not reloaded.
            loadAllUsers();
        }else{
            searchView.setContent("");
        }
    }

    /**
     * 初始化UI控件
     */
    private void initUI(){
        // Not null here because onCreateView has already returned the inflated layout.
        View rootView = getView();
        TopBar topBar = rootView.findViewById(R.id.topBar);
        searchView = rootView.findViewById(R.id.searchView);
        ListView listview = rootView.findViewById(R.id.listview);
        Sidebar sidebar = rootView.findViewById(R.id.sidebar);
        emptyView = rootView.findViewById(R.id.emptyView);

        // 设置为ListView的适配器
        adapter = new YumContactlistAdapter(activity, R.layout.user_select_fragment_item, contacts);
        listview.setAdapter(adapter);
        sidebar.setListView(listview);

        // In view mode the back button is hidden and no top-bar listener is installed at all.
        if(mode ==0){//查看模式
            topBar.setLeftVisible(false);
        }else{
            // Only @ and multi-select modes show a confirm button; in single-select mode the
            // right-button branch below does nothing.
            if(mode==1||mode==3){//返回选中的用户信息
                topBar.setRightText("确认");
            }

            topBar.setTopBarClickListener(new TopBarClickListener() {
                @Override
                public void leftBtnClick() {
                    activity.finishWithAnimation();
                }
                @Override
                public void rightBtnClick() {
                    // In @ mode the selection is submitted only when the host is a BaseIMActivity
                    // that can supply the IM client; otherwise the click is ignored.
                    if(mode==1&&activity instanceof BaseIMActivity){// add at
                        submitSelection(((BaseIMActivity)activity).getImClient());
                    }else if(mode==3){
                        returnSelectedUsers();// 多选
                    }
                }
            });
        }

        // 搜索栏控件
        searchView.setHint("请输入人员名称或手机号");
        searchView.setOnSearchListener(new SearchLayoutView.OnSearchListener() {
            @Override
            public void onSearch(String content) {
                // With preselected members, searches filter the in-memory list; otherwise an empty
                // box reloads all users and any other text queries the database with the box's
                // current text.
                if(hasPreselectedUsers()){
                    filterLocalContacts(content);
                }else if(searchView.isContentEmpty()) {// 进行本地数据库查询
                    loadAllUsers();
                } else {
                    searchRemoteUsers(searchView.getContent());
                }
            }
        });

    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener)
    {
        itemSelectedListener = listener;
    }
    /**
     * 接收到头像变化通知
     *
     * @param userId  用户ID
     * @param iconUrl 用户头像的地址
     */
    @Override
    public void onNotifyInfo(String userId, String iconUrl) {
        // Avatar updates without a user id are ignored.
        if (userId == null) {
            return;
        }
        // Iterates a copy and stops after the first user whose guid matches, updating only that
        // row's icon before redrawing.
        for (IMUser user : new ArrayList<>(contacts)) {
            if (userId.equals(user.getGuid())) {
                user.setIcon(iconUrl);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    public boolean canSelectMultiple() {
        // Always reports that multiple selection is not supported.
        return false;
    }

    /**
     * 接收消息 忽略
     */
    @Override
    public void onReceiveMessage(IMMessage message) {}

    /**
     * The remaining listener callbacks are intentionally empty; only avatar changes affect this
     * list.
     */
    @Override
    public void onGroupCreated(IMUserGroup group){}

    @Override
    public void onConnectionChanged(boolean state) {}

    @Override
    public void onSendResult(String id, boolean success) {

    }

    @Override
    public void onReceiveUnreadMessage(IMConversation conversation) {

    }

    @Override
    public void onReadReceipt(String operator, String readUpTo, HashSet<String> readIds) {}

    @Override
    public void onGroupMemberAdded(IMUserGroup userGroup) {

    }

    @Override
    public void onGroupMemberRemoved(IMUserGroup userGroup) {

    }

    @Override
    public void onGroupUpdated(IMUserGroup userGroup) {

    }

    @Override
    public void onGroupInfoChanged(IMUserGroup userGroup) {

    }

    /**
     * 接收通知
     *
     * @param notification 通知
     */
    @Override
    public void onReceiveNotice(NotificationsInfo notification) {

    }

    /**
     * Single-select callback; when a listener is set, a tap delivers the user to it instead of
     * finishing the activity.
     */
    public interface OnItemSelectedListener{
        void onItemSelected(IMUser user);
    }

    private void bindContactItem(ViewHolder holder, final IMUser Friend, final int position) {
        TextView header = (TextView) holder.getView(R.id.header);
        CommonImageView image = (CommonImageView) holder.getView(R.id.image);
        TextView name = (TextView) holder.getView(R.id.name);
        TextView phone = (TextView) holder.getView(R.id.phone);
        TextView roleName = (TextView) holder.getView(R.id.roleName);
        CheckableImageView checkbox = (CheckableImageView) holder.getView(R.id.checkbox);

        final String userId = Friend.getGuid();
        final String friendName = Friend.getName();
        final String friendMobile = Friend.getMobile();
        String roleNameStr = Friend.getRole_name();
        String deptName = Friend.getDeptName();
        String headerStr = Friend.getHeader();
        // A header shows only on row 0 or when it differs from the previous row's header, so A, A,
        // B shows headers on rows 0 and 2; a null header stays hidden after row 0.
        if(position!=0 && (headerStr==null ||headerStr.equals(contacts.get(position-1).getHeader()))){
            header.setVisibility(View.GONE);
        }else{
            if("".equals(headerStr)){
                header.setVisibility(View.GONE);
            }else {
                header.setVisibility(View.VISIBLE);
                header.setText(headerStr);
            }
        }
        name.setText(friendName);
        phone.setText(friendMobile);
        phone.setVisibility(View.VISIBLE);

        if(TextUtils.isEmpty(deptName)){
            roleName.setText(roleNameStr);
        }else{
            // With department "D" and role "R" the line reads "D-R"; without a department only the
            // role is shown.
            roleName.setText(deptName+"-"+roleNameStr);
        }

        image.setPhone(friendMobile);
        image.setCircularImage(true);
        if(TextUtils.isEmpty(friendName)) {
            image.setText("#");
        } else {
            // The avatar placeholder is the name's last character, so "abc" gives "c", and an
            // empty name gives "#".
            int length = friendName.length();
            if(length>1) {
                image.setText(friendName.substring(length - 1, length));
            } else {
                image.setText(friendName);
            }
        }
        image.loadUserIcon(Friend);

        if(mode==1){//@模式
            checkbox.setVisibility(View.VISIBLE);
            checkbox.setUnCheckedBgDrawableResId(R.drawable.checkbox_normal_1);
            // In @ mode preselected members get the always-checked drawable and stay checked;
            // others are checked only if present in selectedUsers.
            if(initialMembers != null && initialMembers.contains(Friend))
            {
                checkbox.setCheckedBgDrawableResId(R.drawable.checkbox_alwayschecked_1);
                checkbox.setChecked(true);
            }
            else
            {
                checkbox.setCheckedBgDrawableResId(R.drawable.checkbox_checked_1);
                // Selection is keyed by mobile, so users sharing a mobile also share a checked
                // state.
                IMUser u = selectedUsers.get(friendMobile);
                if(u == null)
                {
                    checkbox.setChecked(false);
                }
                else
                {
                    checkbox.setChecked(true);
                }
            }

        }else if(mode==3){
            // Multi-select only syncs the checked state; the drawables and visibility are left as
            // the layout defines them.
            checkbox.setChecked(selectedUsers.get(friendMobile) != null);
        }

        holder.getConvertView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mode==1||mode==3){//@模式
                    // The state the box would change to if this click is accepted.
                    boolean checked = !checkbox.isChecked();

                    // Preselected members cannot be deselected; the click re-checks the box and
                    // stops.
                    if(initialMembers.contains(Friend))
                    {
                        checkbox.setChecked(true);
                        return;
                    }
                    // Clicking the logged-in user never changes selectedUsers; in @ mode an
                    // attempt to check them is reverted with a toast.
                    if(userId != null && userId.equals(BaseApplication.getCurrentUserId()))
                    {
                        if(checked && mode==1) //选中状态下不允许选自己
                        {
                            checkbox.setChecked(false);
                            CommonTools.showErrorToast(activity,"您不能同自己聊天！");
                        }
                    }
                    else
                    {
                        if (checked) {
                            // Clears the icon on the same IMUser instance that the list displays
                            // before storing it in the selection.
                            Friend.setIcon("");
                            selectedUsers.put(friendMobile, Friend);
                        } else {
                            selectedUsers.remove(friendMobile);
                        }
                        checkbox.setChecked(checked);
                    }
                }else if(mode==0){
                    String mobile = Friend.getMobile();
                    // Opens the user info screen, passing true when the tapped user is the
                    // logged-in user.
                    if(currentMobile.equals(mobile)){
                        UserInfoActivity.start(activity,mobile,true,Friend.getName());
                    }else{
                        // 联系人的详细信息界面
                       UserInfoActivity.start(activity,mobile,false,Friend.getName());
                    }
                }else{
                    // Any other mode returns the single tapped user as JSON under "userinfo"; the
                    // result is set before the optional listener runs.
                    Intent data = new Intent();
                    Friend.setIcon("");
                    data.putExtra("userinfo", JSON.toJSONString(Friend));
                    activity.setResult(BaseActivity.RESULT_OK, data);
                    if(itemSelectedListener != null)
                    {
                        itemSelectedListener.onItemSelected(Friend);
                    }
                    else
                    {
                        activity.finishWithAnimation();
                    }
                }
            }
        });
    }
}
