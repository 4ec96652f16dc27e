// Stand-in for the app's backend (the field-sales server the app talks to). The real server can't be
// had, so this small program answers the app's calls on a loopback port from the data in
// stubs/server/data. Not part of the app.
package com.lorsavio.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The server stand-in. Two URL styles, as the app builds them:
 * <ul>
 * <li>platform interfaces {base}/{featureCode}/{code}.m?guid=&amp;timestamp=&amp;sign=&amp;tenant_id=&amp;dc=&amp;emp_guid=[&amp;data=json]
 *     (featureCode usually "mobi2"), the JSON in the body or in "data";</li>
 * <li>cloud paths {cloudBase}/{path}?tenant_id=&amp;emp_guid=, e.g. data-service/persist/v1/insert,
 *     pssing-biz/v3/login/mobile ("pb/" and "ds/" are accepted for "pssing-biz/" and "data-service/").
 *     A path is also found when the base URL has a prefix before it.</li>
 * </ul>
 * Answers are the envelope NetPostMgr.parseResult reads: {code:int, errorCode, message:payload}, code 0
 * = success, 10001/10002 = log-in conflict / account off line; a few answers are files or
 * {result, data} (see {@link Reply}).
 * <p>
 * Tests start it in-process: {@code StubServer s = StubServer.start(0, Paths.get("stubs/server/data"));}
 * then point the app at {@code s.getBaseUrl()} and call {@code s.stop()} at the end. Run alone:
 * {@code java -cp out:fastjson.jar com.lorsavio.stubserver.StubServer [port] [dataDir]}.
 * Each request line is printed when the system property {@code stubserver.debug} is "true".
 */
public final class StubServer {
    /** What a handler does with one request; it returns the success payload or a {@link Reply}. */
    interface Handler {
        Object handle(Req req) throws Exception;
    }

    final Store store = new Store();
    final Org org = new Org(store);
    final Query query = new Query(store);
    final Path dataDir;
    JSONObject mappings = new JSONObject(true);

    private final Map<String, Handler> codes = new LinkedHashMap<>();
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    /** query_data keys answered by a handler rather than a mapping (rows the mappings can't express). */
    final Map<String, Handler> queryKeys = new LinkedHashMap<>();
    private final List<Object[]> patterns = new ArrayList<>();
    private HttpServer http;
    private ExecutorService executor;
    private final boolean debug = "true".equalsIgnoreCase(System.getProperty("stubserver.debug"));

    private StubServer(Path dataDir) {
        this.dataDir = dataDir;
    }

    /**
     * Loads the data in {@code dataDir} (tables/*.json and mappings.json) and starts answering on
     * 127.0.0.1; port 0 takes any free port.
     */
    public static StubServer start(int port, Path dataDir) throws IOException {
        StubServer s = new StubServer(dataDir);
        s.load();
        new PlatformHandlers(s).register();
        new CloudHandlers(s).register();
        new YumHandlers(s).register();
        new AttendanceHandlers(s).register();
        new ImHandlers(s).register();
        new ForumHandlers(s).register();
        new WorkToolHandlers(s).register();
        new FormHandlers(s).register();
        new AccountHandlers(s).register();
        new WorkflowHandlers(s).register();
        new SalesHandlers(s).register();
        new FileHandlers(s).register();
        new VisitHandlers(s).register();
        new NoticeHandlers(s).register();
        new FeedbackHandlers(s).register();
        s.listen(port);
        return s;
    }

    /** "http://127.0.0.1:PORT/": what the app's base URL and cloud base URL are set to. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The tables the stand-in holds, for tests to read what the app stored or to change data. */
    public Store store() {
        return store;
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        Path dir = Paths.get(args.length > 1 ? args[1] : "stubs/server/data");
        StubServer s = start(port, dir);
        System.out.println("Server stand-in answering at " + s.getBaseUrl() + " with data from " + dir.toAbsolutePath());
    }

    // ------------------------------------------------------------------ set-up

    private void load() throws IOException {
        store.loadTables(dataDir.resolve("tables"));
        Path m = dataDir.resolve("mappings.json");
        if (Files.exists(m)) {
            mappings = JSON.parseObject(new String(Files.readAllBytes(m), StandardCharsets.UTF_8), Feature.OrderedField);
        }
    }

    /** A mappings.json section ("queries", "increments", "versions", "tables", "logs"). */
    JSONObject section(String name) {
        JSONObject o = mappings.getJSONObject(name);
        return o == null ? new JSONObject(true) : o;
    }

    /** The table a form / table code stores into: mappings "tables" alias, else the code itself. */
    String tableFor(String code) {
        String t = section("tables").getString(code);
        return t == null ? code : t;
    }

    void code(String code, Handler h) {
        codes.put(code, h);
    }

    void route(String path, Handler h) {
        routes.put(path, h);
    }

    void pattern(String regex, Handler h) {
        patterns.add(new Object[]{Pattern.compile(regex), h});
    }

