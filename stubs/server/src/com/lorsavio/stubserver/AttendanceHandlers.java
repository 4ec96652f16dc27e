// Stand-in for the app's backend: attendance clock-in (pssing-biz/attendance/..., m2 sign in / out). Not part of the app.
package com.lorsavio.stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Clock-ins are kept in table attendance_records. The rule named by kq_config_guid (attendance_rules)
 * is applied as the app's status codes say: clock_status 1 = late (after wt_s1), 2 = early leave
 * (before wt_e1); data_status "1" = abnormal when deviation_num (metres from the store) is over the
 * rule's position_limit. The old sign in / out is kept in atten_signs, clock-ins by the day's pairs
 * in emp_checks.
 */
final class AttendanceHandlers {
    private final StubServer s;

    AttendanceHandlers(StubServer s) {
        this.s = s;
    }

    void register() {
        s.route("pssing-biz/attendance/save-attendance", this::save);
        s.route("pssing-biz/attendance/get-kq-data", this::kqData);
        s.code("upload_attachment", this::upload);
        s.code("server_info", r -> new JSONObject(true).fluentPut("currTime", System.currentTimeMillis()));
        s.code("get_atten_info", this::signState);
        s.code("atten_sign_in", this::signIn);
        s.code("atten_sign_out", this::signOut);
        s.route("pssing-biz/attendance/get_emp_check_detail", this::checkDetail);
        s.route("pssing-biz/attendance/emp_check_submit", this::checkSubmit);
    }

    // ------------------------------------------------------------------ clock-in by the day's pairs (YumAttendanceManageActivity), table emp_checks

    private static final String[] DAY_CHECKS = {"mon_check", "tue_check", "wed_check", "thu_check", "fri_check", "sat_check", "sun_check"};

    /**
     * ?user_id=&amp;account_id=, body {sign_date} -> {curr_date, sign_date, kq_type (the rule's
     * validator_bean), detail:[{sign_num 1 上班 / 2 下班, work_day (the rule's day check), stime,
     * etime (wt_s1, wt_e1), sign_status (-1 not yet, else as stored), sign_time, sign_addr}]}.
     */
    private Object checkDetail(Req r) {
        String user = r.need("user_id");
        JSONObject rule = new YumHandlers(s).ruleFor(user, r.tenantId());
        String day = r.obj().getString("sign_date") != null ? r.obj().getString("sign_date") : Dates.today().toString();
        int workDay = rule != null && "1".equals(rule.getString(DAY_CHECKS[java.time.LocalDate.parse(day).getDayOfWeek().getValue() - 1])) ? 1 : 0;
        JSONArray detail = new JSONArray();
        for (int num = 1; num <= 2; num++) {
            JSONObject o = new JSONObject(true);
            o.put("sign_num", num);
            o.put("work_day", workDay);
            o.put("stime", rule == null ? null : rule.getString("wt_s1"));
            o.put("etime", rule == null ? null : rule.getString("wt_e1"));
            o.put("sign_status", -1);
            for (JSONObject c : s.store.where("emp_checks", "user_id", user)) {
                if (day.equals(c.getString("sign_day")) && num == c.getIntValue("sign_num")) {
                    o.put("sign_status", c.getIntValue("sign_status"));
                    o.put("sign_time", c.getString("sign_date"));
                    o.put("sign_addr", c.getString("address"));
                }
            }
            detail.add(o);
        }
        JSONObject out = new JSONObject(true);
        out.put("curr_date", Dates.today().toString());
        out.put("sign_date", day);
        out.put("kq_type", rule == null ? null : rule.getString("validator_bean"));
        out.put("detail", detail);
        return out;
    }

