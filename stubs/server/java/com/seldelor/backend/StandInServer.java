// Stand-in of the service's backend on 127.0.0.1, used by the tests and for the local start (data in memory, from /seed.json).
package com.seldelor.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The service's backend, small: one HTTP server, a map from path to handler, the data in memory.
 * Every reply is {"stat":..,"msg":..,"code":0,"data":..}. A handler returns ok(data) or fail(msg),
 * or throws Fail (need(), me()) for the common refusals. Handlers run one at a time (synchronized).
 * To add an endpoint: a method {@code JSONObject x(Req r) throws Exception} and a line in routes().
 */
public final class StandInServer {

    /** A refusal: replied as stat false with this message. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        Fail(String msg) { super(msg); }
    }

    interface Handler { JSONObject handle(Req r) throws Exception; }

    /** One request: its decoded params (query string and form body) and the caller, null without a valid token. */
    static final class Req {
        final HttpExchange ex;
        final Map<String, String> params;
        final JSONObject user;
        Req(HttpExchange ex, Map<String, String> params, JSONObject user) { this.ex = ex; this.params = params; this.user = user; }
        /** The param, "" when absent. */
        String p(String name) { String v = params.get(name); return v == null ? "" : v; }
        String ip() { return ex.getRemoteAddress().getAddress().getHostAddress(); }
    }

    private static final String[] USER_FIELDS = {"user_id", "nickname", "realname", "telephone", "country", "email",
            "gender", "birthday", "head", "reg_ip", "balance", "utype"};

    private final Map<String, Handler> routes = new HashMap<>();
    private final HttpServer http;
    private final ExecutorService pool;
    private final JSONObject db;                                        // the seed, then the live data
    private final Map<String, JSONObject> users = new LinkedHashMap<>(); // user_id -> record (also in db "users")
    private final Map<String, String> tokens = new HashMap<>();          // token -> user_id
    private final Map<String, String> codes = new HashMap<>();           // phone -> SMS code not yet used
    private final Map<String, String> lastSms = new HashMap<>();         // phone -> last SMS code sent
    private final Map<String, Integer> hits = new HashMap<>();           // path -> requests served
    private final SecureRandom random = new SecureRandom();
    private int lastUserId, lastDoctorId;

    private StandInServer(int port) throws IOException, JSONException {
        try (InputStream in = StandInServer.class.getResourceAsStream("/seed.json")) {
            if (in == null) throw new IOException("seed.json not on the classpath");
            db = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        JSONArray list = db.getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            JSONObject u = list.getJSONObject(i);
            users.put(u.getString("user_id"), u);
            lastUserId = Math.max(lastUserId, u.getInt("user_id"));
            JSONObject d = u.optJSONObject("doctor");
            if (d != null) lastDoctorId = Math.max(lastDoctorId, d.getInt("doctor_id"));
        }
        routes();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stand-in-server"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
    }

    private void routes() {
        routes.put("/system/version/check", this::versionCheck);
        routes.put("/system/country/list", r -> ok(db.getJSONArray("countries")));
        routes.put("/system/province/list", r -> ok(db.getJSONArray("provinces")));
        routes.put("/system/city/list", this::cityList);
        routes.put("/member/user/login", this::login);
        routes.put("/member/verify/regist", this::verifyRegist);
        routes.put("/member/user/regist", this::regist);
        routes.put("/member/verify/reset", this::verifyReset);
        routes.put("/member/user/resetpwd", this::resetPwd);
    }

    // ---- public API -------------------------------------------------------------------------

