/*
 * Refreshes the locally stored store list from a server query and reports the outcome through
 * getData. getStoreData picks one of two query codes by the saved role name and runs the query
 * synchronously. Only on a response state of 1 does it replace the yum_store_info table with the
 * parsed rows; getData wraps that call with start and result logging.
 */
package com.lorsavio.yum.dataversion;

import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.net.query.NetQueryMgr;
import com.lorsavio.lib.net.querymodule.bean.QueryInfo;
import com.lorsavio.lib.net.utils.SpecialDataHandler;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.net.util.NetPostMgr;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.yum.bean.YumStoreInfo;

import java.util.List;

public class YumGetStoreData implements SpecialDataHandler
{

    public static boolean getStoreData()
    {
        String queryCode="7555E64689D83135E050840A06390349";
        //判断是否是导购
        String  rolesName=DbEditor.INSTANCE.getString("rolesName", "");
        // Any role name other than "导购" keeps the first query code, including the empty default
        // used when no role is saved.
        if("导购".equals(rolesName))
        {
            queryCode="7555E55D1B50BEDBE050840A06390347";
        }
        NetPostMgr.ResponseInfo respInfo= NetQueryMgr.queryListSync(new QueryInfo.Builder(queryCode).build());
        if(respInfo!=null&&respInfo.getState()==1)
        {
            List<YumStoreInfo> storeInfo=NetQueryMgr.parseList(respInfo.getMsg(),queryCode,YumStoreInfo.class);
            // Clearing happens only after a successful response, so a null or failed response
            // leaves the previous rows in place; clearing before inserting leaves only the new
            // result set.
            DbOperations.clearTable("yum_store_info");
            DbOperations.multiInsert(storeInfo,1);
            return true;
        }
        return false;
    }

    @Override
    public boolean getData(String cloudCode, boolean isFirstTime) {
        DebugLog.logInfo("DataVersionMgr","YumGetStoreData start:"+cloudCode);
        boolean result=getStoreData();
        if(result)
        {
            DebugLog.logInfo("DataVersionMgr","YumGetStoreData succ:"+cloudCode);
        }
        else
        {
            DebugLog.logInfo("DataVersionMgr","YumGetStoreData error:"+cloudCode);
        }
        return result;
    }
}
