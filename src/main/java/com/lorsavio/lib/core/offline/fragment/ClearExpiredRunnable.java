/*
 * Deletes history_submitedinfo rows submitted more than the given number of days ago, then logs
 * it.
 */
package com.lorsavio.lib.core.offline.fragment;

import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.utils.DebugLog;

final class ClearExpiredRunnable implements Runnable{

    final int days;
    ClearExpiredRunnable(int _days) {
        days = _days;
    }

    @Override
    public void run() {
        // 24L makes the cutoff long arithmetic: days 7 gives now minus 604,800,000 ms.
        DbOperations.execSql("delete from history_submitedinfo where submittime < ?;", new Object[]{System.currentTimeMillis() - days * 24L * 3600 * 1000});
        DebugLog.logInfo("ShowSubmitInfo", "删除过期上报数据清单");
    }

}
