/*
 * Callback that receives the parsed QueryResultInfo after a successful query.
 */
package com.lorsavio.lib.net.querymodule.handle;

import com.lorsavio.lib.net.querymodule.bean.QueryResultInfo;

public interface QuerySuccListener {
    void doWhenSucc(QueryResultInfo queryResultInfo);
}
