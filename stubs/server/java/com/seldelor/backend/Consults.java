// Part of the stand-in backend (see StandInServer): bookings (appointments) and text-consultation orders, as both sides' screens handle them.
package com.seldelor.backend;

import static com.seldelor.backend.StandInServer.fail;
import static com.seldelor.backend.StandInServer.me;
import static com.seldelor.backend.StandInServer.money;
import static com.seldelor.backend.StandInServer.now;
import static com.seldelor.backend.StandInServer.ok;
import static com.seldelor.backend.StandInServer.opt;
import static com.seldelor.backend.StandInServer.reply;

import com.seldelor.backend.StandInServer.Fail;
import com.seldelor.backend.StandInServer.Handler;
import com.seldelor.backend.StandInServer.Req;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Bookings ("books") and orders ("orders"), the tables Cases lists and reads. A booking is a phone consultation in the
 * doctor's hours (start_time..end_time "yyyy-MM-dd HH:mm:ss", tel_price a quarter of an hour, a voice note "voice"
 * {"url","duration"} maybe); an order a month of text consultation at talk_price. Seed times "+d HH:mm" ("-d HH:mm") are
 * d days after (before) the start's date.
 * book_status: 0 unpaid, 1 booked, 2 waiting for the doctor, 3 waiting for the patient (the doctor moved it), 4 rejected by
 * the doctor, 5 cancelled by the patient, 6 the moved time declined by the patient, 7 expired (its start came while 0, 2 or 3).
 * order_status: 0 unpaid, 1 accepted (for a month from then), 2 waiting, 3 rejected, 4 cancelled, 5 done (its end came).
 * Money: paying (with the pay password) takes total_money from the patient; the confirmation pays transfer_money to the
 * doctor ("settled":"1"); a paid one that ends otherwise gives the patient's money back, and takes the doctor's back when
 * settled. Each change is a system message to the other side (type "1" booking, "2" order, extra its id).
 * GET /calendar/event/list is a doctor's busy times as the calendars read them: the bookings 0 to 3 as type "1" events
 * (event_id 1000000 + book_id) and, to the doctor, the doctor's rows of "events" (event_id, user_id, title, address, remarks,
 * start_time, end_time, created_time) as type "0"; /calendar/event/update adds or changes one, /calendar/event/delete removes
 * one. Own events are the doctor's notes: they do not close the time to bookings (patients do not see them).
 */
final class Consults {

    private static final long BOOK_EVENT = 1_000_000;
    private final StandInServer s;
    private final Cases cases;
    private final Random random = new Random();
    private int lastBook, lastEvent;

    Consults(StandInServer s, Cases cases) { this.s = s; this.cases = cases; }

    void routes(Map<String, Handler> routes) throws JSONException {
        for (int i = 0; i < rows("books").length(); i++) lastBook = Math.max(lastBook, rows("books").getJSONObject(i).getInt("book_id"));
        routes.put("/book/book/listofdoctor", r -> cases.mine(r, "books", "doctor_uid"));
        routes.put("/book/book/info", r -> ok(cases.dealJson(cases.deal(r, "books"))));
        routes.put("/book/book/add", this::bookAdd);
        routes.put("/book/book/pay", r -> pay(r, "books"));
        routes.put("/book/book/supply", this::bookSupply);
        routes.put("/book/book/confirm", this::bookConfirm);
        routes.put("/book/book/reject", this::bookReject);
        routes.put("/book/book/modify", this::bookModify);
        routes.put("/book/book/cancel", this::bookCancel);
        routes.put("/book/book/delete", this::bookDelete);
        routes.put("/talk/consult/listofdoctor", r -> cases.mine(r, "orders", "doctor_uid"));
        routes.put("/talk/consult/pay", r -> pay(r, "orders"));
        routes.put("/talk/consult/link", this::orderLink);
        routes.put("/talk/consult/confirm", this::orderConfirm);
        routes.put("/talk/consult/reject", this::orderReject);
        routes.put("/talk/consult/cancel", this::orderCancel);
        for (int i = 0; i < rows("events").length(); i++) lastEvent = Math.max(lastEvent, rows("events").getJSONObject(i).getInt("event_id"));
        routes.putIfAbsent("/calendar/event/list", this::eventList);
        routes.put("/calendar/event/update", this::eventUpdate);
        routes.put("/calendar/event/delete", this::eventDelete);
        for (Map.Entry<String, Handler> e : routes.entrySet()) {   // what the screens read is up to date: expired ones ended first
            Handler h = e.getValue();
            if (e.getKey().matches("/(book/|talk/consult/|calendar/event/list).*")) e.setValue(r -> { tidy(); return h.handle(r); });
        }
    }

