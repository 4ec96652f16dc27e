/*
 * Supplies base-data startup steps through DataInitializer. Each step either returns null or FALSE
 * without touching the list, or appends a lazy Observable to the caller's list and returns TRUE.
 * The user step rebuilds the department and user tables from the cloud address book when the local
 * data version "bs_cached_tree_node" reports an update. The menu step replaces the stored menu for
 * the current role. Both tasks do blocking network and database work on AsyncTask's thread pool,
 * then emit one label and complete. The DbEditor flag "SP_IM_ISREADY" is shared state that tells
 * readers whether the contact tables are complete.
 */
package com.lorsavio.yum.data;

import android.os.AsyncTask;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.common.init.DataInitializer;
import com.lorsavio.lib.net.config.NetConfig;
import com.lorsavio.lib.net.utils.DataVersionMgr;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.bean.DepartmentInfo;
import com.lorsavio.lib.tool.bean.IMUser;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.lib.tool.util.PinyinUtil;
import com.lorsavio.net.util.NetPostMgr;
import com.lorsavio.utils.DebugLog;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;

import java.util.ArrayList;
import java.util.List;

public class YumInitBaseData implements DataInitializer {

    /**
     * Log tag for the messages this class writes.
     */
    private final String TAG = "WaitActivity";


    /**
     * Returns null and adds no task, so this step contributes no work to the startup list;
     * initLocTime, initLocatableType and initDataVersion behave the same way.
     */
    @Override
    public Boolean initTenantConfig(final BaseActivity context, List<ObservableSource<Object>> list) {
        return null;
    }

    @Override
    public Boolean initLocTime(final BaseActivity context, List<ObservableSource<Object>> list) {
        return null;
    }

    @Override
    public Boolean initLocatableType(final BaseActivity context, List<ObservableSource<Object>> list) {
        return null;
    }

    @Override
    public Boolean initDataVersion(final BaseActivity context, List<ObservableSource<Object>> list) {
        return null;
    }

    /**
     * Returns FALSE and adds no task; initDept does the same.
     */
    @Override
    public Boolean initH5ResZipData(final BaseActivity context, List<ObservableSource<Object>> list) {
        return Boolean.FALSE;
    }

    @Override
    public Boolean initDept(final BaseActivity context, List<ObservableSource<Object>> list) {
        return Boolean.FALSE;
    }

