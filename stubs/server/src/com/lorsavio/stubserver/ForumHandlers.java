// Stand-in for the app's backend (the field-sales server the app talks to): the forum service
// behind work moments (posts, replies, likes). Not part of the app.
package com.lorsavio.stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * forum-service/v1/forum/*, every parameter in the URL query (tenant_id, emp_guid, ...):
 * <ul>
 * <li>add (category, biz_guid, emp_name, content, images, address, type_str, to_user, detail,
 *     phone_desc; the photos as multipart parts) -> the new post's guid. Table forum_posts
 *     {guid, tenant_id, category, biz_guid, emp_guid, emp_name, content, images, address, type_str,
 *     to_user, detail, phone_desc, data_time (ms), attention (liking employees, comma-joined),
 *     uploaded (names of the parts received)}.</li>
 * <li>reply (comment_guid, emp_name, content, phone_desc) and reply_reply (+ target_guid,
 *     target_name) -> the reply's guid. Table forum_replies {guid, comment_guid, type (1 = to the
 *     post, 2 = to a reply), emp_guid, emp_name, target_guid, target_name, content, phone_desc,
 *     data_time}; a reply to the post targets its author.</li>
 * <li>attention (type 1 like, 2 unlike; comment_guid) -> the post's attention list.</li>
 * <li>list (category, biz_guid, page_num from 1) -> the tenant's posts of that category and
 *     biz_guid, newest first, 20 a page, each with its replies (oldest first).</li>
 * </ul>
 */
final class ForumHandlers {
    static final int PAGE_SIZE = 20;
    private static final Pattern PART_NAME = Pattern.compile("Content-Disposition:[^\\r\\n]*\\bname=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private final StubServer s;

    ForumHandlers(StubServer s) {
        this.s = s;
    }

    void register() {
        s.route("forum-service/v1/forum/list", this::list);
        s.route("forum-service/v1/forum/add", this::add);
        s.route("forum-service/v1/forum/reply", r -> reply(r, 1));
        s.route("forum-service/v1/forum/reply_reply", r -> reply(r, 2));
        s.route("forum-service/v1/forum/attention", this::attention);
    }

    private static String text(Req r, String name) {
        String v = r.params.get(name);
        return v == null ? "" : v;
    }

    private static String content(Req r) {
        String content = text(r, "content").trim();
        if (content.isEmpty()) {
            throw ApiException.fail("MISSING_CONTENT", "内容不能为空");
        }
        return content;
    }

    private Object add(Req r) {
        JSONObject row = new JSONObject(true);
        row.put("tenant_id", r.tenantId());
        row.put("category", text(r, "category"));
        row.put("biz_guid", text(r, "biz_guid"));
        row.put("emp_guid", r.need("emp_guid"));
        row.put("emp_name", text(r, "emp_name"));
        row.put("content", content(r));
        for (String k : new String[]{"images", "address", "type_str", "to_user", "detail", "phone_desc"}) {
            row.put(k, text(r, k));
        }
        row.put("data_time", s.store.tick());
        row.put("attention", "");
        List<String> parts = new ArrayList<>();
        Matcher m = PART_NAME.matcher(r.body);
        while (m.find()) {
            parts.add(m.group(1));
        }
        row.put("uploaded", String.join(",", parts));
        return s.store.insert("forum_posts", row).getString("guid");
    }

    private JSONObject post(Req r) {
        JSONObject post = s.store.get("forum_posts", r.need("comment_guid"));
        if (post == null) {
            throw ApiException.fail("NOT_FOUND", "该动态不存在或已删除");
        }
        return post;
    }

    private Object reply(Req r, int type) {
        JSONObject post = post(r);
        JSONObject row = new JSONObject(true);
        row.put("tenant_id", post.getString("tenant_id"));
        row.put("comment_guid", post.getString("guid"));
        row.put("type", type);
        row.put("emp_guid", r.need("emp_guid"));
        row.put("emp_name", text(r, "emp_name"));
        row.put("target_guid", type == 1 ? post.getString("emp_guid") : r.need("target_guid"));
        row.put("target_name", type == 1 ? post.getString("emp_name") : text(r, "target_name"));
        row.put("content", content(r));
        row.put("phone_desc", text(r, "phone_desc"));
        row.put("data_time", s.store.tick());
        return s.store.insert("forum_replies", row).getString("guid");
    }

    private Object attention(Req r) {
        JSONObject post = post(r);
        String emp = r.need("emp_guid");
        Set<String> who = new LinkedHashSet<>();
        for (String g : post.getString("attention") == null ? new String[0] : post.getString("attention").split(",")) {
            if (!g.trim().isEmpty()) {
                who.add(g.trim());
            }
        }
        String type = r.need("type");
        if ("1".equals(type)) {
            who.add(emp);
        } else if ("2".equals(type)) {
            who.remove(emp);
        } else {
            throw ApiException.fail("BAD_TYPE", "未知的操作类型: " + type);
        }
        JSONObject values = new JSONObject(true);
        values.put("attention", String.join(",", who));
        return s.store.update("forum_posts", post.getString("guid"), values).getString("attention");
    }

    private Object list(Req r) {
        String tenant = r.tenantId();
        String category = text(r, "category");
        String biz = text(r, "biz_guid");
        List<JSONObject> posts = new ArrayList<>();
        for (JSONObject p : s.store.rows("forum_posts")) {
            if ((tenant == null || tenant.equals(p.getString("tenant_id")))
                    && category.equals(String.valueOf(p.getString("category")))
                    && biz.equals(String.valueOf(p.getString("biz_guid")))) {
                posts.add(p);
            }
        }
        posts.sort((a, b) -> Long.compare(b.getLongValue("data_time"), a.getLongValue("data_time")));
        int page = Math.max(1, Query.intOf(r.param("page_num"), 1));
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < posts.size() && i < page * PAGE_SIZE; i++) {
            JSONObject p = Store.visible(posts.get(i));
            p.remove("uploaded");
            List<JSONObject> replies = s.store.where("forum_replies", "comment_guid", p.getString("guid"));
            replies.sort((a, b) -> Long.compare(a.getLongValue("data_time"), b.getLongValue("data_time")));
            JSONArray rs = new JSONArray();
            for (JSONObject reply : replies) {
                rs.add(Store.visible(reply));
            }
            p.put("replies", rs);
            out.add(p);
        }
        return out;
    }
}