    /** Starts on 127.0.0.1:port (0: any free port) with fresh data from the seed. */
    public static StandInServer start(int port) {
        try {
            StandInServer s = new StandInServer(port);
            s.http.start();
            return s;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("stand-in server did not start on port " + port, e);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() { return http.getAddress().getPort(); }

    /** e.g. "http://127.0.0.1:18081", what the app's BASEURL should be. */
    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    /** The last code the SMS gateway "sent" to this phone, or null. */
    public synchronized String lastSmsCode(String phone) { return lastSms.get(phone); }

    /** How many requests the app sent to this path. */
    public synchronized int requestCount(String path) { return hits.getOrDefault(path, 0); }

    /** The user as the app receives it (a copy, no password), or null. */
    public synchronized JSONObject user(String phone) {
        try {
            JSONObject u = byPhone(phone);
            return u == null ? null : userJson(u);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] a) throws InterruptedException {
        StandInServer s = start(a.length > 0 ? Integer.parseInt(a[0]) : 18081);
        System.out.println("Stand-in backend on " + s.baseUrl());
        Thread.currentThread().join();
    }

    // ---- system -----------------------------------------------------------------------------

    private JSONObject versionCheck(Req r) throws JSONException {
        JSONObject v = db.getJSONObject("versions").optJSONObject(r.p("client"));
        if (v == null) return fail("未知的客户端");
        int have;
        try { have = Integer.parseInt(r.p("version").trim()); } catch (NumberFormatException e) { have = 0; }
        if (v.getInt("version_code") <= have) return fail("已是最新版本");
        return ok(new JSONObject().put("version_code", v.getInt("version_code")).put("version", v.getString("version"))
                .put("url", baseUrl() + "/upload/apk/" + v.getString("apk")).put("description", v.getString("description")));
    }

    private JSONObject cityList(Req r) throws JSONException {
        JSONArray all = db.getJSONArray("cities"), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject c = all.getJSONObject(i);
            if (c.getString("province").equals(r.p("province"))) out.put(codeTitle(c));
        }
        return ok(out);
    }

    /** GET /upload/apk/<file>: a generated body of a few KB for each apk the seed names. */
    private void apk(HttpExchange ex, String file) throws IOException, JSONException {
        JSONObject versions = db.getJSONObject("versions");
        for (java.util.Iterator<String> it = versions.keys(); it.hasNext(); ) {
            JSONObject v = versions.getJSONObject(it.next());
            if (v.getString("apk").equals(file)) {
                byte[] body = new byte[6 * 1024 + v.getInt("version_code")];
                for (int i = 0; i < body.length; i++) body[i] = (byte) (i * 31 + file.length());
                send(ex, 200, "application/vnd.android.package-archive", body);
                return;
            }
        }
        send(ex, 404, "application/json; charset=utf-8", fail("文件不存在").toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- member -----------------------------------------------------------------------------

    private JSONObject login(Req r) throws JSONException {
        JSONObject u = byPhone(r.p("tele").trim());
        boolean clientOk = r.p("client").isEmpty() || r.p("client").equals(u == null ? null : u.optString("utype"));
        if (u == null || !u.optString("pwd").equals(r.p("pwd")) || !clientOk) return fail("手机号或密码错误");
        u.put("dev_type", r.p("dev_type")).put("dev", r.p("dev"));
        return ok(session(u));
    }

    private JSONObject verifyRegist(Req r) throws JSONException {
        String tele = need(r, "tele", "请输入手机号");
        if (byPhone(tele) != null) return fail("该手机号已注册");
        sendSms(tele);
        return reply(true, "验证码已发送", null);
    }

    private JSONObject regist(Req r) throws JSONException {
        String tele = need(r, "tele", "请输入手机号");
        if (byPhone(tele) != null) return fail("该手机号已注册");
        checkCode(tele, r.p("verify"));
        if (r.p("pwd").isEmpty()) return fail("请输入密码");
        String utype = r.p("utype").isEmpty() ? r.p("client") : r.p("utype");
        if (!utype.equals("1") && !utype.equals("2")) return fail("用户类型错误");
        codes.remove(tele);
        String id = String.valueOf(++lastUserId);
        JSONObject u = new JSONObject().put("user_id", id).put("utype", utype).put("telephone", tele)
                .put("country", r.p("country").isEmpty() ? "+86" : r.p("country")).put("pwd", r.p("pwd"))
                .put("reg_ip", r.ip()).put("balance", "0.00").put("invited", r.p("invited"))
                .put("dev_type", r.p("dev_type")).put("dev", r.p("dev")).put("created_time", now());
        for (String k : USER_FIELDS) if (!u.has(k)) u.put(k, "");
        if (utype.equals("1")) u.put("doctor", new JSONObject().put("doctor_id", String.valueOf(++lastDoctorId)));
        users.put(id, u);
        db.getJSONArray("users").put(u);
        JSONObject session = session(u), data = new JSONObject(session.getJSONObject("userinfo").toString());
        return ok(data.put("token", session.getString("token")).put("userinfo", session.getJSONObject("userinfo")));
    }

    private JSONObject verifyReset(Req r) throws JSONException {
        String tele = need(r, "tele", "请输入手机号");
        if (byPhone(tele) == null) return fail("该手机号未注册");
        sendSms(tele);
        return reply(true, "验证码已发送", null);
    }

    private JSONObject resetPwd(Req r) throws JSONException {
        String tele = need(r, "tele", "请输入手机号");
        JSONObject u = byPhone(tele);
        if (u == null) return fail("该手机号未注册");
        checkCode(tele, r.p("verify"));
        if (r.p("pwd").isEmpty()) return fail("请输入密码");
        codes.remove(tele);
        u.put("pwd", r.p("pwd"));
        return reply(true, "密码重置成功", null);
    }

    // ---- users ------------------------------------------------------------------------------

    private JSONObject byPhone(String phone) {
        for (JSONObject u : users.values()) if (u.optString("telephone").equals(phone)) return u;
        return null;
    }

    /** The caller, or a refusal when the request carries no valid token. */
    static JSONObject me(Req r) {
        if (r.user == null) throw new Fail("请先登录");
        return r.user;
    }

    /** The user of the request's "token" header (uid=<id>&token=<url-encoded token>&ver=1.0), or null. */
    private JSONObject currentUser(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("token");
        if (header == null) return null;
        Map<String, String> h = parse(header);
        String uid = tokens.get(h.getOrDefault("token", ""));
        return uid != null && uid.equals(h.get("uid")) ? users.get(uid) : null;
    }

    /** Issues a new token: {"token":..,"userinfo":..}. */
    private JSONObject session(JSONObject u) throws JSONException {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder token = new StringBuilder();
        for (byte x : b) token.append(String.format("%02x", x));
        tokens.put(token.toString(), u.getString("user_id"));
        return new JSONObject().put("token", token.toString()).put("userinfo", userJson(u));
    }

    /** A user as the app receives it everywhere. */
    private JSONObject userJson(JSONObject u) throws JSONException {
        JSONObject j = new JSONObject();
        for (String k : USER_FIELDS) j.put(k, u.optString(k));
        j.put("location", location(u.optString("province"), u.optString("city")).put("address", u.optString("address")));
        JSONObject d = u.optJSONObject("doctor");
        if (d != null) j.put("doctorinfo", doctorJson(u, d));
        return j;
    }

    private JSONObject doctorJson(JSONObject u, JSONObject d) throws JSONException {
        JSONObject j = new JSONObject().put("doctor_id", d.getString("doctor_id")).put("user_id", u.getString("user_id"));
        JSONObject h = find("hospitals", "hospital_id", d.optString("hospital_id"));
        if (h != null) j.put("hospital", new JSONObject().put("hospital_id", h.getString("hospital_id"))
                .put("title", h.getString("title")).put("location", location(h.optString("province"), h.optString("city"))));
        JSONObject o = find("offices", "id", d.optString("office_id"));
        if (o != null) {
            j.put("office", idTitle(o));
            JSONObject parent = find("offices", "id", o.optString("parent"));
            if (parent != null) j.put("poffice", idTitle(parent));
        }
        JSONObject rank = find("ranks", "id", d.optString("rank_id"));
        if (rank != null) j.put("rank", idTitle(rank));
        for (String kind : new String[] {"tel", "talk"}) {
            JSONObject p = find("prices", "id", d.optString(kind + "_price_id"));
            if (p != null) j.put(kind + "_price_id", p.getString("id")).put(kind + "_price", p.getString("price"))
                    .put(kind + "_unit", p.getString("unit"));
        }
        for (String k : new String[] {"created_time", "is_verified", "start_time", "end_time", "description"})
            if (d.has(k)) j.put(k, d.get(k));
        return j;
    }

    /** {"province":{"code","title"},"city":{"code","title"}}, each only when known. */
    private JSONObject location(String province, String city) throws JSONException {
        JSONObject j = new JSONObject();
        JSONObject p = find("provinces", "code", province), c = find("cities", "code", city);
        if (p != null) j.put("province", codeTitle(p));
        if (c != null) j.put("city", codeTitle(c));
        return j;
    }

    // ---- helpers ----------------------------------------------------------------------------

    /** The first row of a seed table whose key equals value, or null. */
    JSONObject find(String table, String key, String value) {
        JSONArray rows = db.optJSONArray(table);
        if (rows == null || value == null || value.isEmpty()) return null;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && value.equals(row.optString(key))) return row;
        }
        return null;
    }

    static JSONObject idTitle(JSONObject o) throws JSONException {
        return new JSONObject().put("id", o.getString("id")).put("title", o.getString("title"));
    }

    static JSONObject codeTitle(JSONObject o) throws JSONException {
        return new JSONObject().put("code", o.getString("code")).put("title", o.getString("title"));
    }

    /** A param that must be present, else a refusal with this message. */
    static String need(Req r, String name, String msg) {
        String v = r.p(name).trim();
        if (v.isEmpty()) throw new Fail(msg);
        return v;
    }

    private void sendSms(String phone) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(phone, code);
        lastSms.put(phone, code);
        System.out.println("SMS to " + phone + ": " + code);
    }

