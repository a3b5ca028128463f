// Stand-in server (test code): a small working replacement for the app's server, on 127.0.0.1 at a
// random port. Its state is a fresh copy of stubs/server/seed.json per start, changed by requests.
package cymevan.net.serafah.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import cymevan.net.serafah.b.AppUtils;
import cymevan.net.serafah.b.Encoder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every app request is a multipart POST to /App/action with the form field "method"; it is
 * answered by the handler registered under that name in the constructor (chat calls, method
 * "android/chatx", by the handler registered under their "action"). GET /App/action?text=...
 * serves an image by id.
 */
public class StubServer {
    interface Handler {
        Map<String, Object> handle(Request r) throws Exception;
    }

    static final String CHAT = "android/chatx";
    static final String SESSION_ENDED = "انتهت الجلسة، سجل الدخول من جديد";
    /** Methods answered without a signed-in session. */
    private static final Set<String> OPEN = new HashSet<>(Arrays.asList("login", "register", "getcities", "getbranches", "getplaces"));

    private final HttpServer http;
    final Map<String, Object> state;
    private final Map<String, byte[]> images = new HashMap<>();
    final Map<String, Handler> methods = new HashMap<>();
    final Map<String, Handler> chat = new HashMap<>();
    /** Other paths than /App/action (print page, image host), answered by their own code. */
    final Map<String, HttpHandler> paths = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    @SuppressWarnings("unchecked")
    private StubServer() throws IOException {
        state = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(new File("stubs/server/seed.json").toPath()), StandardCharsets.UTF_8));
        File[] pngs = new File("stubs/server/img").listFiles();
        for (File f : pngs == null ? new File[0] : pngs) {
            images.put(f.getName().replace(".png", ""), Files.readAllBytes(f.toPath()));
        }

        methods.put("login", this::login);
        methods.put("getads", r -> ok(str(state, "ad"), new ArrayList<>()));
        methods.put("getcurrencies", r -> ok(table("currencies")));
        methods.put("getmybank", r -> ok(balances(r.client(), r.param("curids"))));
        methods.put("getbalancebycurid", this::getBalanceByCurId);
        methods.put("getgroups", r -> ok(table("groups")));
        methods.put("getservices", r -> ok(table("services")));
        methods.put("getfields", this::getFields);
        methods.put("getdatatable", this::getDataTable);
        methods.put(CHAT, r -> {
            Handler h = chat.get(r.param("action"));
            return h == null ? fail("1", "طلب غير معروف: " + r.param("action")) : h.handle(r);
        });
        chat.put("updatecidstatus", this::updateCidStatus);
        AccountMethods.register(this);
        FormMethods.register(this);
        BillMethods.register(this);
        ChatMethods.register(this);

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::serve);
    }

    public static StubServer start() {
        try {
            StubServer s = new StubServer();
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Points the app's three server settings at this server. */
    public StubServer point() {
        AppUtils.baseUrl = url();
        AppUtils.chatUrl = url();
        AppUtils.uploadUrl = url() + "1/upload";
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    // ---- state ----

    /** A seed table (rows of string values), created empty when missing. */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> table(String name) {
        Object t = state.get(name);
        if (t == null) {
            t = new ArrayList<Map<String, Object>>();
            state.put(name, t);
        }
        return (List<Map<String, Object>>) t;
    }

    /** The first row of the table whose column holds value, or null. */
    public Map<String, Object> find(String table, String column, String value) {
        for (Map<String, Object> row : table(table)) {
            if (str(row, column).equals(value)) return row;
        }
        return null;
    }

    /** Keeps an uploaded image to be served by id; returns the id. */
    public synchronized String saveImage(byte[] png) {
        String id = String.valueOf(1000 + images.size());
        images.put(id, png);
        return id;
    }

    // ---- replies ----

    static Map<String, Object> ok(List<?> rows) {
        return ok("", rows);
    }

    static Map<String, Object> ok(String desc, List<?> rows) {
        return row("resultCode", "0", "resultDesc", desc, "data", rows);
    }

    static Map<String, Object> fail(String code, String desc) {
        return row("resultCode", code, "resultDesc", desc);
    }

    static Map<String, Object> row(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    static String str(Map<String, Object> row, String column) {
        Object v = row == null ? null : row.get(column);
        return v == null ? "" : v.toString();
    }

    // ---- methods ----

    private Map<String, Object> login(Request r) {
        Map<String, Object> c = find("clients", "username", r.param("username"));
        if (c == null || !str(c, "password").equals(r.param("password"))) {
            return fail("1", "اسم المستخدم او كلمة المرور غير صحيحة");
        }
        c.put("token", randomHex(16));
        c.put("last_login", String.valueOf(System.currentTimeMillis()));
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(row("client_id", c.get("id"), "token", c.get("token"), "username", c.get("username"),
                "full_name", c.get("full_name"), "trade_name", c.get("trade_name"), "mobile", c.get("mobile"),
                "longitude", c.get("longitude"), "latitude", c.get("latitude"), "ispasscode", c.get("ispasscode"),
                "last_login", c.get("last_login"), "sms_number", state.get("sms_number"),
                "uploaded_key", Encoder.encode(str(state, "upload_key"))));
        return ok("تم تسجيل الدخول بنجاح", rows);
    }

    /** The client's balances, one row per currency, for the comma-separated ids ("" or "0": all). */
    private List<Map<String, Object>> balances(Map<String, Object> client, String curids) {
        List<String> wanted = Arrays.asList(curids.split(","));
        boolean all = curids.isEmpty() || curids.equals("0");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> b : table("balances")) {
            if (!str(b, "client_id").equals(str(client, "id")) || !(all || wanted.contains(str(b, "curid")))) continue;
            Map<String, Object> cur = find("currencies", "id", str(b, "curid"));
            rows.add(row("id", b.get("curid"), "curid", b.get("curid"), "curr_name", str(cur, "curr_name"),
                    "curr_symbol", str(cur, "curr_symbol"), "balance", b.get("balance")));
        }
        return rows;
    }

    /** resultDesc is the balance text ("250000.00 ريال يمني", joined by " | " for all currencies). */
    private Map<String, Object> getBalanceByCurId(Request r) {
        List<Map<String, Object>> rows = balances(r.client(), r.param("curid"));
        StringBuilder text = new StringBuilder();
        for (Map<String, Object> b : rows) {
            text.append(text.length() > 0 ? " | " : "").append(b.get("balance")).append(' ').append(b.get("curr_name"));
        }
        return ok(text.toString(), rows);
    }

    /** The definitions of the comma-separated ids, in that order; all of them without ids. */
    private Map<String, Object> getFields(Request r) {
        if (r.param("ids").isEmpty()) return ok(table("fields"));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String id : r.param("ids").split(",")) {
            Map<String, Object> f = find("fields", "id", id.trim());
            if (f != null) rows.add(f);
        }
        return ok(rows);
    }

    /**
     * The rows of a field's data table (the seed table named by its field_table), filtered to
     * keyfield == parentid for cascades; a select with inline field_data gives its "id,value"
     * lines; other fields have none.
     */
    private Map<String, Object> getDataTable(Request r) {
        Map<String, Object> field = find("fields", "id", r.param("fieldid"));
        if (field == null) return fail("1", "الحقل غير موجود");
        List<Map<String, Object>> rows = new ArrayList<>();
        String key = r.param("keyfield");
        String parent = r.param("parentid");
        if (!str(field, "field_table").isEmpty()) {
            for (Map<String, Object> row : table(str(field, "field_table"))) {
                if (key.isEmpty() || parent.isEmpty() || parent.equals("0") || parent.equals(str(row, key))) rows.add(row);
            }
        } else if (str(field, "field_data").contains(",")) {
            for (String line : str(field, "field_data").split("\n")) {
                String[] kv = line.split(",", 2);
                rows.add(row("id", kv[0], "value", kv[1]));
            }
        }
        return ok(rows);
    }

    private Map<String, Object> updateCidStatus(Request r) {
        r.client().put("online", "1");
        r.client().put("last_seen", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        return ok("تم تحديث الحالة", new ArrayList<>());
    }

    // ---- dispatch ----

    private synchronized Map<String, Object> call(Request r) throws Exception {
        String method = r.param("method");
        Handler h = methods.get(method);
        Map<String, Object> res;
        if (h == null) {
            res = fail("1", "طلب غير معروف: " + method);
        } else {
            r.client = sessionClient(r);
            res = r.client == null && !OPEN.contains(method) ? fail("5", SESSION_ENDED) : h.handle(r);
        }
        if (method.equals(CHAT)) {
            boolean done = "0".equals(res.get("resultCode"));
            res.put("success", done ? "1" : "");
            res.put("error", done ? "" : res.get("resultDesc"));
        }
        return res;
    }

    /** The client whose token the request carries, signed as mtkn = md5(mtime + device_number + token). */
    private Map<String, Object> sessionClient(Request r) {
        Map<String, Object> c = find("clients", "id", r.param("client_id"));
        if (c == null || str(c, "token").isEmpty() || !str(c, "token").equals(r.param("token"))) return null;
        return md5(r.param("mtime") + r.param("device_number") + r.param("token")).equals(r.param("mtkn")) ? c : null;
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            if (paths.containsKey(ex.getRequestURI().getPath())) {
                paths.get(ex.getRequestURI().getPath()).handle(ex);
                return;
            }
            Request r = Request.read(ex);
            if (!ex.getRequestURI().getPath().equals("/App/action")) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else if (r.params.containsKey("text")) {
                image(ex, r.param("text"));
            } else {
                send(ex, 200, "application/json; charset=utf-8", Json.write(call(r)).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** text is the encoded "method=displayimage&&&client_id=..&&&id=.." of the app. */
    private void image(HttpExchange ex, String text) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String part : Encoder.decode(text).split("&&&")) {
            int eq = part.indexOf('=');
            if (eq > 0) fields.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
        }
        byte[] png;
        synchronized (this) {
            png = "displayimage".equals(fields.get("method")) ? images.get(fields.get("id")) : null;
        }
        if (png == null) send(ex, 404, "text/plain", "no image".getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, "image/png", png);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