    /**
     * ?user_id=&amp;tenant_id=&amp;account_id=, body {sign_date (time), sign_num, clock_type, sign_lon,
     * sign_lat, address, remarks, deviation_num, store_guid, store_name, clock_picture} -> {guid}.
     * The rule sets sign_status: 1 late (上班 after wt_s1), 2 early (下班 before wt_e1), else 0;
     * a pair's clock-in or clock-out is taken once a day.
     */
    private Object checkSubmit(Req r) {
        String user = r.need("user_id");
        JSONObject row = new JSONObject(true);
        row.putAll(r.obj());
        String time = row.getString("sign_date") != null ? row.getString("sign_date") : Dates.nowDateTime();
        row.put("sign_date", time);
        row.put("user_id", user);
        row.put("sign_day", Dates.day(time));
        for (JSONObject c : s.store.where("emp_checks", "user_id", user)) {
            if (Dates.day(time).equals(c.getString("sign_day")) && row.getIntValue("sign_num") == c.getIntValue("sign_num")) {
                throw ApiException.fail("SIGNED", "该时段已打卡");
            }
        }
        JSONObject rule = new YumHandlers(s).ruleFor(user, r.tenantId());
        int status = 0;
        String hm = time.length() >= 16 ? time.substring(11, 16) : "";
        if (rule != null && row.getIntValue("sign_num") % 2 == 1 && "1".equals(rule.getString("s1_check")) && hm.compareTo(rule.getString("wt_s1")) > 0) {
            status = 1;
        } else if (rule != null && row.getIntValue("sign_num") % 2 == 0 && "1".equals(rule.getString("e1_check")) && hm.compareTo(rule.getString("wt_e1")) < 0) {
            status = 2;
        }
        row.put("sign_status", status);
        return new JSONObject(true).fluentPut("guid", s.store.insert("emp_checks", row).getString("guid"));
    }

    // ------------------------------------------------------------------ old sign in / out (KqsbActivity), table atten_signs

    private JSONObject todaysSign(String emp) {
        String today = Dates.today().toString();
        for (JSONObject row : s.store.where("atten_signs", "emp_guid", emp)) {
            if (today.equals(row.getString("sign_date"))) {
                return row;
            }
        }
        return null;
    }

    /** get_atten_info {emp_guid} -> today's {guid, signintime, signouttime, status}: 0 not signed in, 1 signed in, 2 signed out. */
    private Object signState(Req r) {
        JSONObject row = todaysSign(r.empGuid());
        JSONObject out = new JSONObject(true);
        if (row == null) {
            return out.fluentPut("status", 0);
        }
        out.put("guid", row.getString("guid"));
        out.put("signintime", row.getString("signintime"));
        out.put("signouttime", row.getString("signouttime"));
        out.put("status", row.getString("signouttime") == null ? 1 : 2);
        return out;
    }

    /** atten_sign_in {guid, signTime, signAddress, signLon, signLat, signImg, signin_flag, signinRemark, ...} -> {guid}; once a day. */
    private Object signIn(Req r) {
        String emp = r.empGuid();
        if (todaysSign(emp) != null) {
            throw ApiException.fail("SIGNED_IN", "今天已签到");
        }
        JSONObject row = new JSONObject(true);
        row.putAll(r.obj());
        row.put("emp_guid", emp);
        row.put("sign_date", Dates.today().toString());
        row.put("signintime", row.getString("signTime"));
        return new JSONObject(true).fluentPut("guid", s.store.insert("atten_signs", row).getString("guid"));
    }

    /** atten_sign_out {guid (today's sign-in), signTime, signAddress, signLon, signLat, signImg, signout_flag, signoutRemark} -> {guid}. */
    private Object signOut(Req r) {
        JSONObject in = r.obj();
        JSONObject row = todaysSign(r.empGuid());
        if (row == null || !row.getString("guid").equals(in.getString("guid"))) {
            throw ApiException.fail("NOT_SIGNED_IN", "今天还没有签到");
        }
        if (row.getString("signouttime") != null) {
            throw ApiException.fail("SIGNED_OUT", "今天已签退");
        }
        JSONObject v = new JSONObject(true);
        v.put("signouttime", in.getString("signTime"));
        v.put("signout_flag", in.get("signout_flag"));
        v.put("signoutRemark", in.getString("signoutRemark"));
        v.put("signout_address", in.getString("signAddress"));
        v.put("signout_lon", in.get("signLon"));
        v.put("signout_lat", in.get("signLat"));
        v.put("signout_img", in.getString("signImg"));
        s.store.update("atten_signs", row.getString("guid"), v);
        return new JSONObject(true).fluentPut("guid", row.getString("guid"));
    }

