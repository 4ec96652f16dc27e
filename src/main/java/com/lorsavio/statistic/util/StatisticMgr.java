/*
 * A single enum instance keeps click records in an in-memory list, so they last only as long as
 * the process. Every access to the list is synchronized on the list itself. addMenuClickData
 * appends a record. submitMenuClickData copies the list under the lock, sends the copy outside the
 * lock, and on success removes the sent records.
 */
package com.lorsavio.statistic.util;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.util.NetworkUtil;
import com.lorsavio.net.handle.NetResultListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 菜单点击统计：菜单被点击时记一条（菜单 guid、名称、点击时间），登录成功后把攒下的记录一次提交到
 * 云端 app-service/log/v1/menu-click，提交成功后清掉已提交的记录，失败的留到下次。关闭（setEnabled(false)）后
 * 既不记录也不提交。
 */
public enum StatisticMgr {
    INSTANCE;

    /** 提交点击记录的云端路径（与 app-service/log/v1 下其它日志接口同组）。 */
    private static final String SUBMIT_PATH = "app-service/log/v1/menu-click";

    /**
     * Guarded by its own monitor; each read and write synchronizes on this list.
     */
    private final List<JSONObject> pending = new ArrayList<>();
    /**
     * Volatile, so a setEnabled call on one thread is seen by others without locking.
     */
    private volatile boolean enabled = true;

    /**
     * Disabling does not clear records already pending; they stay until a submit after enabling
     * succeeds.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * 记一次菜单点击；clickTime 为点击时间的文本（yyyy-MM-dd HH:mm:ss）。
     */
    public void addMenuClickData(String menuGuid, String menuName, String clickTime) {
        if (!enabled) {
            return;
        }
        JSONObject item = new JSONObject();
        item.put("menuGuid", menuGuid);
        item.put("menuName", menuName);
        item.put("clickTime", clickTime);
        synchronized (pending) {
            pending.add(item);
        }
    }

    /**
     * 提交攒下的点击记录。没有记录或没有网络时什么也不做。
     */
    public void submitMenuClickData(Context context) {
        if (!enabled || context == null || !NetworkUtil.isNetworkAvailable(context)) {
            return;
        }
        final List<JSONObject> batch;
        synchronized (pending) {
            if (pending.isEmpty()) {
                return;
            }
            // A copy is taken so the network call runs without holding the lock and clicks can
            // still be added during it.
            batch = new ArrayList<>(pending);
        }
        JSONObject body = new JSONObject();
        body.put("tenantId", BaseApplication.getTenantId());
        body.put("empGuid", BaseApplication.getCurrentUserId());
        // The items array is built from a further copy of the batch, not from the shared list.
        body.put("items", new JSONArray(new ArrayList<Object>(batch)));
        NetWorkMgr.INSTANCE.execCloudInterface(SUBMIT_PATH, body, new NetResultListener() {
            @Override
            public void onSucc(String content) {
                synchronized (pending) {
                    // removeAll removes the pending entries equal to a submitted record; other
                    // records added after the snapshot remain for the next submit.
                    pending.removeAll(batch);
                }
            }

            // Break, failure, offline and timeout leave the pending list as it is, so the same
            // records are sent again on the next submit.
            @Override
            public void onBreak(String statusCode, String breakShowTime) {
            }

            @Override
            public void onFail(String statusCode, String errorMessage) {
            }

            @Override
            public void onOffline(boolean showMessage) {
            }

            @Override
            public void onTimeout() {
            }
        });
    }
}