    private void checkCode(String phone, String code) {
        if (code.isEmpty() || !code.trim().equals(codes.get(phone))) throw new Fail("验证码错误");
    }

    static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

    static JSONObject ok(Object data) throws JSONException { return reply(true, "", data); }

    static JSONObject fail(String msg) throws JSONException { return reply(false, msg, null); }

    static JSONObject reply(boolean stat, String msg, Object data) throws JSONException {
        return new JSONObject().put("stat", stat).put("msg", msg).put("code", 0).put("data", data == null ? JSONObject.NULL : data);
    }

    /** Decodes "a=1&b=%E4%B8%AD" (UTF-8). */
    static Map<String, String> parse(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/upload/apk/")) { apk(ex, path.substring("/upload/apk/".length())); return; }
            Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if ("POST".equals(ex.getRequestMethod()) && (type == null || type.contains("x-www-form-urlencoded")))
                params.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            Handler h = routes.get(path);
            String body;
            int status = h == null ? 404 : 200;
            synchronized (this) {
                hits.merge(path, 1, Integer::sum);
                JSONObject reply;
                try {
                    reply = h == null ? fail("接口不存在") : h.handle(new Req(ex, params, currentUser(ex)));
                } catch (Fail f) {
                    reply = fail(f.getMessage());
                }
                body = reply.toString();
            }
            System.out.println(ex.getRequestMethod() + " " + path + " -> " + body.substring(0, Math.min(body.length(), 120)));
            send(ex, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "application/json; charset=utf-8", "{\"stat\":false,\"msg\":\"服务器错误\",\"code\":0,\"data\":null}"
                        .getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // the reply was already under way
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }
}
