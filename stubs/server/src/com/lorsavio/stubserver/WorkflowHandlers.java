// Stand-in for the app's backend (the field-sales server the app talks to): a small workflow
// (approval process) store and the server-configured forms an application is filled in on. Not
// part of the app.
package com.lorsavio.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Processes: table wf_processes {guid (= rootProcessInstanceId), tenant_id, biz_key, biz_param (form
 * guid), business_id (the data row), subject, promoter, promoter_name, state 审批中|已完成|已撤回,
 * create_date / end_date (ms), steps:["empGuid|name"...] (approvers in order), cc:[empGuid...]}.
 * Tasks: table wf_tasks {guid (= taskId), process_guid, seq, assignee, assignee_name, state
 * 已创建 (open)|已同意|已撤回, opinion, create_date, end_date}. Starting creates the process and a task
 * for the first approver, who is sent a WF push naming the task (held until the approver's next
 * log-in, see ImHandlers.queuePush); agreeing closes the task and opens one for the next approver, or
 * finishes the process; withdrawing (by the open task's approver, or by the applicant while no
 * approver has acted) ends it as 已撤回.
 * <ul>
 * <li>data-service/persist/v1/insert with "wf" (CloudHandlers): a process on the stored row, approved by
 *     the applicant's leader (startOnRow)</li>
 * <li>data-service/comm-form/insert-with-wf (form tenant_id, form_guid, user_guid, dept_guid, data_json,
 *     wf_json {bizKey, empGuid, empName, type, processKey, steps "guid|name,...", cc "guid,...", bizCaption})
 *     -> {guid, wfGuid}</li>
 * <li>workflow-service2/wf/my_apply_list?promoterId=, todo_list / havedone_list / cc_to_me_list?userId=
 *     (pageIndex from 1, pageSize) -> {result:[{guid (task), bizKey, bizParam, businessId, createDate,
 *     endDate, promoter, promoterName, promoterIcon, rootProcessInstanceId, state, subject, type}]}</li>
 * <li>workflow-service2/wf/todo-count?emp_guid= -> the number of open tasks</li>
 * <li>workflow-service2/wf/process_detail?rootProcessInstanceId= -> [{taskId, assigneeName, opinion,
 *     createDate, endDate, state}] (the applicant first, then the tasks)</li>
 * <li>workflow-service2/wf/complete_task, withdraw_task {taskId, userId, type, note} -> a message</li>
 * </ul>
 */
final class WorkflowHandlers {
    static final String PROCESSES = "wf_processes";
    static final String TASKS = "wf_tasks";
    static final String OPEN = "已创建";

    private final StubServer s;

    WorkflowHandlers(StubServer s) {
        this.s = s;
    }

    void register() {
        s.route("data-service/comm-form/insert-with-wf", this::insertWithWf);
        s.route("workflow-service2/wf/my_apply_list", r -> page(r, myApplies(r.need("promoterId"))));
        s.route("workflow-service2/wf/todo_list", r -> page(r, tasksOf(r.need("userId"), true)));
        s.route("workflow-service2/wf/havedone_list", r -> page(r, tasksOf(r.need("userId"), false)));
        s.route("workflow-service2/wf/cc_to_me_list", r -> page(r, ccToMe(r.need("userId"))));
        s.route("workflow-service2/wf/todo-count", r -> tasksOf(r.need("emp_guid"), true).size());
        s.route("workflow-service2/wf/process_detail", this::processDetail);
        s.route("workflow-service2/wf/complete_task", this::completeTask);
        s.route("workflow-service2/wf/withdraw_task", this::withdrawTask);
    }

    // ------------------------------------------------------------------ forms