    /**
     * Queues one task that refreshes departments and users together from a single address-book
     * response, keyed by the "bs_cached_tree_node" data version.
     */
    @Override
    public Boolean initUser(final BaseActivity context, List<ObservableSource<Object>> list) {
        // Observable.create is lazy, so the request runs only when the caller subscribes to the
        // collected sources, not when this method returns.
        list.add(Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(final ObservableEmitter<Object> e) throws Exception {
                // Moves the blocking work off the subscribing thread, so the emitter is signalled
                // later from a pool thread.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        DataVersionMgr.DataVersion version = DataVersionMgr.getDataVersion("bs_cached_tree_node");
                        if (version.needUpdate) {
                            String host = NetConfig.getCloudBaseUrl();
                            String serviceUrl = "pssing-biz/address-book/addrbook-all";
                            NetPostMgr.ResponseInfo responseInfo = NetWorkMgr.INSTANCE.execCloudInterfaceSync(host, serviceUrl);
                            // State 1 is the only accepted result; on any other state or a null
                            // response, tables, flag and saved version all stay as they were, so
                            // the next run tries again.
                            if (responseInfo != null && responseInfo.getState() == 1) {
                                //更新用户列表
                                DbOperations.clearTable("im_user");
                                // Both tables are emptied and the ready flag is cleared before
                                // parsing, so readers see "not ready" while the tables are empty
                                // or half filled.
                                DbOperations.clearTable("t_auth_dept");
                                DbEditor.INSTANCE.putPromptly("SP_IM_ISREADY", false);
                                String msg = responseInfo.getMsg();
                                // The message is a flat JSON array of tree nodes; each node
                                // becomes either a user or a department.
                                JSONArray arr = JSON.parseArray(msg);
                                List<DepartmentInfo> deptList = new ArrayList<>();
                                List<IMUser> userList = new ArrayList<>();
                                for (int i = 0; i < arr.size(); i++) {
                                    JSONObject obj = arr.getJSONObject(i);
                                    // A node's parent guid is the user's department guid for user
                                    // nodes and the parent department guid for department nodes.
                                    String pGuid = obj.getString("parentGuid");
                                    // Comparing from the literal avoids a null dereference, so a
                                    // node with no "iconSkin" falls through and is treated as a
                                    // department.
                                    if ("user".equals(obj.getString("iconSkin"))) {
                                        JSONObject userInfo = obj.getJSONObject("userInfo");
                                        // A user node without a "userInfo" object is dropped
                                        // silently.
                                        if (userInfo != null) {
                                            IMUser user = new IMUser();
                                            user.setGuid(userInfo.getString("empId"));
                                            String empName = userInfo.getString("empName");
                                            // A missing name becomes "" so that trim and the
                                            // pinyin helpers never get null; for example "  Wang "
                                            // is stored as "Wang".
                                            if (empName == null) {
                                                empName = "";
                                            }
                                            empName = empName.trim();
                                            // Header and full pinyin are derived from the trimmed
                                            // name, so they stay consistent with the stored name.
                                            String header = PinyinUtil.getFirstLetter(empName);
                                            String fullPinyin = PinyinUtil.toPinyin(empName);
                                            user.setName(empName);
                                            user.setHeader(header);
                                            user.setFull_pinyin(fullPinyin);
                                            user.setMobile(userInfo.getString("mobile"));
                                            user.setDeptGuid(pGuid);
                                            user.setDeptName(userInfo.getString("deptName"));
                                            user.setRole_name(userInfo.getString("postName"));
                                            user.setIcon(userInfo.getString("iconUrl"));
                                            userList.add(user);
                                        }
                                    } else {
                                        String guid = obj.getString("guid");
                                        String name = obj.getString("name");
                                        // getIntValue yields 0 when "isRoot" is absent.
                                        int isroot = obj.getIntValue("isRoot");
                                        DepartmentInfo dept = new DepartmentInfo();
                                        dept.setGuid(guid);
                                        dept.setName(name);
                                        dept.setParent_guid(pGuid);
                                        dept.setIsroot(isroot);
                                        deptList.add(dept);
                                    }
                                }
                                // Departments are inserted before users, and both happen before
                                // the version is saved.
                                DbOperations.multiInsert(deptList, 3);
                                DbOperations.multiInsert(userList, 3);
                                // The new version is stored only after both inserts. If an
                                // exception escapes earlier, the old version remains and the next
                                // run fetches the tree again.
                                DataVersionMgr.saveLocalVersion("bs_cached_tree_node", version.version);
                                // Set true only once both tables are fully refilled.
                                DbEditor.INSTANCE.putPromptly("SP_IM_ISREADY", true);
                            }
                        } else {
                            // When the version is unchanged, the existing tables are kept and
                            // simply marked ready.
                            DebugLog.logInfo(TAG, "yum initUser:version is not changed");
                            DbEditor.INSTANCE.putPromptly("SP_IM_ISREADY", true);
                        }
                        // Reached after either branch, including a failed request, so the task
                        // always completes unless an exception escapes.
                        e.onNext("yum initUser");
                        e.onComplete();
                    }
                });
            }
        }));
        return Boolean.TRUE;
    }

    /**
     * Queues one task that replaces the local menu configuration with the items for the stored
     * role and tenant.
     */
    @Override
    public Boolean initMenuData(final BaseActivity context, List<ObservableSource<Object>> list) {
        list.add(Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(final ObservableEmitter<Object> e) throws Exception {
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Defaults to "" when no role is stored, and is appended to the query
                        // unchanged; for example "r1" gives "...?role_guid=r1&tenant_id=<tenant>".
                        String roleId = DbEditor.INSTANCE.getString("roleIds", "");
                        String host = NetConfig.getCloudBaseUrl();

                        String serviceUrl = "pssing-biz/v2/mobi/funcs"
                                + "?role_guid=" + roleId
                                + "&tenant_id=" + BaseApplication.getTenantId();
                        NetPostMgr.ResponseInfo responseInfo = NetWorkMgr.INSTANCE.execCloudInterfaceSync(host, serviceUrl);
                        if (responseInfo != null && responseInfo.getState() == 1) {
                            String msg = responseInfo.getMsg();
                            // The table is cleared only after a successful response, so a failed
                            // request keeps the previous menu.
                            DbOperations.clearTable("t_meun_config");
                            JSONObject jsonObject = JSON.parseObject(msg);
                            // The root guid from the response is stored on its own key alongside
                            // the menu rows.
                            String rootguid = jsonObject.getString("rootGuid");
                            DbEditor.INSTANCE.putPromptly("root_guid", rootguid);
                            // "items" is a JSON array nested in the response, bound directly to
                            // MenuItem objects.
                            List<MenuItem> items = JSON.parseArray(jsonObject.getString("items"), MenuItem.class);
                            DbOperations.multiInsert(items, 1);
                        }
                        // Emitted whether or not the request succeeded.
                        e.onNext("yum initMenuData");
                        e.onComplete();
                    }
                });

            }
        }));
        return Boolean.TRUE;
    }
}
