/*
 * Shows a horizontal strip of selected approvers for a workflow form. Users are held in userList.
 * HorizontalListViewAdapter shows one cell per user and, while canUpdate is true, a trailing add
 * cell that starts a user picker with requestCode. The host activity must forward its results to
 * handleActivityResult, which parses the returned JSON into an IMUser and appends it; tapping a
 * user cell asks to remove that user. The list can be cached in DbEditor and reloaded through the
 * button, and it is kept across view state saving through CommonSavedState.
 */
package com.lorsavio.workflow.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.common.activity.CommonUserSelectActivity;
import com.lorsavio.lib.component.view.CommonImageView;
import com.lorsavio.lib.tool.bean.CommonSavedState;
import com.lorsavio.lib.tool.bean.IMUser;
import com.lorsavio.lib.tool.util.ProjectUtil;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.StringUtils;
import com.lorsavio.workflow.R;
import com.lorsavio.workflow.activity.UserSelectActivity;

import java.util.ArrayList;
import java.util.List;

public class UserOperateView extends LinearLayout {
    private Context context;
    private HorizontalListView listView;
    private TextView labelView;
    private TextView btnView;
    private HorizontalListViewAdapter adapter;
    /**
     * When true, the adapter adds the trailing add cell and cells respond to taps; when false, the
     * strip is read-only.
     */
    private boolean canUpdate = true;
    private List<IMUser> userList = new ArrayList<>();
    /**
     * Request code for the picker activity. It must be set through setData before the add cell is
     * tapped, because it is unboxed when the picker starts and when results are matched.
     */
    private Integer requestCode;
    /**
     * The add cell hides once the user count equals this value exactly; the default of 0 hides it
     * while the list is empty.
     */
    private int maxImgCount = 0; //最大审批人个数
    /**
     * A returned user whose guid equals this value is refused.
     */
    private String selfUserId;
    /**
     * Null, empty or ALL opens CommonUserSelectActivity; any other value is passed to
     * UserSelectActivity as EXTRA_TYPE. It is ignored when ProjectUtil.isPassing() is true.
     */
    private String selectType;
    /**
     * Read only when ProjectUtil.isPassing() is true: it picks EXTRA_TYPE 3 or 2 for the picker,
     * and while it is set, handleActivityResult adds nothing.
     */
    private boolean multiSelect;//是否多选

    private class HorizontalListViewAdapter extends BaseAdapter {
        private Context context;

        public HorizontalListViewAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            if (canUpdate) {
                // The extra slot is the add cell, always in the last position; for example, 2
                // users give a count of 3, with the add cell at position 2.
                return userList.size() + 1;
            }
            return userList.size();
        }

        @Override
        public Object getItem(int position) {
            return userList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_user_operate, null);
                holder = new ViewHolder();

                holder.headImage = convertView.findViewById(R.id.head_image);
                holder.headName = convertView.findViewById(R.id.head_name);
                holder.jiantou = convertView.findViewById(R.id.jiantou);
                holder.headImage.setCircularImage(true);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (canUpdate && (position == getCount() - 1)) {
                holder.headImage.setImageResource(R.drawable.selector_add_user);
                holder.headName.setText("添加");
                holder.jiantou.setVisibility(View.GONE);

                // For example, with a limit of 3 and 3 users, the add cell sits at position 3 and
                // is hidden.
                if(position == maxImgCount){
                    convertView.setVisibility(View.GONE);
                }else{
                    convertView.setVisibility(View.VISIBLE);
                }
            } else {
                // A recycled add cell may have been hidden at the limit.
                convertView.setVisibility(View.VISIBLE);
                IMUser user = userList.get(position);
                holder.headImage.setPlaceholderText(user.getName(), user.getMobile());
                holder.headImage.loadUrl(null);
                holder.headName.setText(user.getName());

                // A user cell is last only when canUpdate is false, since otherwise the add cell
                // is last. So jiantou is hidden on the final user of a read-only strip and shown
                // on every user while editing.
                if (position == getCount() - 1) {
                    holder.jiantou.setVisibility(GONE);
                } else {
                    holder.jiantou.setVisibility(VISIBLE);
                }
            }

