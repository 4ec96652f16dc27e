// Stand-in for the app's backend: the feedback to-dos behind the 问题反馈 page. Not part of the app.
package com.lorsavio.stubserver;

import com.alibaba.fastjson.JSONObject;

/**
 * A feedback is a row of bs_feedback {guid, tenant_id, submitter_guid, store_guid, content,
 * handler_guid, handle_status 0 (to do) | 1 (handled)}; the 问题反馈 page (H5) handles them.
 * pssing-biz/bs-feedback/store-feedback (the visit's 门店问题反馈 step) adds them.
 */
final class FeedbackHandlers {
    private final StubServer s;

    FeedbackHandlers(StubServer s) {
        this.s = s;
    }

    void register() {
        s.route("pssing-biz/bs-feedback/todo-count", this::todoCount);
        s.route("pssing-biz/bs-feedback/store-feedback", this::storeFeedback);
    }

    /**
     * [{content, content_image, submitter_guid, store_guid, ...}] -> {count}: each becomes a
     * feedback to do for the submitter's leader.
     */
    private Object storeFeedback(Req r) {
        if (r.arr() == null || r.arr().isEmpty()) {
            throw ApiException.fail("NO_DATA", "请添加门店问题反馈");
        }
        for (int i = 0; i < r.arr().size(); i++) {
            JSONObject row = new JSONObject(true);
            row.putAll(r.arr().getJSONObject(i));
            JSONObject submitter = s.org.employee(row.getString("submitter_guid"));
            if (submitter == null) {
                throw ApiException.fail("NO_EMP", "提交人不存在");
            }
            row.put("tenant_id", submitter.getString("tenant_id"));
            row.put("handler_guid", submitter.getString("leader_guid"));
            row.put("handle_status", 0);
            s.store.insert("bs_feedback", row);
        }
        return new JSONObject(true).fluentPut("count", r.arr().size());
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
