// Stand-in for the app's backend (the field-sales server the app talks to): sales reports, their
// totals and shares, the team's achievements, customers and their orders. Not part of the app.
package com.lorsavio.stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tables: sale_reports {emp_guid, store_guid, dealer_id, imei, model, amount, commission,
 * report_date, submit_time} (one row per device sold), sale_devices {imei, model, price,
 * commission}, sales_targets {emp_guid, month, target_amount}, stores, customers {code, name,
 * level, emp_guid}, customer_orders {code, customer_guid, order_time, quantity, total, status}.
 * Views (mappings "view"): sale_share_notices (a notice per employee and day: the day's count,
 * amount and share of the department's sales), achievements (the team below an employee with
 * this month's sales against target), stock_notices (a notice per customer of the caller's
 * team below its safe stock), hunter_plans (the stored hunter plans, each with its day
 * data_day as yyyyMMdd).
 */
final class SalesHandlers {
    private final StubServer s;

    SalesHandlers(StubServer s) {
        this.s = s;
    }

    void register() {
        s.route("pssing-biz/sales/report", this::report);
        s.route("pssing-biz/sales/query", this::query);
        s.code("bs_kpi", this::kpi);
        s.route("pssing-biz/v2/remote/getCusList", this::customers);
        s.route("pssing-biz/v2/remote/getOrder", this::customerOrders);
        s.route("pssing-biz/cus-inv-stat/order-stat/orders", this::statOrders);
        s.query.views.put("sale_share_notices", v -> shareNotices());
        s.query.views.put("hunter_plans", v -> hunterPlans());
        s.query.views.put("stock_notices", v -> stockNotices(v.get("emp_guid")));
        s.query.views.put("achievements", v -> achievements(v.containsKey("empGuid") ? v.get("empGuid") : v.get("emp_guid")));
    }

    // ------------------------------------------------------------------ sales reports

    /**
     * {dealerid, employeeid, imeis (one device code), region} -> {guid}: the device sold at the
     * store with that dealer id, stored in sale_reports with the device's model, price (amount) and
     * commission. Refused: an unknown device code, one already reported, an unknown dealer.
     */
    private Object report(Req r) {
        JSONObject in = r.obj();
        String imei = Req.nonEmpty(in.getString("imeis"));
        String emp = Req.nonEmpty(in.getString("employeeid"));
        if (imei == null || emp == null) {
            throw ApiException.fail("MISSING_PARAM", "缺少参数: imeis, employeeid");
        }
        JSONObject device = first(s.store.where("sale_devices", "imei", imei));
        if (device == null) {
            throw ApiException.fail("UNKNOWN_IMEI", "串码不存在: " + imei);
        }
        if (!s.store.where("sale_reports", "imei", imei).isEmpty()) {
            throw ApiException.fail("DUPLICATE_IMEI", "串码已上报: " + imei);
        }
        JSONObject store = first(s.store.where("stores", "dealer_id", in.getString("dealerid")));
        if (store == null) {
            throw ApiException.fail("UNKNOWN_DEALER", "门店不存在");
        }
        JSONObject row = new JSONObject(true);
        row.put("tenant_id", store.getString("tenant_id"));
        row.put("emp_guid", emp);
        row.put("store_guid", store.getString("guid"));
        row.put("dealer_id", store.getString("dealer_id"));
        row.put("region", in.getString("region"));
        row.put("imei", imei);
        row.put("model", device.getString("model"));
        row.put("amount", device.get("price"));
        row.put("commission", device.get("commission"));
        row.put("report_date", Dates.today().toString());
        row.put("submit_time", Dates.nowDateTime());
        JSONObject out = new JSONObject(true);
        out.put("guid", s.store.insert("sale_reports", row).getString("guid"));
        return out;
    }