            // The listener is reattached on every bind, so its captured position matches the
            // cell's current position after recycling.
            holder.headImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!canUpdate) {
                        return;
                    }

                    // This is the add cell: it starts a picker unless the limit is reached, in
                    // which case it shows a toast naming maxImgCount.
                    if (position == getCount() - 1) {
                        if(position != maxImgCount){
                            // There are three routes. With ProjectUtil.isPassing(), an implicit
                            // intent is sent with EXTRA_TYPE 3 for multiSelect or 2 otherwise;
                            // without it, CommonUserSelectActivity or UserSelectActivity opens,
                            // depending on selectType. The context must be an Activity for these
                            // casts.
                            if (ProjectUtil.isPassing()) {
                                Intent intent = new Intent("yum_contacts_pickmain");
                                if(multiSelect){
                                    intent.putExtra("EXTRA_TYPE",3);
                                }else{
                                    intent.putExtra("EXTRA_TYPE",2);
                                }
                                ((Activity)context).startActivityForResult(intent,requestCode);
                            } else if (TextUtils.isEmpty(selectType) || "ALL".equals(selectType)) {
                                CommonUserSelectActivity.start((Activity) context, requestCode);
                            } else {
                                Intent intent = new Intent(context, UserSelectActivity.class);
                                intent.putExtra("EXTRA_TYPE", selectType);
                                ((Activity) context).startActivityForResult(intent, requestCode);
                            }

                        }else{
                            CommonTools.showInfoToast(context,"最多选取"+maxImgCount+"个审批人员");
                        }

                    } else {
                        // Any other cell is a user. Removal happens only after the dialog is
                        // confirmed, and it uses the position bound when this listener was set.
                        CommonTools.showConfirmCancelDialog(context, "提示", "确认删除该审批人员吗？", "确定", "取消",
                                false, new Runnable() {

                                    @Override
                                    public void run() {
                                        removeUser(position);
                                    }
                                }, null);
                    }
                }
            });

            return convertView;
        }

        private class ViewHolder {
            CommonImageView headImage;
            TextView headName;
            ImageView jiantou;
        }
    }

    private void initView() {
        LayoutInflater.from(context).inflate(R.layout.layout_user_operate, this);
        labelView = findViewById(R.id.head_image_view_label);
        listView = findViewById(R.id.horizontalListView);
        btnView = findViewById(R.id.btn);
        // Replaces the current users with the list last written by cacheUsers.
        btnView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                loadCachedUsers();
            }
        });
    }

    private void loadCachedUsers() {
        // Shares its key with cacheUsers; a missing, empty or empty-array cache leaves the current
        // users untouched.
        String jsonStr = DbEditor.INSTANCE.getString("UserOperateView_cacheKey_empList", null);
        if (!TextUtils.isEmpty(jsonStr)) {
            List<IMUser> cachelist = JSON.parseArray(jsonStr, IMUser.class);
            if (cachelist != null && !cachelist.isEmpty()) {
                // setUserList needs the adapter to exist already, so this assumes refreshAdapter
                // has run, for example through setData.
                setUserList(cachelist);
            }
        }
    }

    public UserOperateView(Context context) {
        this(context, null);
    }

    public UserOperateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    /**
     * Removes by index, so the positions after it shift down by one before the adapter redraws.
     */
    private void removeUser(int position) {
        userList.remove(position);
        refreshAdapter();
    }

    private void addUserFromJson(String result) {
        IMUser user = JSON.parseObject(result, IMUser.class);
        if (user != null) {
            // Duplicates are found with contains, which relies on IMUser.equals. A duplicate, or a
            // guid equal to selfUserId, shows an error toast and is not added.
            if (userList.contains(user)) {
                CommonTools.showErrorToast(context, "不能重复选择！");
            } else if (selfUserId != null && selfUserId.equals(user.getGuid())) {
                CommonTools.showErrorToast(context, "不能选择自己！");
            } else {
                userList.add(user);
                // Assumes the adapter already exists; maxImgCount is checked only at the add cell,
                // not here.
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 获取使用ID逗号分隔的审批人员的userid信息
     *
     * @return 当userList为空时,返回""
     */
    public String getAllUserId() {
        if (isUserListEmpty()) {
            return "";
        }

        StringBuilder userIds = new StringBuilder();
        for (IMUser user : userList) {
            userIds.append(user.getGuid()).append(",");
        }
        // Drops the trailing comma; for example, guids a and b build "a,b," and return "a,b". The
        // empty check above keeps this from running on an empty builder.
        userIds.deleteCharAt(userIds.length() - 1);
        return userIds.toString();
    }

    /**
     * 获取使用逗号分隔的审批人员的"ID|姓名"信息
     *
     * @return 当userList为空时,返回""
     */
    public String getAllUserIdName() {
        if (isUserListEmpty()) {
            return "";
        }

        StringBuilder userIdNames = new StringBuilder();
        for (IMUser user : userList) {
            // Each entry is guid|name, so two users give "g1|n1,g2|n2".
            userIdNames.append(user.getGuid() + "|" + user.getName()).append(",");
        }
        userIdNames.deleteCharAt(userIdNames.length() - 1);

        return userIdNames.toString();
    }

    /**
     * 获取审批人员的信息列表
     */
    public List<IMUser> getAllUserInfoList() {
        // Returns the live list, not a copy; changes made through it are not shown until
        // refreshAdapter is called.
        return userList;
    }

    /**
     * 获取使用逗号分隔的审批人员的mobile信息
     *
     * @return 当userList为空时,返回""
     */
    public String getAllUserMobile() {
        if (isUserListEmpty()) {
            return "";
        }

        StringBuilder userMobiles = new StringBuilder();
        for (IMUser user : userList) {
            // A null mobile appears as the text null, since StringBuilder appends it that way.
            userMobiles.append(user.getMobile()).append(",");
        }
        userMobiles.deleteCharAt(userMobiles.length() - 1);
        return userMobiles.toString();
    }

    /**
     * 获取使用逗号分隔的审批人员的名称信息
     *
     * @return 当userList为空时,返回""
     */
    public String getAllUserName() {
        if (isUserListEmpty()) {
            return "";
        }

        StringBuilder names = new StringBuilder();
        for (IMUser user : userList) {
            names.append(user.getName()).append(",");
        }
        names.deleteCharAt(names.length() - 1);
        return names.toString();
    }

    public int getViewId() {
        return requestCode;
    }

    /**
     * 添加到处理activity返回数据的方法里面
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results that carry data and match this view's requestCode are handled, so several
        // of these views can share one activity's result callback.
        if (data != null && requestCode == this.requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                if(ProjectUtil.isPassing()){
                    String userInfo = data.getStringExtra("userinfo");
                    if(!TextUtils.isEmpty(userInfo)){
                        // With ProjectUtil.isPassing(), a multi-select result is not added; only
                        // single-select results are parsed.
                        if(!multiSelect){
                            addUserFromJson(userInfo);
                        }
                    }
                }else{
                    String json = data.getStringExtra("userinfo");
                    if(!TextUtils.isEmpty(json)){
                        addUserFromJson(json);
                    }
                }
            }
        }
    }

    public boolean isUserListEmpty() {
        return userList == null || userList.size() == 0;
    }

    /**
     * 刷新adapter
     */
    public void refreshAdapter() {
        // The first call creates and attaches the adapter, and later calls only redraw; methods
        // that use adapter directly depend on this having run.
        if (adapter == null) {//创建adapter
            adapter = new HorizontalListViewAdapter(context);
            listView.setAdapter(adapter);
        } else {//更新
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        DebugLog.logInfo("UserOperateView", "onRestoreInstanceState");
        CommonSavedState ss = (CommonSavedState) state;
        // The parent's own state is unwrapped from CommonSavedState before the user list is
        // restored.
        super.onRestoreInstanceState(ss.getSuperState());
        restoreUserList(ss);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        DebugLog.logInfo("UserOperateView", "onSaveInstanceState");
        Parcelable superState = super.onSaveInstanceState();
        CommonSavedState ss = new CommonSavedState(superState);
        saveUserList(ss);
        return ss;
    }

    public void restoreUserList(CommonSavedState ss) {
        // Replaces the userList reference with the value stored under the key userList.
        userList = (List<IMUser>) ss.getValue("userList");
        int size = userList.size();
        refreshAdapter();
    }

    public void saveUserList(CommonSavedState ss) {
        // Stored under the key "userList", which restoreUserList reads back.
        ss.putValue("userList", userList);
    }

    public void cacheUsers() {
        // An empty list is not written, so an earlier cached list is kept.
        if (userList.isEmpty()) {
            return;
        }
        String json = JSON.toJSONString(userList);
        DbEditor.INSTANCE.putPromptly("UserOperateView_cacheKey_empList", json);
    }

    /**
     * @param canVisible 设置常用按钮是否可见
     */
    public void setBtnVisible(boolean canVisible) {
        if (canVisible) {
            btnView.setVisibility(VISIBLE);
        } else {
            btnView.setVisibility(GONE);
        }
    }

    /**
     * 设置是否可以更新用户数据
     */
    public void setCanUpdate(boolean canUpdate) {
        this.canUpdate = canUpdate;
        refreshAdapter();
    }

    /**
     * Sets the picker request code, clears the users and creates the adapter on first use; call it
     * before the other data methods.
     */
    public void setData(int requestCode) {
        DebugLog.logInfo("UserOperateView", "setData");
        this.requestCode = requestCode;
        userList.clear();
        refreshAdapter();
    }

    /**
     * 设置显示信息
     */
    public void setLabelInfo(String content) {
        // Empty content leaves the label as it was; it does not hide it.
        if (!StringUtils.isEmpty(content)) {
            labelView.setVisibility(View.VISIBLE);
            labelView.setText(content);
        }
    }

    /**
     * Refreshes the cells, so the add cell shows or hides by the new limit.
     */
    public void setMaxImgCount(int maxImgCount){
        this.maxImgCount = maxImgCount;
        refreshAdapter();
    }

    public void setSelectType(String selectType) {
        this.selectType = selectType;
    }

    public void setSelfUserId(String selfUserId) {
        this.selfUserId = selfUserId;
    }

    /**
     * Copies the given users into the existing list, and null just clears it; the adapter must
     * already have been created by refreshAdapter.
     */
    public void setUserList(List<IMUser> users) {
        userList.clear();
        if (users != null) {
            userList.addAll(users);
        }
        adapter.notifyDataSetChanged();
    }

}
