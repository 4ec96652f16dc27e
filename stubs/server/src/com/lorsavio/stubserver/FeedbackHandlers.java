// Stand-in for the app's backend: the feedback to-dos behind the 问题反馈 page. Not part of the app.
package com.lorsavio.stubserver;

import com.alibaba.fastjson.JSONObject;

/**
 * A feedback is a row of bs_feedback {guid, tenant_id, submitter_guid, store_guid, content,
 * handler_guid, handle_status 0 (to do) | 1 (handled)}; the 问题反馈 page (H5) handles them.
 */
final class FeedbackHandlers {
    private final StubServer s;

    FeedbackHandlers(StubServer s) {
        this.s = s;
    }

    void register() {
        s.route("pssing-biz/bs-feedback/todo-count", this::todoCount);
    }

    /** ?emp_guid= -> the number of the employee's feedback still to handle. */
    private Object todoCount(Req r) {
        int n = 0;
        for (JSONObject row : s.store.where("bs_feedback", "handler_guid", r.need("emp_guid"))) {
            if (row.getIntValue("handle_status") == 0) {
                n++;
            }
        }
        return n;
    }
}
