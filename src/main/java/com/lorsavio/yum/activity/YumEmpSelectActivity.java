/*
 * Lets the user pick from the employees supervised by the current user, optionally hiding one
 * position name, and either returns the pick to the caller or hands it to a listener. start packs
 * the title, the position to hide and the listener into the Intent, and onCreate reads the last
 * two back. loadUsers fetches the employee rows and converts them, and onUserSelected delivers the
 * choice.
 */
package com.lorsavio.yum.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.common.activity.AbstractUserSelectActivity;
import com.lorsavio.lib.net.config.NetConfig;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.utils.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YumEmpSelectActivity extends AbstractUserSelectActivity {

    private String ignoreRoleName;

    private YumEmpSelectActivity.OnListItemClickListener itemClickListener;

    /**
     * The listener travels inside the Intent as a Serializable extra, so any implementation must
     * be serializable together with everything it references.
     */
    public interface OnListItemClickListener extends Serializable {
        void onItemClick(BaseActivity activity, Map<String, String> entity);
    }

    //展示人员
    public static void start(Activity activity, String empRoleName, String ignoreRoleName, Integer type, YumEmpSelectActivity.OnListItemClickListener listener) {
        Intent intent = new Intent(activity, YumEmpSelectActivity.class);
        intent.putExtra("EXTRA_TITLE",empRoleName);
        intent.putExtra("EXTRA_IGNOREROLENAME",ignoreRoleName);
        intent.putExtra("param",listener);
        // A null type starts the screen without a request code, so no result reaches the caller's
        // onActivityResult; pass a code when the infoid and infoname result is needed.
        if (type == null) {
            activity.startActivity(intent);
        } else {
            activity.startActivityForResult(intent, type);
        }
    }

    @Override
    protected boolean isMultiSelect() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ignoreRoleName = getIntent().getStringExtra("EXTRA_IGNOREROLENAME");
        itemClickListener = (OnListItemClickListener) getIntent().getSerializableExtra("param");
    }

    @Override
    protected void loadUsers() {
        showProgress("更新数据中...");
        NetResultParser netResultParser = new NetResultParser(this);
        netResultParser.setSuccessCallback(new SuccessCallback() {
            @Override
            public void doWhenSucc(String result) {
                List<JSONObject> list = JsonUtils.parseObjectList(result);
                List<Map<String, String>> itemList = new ArrayList<>();
                // setUsers runs only when the response has at least one row; an empty response
                // leaves it uncalled.
                if(list.size() > 0) {
                    for(JSONObject item : list) {
                        String role_name = item.getString("positionName");
                        // Rows whose positionName equals ignoreRoleName exactly are dropped; with
                        // no ignore name set, every row is kept.
                        if(ignoreRoleName != null && ignoreRoleName.equals(role_name)) {
                            continue;
                        }

                        // Response fields are renamed to the keys this screen reads: guid, name,
                        // mobile and role_name.
                        Map<String, String> member = new HashMap<>();
                        member.put("guid", item.getString("empId"));
                        member.put("name", item.getString("empName"));
                        member.put("mobile", item.getString("mobile"));
                        member.put("role_name", role_name);

                        itemList.add(member);
                    }
                    setUsers(itemList);
                }
            }
        });

        String base_url = NetConfig.getBaseUrl();
        String url = "pssing-biz/v2/supervisior-emp?emp_id=" +BaseApplication.getCurrentUserId();
        NetWorkMgr.INSTANCE.execCloudInterface(base_url, url, false, netResultParser);
    }

    @Override
    protected void onUserSelected(Map<String, String> managerMap) {
        // Without a listener, the chosen guid and name are returned as infoid and infoname with
        // RESULT_OK and the screen closes. With a listener, it receives this activity and the
        // entry, and this method does not close the screen.
        if(itemClickListener == null) {//如果没有其他操作逻辑了 直接返回结果
            Intent intent = new Intent();
            intent.putExtra("infoid", managerMap.get("guid"));
            intent.putExtra("infoname", managerMap.get("name"));
            setResult(Activity.RESULT_OK, intent);
            finishWithAnimation();
        } else {
            itemClickListener.onItemClick(this, managerMap);
        }
    }
}
