// Stand-in of the service's backend on 127.0.0.1, used by the tests and for the local start (data in memory, from /seed.json):
// HTTP on a port, the live connection (WebSocket) on the next one.
package com.seldelor.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The service's backend, small: one HTTP server, a map from path to handler, the data in memory.
 * Every reply is {"stat":..,"msg":..,"code":0,"data":..}. A handler returns ok(data) or fail(msg),
 * or throws Fail (need(), me()) for the common refusals. Handlers run one at a time (synchronized).
 * To add an endpoint: a method {@code JSONObject x(Req r) throws Exception} and a line in routes().
 * GET /upload/.. (uploaded files, bank logos, tool icons) and /wap/.. (HTML pages) are served apart, by file().
 * The read-only directories (hospitals, offices, ranks, prices, tools, organisations, news) are in {@link Catalog}.
 * The live connection (WebSocket on port + 1: chat and system messages, and the system message list) is {@link Live}.
 * Patients' case records, and the paths the base's net.service classes build (location, hospital, doctor, follows, a
 * patient's bookings and orders), are {@link Cases}. Bookings and consultation orders (the doctor's lists, confirm, reject,
 * cancel, modify, pay, ..) and a doctor's calendar (busy times, own events) are {@link Consults}. Friends and friend requests
 * are {@link Contacts}.
 */
public final class StandInServer {

    /** A refusal: replied as stat false with this message. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        Fail(String msg) { super(msg); }
    }

    interface Handler { JSONObject handle(Req r) throws Exception; }

    /** One request: its decoded params (query string, form or multipart body), its uploaded files and the caller, null without a valid token. */
    static final class Req {
        final HttpExchange ex;
        final Map<String, String> params;
        final Map<String, byte[]> files = new LinkedHashMap<>();   // multipart file parts: field name -> bytes
        final JSONObject user;
        Req(HttpExchange ex, Map<String, String> params, JSONObject user) { this.ex = ex; this.params = params; this.user = user; }
        /** The param, "" when absent. */
        String p(String name) { String v = params.get(name); return v == null ? "" : v; }
        String ip() { return ex.getRemoteAddress().getAddress().getHostAddress(); }
    }

    private static final String[] USER_FIELDS = {"user_id", "nickname", "realname", "telephone", "country", "email",
            "gender", "birthday", "head", "reg_ip", "balance", "utype"};
    /** What POST /member/userinfo/update changes when sent. */
    private static final String[] EDITABLE = {"nickname", "realname", "gender", "birthday", "email", "province", "city", "address"};
    static final int PAGE_SIZE = 10;

