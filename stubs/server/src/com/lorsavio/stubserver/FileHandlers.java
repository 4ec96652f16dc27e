// Stand-in for the app's backend: file uploads, the image they serve back, location log files. Not part of the app.
package com.lorsavio.stubserver;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Uploaded files are kept in table uploaded_files {key, name, category, tenant_id, emp_guid, size,
 * content (base64)}: file-service/v1/upload?category=&amp;tenant_id=&amp;name= (multipart part "file",
 * key = name) answers {key}; data-service/comm-form/show-image?key= serves the file whose key ends
 * the given key (the app asks for commform/&lt;tenant&gt;/&lt;key&gt;).
 * log-gather-service/v2/log-loc (part "file", its file name the log's day) keeps a location log in
 * table loc_logs {log_date, content (text)} and answers {guid}.
 */
final class FileHandlers {
    private final StubServer s;

    FileHandlers(StubServer s) {
        this.s = s;
    }

    void register() {
        s.route("file-service/v1/upload", r -> store(r, "file", r.need("name"), r.param("category")));
        s.route("data-service/comm-form/show-image", this::show);
        s.route("log-gather-service/v2/log-loc", this::locLog);
    }

    private Object locLog(Req r) {
        byte[] content = r.part("file");
        java.util.regex.Matcher day = StubServer.match("name=\"file\"; filename=\"([^\"]*)\"", r.body);
        if (content == null || day == null) {
            throw ApiException.fail("MISSING_FILE", "没有上传文件: file");
        }
        JSONObject row = new JSONObject(true);
        row.put("log_date", day.group(1));
        row.put("content", new String(content, StandardCharsets.UTF_8));
        return new JSONObject(true).fluentPut("guid", s.store.insert("loc_logs", row).getString("guid"));
    }

    private Object store(Req r, String part, String key, String category) {
        byte[] content = r.part(part);
        if (content == null) {
            throw ApiException.fail("MISSING_FILE", "没有上传文件: " + part);
        }
        JSONObject row = new JSONObject(true);
        row.put("key", key);
        row.put("name", key);
        row.put("category", category);
        row.put("tenant_id", r.tenantId());
        row.put("emp_guid", r.empGuid());
        row.put("size", content.length);
        row.put("content", Base64.getEncoder().encodeToString(content));
        s.store.insert("uploaded_files", row);
        return new JSONObject(true).fluentPut("key", key);
    }

    private Object show(Req r) {
        String key = r.need("key");
        for (JSONObject f : s.store.rows("uploaded_files")) {
            String k = f.getString("key");
            if (key.equals(k) || key.endsWith("/" + k)) {
                String type = k.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg";
                return Reply.bytes(type, Base64.getDecoder().decode(f.getString("content")));
            }
        }
        return Reply.notFound("文件不存在: " + key);
    }
}
