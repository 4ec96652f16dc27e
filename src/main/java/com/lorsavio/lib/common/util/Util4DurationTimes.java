package com.lorsavio.lib.common.util;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.net.utils.CheckAppUtil;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.net.handle.NetResultListener;
import com.lorsavio.net.util.NetPostMgr;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.utils.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * Reports how long the app was in use. BaseActivity stores one row per screen visit in
 * statis_run_duration (milliseconds, date); this sends the totals of the finished days to
 * app-service/log/v1/run-duration and removes those rows once the server has them.
 */
public class Util4DurationTimes {

    private static final String PATH_RUN_DURATION = "app-service/log/v1/run-duration";

    /**
     * Sends {appName, tenantId, empGuid, items:[{opdate, duration}]} for every day before today.
     * Runs quietly: nothing is shown, and on failure the rows stay for the next try.
     */
    public static void uploadDurations(Context context) {
        final String today = DateUtil.today();
        List<Map<String, String>> rows = DbOperations.queryMaps(
                "select opdate, sum(duration) as duration from statis_run_duration where opdate<? group by opdate",
                new String[]{today});
        if (rows == null || rows.isEmpty()) {
            return;
        }
        JSONArray items = new JSONArray();
        for (Map<String, String> row : rows) {
            JSONObject item = new JSONObject();
            item.put("opdate", row.get("opdate"));
            item.put("duration", row.get("duration"));
            items.add(item);
        }
        JSONObject body = new JSONObject();
        body.put("appName", CheckAppUtil.getAppName(context));
        body.put("tenantId", BaseApplication.getTenantId());
        body.put("empGuid", BaseApplication.getCurrentUserId());
        body.put("items", items);

        NetPostMgr.NetWorkParam param = new NetPostMgr.NetWorkParam();
        param.setCloudUrl(StringUtils.joinUrl(BaseApplication.getCloudBaseUrl(), PATH_RUN_DURATION));
        param.setJson(body.toJSONString());
        param.setVisible(false);
        NetWorkMgr.INSTANCE.execCloudInterface(param, new NetResultListener() {
            @Override
            public void onSucc(String content) {
                DbOperations.execSql("delete from statis_run_duration where opdate<?", new Object[]{today});
            }

            @Override
            public void onFail(String statusCode, String errorMessage) {
                // Kept for the next upload.
            }

            @Override
            public void onOffline(boolean showMessage) {
                // Kept for the next upload.
            }

            @Override
            public void onBreak(String statusCode, String breakShowTime) {
                // Kept for the next upload.
            }

            @Override
            public void onTimeout() {
                // Kept for the next upload.
            }
        }, false);
    }
}
