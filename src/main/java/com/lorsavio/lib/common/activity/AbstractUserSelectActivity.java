/*
 * Base screen for picking a user. onCreate reads the title and query-type extras, sets up the top
 * bar, places a UserSelectFragment and then loads users. loadUsers posts an employee-list query
 * and, on success, turns each JSON entry into a map with name, id, mobile and icon before handing
 * the shared userList to the fragment. Subclasses may override the loading, fragment and top-bar
 * steps and must implement onUserSelected, which the fragment's item click calls.
 */
package com.lorsavio.lib.common.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.common.R;
import com.lorsavio.lib.component.fragment.UserSelectFragment;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractUserSelectActivity extends BaseActivity {
    protected Context context = this;

    protected UserSelectFragment userSelectFragment;
    protected String title;
    /**
     * The list object handed to the fragment; both loadUsers and setUsers clear and refill this
     * same instance.
     */
    protected List<Map<String, String>> userList = new ArrayList<>();
    protected String queryType;

    protected void loadUsers() {
        showProgress("加载数据中...");
        NetResultParser parser = new NetResultParser(this);
        parser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String oriData) {
                userList.clear();
                // oriData must be a JSON array; each entry's guid is stored under the key id.
                JSONArray jsonArray = JSON.parseArray(oriData);
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    Map<String, String> map = new HashMap<String, String>();
                    String name = jsonObject.getString("name");
                    String id = jsonObject.getString("guid");
                    String mobile = jsonObject.getString("mobile");
                    map.put("name", name);
                    map.put("id", id);
                    map.put("mobile", mobile);
                    map.put("icon", jsonObject.getString("icon"));
                    userList.add(map);
                }
                // The fragment field is only set by showFragment, so that must run before any load
                // completes.
                userSelectFragment.setUsers(userList);
            }
        });

        JSONObject jo = new JSONObject();
        jo.put("key", "get_employee_list");
        // The type field is sent only for a non-empty extra, so a missing or empty extra queries
        // with no type.
        if (!TextUtils.isEmpty(queryType)) {
            jo.put("_type_", queryType);
        }
        String jsonString = JSON.toJSONString(jo);
        String bizName = "mobi2";
        String bizType = "query_biz_data";
        NetWorkMgr.INSTANCE.postJson(bizName, bizType, jsonString, parser, null, false);
    }

    protected void showFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        userSelectFragment = new UserSelectFragment();
        // The multi-select flag decides whether role names are shown, and both hooks are read only
        // once, when the fragment is built.
        userSelectFragment.setShowRoleName(isMultiSelect());
        userSelectFragment.onPositionSelected(getSelectMode());
        userSelectFragment.setOnItemClickListener(new UserSelectFragment.OnItemClickListener() {
            @Override
            public void click(Map<String, String> userMap) {
                onUserSelected(userMap);
            }
        });
        ft.replace(R.id.fragment, userSelectFragment);
        ft.commit();
    }

    protected int getSelectMode() {
        return 0;
    }

    protected boolean isMultiSelect() {
        return false;
    }

    protected abstract void onUserSelected(Map<String, String> userMap);

    protected void initTopBar() {
        TopBar topBar = (TopBar) findViewById(R.id.topbar);
        // Only a null title gets the default; an empty-string extra is shown as it is.
        if (title == null) {
            title = "人员列表";
        }
        topBar.setTitle(title);
        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {
            }
        });
    }

    /**
     * Replaces the list contents in place and pushes them to the fragment; like the success
     * callback it needs showFragment to have run.
     */
    protected void setUsers(List<Map<String, String>> userMaps){
        userList.clear();
        userList.addAll(userMaps);
        userSelectFragment.setUsers(userList);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_select_activity);
        title = getIntent().getStringExtra("EXTRA_TITLE");
        queryType = getIntent().getStringExtra("EXTRA_QUERYTYPE");
        // initTopBar and loadUsers read title and queryType, so the extras are read first.
        initTopBar();
        showFragment();
        loadUsers();
    }
}