    /**
     * ?emp_id=&start_date=&end_date= -> the employee's reports of those days, newest first:
     * [{storeName, imei, model, commission, amount, submitDate}].
     */
    private Object query(Req r) {
        String emp = r.need("emp_id");
        String from = Dates.day(r.param("start_date"));
        String to = Dates.day(r.param("end_date"));
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject sr : s.store.where("sale_reports", "emp_guid", emp)) {
            String day = Dates.day(sr.get("report_date"));
            if ((from == null || day.compareTo(from) >= 0) && (to == null || day.compareTo(to) <= 0)) {
                rows.add(sr);
            }
        }
        rows.sort((a, b) -> submitted(b).compareTo(submitted(a)));
        JSONArray out = new JSONArray();
        for (JSONObject sr : rows) {
            JSONObject store = s.store.get("stores", sr.getString("store_guid"));
            JSONObject o = new JSONObject(true);
            o.put("storeName", store == null ? null : store.getString("name"));
            o.put("imei", sr.getString("imei"));
            o.put("model", sr.getString("model"));
            o.put("commission", sr.get("commission"));
            o.put("amount", sr.get("amount"));
            o.put("submitDate", submitted(sr));
            out.add(o);
        }
        return out;
    }

    private static String submitted(JSONObject sr) {
        String t = sr.getString("submit_time");
        return t != null ? t : Dates.day(sr.get("report_date"));
    }

    /**
     * One notice per employee and day with sales: {guid, emp_guid, title, abstracts (count, amount
     * and the share of the employee's department that day), datatime, read_status 0, notice_type}.
     */
    private List<JSONObject> shareNotices() {
        Map<String, BigDecimal[]> byEmpDay = new LinkedHashMap<>();
        Map<String, BigDecimal> byDeptDay = new LinkedHashMap<>();
        Map<String, String> lastTime = new LinkedHashMap<>();
        for (JSONObject sr : s.store.rows("sale_reports")) {
            String emp = sr.getString("emp_guid");
            String day = Dates.day(sr.get("report_date"));
            BigDecimal amount = number(sr.get("amount"));
            BigDecimal[] sum = byEmpDay.computeIfAbsent(emp + "|" + day, k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
            sum[0] = sum[0].add(BigDecimal.ONE);
            sum[1] = sum[1].add(amount);
            byDeptDay.merge(dept(emp) + "|" + day, amount, BigDecimal::add);
            String t = submitted(sr);
            lastTime.merge(emp + "|" + day, t.length() > 10 ? t : day + " 00:00:00", (a, b) -> a.compareTo(b) >= 0 ? a : b);
        }
        List<JSONObject> out = new ArrayList<>();
        for (Map.Entry<String, BigDecimal[]> e : byEmpDay.entrySet()) {
            String emp = e.getKey().substring(0, e.getKey().indexOf('|'));
            String day = e.getKey().substring(e.getKey().indexOf('|') + 1);
            BigDecimal deptTotal = byDeptDay.get(dept(emp) + "|" + day);
            BigDecimal amount = e.getValue()[1];
            String share = deptTotal.signum() == 0 ? "0" : amount.multiply(BigDecimal.valueOf(100))
                    .divide(deptTotal, 0, RoundingMode.HALF_UP).toPlainString();
            JSONObject emprow = s.org.employee(emp);
            JSONObject n = new JSONObject(true);
            n.put("guid", "share-" + emp + "-" + day);
            n.put("tenant_id", emprow == null ? null : emprow.getString("tenant_id"));
            n.put("emp_guid", emp);
            n.put("title", day + " 销售份额");
            n.put("abstracts", "销量" + e.getValue()[0].toPlainString() + "台，金额" + amount.stripTrailingZeros().toPlainString()
                    + "元，占本组" + share + "%");
            n.put("datatime", lastTime.get(e.getKey()));
            n.put("read_status", 0);
            n.put("notice_type", "销售份额");
            out.add(n);
        }
        return out;
    }

    private String dept(String emp) {
        JSONObject e = s.org.employee(emp);
        return e == null ? "" : e.getString("dept_guid");
    }

    /** {guid, title, abstracts (stock and safe stock), datatime, read_status 0, notice_type} per customer below safe stock. */
    private List<JSONObject> stockNotices(String emp) {
        List<JSONObject> out = new ArrayList<>();
        Set<String> team = s.org.team(emp);
        for (JSONObject c : s.store.rows("customers")) {
            if (team.contains(c.getString("emp_guid")) && c.getDoubleValue("stock_qty") < c.getDoubleValue("safe_stock_qty")) {
                JSONObject n = new JSONObject(true);
                n.put("guid", "stock-" + c.getString("guid"));
                n.put("tenant_id", c.getString("tenant_id"));
                n.put("title", c.getString("name") + " 库存不足");
                n.put("abstracts", "库存" + c.get("stock_qty") + "，安全库存" + c.get("safe_stock_qty"));
                n.put("datatime", Dates.nowDateTime());
                n.put("read_status", 0);
                n.put("notice_type", "库存信息");
                out.add(n);
            }
        }
        return out;
    }

    // ------------------------------------------------------------------ achievements

    /**
     * Everyone below the employee: {emp_guid, emp_biz_guid, emp_name, role_name, sales_volume
     * (this month's amount), sales_target, complete_rate (fraction), score (rate x 60)}.
     */
    private List<JSONObject> achievements(String emp) {
        List<JSONObject> out = new ArrayList<>();
        if (emp == null || s.org.employee(emp) == null) {
            return out;
        }
        for (JSONObject e : s.org.subordinates(emp)) {
            out.add(figures(e));
        }
        return out;
    }

    private JSONObject figures(JSONObject e) {
        String guid = e.getString("guid");
        BigDecimal volume = monthSales(guid, null);
        BigDecimal target = BigDecimal.ZERO;
        for (JSONObject t : s.store.where("sales_targets", "emp_guid", guid)) {
            if (Dates.month().equals(t.getString("month"))) {
                target = target.add(number(t.get("target_amount")));
            }
        }
        BigDecimal rate = target.signum() == 0 ? BigDecimal.ZERO : volume.divide(target, 4, RoundingMode.HALF_UP);
        JSONArray roles = s.org.roles(e);
        JSONObject o = new JSONObject(true);
        o.put("emp_guid", guid);
        o.put("emp_biz_guid", e.getString("dept_guid"));
        o.put("emp_name", e.getString("name"));
        o.put("role_name", roles.isEmpty() ? null : roles.getJSONObject(0).getString("name"));
        o.put("sales_volume", volume.stripTrailingZeros().toPlainString());
        o.put("sales_target", target.stripTrailingZeros().toPlainString());
        o.put("complete_rate", rate.stripTrailingZeros().toPlainString());
        o.put("score", rate.multiply(BigDecimal.valueOf(60)).setScale(1, RoundingMode.HALF_UP).toPlainString());
        return o;
    }

    /** This month's sales amount of the employee (of one store when store is not null). */
    private BigDecimal monthSales(String emp, String store) {
        BigDecimal sum = BigDecimal.ZERO;
        for (JSONObject sr : s.store.where("sale_reports", "emp_guid", emp)) {
            String day = Dates.day(sr.get("report_date"));
            if (day != null && day.startsWith(Dates.month()) && (store == null || store.equals(sr.getString("store_guid")))) {
                sum = sum.add(number(sr.get("amount")));
            }
        }
        return sum;
    }

    /**
     * m2 bs_kpi {emp_type (1 rep, 3 guide, 2 supervisor), biz_guid, emp_guid} -> {score, rank (among
     * the colleagues of the same department and role), salesVolume, salesTarget, saleCompleteRate,
     * competitionRatio, rows}: rows are the stores with this month's sales ({store_name,
     * sales_volume}), for a supervisor the team below ({emp_guid, emp_name, role_name, ...}).
     */
    private Object kpi(Req r) {
        JSONObject in = r.obj();
        JSONObject emp = s.org.employee(Req.nonEmpty(in.getString("emp_guid")));
        if (emp == null) {
            throw ApiException.fail("NOT_FOUND", "人员不存在");
        }
        JSONObject mine = figures(emp);
        int rank = 1;
        for (JSONObject other : s.store.where("employees", "dept_guid", emp.getString("dept_guid"))) {
            JSONObject f = figures(other);
            if (!other.getString("guid").equals(emp.getString("guid")) && String.valueOf(f.get("role_name")).equals(String.valueOf(mine.get("role_name")))
                    && new BigDecimal(f.getString("sales_volume")).compareTo(new BigDecimal(mine.getString("sales_volume"))) > 0) {
                rank++;
            }
        }
        JSONArray rows = new JSONArray();
        if (in.getIntValue("emp_type") == 2) {
            rows.addAll(achievements(emp.getString("guid")));
        } else {
            Set<String> stores = new java.util.LinkedHashSet<>();
            for (JSONObject sr : s.store.where("sale_reports", "emp_guid", emp.getString("guid"))) {
                stores.add(sr.getString("store_guid"));
            }
            for (String st : stores) {
                BigDecimal v = monthSales(emp.getString("guid"), st);
                if (v.signum() == 0) {
                    continue;
                }
                JSONObject store = s.store.get("stores", st);
                JSONObject o = new JSONObject(true);
                o.put("store_name", store == null ? st : store.getString("name"));
                o.put("sales_volume", v.stripTrailingZeros().toPlainString());
                rows.add(o);
            }
        }
        JSONObject out = new JSONObject(true);
        out.put("score", mine.get("score"));
        out.put("rank", rank);
        out.put("salesVolume", mine.get("sales_volume"));
        out.put("salesTarget", mine.get("sales_target"));
        out.put("saleCompleteRate", mine.get("complete_rate"));
        out.put("competitionRatio", "");
        out.put("rows", rows);
        return out;
    }

    // ------------------------------------------------------------------ hunter plans

    private List<JSONObject> hunterPlans() {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : s.store.rows("hunter_plans")) {
            p.put("data_day", Dates.day(p.get("create_time")).replace("-", ""));
            out.add(p);
        }
        return out;
    }

    // ------------------------------------------------------------------ customers and orders

    /** ?emp_id= -> the customers the employee and everyone below look after: [{customerId, customerCode, customerName, customerLevel}]. */
    private Object customers(Req r) {
        Set<String> team = s.org.team(r.need("emp_id"));
        JSONArray out = new JSONArray();
        for (JSONObject c : s.store.rows("customers")) {
            if (team.contains(c.getString("emp_guid"))) {
                JSONObject o = new JSONObject(true);
                o.put("customerId", c.getString("guid"));
                o.put("customerCode", c.getString("code"));
                o.put("customerName", c.getString("name"));
                o.put("customerLevel", c.getString("level"));
                out.add(o);
            }
        }
        return out;
    }

    /** ?customer_id=&start_date=&end_date= -> the customer's orders of those days, newest first. */
    private Object customerOrders(Req r) {
        String customer = r.need("customer_id");
        String from = Dates.day(r.param("start_date"));
        String to = Dates.day(r.param("end_date"));
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject o : s.store.where("customer_orders", "customer_guid", customer)) {
            String day = Dates.day(o.get("order_time"));
            if ((from == null || day.compareTo(from) >= 0) && (to == null || day.compareTo(to) <= 0)) {
                rows.add(order(o));
            }
        }
        rows.sort((a, b) -> b.getString("orderTime").compareTo(a.getString("orderTime")));
        return new JSONArray(new ArrayList<>(rows));
    }

    /**
     * ?target_type=customer|emp|dept&target_id=&stat_month=yyyy-MM[&order_status=] -> the orders of
     * that month of the customer, of the customers of the employee's team, or of the department's
     * people, newest first.
     */
    private Object statOrders(Req r) {
        String type = r.need("target_type");
        String target = r.need("target_id");
        String month = r.param("stat_month");
        String status = r.param("order_status");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject o : s.store.rows("customer_orders")) {
            JSONObject c = s.store.get("customers", o.getString("customer_guid"));
            boolean mine;
            if ("customer".equals(type)) {
                mine = target.equals(o.getString("customer_guid"));
            } else if ("emp".equals(type)) {
                mine = c != null && s.org.team(target).contains(c.getString("emp_guid"));
            } else {
                mine = c != null && s.org.deptSubtree(target).contains(dept(c.getString("emp_guid")));
            }
            if (mine && (month == null || String.valueOf(o.get("order_time")).startsWith(month))
                    && (status == null || status.equals(o.getString("status")))) {
                rows.add(order(o));
            }
        }
        rows.sort((a, b) -> b.getString("orderTime").compareTo(a.getString("orderTime")));
        return new JSONArray(new ArrayList<>(rows));
    }

    /** An order as both order lists read it. */
    private JSONObject order(JSONObject o) {
        JSONObject c = s.store.get("customers", o.getString("customer_guid"));
        JSONObject out = new JSONObject(true);
        out.put("orderId", o.getString("guid"));
        out.put("orderCode", o.getString("code"));
        out.put("orderTime", o.getString("order_time"));
        out.put("customerId", o.getString("customer_guid"));
        out.put("customerName", c == null ? null : c.getString("name"));
        out.put("quantity", o.get("quantity"));
        out.put("itemsAmount", o.get("quantity"));
        out.put("total", o.get("total"));
        out.put("orderAmount", o.get("total"));
        out.put("orderStatus", o.getString("status"));
        return out;
    }

    private static JSONObject first(List<JSONObject> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static BigDecimal number(Object v) {
        try {
            return v == null ? BigDecimal.ZERO : new BigDecimal(String.valueOf(v));
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }
}
