// Stand-in for the app's backend (the field-sales server the app talks to): the message service
// (chat, groups, history, favourites, push receipts). Not part of the app.
package com.lorsavio.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * message-service/im-send-json|im-send-msg|im-send-byte?msg-type=IMxxx&amp;from=&amp;mobile= (JSON in the
 * body, or in the multipart part named "json"): IM001 a picture (part "body") -> the address im-file?id= serves it
 * at (table im_files); IM002 {imageUrl} the sender's avatar (employees.icon); IM003 send {id,type,content,target,chatType} -> {id,time};
 * IM004 ack {ids} (taken off the caller's unread); IM006 read {toUser,ids} (the sender gets MESSAGE_READ); IM007 create group
 * {name,members} -> the group id; IM008/IM009 group detail {id} -> {id,name,creator,time,members "a,b"};
 * IM010 add members {id,members} (the app sends only the new ones); IM011 add {id,member}; IM012 rename {id,name}; IM013 remove {id,member};
 * IM014/IM017 receipt/status {msgId} -> {read:[guids],unread:[guids]}; IM015 dismiss {id}; IM016 recall
 * {guid}; IM018 (after log-in) -> the caller's groups [{id,name,creator,time,members}].
 * <p>
 * message-service/message/query-user-unread-msg, query-group-unread-msg ?from=&amp;page_index=&amp;page_size=&amp;time=
 * -> [messages {id,type,chatType,fromUser,fromUserMobile,target,content,time}]; query-history-msg
 * ?from=&amp;target=&amp;chat-type=&amp;page_size=&amp;time= (older than time, newest first); query-message
 * ?user-guid=&amp;msg-type=&amp;s-time=&amp;e-time=&amp;page=&amp;search-key=&amp;target-guid=&amp;chat-type= and query-favorites
 * (same, over the user's favourites; pages of 20); add-favorites ?user-guid=&amp;msg-guid=.
 * message-service/push-online, push-receive ?user-guid=&amp;msg-id= (receipts kept in push_receipts).
 * mpush/offline-messages ?user-id= (the push service): the pushes held for the user (push_messages
 * {user, msg_id, msg_type 3 a notice push, content: the PushInfo JSON text}) that the user has not
 * acknowledged: [{msgId, msgType, content}]. The push client stand-in (stubs/java PushClient) fetches
 * them when the app binds its user and broadcasts each as com.mpush.MESSAGE_RECEIVED.
 * <p>
 * Tables: im_messages (recalled: true once recalled), im_unread {user, msg_id, chat_type}, im_groups
 * {id, name, creator, time, members "a,b"}, im_reads, im_favorites, push_receipts, push_online.
 * Group and recall notices reach the members as CMD messages ({code, param}) in their unread.
 */
final class ImHandlers {
    private final StubServer s;

    ImHandlers(StubServer s) {
        this.s = s;
    }

    void register() {
        for (String p : new String[]{"im-send-json", "im-send-msg", "im-send-byte"}) {
            s.route("message-service/" + p, this::send);
        }
        s.route("message-service/message/query-user-unread-msg", r -> unread(r, false));
        s.route("message-service/message/query-group-unread-msg", r -> unread(r, true));
        s.route("message-service/message/query-history-msg", this::history);
        s.route("message-service/message/query-message", r -> records(r, false));
        s.route("message-service/message/query-favorites", r -> records(r, true));
        s.route("message-service/message/add-favorites", this::addFavorite);
        s.route("message-service/push-online", this::pushOnline);
        s.route("message-service/push-receive", this::pushReceive);
        s.route("mpush/offline-messages", this::offlinePushes);
        s.route("message-service/im-file", this::download);
    }

    /** IM001, a picture as the multipart part "body": kept in im_files; answers the address it is served at. */
    private Object upload(String from, Req r) {
        byte[] content = r.part("body");
        if (content == null || content.length == 0) {
            throw ApiException.fail("NO_FILE", "没有上传文件");
        }
        JSONObject row = new JSONObject(true);
        row.put("from_user", from);
        row.put("size", content.length);
        row.put("content", Base64.getEncoder().encodeToString(content));
        String guid = s.store.insert("im_files", row).getString("guid");
        return fileAddress(guid);
    }

    /** IM002 {imageUrl}: the sender's new avatar (employees.icon, which the contacts answers carry). */
    private Object setIcon(String from, String url) {
        if (Req.nonEmpty(url) == null || s.org.employee(from) == null) {
            throw ApiException.fail("MISSING_PARAM", "缺少参数: imageUrl");
        }
        JSONObject v = new JSONObject();
        v.put("icon", url);
        s.store.update("employees", from, v);
        return new JSONObject();
    }

    /** im-file?id= : the bytes of an uploaded file (IM001, or a file sent with IM003). */
    private Object download(Req r) {
        JSONObject f = s.store.get("im_files", r.need("id"));
        if (f == null) {
            return Reply.notFound("文件不存在");
        }
        return Reply.bytes("image/jpeg", Base64.getDecoder().decode(f.getString("content")));
    }

    // ------------------------------------------------------------------ sending

    private Object send(Req r) {
        String type = r.need("msg-type");
        String from = r.need("from");
        JSONObject b = r.obj();
        switch (type) {
            case "IM001":
                return upload(from, r);
            case "IM002":
                return setIcon(from, b.getString("imageUrl"));
            case "IM003":
                return sendMessage(from, b, files(r, from));
            case "IM004":
                return ack(from, b.getJSONArray("ids"));
            case "IM006":
                return read(from, b.getJSONArray("ids"));
            case "IM007":
                return createGroup(from, b);
            case "IM008":
            case "IM009":
                return groupJson(group(b.getString("id")));
            case "IM010":
            case "IM011": {
                JSONObject g = group(b.getString("id"));
                Set<String> m = members(g);
                m.addAll(toList(b.get("members")));
                m.addAll(toList(b.get("member")));
                return setMembers(from, g.getString("guid"), new ArrayList<>(m));
            }
            case "IM012":
                return rename(from, b);
            case "IM013": {
                JSONObject g = group(b.getString("id"));
                Set<String> m = members(g);
                m.removeAll(toList(b.get("member")));
                return setMembers(from, g.getString("guid"), new ArrayList<>(m));
            }
            case "IM014":
            case "IM017":
                return receipt(b.getString("msgId"));
            case "IM015": {
                JSONObject g = group(b.getString("id"));
                if (!from.equals(g.getString("creator"))) {
                    throw ApiException.fail("NOT_CREATOR", "只有群主可以解散群组");
                }
                s.store.delete("im_groups", g.getString("guid"));
                return g.getString("guid");
            }
            case "IM016":
                return recall(from, b.getString("guid"));
            case "IM018": {
                // the app calls it once after log-in and keeps the groups it answers
                JSONArray groups = new JSONArray();
                for (JSONObject g : s.store.rows("im_groups")) {
                    if (members(g).contains(from)) {
                        groups.add(groupJson(g));
                    }
                }
                return groups;
            }
            default:
                throw ApiException.fail("NO_INTERFACE", "服务端没有接口: " + type);
        }
    }

    private JSONObject sendMessage(String from, JSONObject b, List<String> files) {
        String target = Req.nonEmpty(b.getString("target"));
        if (target == null) {
            throw ApiException.fail("MISSING_TARGET", "缺少消息接收者");
        }
        int chatType = b.getIntValue("chatType");
        List<String> to = new ArrayList<>();
        if (chatType == 0) {
            if (s.org.employee(target) == null) {
                throw ApiException.fail("NO_USER", "接收人不存在");
            }
            to.add(target);
        } else {
            Set<String> m = members(group(target));
            if (!m.contains(from)) {
                throw ApiException.fail("NOT_MEMBER", "你已不在该群组中");
            }
            m.remove(from);
            to.addAll(m);
        }
        Object content = b.get("content");
        if (!files.isEmpty()) {
            JSONObject c = content instanceof JSONObject ? (JSONObject) content : JSON.parseObject(String.valueOf(content));
            // the content names its parts as sent (a file in url; a picture or voice in name, a location's
            // or video's picture in thumbnail): the receivers download from there, so each gets the
            // address its part is served at; a message without url gets its first part's
            for (String key : new String[]{"url", "name", "thumbnail"}) {
                if (c.getString(key) != null) {
                    c.put(key, served(c.getString(key), files));
                }
            }
            if (c.getString("url") == null) {
                c.put("url", fileAddress(files.get(0)));
            }
            content = c;
        }
        JSONObject msg = message(Req.nonEmpty(b.getString("id")), b.getString("type"), chatType, from, target,
                content instanceof String ? content : JSON.toJSONString(content));
        deliver(msg, to);
        JSONObject out = new JSONObject(true);
        out.put("id", msg.getString("id"));
        out.put("time", msg.getLongValue("time"));
        return out;
    }

    /** The address im-file serves a kept file at. */
    private String fileAddress(String id) {
        return s.getBaseUrl() + "message-service/im-file?id=" + id;
    }

    /** Each comma-separated name of a part in the value becomes the address the part is served at. */
    private String served(String value, List<String> files) {
        List<String> out = new ArrayList<>();
        for (String name : value.split(",", -1)) {
            String address = name;
            for (String id : files) {
                if (name.equals(s.store.get("im_files", id).getString("name"))) {
                    address = fileAddress(id);
                }
            }
            out.add(address);
        }
        return String.join(",", out);
    }

    /** Keeps the file parts of a multipart send (all but the "json" part); answers their ids. */
    private List<String> files(Req r, String from) {
        List<String> ids = new ArrayList<>();
        String body = new String(r.raw, StandardCharsets.ISO_8859_1);
        int eol = body.indexOf("\r\n");
        if (!body.startsWith("--") || eol < 0) {
            return ids;
        }
        for (String part : body.split(Pattern.quote("\r\n" + body.substring(0, eol)))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(head < 0 ? "" : part.substring(0, head));
            if (m.find() && !"json".equals(m.group(1))) {
                byte[] data = part.substring(head + 4).getBytes(StandardCharsets.ISO_8859_1);
                JSONObject f = new JSONObject(true);
                f.put("name", m.group(1));
                f.put("from_user", from);
                f.put("size", data.length);
                f.put("content", Base64.getEncoder().encodeToString(data));
                ids.add(s.store.insert("im_files", f).getString("guid"));
            }
        }
        return ids;
    }

    private JSONObject message(String id, String type, int chatType, String from, String target, Object content) {
        JSONObject m = new JSONObject(true);
        m.put("guid", id == null ? Store.newGuid() : id);
        m.put("id", m.getString("guid"));
        m.put("type", type);
        m.put("chatType", chatType);
        m.put("fromUser", from);
        JSONObject e = s.org.employee(from);
        m.put("fromUserMobile", e == null ? null : e.getString("mobile"));
        m.put("target", target);
        m.put("content", content);
        m.put("time", System.currentTimeMillis());
        return s.store.insert("im_messages", m);
    }

    private void deliver(JSONObject msg, List<String> users) {
        for (String u : users) {
            JSONObject row = new JSONObject(true);
            row.put("user", u);
            row.put("msg_id", msg.getString("id"));
            row.put("chat_type", msg.getIntValue("chatType"));
            s.store.insert("im_unread", row);
        }
    }

    /** A command message ({code, param}) to these users, in the group's or the sender's stream. */
    private void command(String from, int chatType, String target, String code, JSONObject param, List<String> users) {
        JSONObject content = new JSONObject(true);
        content.put("code", code);
        content.put("param", param);
        deliver(message(null, "CMD", chatType, from, target, content), users);
    }

    private Object ack(String user, JSONArray ids) {
        int n = 0;
        for (String id : toList(ids)) {
            for (JSONObject u : s.store.where("im_unread", "msg_id", id)) {
                if (user.equals(u.getString("user")) && s.store.delete("im_unread", u.getString("guid"))) {
                    n++;
                }
            }
        }
        JSONObject out = new JSONObject(true);
        out.put("count", n);
        return out;
    }

    /** Keeps the reads; each sender of a one-to-one message gets a MESSAGE_READ {fromUser, toUser, ids}. */
    private Object read(String user, JSONArray ids) {
        Map<String, JSONArray> bySender = new LinkedHashMap<>();
        for (String id : toList(ids)) {
            JSONObject row = new JSONObject(true);
            row.put("guid", user + "/" + id);
            row.put("user", user);
            row.put("msg_id", id);
            s.store.insert("im_reads", row);
            JSONObject m = s.store.get("im_messages", id);
            if (m != null && m.getIntValue("chatType") == 0 && user.equals(m.getString("target"))) {
                bySender.computeIfAbsent(m.getString("fromUser"), k -> new JSONArray()).add(id);
            }
        }
        for (Map.Entry<String, JSONArray> e : bySender.entrySet()) {
            JSONObject param = new JSONObject(true);
            param.put("fromUser", user);
            param.put("toUser", e.getKey());
            param.put("ids", e.getValue());
            command(user, 0, e.getKey(), "MESSAGE_READ", param, Collections.singletonList(e.getKey()));
        }
        return new JSONObject();
    }

    private Object receipt(String msgId) {
        JSONObject m = s.store.get("im_messages", msgId);
        if (m == null) {
            throw ApiException.fail("NO_MESSAGE", "消息不存在");
        }
        List<String> to = new ArrayList<>();
        if (m.getIntValue("chatType") == 0) {
            to.add(m.getString("target"));
        } else {
            JSONObject g = s.store.get("im_groups", m.getString("target"));
            if (g != null) {
                to.addAll(members(g));
            }
            to.remove(m.getString("fromUser"));
        }
        JSONArray read = new JSONArray();
        JSONArray unread = new JSONArray();
        for (String u : to) {
            (s.store.get("im_reads", u + "/" + msgId) != null ? read : unread).add(u);
        }
        JSONObject out = new JSONObject(true);
        out.put("read", read);
        out.put("unread", unread);
        return out;
    }

    private Object recall(String from, String guid) {
        JSONObject m = guid == null ? null : s.store.get("im_messages", guid);
        if (m == null || m.getBooleanValue("recalled")) {
            throw ApiException.fail("NO_MESSAGE", "消息不存在");
        }
        if (!from.equals(m.getString("fromUser"))) {
            throw ApiException.fail("NOT_SENDER", "只能撤回自己发送的消息");
        }
        JSONObject flag = new JSONObject();
        flag.put("recalled", true);
        s.store.update("im_messages", guid, flag);
        List<String> to = new ArrayList<>();
        for (JSONObject u : s.store.where("im_unread", "msg_id", guid)) {
            s.store.delete("im_unread", u.getString("guid"));
        }
        int chatType = m.getIntValue("chatType");
        if (chatType == 0) {
            to.add(m.getString("target"));
        } else {
            Set<String> mem = members(group(m.getString("target")));
            mem.remove(from);
            to.addAll(mem);
        }
        JSONObject param = new JSONObject(true);
        param.put("fromUser", from);
        param.put("msgGuid", guid);
        command(from, chatType, m.getString("target"), "WITHDRAW_MSG", param, to);
        return guid;
    }

    // ------------------------------------------------------------------ groups

    private JSONObject group(String id) {
        JSONObject g = id == null ? null : s.store.get("im_groups", id);
        if (g == null) {
            throw ApiException.fail("NO_GROUP", "群组不存在");
        }
        return g;
    }

    private static Set<String> members(JSONObject g) {
        Set<String> m = new LinkedHashSet<>();
        for (String x : g.getString("members").split(",")) {
            if (!x.isEmpty()) {
                m.add(x);
            }
        }
        return m;
    }

    private static JSONObject groupJson(JSONObject g) {
        JSONObject out = new JSONObject(true);
        out.put("id", g.getString("guid"));
        for (String k : new String[]{"name", "creator", "time", "members"}) {
            out.put(k, g.get(k));
        }
        return out;
    }

    private Object createGroup(String from, JSONObject b) {
        Set<String> m = new LinkedHashSet<>();
        m.add(from);
        m.addAll(toList(b.getJSONArray("members")));
        if (m.size() < 2) {
            throw ApiException.fail("NO_MEMBERS", "请选择群组成员");
        }
        List<String> names = new ArrayList<>();
        for (String u : m) {
            JSONObject e = s.org.employee(u);
            if (e == null) {
                throw ApiException.fail("NO_USER", "人员不存在: " + u);
            }
            names.add(e.getString("name"));
        }
        JSONObject g = new JSONObject(true);
        String name = Req.nonEmpty(b.getString("name"));
        g.put("name", name == null ? String.join("、", names) : name);
        g.put("creator", from);
        g.put("time", System.currentTimeMillis());
        g.put("members", String.join(",", m));
        g = s.store.insert("im_groups", g);
        JSONObject param = new JSONObject(true);
        param.put("group", g.getString("guid"));
        param.put("time", g.getLongValue("time"));
        param.put("fromUser", from);
        param.put("members", new JSONArray(new ArrayList<>(m)));
        List<String> others = new ArrayList<>(m);
        others.remove(from);
        command(from, 1, g.getString("guid"), "ADD_GROUP", param, others);
        return g.getString("guid");
    }

    private Object setMembers(String from, String id, List<String> list) {
        JSONObject g = group(id);
        Set<String> before = members(g);
        JSONObject v = new JSONObject();
        v.put("members", String.join(",", new LinkedHashSet<>(list)));
        s.store.update("im_groups", g.getString("guid"), v);
        List<String> added = new ArrayList<>(list);
        added.removeAll(before);
        if (!added.isEmpty()) {
            JSONObject param = new JSONObject(true);
            param.put("group", g.getString("guid"));
            param.put("time", System.currentTimeMillis());
            param.put("fromUser", from);
            param.put("members", new JSONArray(new ArrayList<>(added)));
            command(from, 1, g.getString("guid"), "ADD_GROUP", param, added);
        }
        return g.getString("guid");
    }

    private Object rename(String from, JSONObject b) {
        JSONObject g = group(b.getString("id"));
        String name = Req.nonEmpty(b.getString("name"));
        if (name == null) {
            throw ApiException.fail("NO_NAME", "群名称不能为空");
        }
        JSONObject v = new JSONObject();
        v.put("name", name);
        s.store.update("im_groups", g.getString("guid"), v);
        JSONObject param = new JSONObject(true);
        param.put("group", g.getString("guid"));
        param.put("time", System.currentTimeMillis());
        param.put("fromUser", from);
        param.put("name", name);
        Set<String> others = members(g);
        others.remove(from);
        command(from, 1, g.getString("guid"), "RENAME_GROUP", param, new ArrayList<>(others));
        return g.getString("guid");
    }

    // ------------------------------------------------------------------ queries

    private static JSONObject out(JSONObject m) {
        JSONObject o = Store.visible(m);
        o.remove("guid");
        o.remove("recalled");
        return o;
    }

    private Object unread(Req r, boolean group) {
        String user = r.need("from");
        long before = r.param("time") == null ? Long.MAX_VALUE : Long.parseLong(r.param("time"));
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject u : s.store.where("im_unread", "user", user)) {
            JSONObject m = s.store.get("im_messages", u.getString("msg_id"));
            if (m != null && (m.getIntValue("chatType") != 0) == group && m.getLongValue("time") <= before) {
                list.add(m);
            }
        }
        list.sort(Comparator.comparingLong(m -> m.getLongValue("time")));
        return page(list, Query.intOf(r.param("page_index"), 1), Query.intOf(r.param("page_size"), 200));
    }

    private static JSONArray page(List<JSONObject> list, int page, int size) {
        JSONArray out = new JSONArray();
        int from = Math.max(0, (page - 1) * size);
        for (int i = from; i < list.size() && i < from + size; i++) {
            out.add(out(list.get(i)));
        }
        return out;
    }

    /** The messages of one conversation of this user: with a peer (chatType 0) or in a group. */
    private List<JSONObject> conversation(String user, String target, int chatType) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject m : s.store.rows("im_messages")) {
            if (m.getBooleanValue("recalled") || "CMD".equals(m.getString("type"))) {
                continue;
            }
            boolean in = chatType == 0
                    ? m.getIntValue("chatType") == 0 && (user.equals(m.getString("fromUser")) && target.equals(m.getString("target"))
                            || target.equals(m.getString("fromUser")) && user.equals(m.getString("target")))
                    : m.getIntValue("chatType") != 0 && target.equals(m.getString("target"));
            if (in) {
                list.add(m);
            }
        }
        return list;
    }

    private Object history(Req r) {
        String user = r.need("from");
        String target = r.need("target");
        long before = r.param("time") == null ? Long.MAX_VALUE : Long.parseLong(r.param("time"));
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject m : conversation(user, target, Query.intOf(r.param("chat-type"), 0))) {
            if (m.getLongValue("time") < before) {
                list.add(m);
            }
        }
        list.sort(Comparator.comparingLong((JSONObject m) -> m.getLongValue("time")).reversed());
        return page(list, 1, Query.intOf(r.param("page_size"), 20));
    }

    private Object records(Req r, boolean favourites) {
        String user = r.need("user-guid");
        List<JSONObject> list = new ArrayList<>();
        if (favourites) {
            for (JSONObject f : s.store.where("im_favorites", "user", user)) {
                JSONObject m = s.store.get("im_messages", f.getString("msg_id"));
                if (m != null && !m.getBooleanValue("recalled")) {
                    list.add(m);
                }
            }
        } else {
            list = conversation(user, r.need("target-guid"), Query.intOf(r.param("chat-type"), 0));
        }
        String type = r.param("msg-type");
        String key = r.param("search-key");
        long start = day(r.param("s-time"), 0);
        long end = day(r.param("e-time"), 1);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject m : list) {
            long t = m.getLongValue("time");
            if ((type == null || type.equals(m.getString("type"))) && (key == null || String.valueOf(m.get("content")).contains(key))
                    && (start < 0 || t >= start) && (end < 0 || t < end)) {
                found.add(m);
            }
        }
        found.sort(Comparator.comparingLong((JSONObject m) -> m.getLongValue("time")).reversed());
        return page(found, Query.intOf(r.param("page"), 1), 20);
    }

    /** Start of the day a "yyyy-MM-dd..." text names plus plusDays, in ms; -1 when there is none. */
    private static long day(String text, int plusDays) {
        if (text == null || text.length() < 10) {
            return -1;
        }
        try {
            return LocalDate.parse(text.substring(0, 10)).plusDays(plusDays).atStartOfDay(ZoneId.of("GMT+8")).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private Object addFavorite(Req r) {
        String user = r.need("user-guid");
        String id = r.need("msg-guid");
        if (s.store.get("im_messages", id) == null) {
            throw ApiException.fail("NO_MESSAGE", "消息不存在");
        }
        JSONObject row = new JSONObject(true);
        row.put("guid", user + "/" + id);
        row.put("user", user);
        row.put("msg_id", id);
        row.put("time", System.currentTimeMillis());
        s.store.insert("im_favorites", row);
        return id;
    }

    // ------------------------------------------------------------------ push

    private Object pushOnline(Req r) {
        JSONObject row = new JSONObject(true);
        row.put("guid", r.need("user-guid"));
        row.put("tenant", r.param("t-guid"));
        row.put("time", System.currentTimeMillis());
        s.store.insert("push_online", row);
        return new JSONObject();
    }

    private Object pushReceive(Req r) {
        JSONObject row = new JSONObject(true);
        row.put("user", r.need("user-guid"));
        row.put("msg_id", r.need("msg-id"));
        row.put("tenant", r.param("t-guid"));
        row.put("time", System.currentTimeMillis());
        s.store.insert("push_receipts", row);
        return new JSONObject();
    }

    /** Holds a push for this user until the user acknowledges it (push-receive). */
    static void queuePush(Store store, String user, String msgId, JSONObject pushInfo) {
        JSONObject row = new JSONObject(true);
        row.put("user", user);
        row.put("msg_id", msgId);
        row.put("msg_type", 3);
        row.put("content", pushInfo.toJSONString());
        row.put("time", System.currentTimeMillis());
        store.insert("push_messages", row);
    }

    private Object offlinePushes(Req r) {
        String user = r.need("user-id");
        Set<String> received = new LinkedHashSet<>();
        for (JSONObject receipt : s.store.where("push_receipts", "user", user)) {
            received.add(receipt.getString("msg_id"));
        }
        JSONArray out = new JSONArray();
        for (JSONObject p : s.store.where("push_messages", "user", user)) {
            if (!received.contains(p.getString("msg_id"))) {
                JSONObject m = new JSONObject(true);
                m.put("msgId", p.getString("msg_id"));
                m.put("msgType", p.getIntValue("msg_type"));
                m.put("content", p.getString("content"));
                out.add(m);
            }
        }
        return Reply.json(200, out);
    }

    private static List<String> toList(Object o) {
        List<String> out = new ArrayList<>();
        if (o instanceof JSONArray) {
            for (Object x : (JSONArray) o) {
                out.add(String.valueOf(x));
            }
        } else if (o != null) {
            for (String x : String.valueOf(o).split(",")) {
                if (!x.isEmpty()) {
                    out.add(x);
                }
            }
        }
        return out;
    }
}