    /** upload_attachment.m?data={guid (the request), name} with the file as body: recorded in attachments. */
    private Object upload(Req r) {
        JSONObject row = new JSONObject(true);
        row.put("request_guid", r.obj().getString("guid"));
        row.put("name", r.obj().getString("name"));
        row.put("emp_guid", r.empGuid());
        return new JSONObject(true).fluentPut("guid", s.store.insert("attachments", row).getString("guid"));
    }

    /** {tenant_id, user_id, clock_time, clock_status, is_work_day, kq_config_guid, clock_type, deviation_num, store_guid, ...} -> {guid} */
    private Object save(Req r) {
        JSONObject row = new JSONObject(true);
        row.putAll(r.obj());
        if (row.getString("user_id") == null) {
            row.put("user_id", r.empGuid());
        }
        if (row.getString("user_id") == null) {
            throw ApiException.fail("MISSING_PARAM", "缺少参数: user_id");
        }
        if (row.getString("clock_time") == null) {
            row.put("clock_time", Dates.nowDateTime());
        }
        JSONObject rule = row.getString("kq_config_guid") == null ? null : s.store.get("attendance_rules", row.getString("kq_config_guid"));
        if (rule != null) {
            String hm = row.getString("clock_time").length() >= 16 ? row.getString("clock_time").substring(11, 16) : "";
            if ("0".equals(row.getString("clock_type")) && "1".equals(rule.getString("s1_check"))) {
                row.put("clock_status", hm.compareTo(rule.getString("wt_s1")) > 0 ? 1 : 0);
            } else if ("1".equals(row.getString("clock_type")) && "1".equals(rule.getString("e1_check"))) {
                row.put("clock_status", hm.compareTo(rule.getString("wt_e1")) < 0 ? 2 : 0);
            }
            double limit = rule.getDoubleValue("position_limit");
            if (limit > 0 && row.getDoubleValue("deviation_num") > limit) {
                row.put("data_status", "1");
            }
        }
        return new JSONObject(true).fluentPut("guid", s.store.insert("attendance_records", row).getString("guid"));
    }

    /**
     * ?user_id=&amp;start_time=&amp;end_time= (days) -> the user's clock-ins in those days, oldest first:
     * those of save-attendance and those by the day's pairs (emp_checks, whose sign_date and
     * sign_status are answered as clock_time and clock_status).
     */
    private Object kqData(Req r) {
        String user = r.param("user_id") != null ? r.param("user_id") : r.empGuid();
        String from = r.param("start_time");
        String to = r.param("end_time");
        java.util.List<JSONObject> out = new java.util.ArrayList<>();
        for (JSONObject row : s.store.where("attendance_records", "user_id", user)) {
            out.add(Store.visible(row));
        }
        for (JSONObject row : s.store.where("emp_checks", "user_id", user)) {
            JSONObject shown = Store.visible(row);
            shown.put("clock_time", row.get("sign_date"));
            shown.put("clock_status", row.get("sign_status"));
            out.add(shown);
        }
        out.removeIf(row -> {
            String day = Dates.day(row.get("clock_time"));
            return (from != null && day.compareTo(from) < 0) || (to != null && day.compareTo(to) > 0);
        });
        Query.sort(out, "clock_time");
        return new JSONArray(new java.util.ArrayList<Object>(out));
    }
}
