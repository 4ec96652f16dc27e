/*
 * Shows a department's users, passed in through a static list by launch, as a searchable checklist
 * and returns the mobile numbers of the checked users. launch stores the list and starts the
 * screen for a result. onCreate reads the department, initViews builds the list and its adapter,
 * and loadUsers copies the source users into the lists and marks users flagged selected as
 * checked. Row clicks add or remove map entries keyed by mobile, and confirmSelection sends the
 * keys back as RESULT_DATA. The static list is released whenever the screen finishes.
 */
package com.lorsavio.lib.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.lib.common.R;
import com.lorsavio.lib.component.view.CheckableImageView;
import com.lorsavio.lib.component.view.CommonImageView;
import com.lorsavio.lib.component.view.SearchLayoutView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.bean.DepartmentInfo;
import com.lorsavio.lib.tool.bean.IMUser;

import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DeptUserMultiSelectActivity extends BaseActivity {
    /**
     * Set by launch before the activity starts. finishWithAnimation and a finishing onDestroy both
     * clear this list in place, which also empties the caller's list, because the reference is
     * shared.
     */
    static private List<IMUser> sourceUsers;
    /**
     * Backs the adapter and is refilled in place by loadUsers and filterUsers; allUsers keeps the
     * full set that every search starts from.
     */
    private List<IMUser> displayUsers = new ArrayList<>();
    private List<IMUser> allUsers = new ArrayList<>();
    /**
     * Created in initViews; loadUsers and filterUsers call notifyDataSetChanged on it, so both
     * need initViews to have run first.
     */
    private CommonAdapter<IMUser> userAdapter;
    private DepartmentInfo department;
    /**
     * Holds the current selection keyed by mobile number, so two users sharing a mobile count as
     * one entry and the later one wins; its keys are exactly what confirmSelection returns.
     */
    private HashMap<String, IMUser> selectedUsersByMobile = new HashMap<>();

    /**
     * An empty selection shows a toast and leaves the screen open. Otherwise the mobiles go back
     * under RESULT_DATA in HashMap key order, not list order, and the screen closes through
     * finishWithAnimation, which also releases the shared list.
     */
    private void confirmSelection() {
        if (selectedUsersByMobile.isEmpty()) {
            showErrorToast("请选择员工");
            return;
        }
        List<String> selectedMobiles = new ArrayList<>(selectedUsersByMobile.keySet());
        Intent data = new Intent();
        // The cast holds because selectedMobiles was just built as an ArrayList.
        data.putStringArrayListExtra("RESULT_DATA", (ArrayList<String>) selectedMobiles);
        setResult(Activity.RESULT_OK, data);
        finishWithAnimation();
    }

    /**
     * Matching is a case-sensitive substring test on the name, and users with a null name never
     * match a non-empty search. Empty or null text restores the full list. Example: "王" keeps "王五"
     * and "老王" and drops "张三".
     */
    private void filterUsers(String searchText) {
        displayUsers.clear();
        if (TextUtils.isEmpty(searchText)) {
            displayUsers.addAll(allUsers);
        } else {
            for (IMUser user : allUsers) {
                if (user.getName() != null && user.getName().contains(searchText)) {
                    displayUsers.add(user);
                }
            }
        }
        userAdapter.notifyDataSetChanged();
    }

    /**
     * fromActivity is always the Intent's context, so it must be non-null even when a fragment is
     * given; with a fragment, the result arrives in that fragment's onActivityResult under
     * requestCode. The users are not put in the Intent; only the reference is kept in the static
     * field.
     */
    public static void launch(Activity fromActivity, Fragment fromFragment, DepartmentInfo info, List<IMUser> users, int requestCode) {
        DeptUserMultiSelectActivity.sourceUsers = users;
        Intent intent = new Intent(fromActivity, DeptUserMultiSelectActivity.class);
        intent.putExtra("EXTRA_DATA", info);
        if (fromFragment != null) fromFragment.startActivityForResult(intent, requestCode);
        else fromActivity.startActivityForResult(intent, requestCode);
    }

    /**
     * A missing or empty source list closes the screen at once with a toast. Otherwise each user
     * is added to both lists, and users flagged selected seed the selection map so they start
     * checked.
     */
    private void loadUsers() {
        if (sourceUsers == null || sourceUsers.isEmpty()) {
            showErrorToast("此部门下无员工");
            finishWithAnimation();
            return;
        }
        displayUsers.clear();
        allUsers.clear();
        for (IMUser imUser : DeptUserMultiSelectActivity.sourceUsers) {
            if (imUser.isSelected()) {
                selectedUsersByMobile.put(imUser.getMobile(), imUser);
            }
            displayUsers.add(imUser);
            allUsers.add(imUser);
        }

        userAdapter.notifyDataSetChanged();
    }

    private void initViews() {
        TopBar topBar = findViewById(R.id.panel_top);
        ListView listView = findViewById(R.id.panel_listview);
        ImageView emptyView = findViewById(R.id.panel_emptyview);
        SearchLayoutView searchLayout = findViewById(R.id.panel_search);
        topBar.setTitle(department.getName());
        topBar.setRightText("确定");
        searchLayout.setHint("请输入员工名称");
        searchLayout.setVisibility(View.VISIBLE);
        listView.setEmptyView(emptyView);

        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {
                confirmSelection();
            }
        });

        searchLayout.setOnSearchListener(new SearchLayoutView.OnSearchListener() {
            @Override
            public void onSearch(String value) {
                filterUsers(value);
            }
        });

        // Rows are recycled, so convert resets every view from the current item each time,
        // including the checked state read from the selection map.
        listView.setAdapter(userAdapter = new CommonAdapter<IMUser>(this, R.layout.user_select_fragment_item, displayUsers) {
            @Override
            protected void convert(ViewHolder holder, final IMUser item, int position) {
                TextView userNameText = (TextView) holder.getView(R.id.name);
                CommonImageView imageView = (CommonImageView) holder.getView(R.id.image);
                TextView phoneText = (TextView) holder.getView(R.id.phone);
                final CheckableImageView checkBox = (CheckableImageView) holder.getView(R.id.checkbox);
                String userName = item.getName();
                final String mobile = item.getMobile();
                String icon = item.getIcon();
                userNameText.setText(userName);
                phoneText.setText(mobile);
                imageView.setPhone(mobile);
                imageView.setCircularImage(true);
                checkBox.setCheckedBgDrawableResId(R.drawable.checkbox_checked_1);
                checkBox.setUnCheckedBgDrawableResId(R.drawable.checkbox_normal_1);
                checkBox.setVisibility(View.VISIBLE);
                // Always-selected users get a fixed drawable and their clicks are ignored below,
                // so whether they appear in the result depends only on whether loadUsers put them
                // in the map from isSelected.
                if(item.isAlwaysSelected()){
                    checkBox.setBackgroundResource(R.drawable.checkbox_alwayschecked_1);
                }
                else{
                    checkBox.setChecked(selectedUsersByMobile.containsKey(mobile));
                }
                // The avatar shows the last character of the name, so "张三" gives "三"; a
                // one-character name is shown whole, and an empty or null name gives "#".
                if (TextUtils.isEmpty(userName)) {
                    imageView.setText("#");
                } else {
                    int length = userName.length();
                    if (length > 1) {
                        imageView.setText(userName.substring(length - 1, length));
                    } else {
                        imageView.setText(userName);
                    }
                }
                imageView.loadUrl(icon);
                holder.getConvertView().setOnClickListener(new DebouncedClickListener(){
                    @Override
                    public void onNoDoubleClick(final View v) {
                        if(item.isAlwaysSelected()) return;
                        // The toggle reads map membership rather than the checkbox, so map and
                        // display stay in step even after the row view has been rebound.
                        boolean checked = !selectedUsersByMobile.containsKey(mobile);
                        checkBox.setChecked(checked);
                        if (checked) {
                            selectedUsersByMobile.put(mobile, item);
                        } else {
                            selectedUsersByMobile.remove(mobile);
                        }
                    }
                });
            }
        });
    }

    /**
     * Clears the shared list before finishing on every exit routed here: back button,
     * confirmation, empty source list and missing department.
     */
    @Override
    public void finishWithAnimation() {
        if (sourceUsers != null) {
            sourceUsers.clear();
            sourceUsers = null;
        }
        super.finishWithAnimation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_querylist_layout2);
        Intent intent = getIntent();
        // Without a department there is no title to show, so the screen closes before any view is
        // touched; this path also clears the shared list.
        department = (DepartmentInfo) intent.getSerializableExtra("EXTRA_DATA");
        if (department == null) {
            finishWithAnimation();
            return;
        }
        // initViews must come before loadUsers because loadUsers notifies the adapter that
        // initViews creates.
        initViews();
        loadUsers();
    }

    @Override
    protected void onDestroy() {
        // This repeats the cleanup for exits that do not go through finishWithAnimation. A
        // configuration change keeps the list, because the recreated screen reads it again.
        if (isFinishing() && sourceUsers != null) {
            sourceUsers.clear();
            sourceUsers = null;
        }
        super.onDestroy();
    }
}