    private final Map<String, Handler> routes = new HashMap<>();
    private final HttpServer http;
    private final ExecutorService pool;
    final JSONObject db;                                                // the seed, then the live data
    private final Map<String, JSONObject> users = new LinkedHashMap<>(); // user_id -> record (also in db "users")
    private final Map<String, String> tokens = new HashMap<>();          // token -> user_id
    private final Map<String, String> codes = new HashMap<>();           // phone -> SMS code not yet used
    private final Map<String, String> countries = new HashMap<>();       // phone -> country code of its registration code request
    private final Map<String, String> lastSms = new HashMap<>();         // phone -> last SMS code sent
    private final Map<String, Integer> hits = new HashMap<>();           // path -> requests served
    final Map<String, byte[]> uploads = new LinkedHashMap<>();           // name under /upload/ -> bytes
    private final Map<String, JSONObject> deposits = new LinkedHashMap<>(); // flow_id -> deposit order (state "0" unpaid, "1" paid)
    private final SecureRandom random = new SecureRandom();
    final Catalog catalog = new Catalog(this);
    private final Cases cases = new Cases(this);
    private final Consults consults = new Consults(this, cases);
    private final Contacts contacts = new Contacts(this, consults);
    private final Live live;
    private int lastUserId, lastDoctorId, lastRecordId, lastUpload, lastFlow;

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
        JSONArray records = db.getJSONArray("records");
        for (int i = 0; i < records.length(); i++) lastRecordId = Math.max(lastRecordId, records.getJSONObject(i).getInt("record_id"));
        live = new Live(this, port == 0 ? 0 : port + 1);
        routes();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        cases.stamp();
        consults.stamp();
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stand-in-server"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
    }

    private void routes() throws JSONException {
        routes.put("/system/version/check", this::versionCheck);
        routes.put("/system/country/list", r -> ok(db.getJSONArray("countries")));
        routes.put("/system/province/list", r -> ok(db.getJSONArray("provinces")));
        routes.put("/system/city/list", this::cityList);
        routes.put("/member/user/login", this::login);
        routes.put("/member/verify/regist", this::verifyRegist);
        routes.put("/member/user/regist", this::regist);
        routes.put("/member/verify/reset", this::verifyReset);
        routes.put("/member/user/resetpwd", this::resetPwd);
        routes.put("/member/userinfo/update", this::updateUser);
        routes.put("/member/userinfo/show", this::showUser);
        routes.put("/member/doctor/update", this::updateDoctor);
        routes.put("/book/book/set", this::updateDoctor);   // ConsultationSettingScreen's save: prices and hours only
        routes.put("/member/doctor/add", this::addDoctor);
        routes.put("/talk/upload/pic", r -> talkUpload(r, true));
        routes.put("/talk/upload/voice", r -> talkUpload(r, false));
        routes.put("/member/invitation/list", this::invitations);
        routes.put("/cms/feedback/post", this::feedbackPost);
        catalog.routes(routes);
        live.routes(routes);
        cases.routes(routes);
        consults.routes(routes);
        contacts.routes(routes);
        routes.put("/payments/account/balance", this::balance);
        routes.put("/payments/account/record", this::records);
        routes.put("/payments/account/cash", this::cash);
        routes.put("/payments/card/list", r -> ok(new JSONArray(cards(me(r)).toString())));
        routes.put("/payments/bank/list", this::banks);
        routes.put("/payments/order/gen", this::genOrder);
        routes.put("/payments/secret/isset", r -> ok(new JSONObject().put("is_set", me(r).optString("pay_secret").isEmpty() ? "0" : "1")));
        routes.put("/payments/secret/check", this::secretCheck);
        routes.put("/payments/secret/set", this::secretSet);
        routes.put("/payments/secret/update", this::secretUpdate);
        routes.put("/payments/secret/verify", this::secretVerify);
        routes.put("/payments/secret/reset", this::secretReset);
    }

    // ---- public API -------------------------------------------------------------------------

    /** Starts HTTP on 127.0.0.1:port and the WebSocket on port + 1 (0: any free ports) with fresh data from the seed. */
    public static StandInServer start(int port) {
        StandInServer s;
        try {
            s = new StandInServer(port);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("stand-in server did not start on port " + port, e);
        }
        s.http.start();
        try {
            s.live.begin();
        } catch (IllegalStateException e) {
            s.http.stop(0);
            s.pool.shutdownNow();
            throw e;
        }
        return s;
    }

    public void stop() {
        live.end();
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() { return http.getAddress().getPort(); }

    /** e.g. "http://127.0.0.1:18081", what the app's BASEURL should be. */
    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    /** e.g. "ws://127.0.0.1:18082/", what the app's SOCKET_HOST should be. */
    public String socketUrl() { return "ws://127.0.0.1:" + live.getPort() + "/"; }

    /** Whether the user has a live connection open. */
    public synchronized boolean online(String userId) { return live.online(userId); }

    /**
     * A chat message from one user to another, as if the first had sent it: kept, and pushed to the receiver's open
     * connections ("message/push"), or when the receiver connects. Returns its id (the push's message_id).
     */
    public synchronized String pushChat(String fromUserId, String toUserId, String text) {
        if (users.get(fromUserId) == null || users.get(toUserId) == null) throw new IllegalArgumentException("unknown user");
        try {
            JSONObject m = live.chat(fromUserId, toUserId, "1", text, "", "127.0.0.1");
            live.deliver(m);
            return m.getString("id");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A system message to a user ("system/message"; type "1" booking, "2" order change, else text; extra the booking's
     * or order's id): kept (GET /message/system/list), pushed now or when the user connects. Returns its id.
     */
    public synchronized String pushSystem(String toUserId, String type, String content, String extra) {
        if (users.get(toUserId) == null) throw new IllegalArgumentException("unknown user");
        try {
            JSONObject m = live.system(toUserId, type, content, extra);
            live.deliver(m);
            return m.getString("id");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The EXTRA_EXTRA of a push notification as the push service carries it and jpush.MyReceiver opens it: {"cmd","extra"},
     * cmd "book" (extra the book_id: the booking's detail), "order" (the order_id: the order's detail), "talk" (the user_id
     * of the one who wrote: the chat), or "text" / "admin" (extra any text: the main screen). The booking, order or user
     * must exist.
     */
    public synchronized String notificationExtra(String cmd, String id) {
        String[] table = Map.of("book", new String[] {"books", "book_id"}, "order", new String[] {"orders", "order_id"},
                "talk", new String[] {"users", "user_id"}).get(cmd);
        if (table == null && !cmd.matches("text|admin")) throw new IllegalArgumentException("unknown cmd " + cmd);
        if (table != null && find(table[0], table[1], id) == null) throw new IllegalArgumentException("no " + cmd + " " + id);
        try {
            return new JSONObject().put("cmd", cmd).put("extra", id == null ? "" : id).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the read receipt of this chat or system message reached the server. */
    public synchronized boolean isRead(String messageId) {
        JSONObject m = live.byId(messageId);
        return m != null && m.optBoolean("is_read");
    }

    /**
     * The chat messages to this user, oldest first, copies: {"id","from_uid","to_uid","m_type","content","extend",
     * "created_ip","created_time","is_read","delivered"}.
     */
    public synchronized List<JSONObject> messagesTo(String userId) { return chats("to_uid", userId); }

    /** The chat messages this user sent, as messagesTo. */
    public synchronized List<JSONObject> messagesFrom(String userId) { return chats("from_uid", userId); }

    private List<JSONObject> chats(String key, String userId) {
        try {
            return live.chats(key, userId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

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

    /**
     * The payment gateway's answer for a deposit (POST /payments/order/gen): marks it paid, raises its
     * user's balance and writes the record. False when the flow id is unknown or already paid.
     */
    public synchronized boolean markPaid(String flowId) {
        JSONObject d = deposits.get(flowId);
        if (d == null || !"0".equals(d.optString("state"))) return false;
        try {
            d.put("state", "1").put("paid_time", now());
            change(users.get(d.getString("user_id")), new BigDecimal(d.getString("money")), "账户充值（" + d.getString("bank_title") + "）");
            return true;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A user's wallet (a copy), or null: {"balance","blocked_balance","pay_password_set":bool,
     * "records":[newest first],"cards":[..],"deposits":[{"flow_id","money","bank","state",..}, oldest first]}.
     */
    public synchronized JSONObject wallet(String phone) {
        try {
            JSONObject u = byPhone(phone);
            if (u == null) return null;
            JSONArray records = new JSONArray(), mine = new JSONArray();
            for (JSONObject rec : records(u)) records.put(rec);
            for (JSONObject d : deposits.values()) if (d.getString("user_id").equals(u.getString("user_id"))) mine.put(new JSONObject(d.toString()));
            return new JSONObject().put("balance", fmt(money(u, "balance")))
                    .put("blocked_balance", fmt(money(u, "blocked_balance")))
                    .put("pay_password_set", !u.optString("pay_secret").isEmpty()).put("records", records)
                    .put("cards", new JSONArray(cards(u).toString())).put("deposits", mine);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The feedback texts sent (POST /cms/feedback/post), oldest first. */
    public synchronized List<String> feedback() {
        List<String> out = new ArrayList<>();
        JSONArray all = db.optJSONArray("feedback");
        for (int i = 0; i < all.length(); i++) out.add(all.optJSONObject(i).optString("content"));
        return out;
    }

    /**
     * The doctors added (POST /member/doctor/add), oldest first, a copy: [{"id","user_id" (who added),"name","gender",
     * "hospital","hospital_id","office","office_id","address","created_time"}]; the ids are "" when the titles sent match none.
     */
    public synchronized JSONArray addedDoctors() {
        try {
            return new JSONArray(db.getJSONArray("added_doctors").toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A case (a copy), or null: {"case_id","user_id","title","name","gender","age","birthday","created_time","records":[{"record_id",
     * "cat_id","catname","time","created_time","fields":{field: {"id","fieldname","kind","sort","attr_val"}}}, newest first]}.
     */
    public synchronized JSONObject caseOf(String caseId) {
        try {
            return cases.copy(caseId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user's cases as caseOf, newest first (empty when the phone is unknown). */
    public synchronized JSONArray cases(String phone) {
        try {
            JSONObject u = byPhone(phone);
            return u == null ? new JSONArray() : cases.copies(u.getString("user_id"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A booking (a copy of the stored row), or null: {"book_id","user_id" (the patient),"doctor_uid","start_time","end_time","content",
     * "verify","book_status","total_money","transfer_money","case_ids","reason","settled","voice":{"url","duration"},"created_time","deleted_by"}
     * (book_status as in {@link Consults}; reason, settled and voice only when there are).
     */
    public synchronized JSONObject booking(String bookId) { return consults.copy("books", "book_id", bookId); }

    /**
     * An order (a copy of the stored row), or null: {"order_id","user_id","doctor_uid","price","package_title","order_status",
     * "total_money","transfer_money","start_time","end_time","content","case_ids","reason","settled","created_time","deleted_by"}.
     */
    public synchronized JSONObject order(String orderId) { return consults.copy("orders", "order_id", orderId); }

    /** A doctor's own calendar event (a copy), or null: {"event_id","user_id","title","address","remarks","start_time","end_time","created_time"}. */
    public synchronized JSONObject event(String eventId) { return consults.copy("events", "event_id", eventId); }

    /** The user's own calendar events as event(), by start time. */
    public synchronized JSONArray events(String userId) { return consults.events(userId); }

    /**
     * The follow rows that name the user on either side (copies): {"user_id" (who asked),"f_uid","state" ("0" asked,
     * "1" passed: friends),"reason","ignored" ("1" when f_uid ignored the request),"created_time"}.
     */
    public synchronized JSONArray follows(String userId) {
        try {
            JSONArray all = db.getJSONArray("follows"), out = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject f = all.getJSONObject(i);
                if (userId.equals(f.optString("user_id")) || userId.equals(f.optString("f_uid"))) out.put(new JSONObject(f.toString()));
            }
            return out;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The addresses of the files the app uploaded (avatars, chat and case files), oldest first. */
    public synchronized List<String> uploads() {
        List<String> out = new ArrayList<>();
        for (String name : uploads.keySet()) if (name.matches("\\w+/\\d+_\\d+\\.\\w+")) out.add(baseUrl() + "/upload/" + name);
        return out;
    }

    /** The bytes of a file under /upload/ (its address or its name there), or null. */
    public synchronized byte[] uploadedFile(String url) {
        byte[] b = uploads.get(url.substring(url.indexOf("/upload/") < 0 ? 0 : url.indexOf("/upload/") + "/upload/".length()));
        return b == null ? null : b.clone();
    }

    public static void main(String[] a) throws InterruptedException {
        StandInServer s = start(a.length > 0 ? Integer.parseInt(a[0]) : 18081);
        System.out.println("Stand-in backend on " + s.baseUrl() + ", live connection on " + s.socketUrl());
        Thread.currentThread().join();
    }

    // ---- system -----------------------------------------------------------------------------

    private JSONObject versionCheck(Req r) throws JSONException {
        JSONObject v = db.getJSONObject("versions").optJSONObject(r.p("client"));
        if (v == null) return fail("未知的客户端");
        int have;
        try { have = Integer.parseInt(r.p("version").trim()); } catch (NumberFormatException e) { have = 0; }
        boolean upgrade = v.getInt("version_code") > have;   // "url" is "" without one: the splash keeps it as the update url
        return ok(new JSONObject().put("upgrade", upgrade).put("version_code", v.getInt("version_code")).put("version", v.getString("version"))
                .put("url", upgrade ? baseUrl() + "/upload/apk/" + v.getString("apk") : "").put("description", v.getString("description"))
                .put("message", upgrade ? v.getString("description") : "已是最新版本"));
    }

    private JSONObject cityList(Req r) throws JSONException {
        JSONArray all = db.getJSONArray("cities"), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject c = all.getJSONObject(i);
            if (c.getString("province").equals(r.p("province"))) out.put(codeTitle(c));
        }
        return ok(out);
    }

    /** GET /upload/apk/<file>: a generated body of a few KB for each apk the seed names, also under its "latest" name (doctor.apk, patients.apk). */
    private void apk(HttpExchange ex, String file) throws IOException, JSONException {
        JSONObject versions = db.getJSONObject("versions");
        for (java.util.Iterator<String> it = versions.keys(); it.hasNext(); ) {
            JSONObject v = versions.getJSONObject(it.next());
            if (v.getString("apk").equals(file) || v.optString("latest").equals(file)) {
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
        if (!r.p("country").isEmpty()) countries.put(tele, r.p("country"));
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
        String invited = r.p("invited").trim();                         // the inviter's phone or user id
        JSONObject inviter = invited.isEmpty() ? null : byPhone(invited) != null ? byPhone(invited) : users.get(invited);
        if (!invited.isEmpty() && inviter == null) return fail("邀请码无效");
        codes.remove(tele);
        String id = String.valueOf(++lastUserId);
        JSONObject u = new JSONObject().put("user_id", id).put("utype", utype).put("telephone", tele)
                .put("country", r.p("country").isEmpty() ? countries.getOrDefault(tele, "+86") : r.p("country")).put("pwd", r.p("pwd"))
                .put("reg_ip", r.ip()).put("balance", "0.00").put("invited", r.p("invited"))
                .put("dev_type", r.p("dev_type")).put("dev", r.p("dev")).put("created_time", now());
        for (String k : USER_FIELDS) if (!u.has(k)) u.put(k, "");
        if (utype.equals("1")) u.put("doctor", new JSONObject().put("doctor_id", String.valueOf(++lastDoctorId)));
        users.put(id, u);
        db.getJSONArray("users").put(u);
        if (inviter != null) invite(inviter, "", id);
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

    /**
     * The caller's fields that are sent (EDITABLE), and an avatar when a file part comes (multipart, any field name):
     * kept under /upload/head/, the user's "head" set to its URL. Replies the user; without an upload the reply
     * has no "head", as the screens take a "head" in the reply for a new avatar.
     */
    private JSONObject updateUser(Req r) throws JSONException {
        JSONObject u = me(r);
        if (r.params.containsKey("nickname") && r.p("nickname").trim().isEmpty()) return fail("请输入昵称");
        if (!r.p("gender").isEmpty() && !r.p("gender").matches("[012]")) return fail("性别错误");
        for (String k : EDITABLE) if (r.params.containsKey(k)) u.put(k, r.p(k).trim());
        byte[] file = r.files.isEmpty() ? null : r.files.values().iterator().next();
        if (file != null) {
            if (file.length == 0) return fail("上传的文件为空");
            u.put("head", store("head", u, file));
        }
        JSONObject j = userJson(u);
        if (file == null) j.remove("head");
        return ok(j);
    }

    /** Keeps an uploaded file under /upload/<dir>/ and returns its URL. */
    String store(String dir, JSONObject u, byte[] file) throws JSONException {
        String name = dir + "/" + u.getString("user_id") + "_" + (++lastUpload) + "." + extension(file);
        uploads.put(name, file);
        return baseUrl() + "/upload/" + name;
    }

    /** A chat's picture (PNG, JPEG or GIF) or voice recording (any file part): {"id","url"}, the message then carries the url. */
    private JSONObject talkUpload(Req r, boolean picture) throws JSONException {
        JSONObject u = me(r);
        byte[] file = r.files.isEmpty() ? null : r.files.values().iterator().next();
        if (file == null || file.length == 0) return fail("请选择文件");
        if (picture && !extension(file).matches("png|jpg|gif")) return fail("图片格式错误");
        String url = store("talk", u, file);
        return ok(new JSONObject().put("id", String.valueOf(lastUpload)).put("url", url));
    }

    /**
     * ?user_id=: that user as in the log-in's userinfo, location.province and .city always there ("" titles when unknown),
     * and a doctor's hospital, poffice, office and rank too (BaseTabActivity reads them all); another's without balance and reg_ip.
     */
    private JSONObject showUser(Req r) throws JSONException {
        JSONObject caller = me(r), u = users.get(r.p("user_id").trim());
        if (u == null) return fail("用户不存在");
        JSONObject j = userJson(u), loc = j.getJSONObject("location"), d = j.optJSONObject("doctorinfo");
        for (String k : new String[] {"province", "city"}) if (!loc.has(k)) loc.put(k, new JSONObject().put("code", "").put("title", ""));
        for (String k : new String[] {"hospital", "poffice", "office", "rank"})
            if (d != null && !d.has(k)) d.put(k, new JSONObject().put(k.equals("hospital") ? "hospital_id" : "id", "").put("title", ""));
        if (u != caller) { j.remove("balance"); j.remove("reg_ip"); }
        return ok(j);
    }

    /**
     * The caller's doctor profile, whole or in part: what is sent changes (hospital, poffice, office, rank, tel_price_id,
     * talk_price_id, start_time, end_time, description; the user's realname, nickname, gender, birthday); an id sent empty
     * or "null" leaves it as it was. All is checked before anything changes. Replies the doctorinfo with the user under
     * "userinfo" (and no "head" at the top, which UserInfoUpdateScreen would take for a new avatar).
     */
    private JSONObject updateDoctor(Req r) throws JSONException {
        JSONObject u = me(r), d = u.optJSONObject("doctor");
        if (d == null) return fail("仅医生可以修改执业资料");
        if (r.params.containsKey("realname") && r.p("realname").trim().isEmpty()) return fail("请输入真实姓名");
        if (r.params.containsKey("nickname") && r.p("nickname").trim().isEmpty()) return fail("请输入昵称");
        if (!r.p("gender").isEmpty() && !r.p("gender").matches("[012]")) return fail("性别错误");
        JSONObject n = new JSONObject(d.toString());
        String[][] refs = {{"hospital", "hospitals", "hospital_id", "hospital_id", "请选择医院"}, {"office", "offices", "id", "office_id", "请选择科室"},
                {"rank", "ranks", "id", "rank_id", "请选择职称"}, {"tel_price_id", "prices", "id", "tel_price_id", "请选择电话咨询价格"},
                {"talk_price_id", "prices", "id", "talk_price_id", "请选择图文咨询价格"}};
        for (String[] f : refs) {
            String v = opt(r, f[0]);
            if (v.isEmpty()) continue;
            JSONObject row = find(f[1], f[2], v);
            if (row == null || f[1].equals("prices") && !f[0].equals(row.getString("type") + "_price_id")
                    || f[1].equals("offices") && "0".equals(row.optString("parent"))) return fail(f[4]);
            n.put(f[3], v);
        }
        JSONObject h = find("hospitals", "hospital_id", n.optString("hospital_id")), o = find("offices", "id", n.optString("office_id"));
        if (o != null && !opt(r, "poffice").isEmpty() && !opt(r, "poffice").equals(o.getString("parent"))) return fail("请选择科室");
        if (h != null && o != null && !Catalog.offers(h, o.getString("id"))) return fail("该医院没有所选科室，请重新选择");
        for (String k : new String[] {"start_time", "end_time"}) {
            String v = opt(r, k);
            if (v.isEmpty()) continue;
            if (!v.matches("([01]\\d|2[0-3]):[0-5]\\d(:[0-5]\\d)?")) return fail("时间格式错误");
            n.put(k, v.length() == 5 ? v + ":00" : v);
        }
        if (n.has("start_time") && n.has("end_time") && n.getString("start_time").compareTo(n.getString("end_time")) >= 0)
            return fail("结束时间须晚于开始时间");
        if (r.params.containsKey("description")) n.put("description", r.p("description").trim());
        for (String k : new String[] {"realname", "nickname", "gender", "birthday"}) if (r.params.containsKey(k)) u.put(k, r.p(k).trim());
        u.put("doctor", n);
        return reply(true, "保存成功", doctorJson(u, n).put("userinfo", userJson(u)));
    }

    /**
     * A doctor the caller adds, as AddDoctorScreen shows it: name, gender (0/1/2), hospital (its title), office
     * ("内科-心血管内科"), address. Kept (ids resolved from the titles when they match), and an invitation of the caller.
     */
    private JSONObject addDoctor(Req r) throws JSONException {
        JSONObject u = me(r);
        String name = need(r, "name", "请输入医生姓名"), hospital = need(r, "hospital", "请选择医院"), office = need(r, "office", "请选择科室");
        if (!r.p("gender").isEmpty() && !r.p("gender").matches("[012]")) return fail("性别错误");
        JSONObject h = find("hospitals", "title", hospital), o = catalog.officeByTitles(office);
        if (h != null && o != null && !Catalog.offers(h, o.getString("id"))) return fail("该医院没有所选科室，请重新选择");
        JSONArray all = db.getJSONArray("added_doctors");
        JSONObject doc = new JSONObject().put("id", String.valueOf(all.length() + 1)).put("user_id", u.getString("user_id")).put("name", name)
                .put("gender", r.p("gender").isEmpty() ? "0" : r.p("gender")).put("hospital", hospital)
                .put("hospital_id", h == null ? "" : h.getString("hospital_id")).put("office", office)
                .put("office_id", o == null ? "" : o.getString("id")).put("address", r.p("address").trim()).put("created_time", now());
        all.put(doc);
        invite(u, name, "");
        return reply(true, "提交成功", new JSONObject(doc.toString()));
    }

    /** An invitation of the inviter, effective a year from now, no reward yet; realname "" shows the invitee's name as it is then. */
    private void invite(JSONObject inviter, String realname, String inviteeId) throws JSONException {
        JSONArray all = db.getJSONArray("invitations");
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 1);
        all.put(new JSONObject().put("invitation_id", String.valueOf(all.length() + 1)).put("user_id", inviter.getString("user_id"))
                .put("invitee_id", inviteeId).put("realname", realname).put("start_time", now())
                .put("end_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(end.getTime())).put("money", "0.00"));
    }

    /**
     * ?page=: the caller's invitations (users who registered with the caller's phone or id as invitation code, doctors
     * the caller added), newest first: {"page","size","total","list":[{"invitation_id","realname","start_time","end_time","money"}]}.
     */
    private JSONObject invitations(Req r) throws JSONException {
        String me = me(r).getString("user_id");
        JSONArray all = db.getJSONArray("invitations");
        List<JSONObject> mine = new ArrayList<>();
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject inv = all.getJSONObject(i), invitee = users.get(inv.optString("invitee_id"));
            if (!inv.getString("user_id").equals(me)) continue;
            String name = inv.optString("realname");
            if (invitee != null) {
                String tele = invitee.optString("telephone");
                name = !invitee.optString("realname").isEmpty() ? invitee.optString("realname") : !invitee.optString("nickname").isEmpty()
                        ? invitee.optString("nickname") : tele.length() < 7 ? tele : tele.substring(0, 3) + "****" + tele.substring(tele.length() - 4);
            }
            mine.add(new JSONObject().put("invitation_id", inv.getString("invitation_id")).put("realname", name)
                    .put("start_time", inv.getString("start_time")).put("end_time", inv.getString("end_time")).put("money", inv.getString("money")));
        }
        return ok(paged(mine, r));
    }

    /** The caller's feedback ("content", 500 characters at most), kept with the user and the time. */
    private JSONObject feedbackPost(Req r) throws JSONException {
        JSONObject u = me(r);
        String content = need(r, "content", "请输入反馈内容");
        if (content.length() > 500) return fail("反馈内容不能超过500字");
        db.getJSONArray("feedback").put(new JSONObject().put("user_id", u.getString("user_id")).put("content", content).put("created_time", now()));
        return reply(true, "感谢您的反馈", null);
    }

    // ---- wallet -----------------------------------------------------------------------------

    private JSONObject balance(Req r) throws JSONException {
        JSONObject u = me(r);
        return ok(new JSONObject().put("balance", fmt(money(u, "balance"))).put("blocked_balance", fmt(money(u, "blocked_balance"))));
    }

    /** ?page= (from 1), PAGE_SIZE a page, newest first: {"page","size","total","list":[{"record_id","title","money","balance","type","created_time"}]}. */
    private JSONObject records(Req r) throws JSONException {
        return ok(paged(records(me(r)), r));
    }

    /** The user's records as the app receives them, newest first. */
    private List<JSONObject> records(JSONObject u) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = db.getJSONArray("records");
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject rec = all.getJSONObject(i);
            if (!rec.getString("user_id").equals(u.getString("user_id"))) continue;
            out.add(new JSONObject().put("record_id", rec.getString("record_id")).put("title", rec.getString("title"))
                    .put("money", rec.getString("money")).put("balance", rec.getString("balance")).put("type", rec.getInt("type"))
                    .put("created_time", rec.getString("created_time")));
        }
        return out;
    }

    /** Changes the balance by delta and writes the record (type 1 income, 2 expense). */
    JSONObject change(JSONObject u, BigDecimal delta, String title) throws JSONException {
        String balance = fmt(money(u, "balance").add(delta));
        u.put("balance", balance);
        JSONObject rec = new JSONObject().put("record_id", String.valueOf(++lastRecordId)).put("user_id", u.getString("user_id"))
                .put("title", title).put("money", fmt(delta.abs())).put("balance", balance).put("type", delta.signum() < 0 ? 2 : 1)
                .put("created_time", now());
        db.getJSONArray("records").put(rec);
        return rec;
    }

    /** The user's cards, last used first: [{"card_id","name","type","number","card","address"}] (the live array). */
    private static JSONArray cards(JSONObject u) throws JSONException {
        if (u.optJSONArray("cards") == null) u.put("cards", new JSONArray());
        return u.getJSONArray("cards");
    }

    /** ?type=1 credit cards, 2 debit cards, none: all. [{"bank","title","logo"}] */
    private JSONObject banks(Req r) throws JSONException {
        me(r);
        JSONArray all = db.getJSONArray("banks"), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject b = all.getJSONObject(i);
            if (!r.p("type").isEmpty() && !("," + b.getString("types") + ",").contains("," + r.p("type") + ",")) continue;
            out.put(new JSONObject().put("bank", b.getString("bank")).put("title", b.getString("title"))
                    .put("logo", baseUrl() + "/upload/bank/" + b.getString("bank") + ".png"));
        }
        return ok(out);
    }

    /** Withdraws money to the card sent (kept as the first of the user's cards). */
    private JSONObject cash(Req r) throws JSONException {
        JSONObject u = me(r), card = new JSONObject();
        String[][] fields = {{"name", "请输入持卡人姓名"}, {"type", "请选择证件类型"}, {"number", "请输入证件号码"},
                {"card", "请输入银行卡号"}, {"address", "请输入开户银行"}};
        for (String[] f : fields) card.put(f[0], need(r, f[0], f[1]));
        BigDecimal money = amount(r.p("money"));
        if (money == null || money.signum() <= 0) return fail("请输入正确的提现金额");
        if (money.compareTo(money(u, "balance")) > 0) return fail("提现金额超过可提现余额");
        JSONArray old = cards(u), cards = new JSONArray();
        String cardId = String.valueOf(old.length() + 1);
        for (int i = 0; i < old.length(); i++) {
            JSONObject c = old.getJSONObject(i);
            if (c.getString("card").equals(card.getString("card"))) cardId = c.getString("card_id");
            else cards.put(c);
        }
        u.put("cards", new JSONArray().put(card.put("card_id", cardId)));
        for (int i = 0; i < cards.length(); i++) u.getJSONArray("cards").put(cards.get(i));
        String no = card.getString("card");
        JSONObject rec = change(u, money.negate(), "提现到" + card.getString("address") + " 尾号" + no.substring(Math.max(0, no.length() - 4)));
        return reply(true, "提现申请已提交", new JSONObject().put("record_id", rec.getString("record_id"))
                .put("money", rec.getString("money")).put("balance", rec.getString("balance")));
    }

    /** An unpaid deposit order for the money and bank sent; the gateway (markPaid) pays it. */
    private JSONObject genOrder(Req r) throws JSONException {
        JSONObject u = me(r);
        BigDecimal money = amount(r.p("money"));
        if (money == null || money.signum() <= 0) return fail("请输入正确的充值金额");
        JSONObject bank = find("banks", "bank", r.p("bank"));
        if (bank == null) return fail("请选择支付银行");
        String flow = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", ++lastFlow);
        JSONObject d = new JSONObject().put("flow_id", flow).put("user_id", u.getString("user_id")).put("money", fmt(money))
                .put("bank", bank.getString("bank")).put("bank_title", bank.getString("title")).put("pay_type", r.p("pay_type"))
                .put("pay_method", r.p("pay_method")).put("type", r.p("type")).put("state", "0").put("created_time", now());
        deposits.put(flow, d);
        return ok(new JSONObject().put("flow_id", flow).put("money", fmt(money)).put("state", "0").put("url", baseUrl() + "/wap/pay/" + flow));
    }

    private static String secret(JSONObject u) {
        String s = u.optString("pay_secret");
        if (s.isEmpty()) throw new Fail("请先设置支付密码");
        return s;
    }

    private JSONObject secretCheck(Req r) throws JSONException {
        if (!secret(me(r)).equals(r.p("secret"))) return fail("支付密码错误");
        return ok(new JSONObject().put("is_valid", "1"));
    }

    private JSONObject secretSet(Req r) throws JSONException {
        JSONObject u = me(r);
        if (!u.optString("pay_secret").isEmpty()) return fail("支付密码已设置");
        u.put("pay_secret", need(r, "secret", "请输入支付密码"));
        return reply(true, "支付密码设置成功", null);
    }

    private JSONObject secretUpdate(Req r) throws JSONException {
        JSONObject u = me(r);
        if (!secret(u).equals(r.p("secret"))) return fail("原支付密码错误");
        u.put("pay_secret", need(r, "newsecret", "请输入新支付密码"));
        return reply(true, "支付密码修改成功", null);
    }

    /** The SMS code for a reset goes to the caller's own phone ("tele", when sent, must be it). */
    private JSONObject secretVerify(Req r) throws JSONException {
        JSONObject u = me(r);
        if (!r.p("tele").trim().isEmpty() && !r.p("tele").trim().equals(u.getString("telephone"))) return fail("手机号与当前账号不符");
        sendSms(u.getString("telephone"));
        return reply(true, "验证码已发送", null);
    }

    private JSONObject secretReset(Req r) throws JSONException {
        JSONObject u = me(r);
        String secret = need(r, "secret", "请输入新支付密码");
        checkCode(u.getString("telephone"), r.p("verify"));
        codes.remove(u.getString("telephone"));
        u.put("pay_secret", secret);
        return reply(true, "支付密码重置成功", null);
    }

    // ---- pages and files --------------------------------------------------------------------

    /** GET /wap/page/<key> (seed "pages"), /wap/pay/<flow_id>, /wap/tools/<tool_id>, /wap/news/<id>, /payment/pay/success: small HTML pages; null when unknown. */
    private String page(String path, Map<String, String> query) throws JSONException {
        if (path.startsWith("/wap/tools/")) return catalog.toolPage(path.substring("/wap/tools/".length()), query);
        if (path.startsWith("/wap/news/")) return catalog.newsPage(path.substring("/wap/news/".length()));
        if (path.startsWith("/wap/page/")) {
            JSONObject p = db.getJSONObject("pages").optJSONObject(path.substring("/wap/page/".length()));
            if (p == null) return null;
            JSONArray ps = p.getJSONArray("paragraphs");
            String[] text = new String[ps.length()];
            for (int i = 0; i < text.length; i++) text[i] = ps.getString(i);
            return html(p.getString("title"), text);
        }
        if (path.startsWith("/wap/pay/")) {
            JSONObject d = deposits.get(path.substring("/wap/pay/".length()));
            if (d == null) return null;
            boolean paid = "1".equals(d.getString("state"));
            return html("在线支付", "订单号：" + d.getString("flow_id"), "充值金额：￥" + d.getString("money"),
                    "支付银行：" + d.getString("bank_title"), "支付状态：" + (paid ? "已支付" : "未支付"),
                    paid ? "<a href=\"/payment/pay/success?flow_id=" + d.getString("flow_id") + "\">完成</a>"
                         : "请在银行页面完成支付，支付完成后本页显示已支付。");
        }
        if (path.equals("/payment/pay/success")) return html("支付成功", "充值已到账，可在账户明细中查看。");
        return null;
    }

    static String html(String title, String... paragraphs) {
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>").append(title).append("</title></head><body><h3>")
                .append(title).append("</h3>");
        for (String p : paragraphs) b.append("<p>").append(p).append("</p>");
        return b.append("</body></html>").toString();
    }

    /** An uploaded file, or a bank's logo, a tool's icon or a news item's picture (a square of its colour), or null. */
    private byte[] upload(String name) throws IOException, JSONException {
        if (uploads.containsKey(name) || !name.matches("(bank|tool|news)/\\w+\\.png")) return uploads.get(name);
        String key = name.substring(5, name.length() - 4);
        JSONObject row = name.startsWith("bank/") ? find("banks", "bank", key) : name.startsWith("tool/") ? find("tools", "tool_id", key) : find("news", "id", key);
        if (row == null) return null;
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = Integer.parseInt(row.getString("color").substring(1), 16);
        for (int x = 0; x < 48; x++) for (int y = 0; y < 48; y++) img.setRGB(x, y, x < 4 || y < 4 || x > 43 || y > 43 ? 0xFFFFFF : rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        uploads.put(name, out.toByteArray());
        return uploads.get(name);
    }

    static String extension(byte[] b) {
        if (b.length > 3 && (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "png";
        if (b.length > 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8) return "jpg";
        if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "gif";
        if (b.length > 11 && new String(b, 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF") && new String(b, 8, 4, StandardCharsets.ISO_8859_1).equals("WAVE")) return "wav";
        if (b.length > 5 && new String(b, 0, 5, StandardCharsets.ISO_8859_1).equals("#!AMR")) return "amr";
        return "bin";
    }

    /** The parts of a multipart/form-data body: text parts into params, file parts (with a filename) into files. */
    static void multipart(byte[] body, String type, Map<String, String> params, Map<String, byte[]> files) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!m.find()) return;
        String s = new String(body, StandardCharsets.ISO_8859_1), delim = "--" + m.group(1);   // one char a byte
        Pattern name = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\""), file = Pattern.compile("(?i)filename=\"");
        for (int at = s.indexOf(delim); at >= 0 && !s.startsWith("--", at + delim.length()); ) {
            int start = s.indexOf("\r\n", at) + 2, next = s.indexOf("\r\n" + delim, start), split = s.indexOf("\r\n\r\n", start);
            if (start < 2 || next < 0) return;
            if (split >= 0 && split < next) {
                String head = s.substring(start, split);
                byte[] content = s.substring(split + 4, next).getBytes(StandardCharsets.ISO_8859_1);
                Matcher n = name.matcher(head);
                if (n.find()) {
                    String key = new String(n.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                    if (file.matcher(head).find()) files.put(key, content);
                    else params.put(key, new String(content, StandardCharsets.UTF_8));
                }
            }
            at = next + 2;
        }
    }

    // ---- users ------------------------------------------------------------------------------

    private JSONObject byPhone(String phone) {
        for (JSONObject u : users.values()) if (u.optString("telephone").equals(phone)) return u;
        return null;
    }

    JSONObject userById(String id) { return id == null ? null : users.get(id); }

    /** The user a token was issued to, or null. */
    JSONObject userOfToken(String token) { return userById(tokens.get(token)); }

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
    JSONObject userJson(JSONObject u) throws JSONException {
        JSONObject j = new JSONObject();
        for (String k : USER_FIELDS) j.put(k, u.optString(k));
        j.put("location", location(u.optString("province"), u.optString("city")).put("address", u.optString("address")));
        JSONObject d = u.optJSONObject("doctor");
        if (d != null) j.put("doctorinfo", doctorJson(u, d));
        return j;
    }

    JSONObject doctorJson(JSONObject u, JSONObject d) throws JSONException {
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
    JSONObject location(String province, String city) throws JSONException {
        JSONObject j = new JSONObject();
        JSONObject p = find("provinces", "code", province), c = find("cities", "code", city);
        if (p != null) j.put("province", codeTitle(p));
        if (c != null) j.put("city", codeTitle(c));
        return j;
    }

    // ---- helpers ----------------------------------------------------------------------------

    /** The data of another path's reply to this request, or its refusal. */
    JSONObject routeData(String path, Req r) throws Exception {
        JSONObject reply = routes.get(path).handle(r);
        if (!reply.optBoolean("stat")) throw new Fail(reply.optString("msg"));
        return reply.getJSONObject("data");
    }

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

    /** A param trimmed, "" when absent or "null" (what the app sends for a null value). */
    static String opt(Req r, String name) {
        String v = r.p(name).trim();
        return v.equals("null") ? "" : v;
    }

    /** ?page= (from 1)&size= (1 to 100, PAGE_SIZE when not sent): {"page","size","total","list"}. */
    static JSONObject paged(List<JSONObject> all, Req r) throws JSONException {
        int page, size;
        try { page = Math.min(100_000, Math.max(1, Integer.parseInt(r.p("page").trim()))); } catch (NumberFormatException e) { page = 1; }
        try { size = Math.min(100, Math.max(1, Integer.parseInt(r.p("size").trim()))); } catch (NumberFormatException e) { size = PAGE_SIZE; }
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) list.put(all.get(i));
        return new JSONObject().put("page", page).put("size", size).put("total", all.size()).put("list", list);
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

    /** A sum of money with 2 decimals, or null when not a number. */
    static BigDecimal amount(String s) {
        try {
            return new BigDecimal(s.trim()).setScale(2, RoundingMode.HALF_UP);
        } catch (NumberFormatException | ArithmeticException e) {
            return null;
        }
    }

    /** The user's sum of money under key, 0 when unset. */
    static BigDecimal money(JSONObject u, String key) {
        BigDecimal m = amount(u.optString(key));
        return m == null ? BigDecimal.ZERO : m;
    }

    static String fmt(BigDecimal m) { return m.setScale(2, RoundingMode.HALF_UP).toPlainString(); }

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
            if (path.startsWith("/upload/") || path.startsWith("/wap/") || path.startsWith("/payment/pay/")) { file(ex, path); return; }
            Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
            Map<String, byte[]> files = new LinkedHashMap<>();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if ("POST".equals(ex.getRequestMethod()) && (type == null || type.contains("x-www-form-urlencoded")))
                params.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            else if ("POST".equals(ex.getRequestMethod()) && type.toLowerCase().contains("multipart/form-data"))
                multipart(ex.getRequestBody().readAllBytes(), type, params, files);
            Handler h = routes.get(path);
            String body;
            int status = h == null ? 404 : 200;
            synchronized (this) {
                hits.merge(path, 1, Integer::sum);
                JSONObject reply;
                try {
                    Req req = new Req(ex, params, currentUser(ex));
                    req.files.putAll(files);
                    reply = h == null ? fail("接口不存在") : h.handle(req);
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

    /** GET of an uploaded file or an HTML page; 404 when there is none. */
    private void file(HttpExchange ex, String path) throws IOException, JSONException {
        byte[] body;
        String type;
        synchronized (this) {
            hits.merge(path, 1, Integer::sum);
            if (path.startsWith("/upload/")) {
                body = upload(path.substring("/upload/".length()));
                type = body == null ? null : Map.of("png", "image/png", "jpg", "image/jpeg", "gif", "image/gif", "wav", "audio/wav", "amr", "audio/amr")
                        .getOrDefault(extension(body), "application/octet-stream");
            } else {
                String html = page(path, parse(ex.getRequestURI().getRawQuery()));
                body = html == null ? null : html.getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            }
        }
        System.out.println(ex.getRequestMethod() + " " + path + " -> " + (body == null ? 404 : body.length + " bytes"));
        if (body == null) send(ex, 404, "text/html; charset=utf-8", html("页面不存在", "您访问的页面不存在。").getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, type, body);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }
}