    private Object insertWithWf(Req r) {
        String formGuid = r.need("form_guid");
        JSONObject cfg = s.store.get("comm_form_configs", formGuid);
        if (cfg == null) {
            throw ApiException.fail("NO_FORM", "表单不存在: " + formGuid);
        }
        JSONObject wf = r.param("wf_json") == null ? new JSONObject() : JSON.parseObject(r.param("wf_json"));
        List<String> steps = split(wf.getString("steps"));
        if (steps.isEmpty()) {
            throw ApiException.fail("NO_APPROVER", "请选择审批人！");
        }
        String emp = r.param("user_guid") != null ? r.param("user_guid") : r.empGuid();
        JSONObject row = new JSONObject(true);
        if (r.param("data_json") != null) {
            row.putAll(JSON.parseObject(r.param("data_json")));
        }
        row.put("form_guid", formGuid);
        row.put("tenant_id", r.tenantId());
        row.put("create_emp_guid", emp);
        row.put("dept_guid", r.param("dept_guid"));
        row.put("create_time", Dates.nowDateTime());
        JSONObject stored = s.store.insert("comm_form_data", row);

        JSONObject p = new JSONObject(true);
        p.put("tenant_id", r.tenantId());
        p.put("biz_key", wf.getString("bizKey"));
        p.put("biz_param", formGuid);
        p.put("business_id", stored.getString("guid"));
        p.put("type", wf.getString("type"));
        String caption = wf.getString("bizCaption");
        p.put("subject", caption != null && !caption.isEmpty() ? caption : cfg.getString("name"));
        p.put("promoter", emp);
        JSONObject e = s.org.employee(emp);
        p.put("promoter_name", e != null ? e.getString("name") : wf.getString("empName"));
        p.put("state", "审批中");
        p.put("create_date", String.valueOf(System.currentTimeMillis()));
        p.put("steps", new JSONArray(new ArrayList<>(steps)));
        p.put("cc", new JSONArray(new ArrayList<>(split(wf.getString("cc")))));
        JSONObject process = s.store.insert(PROCESSES, p);
        openTask(process, 0);
        JSONObject out = PlatformHandlers.guidOf(stored);
        out.put("wfGuid", process.getString("guid"));
        return out;
    }

    /**
     * A process on a data row stored with a workflow start (persist insert "wf" {type, processKey,
     * bizKey, empName, bizCaption?, ...}): the applicant (the row's create_emp_guid) applies, the
     * applicant's leader approves; biz_param is the row's table.
     */
    JSONObject startOnRow(JSONObject row, JSONObject wf) {
        String emp = row.getString("create_emp_guid");
        JSONObject leader = leaderOf(emp);
        JSONObject p = new JSONObject(true);
        p.put("tenant_id", row.getString("tenant_id"));
        p.put("biz_key", wf.getString("bizKey"));
        p.put("biz_param", wf.getString("processKey"));
        p.put("business_id", row.getString("guid"));
        p.put("type", wf.getString("type"));
        JSONObject e = s.org.employee(emp);
        String name = e != null ? e.getString("name") : wf.getString("empName");
        String caption = wf.getString("bizCaption");
        p.put("subject", caption != null && !caption.isEmpty() ? caption : name + "的申请");
        p.put("promoter", emp);
        p.put("promoter_name", name);
        p.put("state", "审批中");
        p.put("create_date", String.valueOf(System.currentTimeMillis()));
        JSONArray steps = new JSONArray();
        steps.add(leader.getString("guid") + "|" + leader.getString("name"));
        p.put("steps", steps);
        p.put("cc", new JSONArray());
        JSONObject process = s.store.insert(PROCESSES, p);
        openTask(process, 0);
        return process;
    }

    /** The employee's leader, who approves the employee's applications; none: "请选择审批人！". */
    JSONObject leaderOf(String emp) {
        JSONObject e = emp == null ? null : s.org.employee(emp);
        JSONObject leader = e == null ? null : s.org.employee(e.getString("leader_guid"));
        if (leader == null) {
            throw ApiException.fail("NO_APPROVER", "请选择审批人！");
        }
        return leader;
    }

    private static List<String> split(String text) {
        List<String> out = new ArrayList<>();
        if (text != null) {
            for (String part : text.split(",")) {
                if (!part.trim().isEmpty()) {
                    out.add(part.trim());
                }
            }
        }
        return out;
    }

    // ------------------------------------------------------------------ process store