    /**
     * Once the address is known: the seed's relative times (bookings, orders, events, follows, system messages) made dates,
     * its voice notes made (a tone) and addressed.
     */
    void stamp() {
        try {
            for (String t : new String[] {"books", "orders", "events", "follows", "system_messages"}) {
                for (int i = 0; i < rows(t).length(); i++) {
                    JSONObject x = rows(t).getJSONObject(i), voice = x.optJSONObject("voice");
                    for (String k : new String[] {"start_time", "end_time", "created_time"}) if (x.has(k)) x.put(k, date(x.optString(k)));
                    if (voice != null) voice.put("url", cases.address(voice.optString("url")));
                }
            }
        } catch (JSONException | IOException e) {
            throw new IllegalStateException("seed bookings", e);
        }
    }

    /** "+d HH:mm" / "-d HH:mm": that time d days after / before today; anything else as it is. */
    private static String date(String v) {
        if (!v.matches("[+-]\\d+ \\d{2}:\\d{2}")) return v;
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, Integer.parseInt(v.substring(0, v.indexOf(' '))));
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()) + v.substring(v.indexOf(' ')) + ":00";
    }

    private JSONArray rows(String table) throws JSONException {
        if (s.db.optJSONArray(table) == null) s.db.put(table, new JSONArray());
        return s.db.getJSONArray(table);
    }

    /** A copy of a row, or null (for tests). */
    JSONObject copy(String table, String key, String id) {
        try {
            tidy();
            JSONObject x = s.find(table, key, id);
            return x == null ? null : new JSONObject(x.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Bookings whose start came while 0, 2 or 3 expire (7, paid ones paid back); accepted orders whose end came are done (5). */
    void tidy() throws JSONException {
        String now = now();
        for (int i = 0; i < rows("books").length(); i++) {
            JSONObject x = rows("books").getJSONObject(i);
            if (x.optString("book_status").matches("[023]") && x.optString("start_time").compareTo(now) <= 0) end(x, "books", "7");
        }
        for (int i = 0; i < rows("orders").length(); i++) {
            JSONObject x = rows("orders").getJSONObject(i);
            if ("1".equals(x.optString("order_status")) && !x.optString("end_time").startsWith("0000") && x.optString("end_time").compareTo(now) <= 0)
                x.put("order_status", "5");
        }
    }

    // ---- parties, money, messages ---------------------------------------------------------------

    private static String status(JSONObject x, String table) { return x.optString(table.equals("books") ? "book_status" : "order_status"); }

    private static boolean byDoctor(Req r, JSONObject x) { return me(r).optString("user_id").equals(x.optString("doctor_uid")); }

    private String nameOf(String uid) {
        JSONObject u = s.userById(uid);
        return u == null ? "" : Cases.name(u);
    }

    /** Money between the patient and the doctor: "pay" (patient pays), "settle" (doctor is paid), "refund" (both back). */
    private void move(JSONObject x, String table, String what) throws JSONException {
        String kind = table.equals("books") ? "电话咨询" : "图文咨询", p = x.optString("user_id"), d = x.optString("doctor_uid");
        BigDecimal total = money(x, "total_money"), transfer = money(x, "transfer_money");
        if (what.equals("pay")) s.change(s.userById(p), total.negate(), kind + "支出（" + nameOf(d) + "）");
        if (what.equals("settle") && !"1".equals(x.optString("settled"))) {
            s.change(s.userById(d), transfer, kind + "收入（" + nameOf(p) + "）");
            x.put("settled", "1");
        }
        if (what.equals("refund")) {
            s.change(s.userById(p), total, kind + "退款（" + nameOf(d) + "）");
            if ("1".equals(x.optString("settled"))) s.change(s.userById(d), transfer.negate(), kind + "退款（" + nameOf(p) + "）");
            x.remove("settled");
        }
    }

    /** A system message about x to its doctor (toDoctor) or its patient. */
    private void tell(JSONObject x, String table, boolean toDoctor, String text) throws JSONException {
        boolean book = table.equals("books");
        s.pushSystem(x.optString(toDoctor ? "doctor_uid" : "user_id"), book ? "1" : "2", text, x.optString(book ? "book_id" : "order_id"));
    }

    /** Ends x with this status: paid back when it was paid (a booking 1 to 3, an order 1 or 2). */
    private void end(JSONObject x, String table, String to) throws JSONException {
        if (status(x, table).matches(table.equals("books") ? "[123]" : "[12]")) move(x, table, "refund");
        x.put(table.equals("books") ? "book_status" : "order_status", to);
    }

    /** "1,2", "[1,2]" or "[\"1\"]": the ids. */
    private static List<String> ids(String v) {
        List<String> out = new ArrayList<>();
        for (String id : v.replaceAll("[\\[\\]\"\\s]", "").split(",")) if (!id.isEmpty()) out.add(id);
        return out;
    }

    /** The patient's own cases of these ids, "1,2" (refused when one is another's). */
    private String caseIds(List<String> ids, String patient) {
        for (String id : ids) {
            JSONObject c = s.find("cases", "case_id", id);
            if (c == null || !patient.equals(c.optString("user_id"))) throw new Fail("病历不存在");
        }
        return String.join(",", ids);
    }

    private static String when(JSONObject x) { return x.optString("start_time").length() < 16 ? "" : x.optString("start_time").substring(5, 16); }

    /** What a change replies: {"book_id","book_status"} or {"order_id","order_status"}, with start_time and end_time (no "userinfo": see MessageUtil). */
    private static JSONObject state(JSONObject x, String table) throws JSONException {
        boolean book = table.equals("books");
        JSONObject j = new JSONObject().put(book ? "book_id" : "order_id", x.optString(book ? "book_id" : "order_id"))
                .put(book ? "book_status" : "order_status", status(x, table));
        return j.put("start_time", x.optString("start_time")).put("end_time", x.optString("end_time"));
    }

    // ---- bookings -------------------------------------------------------------------------------

    /** The user whose doctor_id this is, or a refusal. */
    private JSONObject doctor(String doctorId) throws JSONException {
        JSONArray users = s.db.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i), d = u.optJSONObject("doctor");
            if (d != null && doctorId.equals(d.optString("doctor_id"))) return u;
        }
        throw new Fail("医生不存在");
    }

    /**
     * The slot start..end ("yyyy-MM-dd HH:mm[:ss]", the app's ":01" too) as stored ("HH:mm:00"), when it is to come, on one day,
     * in the doctor's hours and free of the doctor's bookings 0 to 3 (but except) and of taken (slots already taken in this request).
     */
    private String[] slot(JSONObject doctor, String start, String end, JSONObject except, List<String[]> taken) throws JSONException {
        String f = "\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}(:\\d{2})?";
        if (!start.matches(f) || !end.matches(f)) throw new Fail("请选择预约时间");
        String a = start.substring(0, 16) + ":00", b = end.substring(0, 16) + ":00";
        try {
            SimpleDateFormat full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            full.setLenient(false);
            full.parse(a);
            full.parse(b);
        } catch (ParseException e) {
            throw new Fail("请选择预约时间");
        }
        if (b.compareTo(a) <= 0 || !a.startsWith(b.substring(0, 10))) throw new Fail("结束时间须晚于开始时间，且在同一天");
        if (a.compareTo(now()) <= 0) throw new Fail("不能预约已过去的时间");
        JSONObject d = doctor.getJSONObject("doctor");
        String from = d.optString("start_time"), to = d.optString("end_time");
        if (from.isEmpty() || to.isEmpty()) throw new Fail("医生尚未设置接诊时间");
        if (a.substring(11).compareTo(from) < 0 || b.substring(11).compareTo(to) > 0) throw new Fail("所选时间不在医生的接诊时间（" + from.substring(0, 5) + "-" + to.substring(0, 5) + "）内");
        List<String[]> busy = new ArrayList<>(taken);
        for (int i = 0; i < rows("books").length(); i++) {
            JSONObject x = rows("books").getJSONObject(i);
            if (x != except && x.optString("doctor_uid").equals(doctor.getString("user_id")) && x.optString("book_status").matches("[0123]"))
                busy.add(new String[] {x.optString("start_time"), x.optString("end_time")});
        }
        for (String[] t : busy) if (t[0].compareTo(b) < 0 && a.compareTo(t[1]) < 0) throw new Fail("所选时间已被预约，请选择其他时间");
        return new String[] {a, b};
    }

    /**
     * POST doctor_id (the doctor's doctor_id), time [{"start_time","end_time"}, ..] (JSON; each a quarter of an hour as the
     * calendar sends it), type: a booking of the caller for each, unpaid (0), tel_price each quarter of an hour. All or none.
     * Replies [booking as the lists read it] (DoctorCalendar reads start_time, end_time, book_id, total_money, doctorinfo.realname).
     */
    private JSONObject bookAdd(Req r) throws JSONException {
        JSONObject u = me(r), doc = doctor(StandInServer.need(r, "doctor_id", "请选择医生"));
        if (doc == u) return fail("不能预约自己");
        JSONObject price = s.find("prices", "id", doc.getJSONObject("doctor").optString("tel_price_id"));
        if (price == null) return fail("医生尚未设置电话咨询价格");
        JSONArray time;
        try { time = new JSONArray(StandInServer.need(r, "time", "请选择预约时间")); } catch (JSONException e) { return fail("请选择预约时间"); }
        if (time.length() == 0) return fail("请选择预约时间");
        List<String[]> slots = new ArrayList<>();
        for (int i = 0; i < time.length(); i++) {
            JSONObject t = time.optJSONObject(i);
            if (t == null) return fail("请选择预约时间");
            slots.add(slot(doc, t.optString("start_time"), t.optString("end_time"), null, slots));
        }
        JSONArray out = new JSONArray();
        for (String[] t : slots) {
            int quarters = Math.max(1, (minutes(t[1]) - minutes(t[0]) + 14) / 15);
            String total = StandInServer.fmt(new BigDecimal(price.getString("price")).multiply(BigDecimal.valueOf(quarters)));
            JSONObject x = new JSONObject().put("book_id", String.valueOf(++lastBook)).put("user_id", u.getString("user_id"))
                    .put("doctor_uid", doc.getString("user_id")).put("start_time", t[0]).put("end_time", t[1]).put("content", opt(r, "content"))
                    .put("verify", String.format("%04d", random.nextInt(10000))).put("book_status", "0").put("total_money", total)
                    .put("transfer_money", total).put("case_ids", "").put("created_time", now()).put("deleted_by", "");
            rows("books").put(x);
            out.put(cases.dealJson(x));
        }
        return reply(true, "预约已提交，请尽快支付", out);
    }

    private static int minutes(String dateTime) {
        return Integer.parseInt(dateTime.substring(11, 13)) * 60 + Integer.parseInt(dateTime.substring(14, 16));
    }

    /**
     * Bookings: POST bookids ("1,2" or "[1,2]"), password; orders: POST order_id, password. The caller's unpaid ones, paid
     * from the balance (all or none): bookings then wait for the doctor (2), orders too (2). Replies {"balance"}.
     */
    private JSONObject pay(Req r, String table) throws JSONException {
        JSONObject u = me(r);
        boolean book = table.equals("books");
        List<JSONObject> xs = new ArrayList<>();
        BigDecimal sum = BigDecimal.ZERO;
        for (String id : ids(book ? r.p("bookids") + "," + r.p("book_id") : r.p("order_id"))) {
            JSONObject x = s.find(table, book ? "book_id" : "order_id", id);
            if (x == null || !x.optString("user_id").equals(u.getString("user_id"))) return fail(book ? "预约不存在" : "订单不存在");
            if (!"0".equals(status(x, table))) return fail(book ? "该预约已支付或已结束" : "该订单已支付或已结束");
            if (!xs.contains(x)) { xs.add(x); sum = sum.add(money(x, "total_money")); }
        }
        if (xs.isEmpty()) return fail(book ? "请选择预约" : "请选择订单");
        if (u.optString("pay_secret").isEmpty()) return fail("请先设置支付密码");
        if (!u.optString("pay_secret").equals(r.p("password"))) return fail("支付密码错误");
        if (sum.compareTo(money(u, "balance")) > 0) return fail("余额不足，请先充值");
        for (JSONObject x : xs) {
            move(x, table, "pay");
            x.put(book ? "book_status" : "order_status", "2");
            tell(x, table, true, Cases.name(u) + (book ? "预约了您 " + when(x) + " 的电话咨询，请确认" : "向您发起了图文咨询，请确认"));
        }
        return reply(true, "支付成功", new JSONObject().put("balance", StandInServer.fmt(money(u, "balance"))));
    }

    /** POST bookids ("[1]"), content, case ("[1,2]", the patient's cases; "[]" none): the patient's note and cases of bookings 0 to 3. */
    private JSONObject bookSupply(Req r) throws JSONException {
        String me = me(r).getString("user_id");
        List<JSONObject> xs = new ArrayList<>();
        for (String id : ids(r.p("bookids") + "," + r.p("book_id"))) {
            JSONObject x = s.find("books", "book_id", id);
            if (x == null || !me.equals(x.optString("user_id")) || Cases.deletedFor(x, me)) return fail("预约不存在");
            if (!x.optString("book_status").matches("[0123]")) return fail("该预约已结束，不能修改");
            xs.add(x);
        }
        if (xs.isEmpty()) return fail("请选择预约");
        String caseIds = r.params.containsKey("case") ? caseIds(ids(r.p("case")), me) : null;
        for (JSONObject x : xs) {
            if (r.params.containsKey("content")) x.put("content", r.p("content").trim());
            if (caseIds != null) x.put("case_ids", caseIds);
        }
        return reply(true, "保存成功", null);
    }

    /** POST book_id: the doctor confirms one waiting for the doctor (2), the patient one the doctor moved (3): booked (1), the doctor paid. */
    private JSONObject bookConfirm(Req r) throws JSONException {
        JSONObject x = cases.deal(r, "books");
        boolean doctor = byDoctor(r, x);
        String st = x.optString("book_status");
        if (st.equals("1")) return fail("该预约已确认，无需重复确认");
        if (!st.equals(doctor ? "2" : "3")) return fail(st.equals(doctor ? "3" : "2") ? "请等待对方确认" : "该预约当前不能确认");
        x.put("book_status", "1");
        move(x, "books", "settle");
        tell(x, "books", !doctor, doctor ? nameOf(x.optString("doctor_uid")) + "医生已确认您 " + when(x) + " 的预约"
                : nameOf(x.optString("user_id")) + "已同意新的预约时间 " + when(x));
        return reply(true, "预约已确认", state(x, "books"));
    }

    /**
     * POST book_id[, reason]: the doctor rejects one waiting for the doctor (2: 4), the patient the moved time (3: 6); the
     * patient paid back, the reason kept.
     */
    private JSONObject bookReject(Req r) throws JSONException {
        JSONObject x = cases.deal(r, "books");
        boolean doctor = byDoctor(r, x);
        if (!x.optString("book_status").equals(doctor ? "2" : "3")) return fail("该预约当前不能拒绝");
        String reason = opt(r, "reason");
        end(x, "books", doctor ? "4" : "6");
        x.put("reason", reason);
        tell(x, "books", !doctor, (doctor ? nameOf(x.optString("doctor_uid")) + "医生拒绝了您 " + when(x) + " 的预约"
                : nameOf(x.optString("user_id")) + "拒绝了新的预约时间 " + when(x)) + (reason.isEmpty() ? "" : "：" + reason));
        return reply(true, "已拒绝该预约", state(x, "books"));
    }

    /**
     * POST book_id, start_time, end_time: moves a booking to a free time in the doctor's hours. The doctor moves one 1 to 3,
     * which then waits for the patient (3); the patient one 0, 2 or 3, which then waits for the doctor (2; unpaid stays 0).
     */
    private JSONObject bookModify(Req r) throws JSONException {
        JSONObject x = cases.deal(r, "books");
        boolean doctor = byDoctor(r, x);
        String st = x.optString("book_status");
        if (!st.matches(doctor ? "[123]" : "[023]")) return fail(st.matches("[4567]") ? "该预约已结束，不能修改" : "该预约当前不能修改");
        String[] t = slot(s.userById(x.optString("doctor_uid")), r.p("start_time").trim(), r.p("end_time").trim(), x, new ArrayList<>());
        x.put("start_time", t[0]).put("end_time", t[1]).put("book_status", doctor ? "3" : st.equals("0") ? "0" : "2");
        if (!st.equals("0")) tell(x, "books", !doctor, (doctor ? nameOf(x.optString("doctor_uid")) + "医生" : nameOf(x.optString("user_id")))
                + "将预约改到 " + when(x) + "，请确认");
        return reply(true, "预约时间已修改", state(x, "books"));
    }

    /** POST ids ("1,2"; or book_id): the patient cancels bookings unpaid (0) or waiting for the doctor (2): cancelled (5), paid back. */
    private JSONObject bookCancel(Req r) throws JSONException {
        String me = me(r).getString("user_id");
        List<JSONObject> xs = new ArrayList<>();
        for (String id : ids(r.p("ids") + "," + r.p("book_id"))) {
            JSONObject x = s.find("books", "book_id", id);
            if (x == null || !(me.equals(x.optString("user_id")) || me.equals(x.optString("doctor_uid"))) || Cases.deletedFor(x, me)) return fail("预约不存在");
            if (!me.equals(x.optString("user_id"))) return fail("医生不能取消预约，请拒绝该预约");
            if (!x.optString("book_status").matches("[02]")) return fail("该预约当前不能取消");
            xs.add(x);
        }
        if (xs.isEmpty()) return fail("请选择预约");
        for (JSONObject x : xs) {
            boolean paid = x.optString("book_status").equals("2");
            end(x, "books", "5");
            if (paid) tell(x, "books", true, nameOf(me) + "取消了 " + when(x) + " 的预约");
        }
        return reply(true, "预约已取消", null);
    }

    /** POST book_id: removes an ended booking (4 to 7, or booked and past) from the caller's lists. */
    private JSONObject bookDelete(Req r) throws JSONException {
        JSONObject x = cases.deal(r, "books");
        String st = x.optString("book_status");
        if (!st.matches("[4567]") && !(st.equals("1") && x.optString("end_time").compareTo(now()) <= 0)) return fail("进行中的预约不能删除");
        String by = x.optString("deleted_by");
        x.put("deleted_by", (by.isEmpty() ? "" : by + ",") + me(r).getString("user_id"));
        return reply(true, "删除成功", null);
    }

    // ---- orders ---------------------------------------------------------------------------------

    /** POST order_id: the doctor accepts a waiting order (2): accepted (1) from now for a month, the doctor paid. */
    private JSONObject orderConfirm(Req r) throws JSONException {
        JSONObject x = cases.deal(r, "orders");
        if (!byDoctor(r, x)) return fail("只有医生可以接受订单");
        if (x.optString("order_status").equals("1")) return fail("该订单已接受，无需重复确认");
        if (!x.optString("order_status").equals("2")) return fail("该订单当前不能接受");
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, 1);
        x.put("order_status", "1").put("start_time", now()).put("end_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getTime()));
        move(x, "orders", "settle");
        tell(x, "orders", false, nameOf(x.optString("doctor_uid")) + "医生已接受您的图文咨询，现在可以开始咨询了");
        return reply(true, "已接受该订单", state(x, "orders"));
    }

    /** POST order_id[, reason]: the doctor rejects a waiting order (2): rejected (3), the patient paid back, the reason kept. */
    private JSONObject orderReject(Req r) throws JSONException {
        JSONObject x = cases.deal(r, "orders");
        if (!byDoctor(r, x)) return fail("只有医生可以拒绝订单");
        if (!x.optString("order_status").equals("2")) return fail("该订单当前不能拒绝");
        String reason = opt(r, "reason");
        end(x, "orders", "3");
        x.put("reason", reason);
        tell(x, "orders", false, nameOf(x.optString("doctor_uid")) + "医生拒绝了您的图文咨询" + (reason.isEmpty() ? "" : "：" + reason));
        return reply(true, "已拒绝该订单", state(x, "orders"));
    }

    /** POST order_id: the patient cancels an order unpaid (0) or waiting (2): cancelled (4), paid back. */
    private JSONObject orderCancel(Req r) throws JSONException {
        JSONObject x = cases.deal(r, "orders");
        if (byDoctor(r, x)) return fail("医生不能取消订单，请拒绝该订单");
        String st = x.optString("order_status");
        if (!st.matches("[02]")) return fail("该订单当前不能取消");
        end(x, "orders", "4");
        if (st.equals("2")) tell(x, "orders", true, nameOf(x.optString("user_id")) + "取消了图文咨询");
        return reply(true, "订单已取消", state(x, "orders"));
    }

    /** POST order_id, case_id ("1,2", the patient's cases; "" none): the cases the patient shares in an order 0 to 2. */
    private JSONObject orderLink(Req r) throws JSONException {
        JSONObject x = cases.deal(r, "orders");
        if (byDoctor(r, x)) return fail("只有患者可以关联病历");
        if (!x.optString("order_status").matches("[012]")) return fail("该订单已结束，不能修改");
        x.put("case_ids", caseIds(ids(r.p("case_id")), x.optString("user_id")));
        return reply(true, "保存成功", cases.dealJson(x).getJSONArray("case"));
    }

    // ---- a doctor's busy times ------------------------------------------------------------------

    /**
     * ?user_id= (a doctor's user; default the caller) &start_time=&end_time= (optional, what overlaps) &type=: {"doctorinfo"
     * (as the log-in's, with tel_price, talk_price, start_time, end_time always there, "" unset),"list":[{"event_id","type",
     * "book_id","title","address","remarks","start_time","end_time"}]}, by start. Another user sees a booking as "已预约" only.
     */
    private JSONObject eventList(Req r) throws JSONException {
        String me = me(r).getString("user_id"), uid = opt(r, "user_id").isEmpty() ? me : opt(r, "user_id");
        JSONObject u = s.userById(uid), d = u == null ? null : u.optJSONObject("doctor");
        if (d == null) return fail("该用户不是医生");
        String from = opt(r, "start_time"), to = opt(r, "end_time");
        JSONObject info = s.doctorJson(u, d);
        for (String k : new String[] {"tel_price", "talk_price", "start_time", "end_time"}) if (!info.has(k)) info.put(k, "");
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < rows("books").length(); i++) {
            JSONObject x = rows("books").getJSONObject(i);
            if (!uid.equals(x.optString("doctor_uid")) || !x.optString("book_status").matches("[0123]") || !overlaps(x, from, to)) continue;
            boolean own = uid.equals(me);
            list.add(new JSONObject().put("event_id", String.valueOf(BOOK_EVENT + x.getLong("book_id"))).put("type", "1")
                    .put("book_id", own ? x.getString("book_id") : "").put("title", own ? "电话咨询：" + nameOf(x.optString("user_id")) : "已预约")
                    .put("address", "").put("remarks", own ? x.optString("content") : "")
                    .put("start_time", x.getString("start_time")).put("end_time", x.getString("end_time")));
        }
        JSONArray events = uid.equals(me) ? s.db.optJSONArray("events") : null;
        for (int i = 0; events != null && i < events.length(); i++) {
            JSONObject e = events.getJSONObject(i);
            if (!uid.equals(e.optString("user_id")) || !overlaps(e, from, to)) continue;
            JSONObject j = new JSONObject().put("type", "0").put("book_id", "");
            for (String k : new String[] {"event_id", "title", "address", "remarks", "start_time", "end_time"}) j.put(k, e.optString(k));
            list.add(j);
        }
        list.sort(Comparator.comparing((JSONObject x) -> x.optString("start_time")));
        JSONArray out = new JSONArray();
        for (JSONObject x : list) out.put(x);
        return ok(new JSONObject().put("doctorinfo", info).put("list", out));
    }

    /** The caller, when a doctor (whose calendar it is). */
    private static JSONObject calendarOwner(Req r) {
        JSONObject u = me(r);
        if (u.optJSONObject("doctor") == null) throw new Fail("仅医生可以管理日程");
        return u;
    }

    /** A time the app sends ("yyyy-MM-dd HH:mm[:ss]") as stored ("yyyy-MM-dd HH:mm:ss"), or a refusal with msg. */
    private static String time(Req r, String name, String msg) {
        String v = opt(r, name);
        if (v.isEmpty()) throw new Fail(msg);
        if (v.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}")) v += ":00";
        try {
            SimpleDateFormat full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            full.setLenient(false);
            if (!v.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) throw new ParseException(v, 0);
            full.parse(v);
        } catch (ParseException e) {
            throw new Fail("时间格式错误");
        }
        return v;
    }

    /** The caller's own event of ?event_id=, or a refusal (a booking's event_id too: a booking is changed on its own screens). */
    private JSONObject ownEvent(Req r, String me) {
        JSONObject e = s.find("events", "event_id", opt(r, "event_id"));
        if (e == null || !me.equals(e.optString("user_id"))) throw new Fail("日程不存在");
        return e;
    }

    /**
     * POST title, address, remarks, start_time, end_time ("yyyy-MM-dd HH:mm:ss") and event_id: without event_id (or "",
     * "null") a new own event of the caller (a doctor), with one the caller's event changed (what is sent: title, start and
     * end always). Refused: no title, no start or end, end before start. Replies the event as the list has it.
     */
    private JSONObject eventUpdate(Req r) throws JSONException {
        String me = calendarOwner(r).getString("user_id");
        JSONObject e = opt(r, "event_id").isEmpty() ? null : ownEvent(r, me);
        String title = opt(r, "title");
        if (title.isEmpty()) return fail("请输入主题");
        if (title.length() > 50) return fail("主题不能超过50个字");
        String start = time(r, "start_time", "请选择开始时间"), end = time(r, "end_time", "请选择结束时间");
        if (end.compareTo(start) < 0) return fail("结束时间不能早于开始时间");
        if (e == null) rows("events").put(e = new JSONObject().put("event_id", String.valueOf(++lastEvent)).put("user_id", me)
                .put("address", "").put("remarks", "").put("created_time", now()));
        e.put("title", title).put("start_time", start).put("end_time", end);
        for (String k : new String[] {"address", "remarks"}) if (r.params.containsKey(k)) e.put(k, opt(r, k));
        JSONObject j = new JSONObject().put("type", "0").put("book_id", "");
        for (String k : new String[] {"event_id", "title", "address", "remarks", "start_time", "end_time"}) j.put(k, e.optString(k));
        return reply(true, "保存成功", j);
    }

    /** POST event_id: removes the caller's own event. */
    private JSONObject eventDelete(Req r) throws JSONException {
        JSONObject e = ownEvent(r, calendarOwner(r).getString("user_id"));
        for (int i = rows("events").length() - 1; i >= 0; i--) if (rows("events").get(i) == e) rows("events").remove(i);
        return reply(true, "删除成功", null);
    }

    /** Copies of the user's own events, by start (for tests). */
    JSONArray events(String uid) {
        try {
            List<JSONObject> mine = new ArrayList<>();
            for (int i = 0; i < rows("events").length(); i++)
                if (uid.equals(rows("events").getJSONObject(i).optString("user_id"))) mine.add(new JSONObject(rows("events").getJSONObject(i).toString()));
            mine.sort(Comparator.comparing((JSONObject x) -> x.optString("start_time")));
            return new JSONArray(mine);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean overlaps(JSONObject x, String from, String to) {
        return (to.isEmpty() || x.optString("start_time").compareTo(to) <= 0) && (from.isEmpty() || x.optString("end_time").compareTo(from) >= 0);
    }
}