    private void listen(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::exchange);
        http.start();
    }

    // ------------------------------------------------------------------ dispatch

    private void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        String line = ex.getRequestMethod() + " " + ex.getRequestURI();
        try {
            byte[] raw = read(ex.getRequestBody());
            String body = new String(raw, StandardCharsets.UTF_8);
            String path = normalize(ex.getRequestURI().getRawPath());
            Req req = new Req(ex.getRequestMethod(), path, ex.getRequestURI().getRawQuery(), body,
                    ex.getRequestHeaders().getFirst("Content-Type"));
            req.raw = raw;
            req.token = Req.nonEmpty(ex.getRequestHeaders().getFirst("token"));
            line = req.toString();
            reply = dispatch(req);
        } catch (ApiException e) {
            reply = Reply.json(200, envelope(e.code, e.errorCode, e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.json(500, envelope(500, "SERVER_ERROR", "服务器内部错误: " + e));
        }
        if (debug) {
            String answer = reply.contentType.startsWith("application/json") ? new String(reply.body, StandardCharsets.UTF_8) : reply.body.length + " bytes";
            System.out.println("[stubserver] DEBUG " + line + " -> " + reply.status + " "
                    + (answer.length() > 300 ? answer.substring(0, 300) + "..." : answer));
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply.body);
        }
    }

    static String normalize(String rawPath) {
        String p = Req.decode(rawPath == null ? "" : rawPath).replaceAll("/{2,}", "/");
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        p = p.replaceAll("(^|/)pb/", "$1pssing-biz/").replaceAll("(^|/)ds/", "$1data-service/");
        return p;
    }

    private Reply dispatch(Req req) throws Exception {
        Handler h = null;
        if (req.code != null) {
            h = codes.get(req.code);
            if (h == null) {
                throw ApiException.fail("NO_INTERFACE", "服务端没有接口: " + req.code);
            }
        } else {
            h = routes.get(req.path);
            if (h == null) {
                for (Map.Entry<String, Handler> e : routes.entrySet()) {
                    if (req.path.endsWith("/" + e.getKey())) {
                        h = e.getValue();
                        break;
                    }
                }
            }
            if (h == null) {
                for (Object[] p : patterns) {
                    if (((Pattern) p[0]).matcher(req.path).find()) {
                        h = (Handler) p[1];
                        break;
                    }
                }
            }
            if (h == null) {
                String table = logTable(req.path);
                if (table != null) {
                    h = r -> storeLog(r, table);
                }
            }
            if (h == null) {
                return Reply.notFound("服务端没有接口: " + req.path);
            }
        }
        checkSession(req);
        Object payload = h.handle(req);
        if (payload instanceof Reply) {
            return (Reply) payload;
        }
        return Reply.json(200, envelope(0, "", payload));
    }

    static JSONObject envelope(int code, String errorCode, Object message) {
        JSONObject o = new JSONObject(true);
        o.put("code", code);
        o.put("errorCode", errorCode);
        o.put("message", message);
        return o;
    }

    /**
     * An employee the data marks "enabled": false is off line (10002); one marked "single_device":
     * true who logged in on another device since gets 10001 on calls that name the old device (dc),
     * and on calls that name no device (cloud paths) but carry an older log-in's token. A call that
     * names no employee is the token's (login_tokens).
     */
    private void checkSession(Req req) {
        if (req.path.endsWith("login/mobile")) {
            return;
        }
        String emp = req.empGuid();
        if (emp == null && req.token != null) {
            JSONObject issued = store.get("login_tokens", req.token);
            emp = issued == null ? null : issued.getString("emp_guid");
        }
        JSONObject e = org.employee(emp);
        if (e == null) {
            return;
        }
        if (!Org.enabled(e)) {
            throw new ApiException(10002, "ACCOUNT_OFFLINE", "账号已停用，请联系管理员");
        }
        String dc = req.param("dc");
        if (e.getBooleanValue("single_device") && dc != null) {
            JSONObject session = store.get("login_sessions", emp);
            String device = session == null ? null : Req.nonEmpty(session.getString("device"));
            if (device != null && !device.equals(dc)) {
                throw new ApiException(10001, "LOGIN_CONFLICT", "您的账号已在其他设备登录");
            }
        } else if (e.getBooleanValue("single_device") && req.token != null) {
            JSONObject session = store.get("login_sessions", emp);
            String token = session == null ? null : Req.nonEmpty(session.getString("token"));
            if (token != null && !token.equals(req.token)) {
                throw new ApiException(10001, "LOGIN_CONFLICT", "您的账号已在其他设备登录");
            }
        }
    }

    private String logTable(String path) {
        JSONObject logs = section("logs");
        for (String k : logs.keySet()) {
            if (path.equals(k) || path.endsWith("/" + k)) {
                return logs.getString(k);
            }
        }
        return null;
    }

    /** Reports the app sends for the record (run status, durations, set-up): stored as rows. */
    private Object storeLog(Req req, String table) {
        JSONObject row = new JSONObject(true);
        row.putAll(req.obj());
        if (req.arr() != null) {
            row.put("items", req.arr());
        }
        if (!row.containsKey("empGuid") && req.empGuid() != null) {
            row.put("empGuid", req.empGuid());
        }
        if (!row.containsKey("tenantId") && req.tenantId() != null) {
            row.put("tenantId", req.tenantId());
        }
        row.remove("guid");
        row.put("receive_time", Dates.nowDateTime());
        JSONObject stored = store.insert(table, row);
        JSONObject out = new JSONObject(true);
        out.put("guid", stored.getString("guid"));
        return out;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    static Matcher match(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m : null;
    }
}
