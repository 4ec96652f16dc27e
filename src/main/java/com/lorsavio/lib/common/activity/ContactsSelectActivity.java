/*
 * Specialises the user picker to take contacts from ImUserHelper filtered by a permission string
 * instead of querying the server, with optional multi-select. In single mode a tap returns one
 * IMUser as JSON; in multi mode the top bar's confirm button returns the fragment's map of
 * selected users, both under the userinfo extra. Department data is set up while loading and
 * cleared when the screen finishes.
 */
package com.lorsavio.lib.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.fastjson.JSON;
import com.lorsavio.lib.common.R;
import com.lorsavio.lib.common.util.ImUserHelper;
import com.lorsavio.lib.component.fragment.UserSelectFragment;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.tool.bean.DepartmentInfo;
import com.lorsavio.lib.tool.bean.IMUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsSelectActivity extends AbstractUserSelectActivity {

    private boolean multiSelect;
    private String cusEmpPermission;
    private String title;
    private boolean ignoreDeptGuid;

    /**
     * users is read back only in multi-select mode, where it seeds the fragment's selection.
     */
    public static void start(Activity activity, String title, String cusEmpPermission, Boolean multiSelect, HashMap<String, String> users, int requestCode) {
        Intent intent = new Intent(activity, ContactsSelectActivity.class);
        intent.putExtra("EXTRA_TITLE", title);
        intent.putExtra("EXTRA_CUS_EMP_PERMISSION", cusEmpPermission);
        intent.putExtra("EXTRA_MULTISELECT", multiSelect);
        intent.putExtra("EXTRA_DATA", users);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void finishWithAnimation() {
        // Clears the department data that loadUsers set up before closing.
        DepartmentInfo.clear();
        super.finishWithAnimation();
    }

    @Override
    protected void loadUsers() {
        DepartmentInfo.initDeptMapInfo();
        // ignoreDeptGuid comes from an extra that start never sets, so it is false unless a caller
        // adds it.
        List<IMUser> list = ImUserHelper.getUsersByPermission(cusEmpPermission, ignoreDeptGuid);
        List<Map<String, String>> users = new ArrayList<>();
        for (IMUser sourceData : list) {
            Map<String, String> targetData = new HashMap<>();
            targetData.put("name", sourceData.getName());
            targetData.put("mobile", sourceData.getMobile());
            targetData.put("deptguid", sourceData.getDeptGuid());
            targetData.put("deptname", sourceData.getDeptName());
            targetData.put("guid", sourceData.getGuid());
            targetData.put("icon", sourceData.getIcon());
            targetData.put("header", sourceData.getHeader());
            targetData.put("{isIconPathFull}", "true");
            users.add(targetData);
        }
        // setUsers fills the shared list and pushes it to the fragment, which showFragment has
        // already created.
        setUsers(users);
    }

    @Override
    protected void showFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        userSelectFragment = new UserSelectFragment();
        userSelectFragment.setMultiSelect(multiSelect);
        if (multiSelect) {
            // start stores its users argument under this key as a HashMap.
            HashMap<String, String> userMap = (HashMap<String, String>) getIntent().getSerializableExtra("EXTRA_DATA");
            userSelectFragment.addSelectedUsers(userMap);
        }
        // In multi mode no click listener is set, so onUserSelected never runs and the result
        // comes from the right button instead.
        if (!multiSelect) {
            userSelectFragment.setOnItemClickListener(new UserSelectFragment.OnItemClickListener() {
                @Override
                public void click(Map<String, String> userMap) {
                    onUserSelected(userMap);
                }
            });
        }

        ft.replace(R.id.fragment, userSelectFragment);
        ft.commit();
    }

    @Override
    protected void initTopBar() {
        TopBar topBar = (TopBar) findViewById(R.id.topbar);
        topBar.setTitle(title);
        // The confirm text appears only in multi mode, and rightBtnClick ignores taps in single
        // mode.
        if (multiSelect) {
            topBar.setRightText("确定");
        }
        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {

                if (multiSelect) {
                    // An empty selection shows an error naming the title and keeps the screen
                    // open.
                    if (userSelectFragment.isSelectionEmpty()) {
                        showErrorToast("请选择" + title);
                        return;
                    }
                    HashMap<String, String> users = userSelectFragment.getSelectedUsers();
                    Intent intent = new Intent();
                    intent.putExtra("userinfo", users);
                    setResult(RESULT_OK, intent);
                    finishWithAnimation();
                }
            }
        });
    }

    @Override
    protected void onUserSelected(Map<String, String> userMap) {
        // Rebuilds an IMUser from the map keys written in loadUsers, so the key names there and
        // here must match.
        IMUser item = new IMUser();
        item.setGuid(userMap.get("guid"));
        item.setName(userMap.get("name"));
        item.setMobile(userMap.get("mobile"));
        item.setIcon(userMap.get("icon"));
        item.setHeader(userMap.get("header"));
        item.setDeptGuid(userMap.get("deptguid"));
        item.setDeptName(userMap.get("deptname"));

        String userString = JSON.toJSONString(item);
        Intent intent = new Intent();
        intent.putExtra("userinfo", userString);
        setResult(RESULT_OK, intent);
        finishWithAnimation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        cusEmpPermission = getIntent().getStringExtra("EXTRA_CUS_EMP_PERMISSION");
        multiSelect = getIntent().getBooleanExtra("EXTRA_MULTISELECT", false);
        ignoreDeptGuid = getIntent().getBooleanExtra("EXTRA_IGNORE_DEPTGUID_CFG", false);
        title = getIntent().getStringExtra("EXTRA_TITLE");
        // The top bar shows this class's title only. The base class's title is read but unused here.
        title = title == null ? "联系人" : title;

        // Must come last: the base onCreate at once runs initTopBar, showFragment and loadUsers,
        // which read the fields set above.
        super.onCreate(savedInstanceState);
    }
}