    private void openTask(JSONObject process, int seq) {
        String step = process.getJSONArray("steps").getString(seq);
        String[] idName = step.split("\\|", 2);
        JSONObject t = new JSONObject(true);
        t.put("process_guid", process.getString("guid"));
        t.put("seq", seq);
        t.put("assignee", idName[0]);
        JSONObject e = s.org.employee(idName[0]);
        t.put("assignee_name", e != null ? e.getString("name") : idName.length > 1 ? idName[1] : idName[0]);
        t.put("state", OPEN);
        t.put("create_date", String.valueOf(System.currentTimeMillis()));
        JSONObject task = s.store.insert(TASKS, t);
        // the approver is told by a WF push: a notice whose content is the task
        JSONObject content = new JSONObject(true);
        content.put("bizKey", process.getString("biz_key"));
        content.put("taskId", task.getString("guid"));
        content.put("businessId", process.getString("business_id"));
        content.put("rootProcessInstanceId", process.getString("guid"));
        content.put("promoterName", process.getString("promoter_name"));
        content.put("isCC", false);
        JSONObject notice = new JSONObject(true);
        notice.put("guid", task.getString("guid"));
        notice.put("title", process.getString("promoter_name") + "的" + process.getString("subject") + "待审批");
        notice.put("content", content.toJSONString());
        JSONObject info = new JSONObject(true);
        info.put("type", "WF");
        info.put("title", "流程审批");
        info.put("content", notice.toJSONString());
        ImHandlers.queuePush(s.store, idName[0], Store.newGuid(), info);
    }

    private List<JSONObject> tasksOfProcess(String processGuid) {
        List<JSONObject> tasks = s.store.where(TASKS, "process_guid", processGuid);
        tasks.sort(Comparator.comparingInt(t -> t.getIntValue("seq")));
        return tasks;
    }

    private JSONObject taskInfo(JSONObject process, JSONObject task) {
        JSONObject o = new JSONObject(true);
        o.put("guid", task == null ? null : task.getString("guid"));
        o.put("bizKey", process.getString("biz_key"));
        o.put("bizParam", process.getString("biz_param"));
        o.put("businessId", process.getString("business_id"));
        o.put("createDate", process.getString("create_date"));
        o.put("endDate", process.getString("end_date"));
        o.put("promoter", process.getString("promoter"));
        o.put("promoterName", process.getString("promoter_name"));
        o.put("rootProcessInstanceId", process.getString("guid"));
        o.put("state", process.getString("state"));
        o.put("subject", process.getString("subject"));
        o.put("type", process.getString("type"));
        return o;
    }

    private static List<JSONObject> newestFirst(List<JSONObject> rows, String field) {
        rows.sort((a, b) -> Long.compare(b.getLongValue(field), a.getLongValue(field)));
        return rows;
    }

