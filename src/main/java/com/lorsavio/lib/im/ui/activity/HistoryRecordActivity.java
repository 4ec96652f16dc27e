/*
 * Supplies the record screen with a HistoryRecordFragment built from the inherited associatedId
 * and chatType, using query type "query-message".
 */
package com.lorsavio.lib.im.ui.activity;

import com.lorsavio.lib.im.ui.fragment.AbstractRecordFragment;
import com.lorsavio.lib.im.ui.fragment.HistoryRecordFragment;

public class HistoryRecordActivity extends AbstractRecordActivity {
    @Override
    protected AbstractRecordFragment createFragment() {
        AbstractRecordFragment fragment = new HistoryRecordFragment(associatedId,chatType);
        fragment.setQueryType("query-message");
        return fragment;
    }
}