    private List<JSONObject> myApplies(String emp) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : newestFirst(s.store.where(PROCESSES, "promoter", emp), "create_date")) {
            List<JSONObject> tasks = tasksOfProcess(p.getString("guid"));
            out.add(taskInfo(p, tasks.isEmpty() ? null : tasks.get(tasks.size() - 1)));
        }
        return out;
    }

    private List<JSONObject> tasksOf(String emp, boolean open) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject t : newestFirst(s.store.where(TASKS, "assignee", emp), open ? "create_date" : "end_date")) {
            if (OPEN.equals(t.getString("state")) == open) {
                JSONObject p = s.store.get(PROCESSES, t.getString("process_guid"));
                if (p != null) {
                    out.add(taskInfo(p, t));
                }
            }
        }
        return out;
    }

    private List<JSONObject> ccToMe(String emp) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : newestFirst(s.store.rows(PROCESSES), "create_date")) {
            JSONArray cc = p.getJSONArray("cc");
            if (cc != null && cc.contains(emp)) {
                List<JSONObject> tasks = tasksOfProcess(p.getString("guid"));
                out.add(taskInfo(p, tasks.isEmpty() ? null : tasks.get(tasks.size() - 1)));
            }
        }
        return out;
    }

    private static Object page(Req r, List<JSONObject> rows) {
        int index = Math.max(1, Query.intOf(r.param("pageIndex"), 1));
        int size = Math.max(1, Query.intOf(r.param("pageSize"), 10));
        int from = Math.min(rows.size(), (index - 1) * size);
        JSONObject out = new JSONObject(true);
        out.put("result", new JSONArray(new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + size)))));
        return out;
    }

    private Object processDetail(Req r) {
        JSONObject p = s.store.get(PROCESSES, r.need("rootProcessInstanceId"));
        if (p == null) {
            throw ApiException.fail("NO_PROCESS", "流程不存在或已删除");
        }
        JSONArray out = new JSONArray();
        JSONObject start = new JSONObject(true);
        start.put("assigneeName", p.getString("promoter_name"));
        start.put("createDate", p.getString("create_date"));
        start.put("state", "发起");
        out.add(start);
        for (JSONObject t : tasksOfProcess(p.getString("guid"))) {
            JSONObject step = new JSONObject(true);
            step.put("taskId", t.getString("guid"));
            step.put("assigneeName", t.getString("assignee_name"));
            step.put("opinion", t.getString("opinion"));
            step.put("createDate", t.getString("create_date"));
            step.put("endDate", t.getString("end_date"));
            step.put("state", t.getString("state"));
            out.add(step);
        }
        return out;
    }

    private JSONObject task(JSONObject body) {
        String taskId = Req.nonEmpty(body.getString("taskId"));
        JSONObject t = taskId == null ? null : s.store.get(TASKS, taskId);
        if (t == null) {
            throw ApiException.fail("NO_TASK", "任务不存在或已删除");
        }
        return t;
    }

    private Object completeTask(Req r) {
        JSONObject body = r.obj();
        JSONObject t = task(body);
        if (!OPEN.equals(t.getString("state"))) {
            throw ApiException.fail("TASK_DONE", "该任务已处理");
        }
        if (!t.getString("assignee").equals(body.getString("userId"))) {
            throw ApiException.fail("NOT_ASSIGNEE", "您不是该任务的审批人");
        }
        String now = String.valueOf(System.currentTimeMillis());
        JSONObject done = new JSONObject();
        done.put("state", "已同意");
        done.put("opinion", body.getString("note"));
        done.put("end_date", now);
        s.store.update(TASKS, t.getString("guid"), done);
        JSONObject p = s.store.get(PROCESSES, t.getString("process_guid"));
        int next = t.getIntValue("seq") + 1;
        if (next < p.getJSONArray("steps").size()) {
            openTask(p, next);
        } else {
            JSONObject finished = new JSONObject();
            finished.put("state", "已完成");
            finished.put("end_date", now);
            s.store.update(PROCESSES, p.getString("guid"), finished);
        }
        return "审批成功";
    }

    private Object withdrawTask(Req r) {
        JSONObject body = r.obj();
        JSONObject t = task(body);
        JSONObject p = s.store.get(PROCESSES, t.getString("process_guid"));
        String user = body.getString("userId");
        String now = String.valueOf(System.currentTimeMillis());
        if (!"审批中".equals(p.getString("state"))) {
            throw ApiException.fail("PROCESS_ENDED", "流程已结束，不能撤回");
        }
        if (OPEN.equals(t.getString("state")) && t.getString("assignee").equals(user)) {
            JSONObject back = new JSONObject();
            back.put("state", "已撤回");
            back.put("opinion", body.getString("note"));
            back.put("end_date", now);
            s.store.update(TASKS, t.getString("guid"), back);
        } else if (p.getString("promoter").equals(user)) {
            for (JSONObject other : tasksOfProcess(p.getString("guid"))) {
                if (!OPEN.equals(other.getString("state"))) {
                    throw ApiException.fail("PROCESS_TOUCHED", "流程已有人审批，不能撤回");
                }
            }
            for (JSONObject other : tasksOfProcess(p.getString("guid"))) {
                s.store.delete(TASKS, other.getString("guid"));
            }
        } else {
            throw ApiException.fail("NOT_ASSIGNEE", "您不是该任务的审批人");
        }
        JSONObject ended = new JSONObject();
        ended.put("state", "已撤回");
        ended.put("end_date", now);
        s.store.update(PROCESSES, p.getString("guid"), ended);
        return "撤回成功";
    }
}
