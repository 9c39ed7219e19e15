// Part of the stand-in backend (see StandInServer): patients' case records, and what their screens and the base services call.
package com.seldelor.backend;

import static com.seldelor.backend.StandInServer.fail;
import static com.seldelor.backend.StandInServer.me;
import static com.seldelor.backend.StandInServer.need;
import static com.seldelor.backend.StandInServer.now;
import static com.seldelor.backend.StandInServer.ok;
import static com.seldelor.backend.StandInServer.paged;
import static com.seldelor.backend.StandInServer.reply;

import com.seldelor.backend.StandInServer.Fail;
import com.seldelor.backend.StandInServer.Handler;
import com.seldelor.backend.StandInServer.Req;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * A case ("cases": case_id, user_id the patient who owns it, title, name, gender, birthday, created_time) holds records
 * ("case_records": record_id, case_id, cat_id, created_time, values {field: {"id" (a "flex" id), "attr_val"}}) of a
 * category ("case_categories": cat_id, name, fields [{field, fieldname, kind}], sort = place + 1). Kinds as the screens
 * show them: 1 short text, 2 text and pictures, 3 text, pictures and voice, 4 text, 5 date, 6 hospital, 7 office.
 * A value (attr_val) is a string, mostly JSON {"text","pictures":[urls],"extid" (a hospital's id),"audio":{"url","duration"}}.
 * The owner reads and writes; a user linked to the owner (a passed follow either way, a booking, an order or a chat) reads.
 * Also here: sicknesses (search), the base's location, hospital and doctor reads, follows, and the lists and reads of bookings and
 * orders ("books", "orders": doctor_uid the doctor's user, deleted_by the users who removed it from their lists); what is done
 * with them is {@link Consults}.
 */
final class Cases {

    private static final String[] CASE_FIELDS = {"case_id", "user_id", "title", "name", "gender", "birthday", "created_time"};
    private final StandInServer s;
    private int lastCase, lastRecord, lastFlex;

    Cases(StandInServer s) { this.s = s; }

    void routes(Map<String, Handler> routes) throws JSONException {
        for (String t : new String[] {"cases", "case_records"}) {
            JSONArray all = rows(t);
            for (int i = 0; i < all.length(); i++) {
                JSONObject row = all.getJSONObject(i);
                if (t.equals("cases")) lastCase = Math.max(lastCase, row.getInt("case_id"));
                else lastRecord = Math.max(lastRecord, row.getInt("record_id"));
            }
        }
        routes.put("/anamnesis/case/list", this::caseList);
        routes.put("/anamnesis/case/viewlist", this::viewList);
        routes.put("/anamnesis/case/add", this::addCase);
        routes.put("/anamnesis/case/update", this::updateCase);
        routes.put("/anamnesis/case/delete", this::deleteCase);
        routes.put("/anamnesis/case/caseinfo", r -> ok(caseJson(readable(r, caseOf(r)))));
        routes.put("/anamnesis/case/recordofcase", this::recordsOfCase);
        routes.put("/anamnesis/category/listcategory", this::categories);
        routes.put("/anamnesis/category/addrecord", this::addRecord);
        routes.put("/anamnesis/category/listofrecord", this::fieldsOfRecord);
        routes.put("/anamnesis/category/updatefield", this::updateField);
        routes.put("/anamnesis/category/deleterecord", this::deleteRecord);
        routes.put("/anamnesis/category/deleteflex", this::deleteFlex);
        routes.put("/anamnesis/upload/pic", r -> upload(r, true));
        routes.put("/anamnesis/upload/voice", r -> upload(r, false));
        routes.put("/search/sickness", this::searchSickness);
        // the base's own paths (net.service); left to a handler already there
        routes.putIfAbsent("/location/list-province", routes.get("/system/province/list"));
        routes.putIfAbsent("/location/list-city", routes.get("/system/city/list"));
        routes.putIfAbsent("/hospital/pagelist", this::hospitalPage);
        routes.putIfAbsent("/hospital/read", this::hospitalRead);
        routes.putIfAbsent("/member/doctor/show", this::doctorShow);
        routes.putIfAbsent("/member/follow/add", this::followAdd);
        routes.putIfAbsent("/member/follow/cancel", this::followCancel);
        routes.putIfAbsent("/member/follow/relation", this::followRelation);
        routes.putIfAbsent("/book/listofuser", r -> mine(r, "books", "user_id"));
        routes.putIfAbsent("/talk/consult/listofuser", r -> mine(r, "orders", "user_id"));
        routes.putIfAbsent("/talk/consult/getorderinfo", this::orderInfo);
        routes.putIfAbsent("/talk/consult/deleteorder", this::deleteOrder);
    }

    /** Once the address is known: the seed's values in full form, their files ("/upload/.." in the seed) made and addressed. */
    void stamp() {
        try {
            JSONArray all = rows("case_records");
            for (int i = 0; i < all.length(); i++) {
                JSONObject rec = all.getJSONObject(i), seed = rec.optJSONObject("values"), values = new JSONObject();
                for (JSONObject f : fields(rec)) {
                    Object v = seed == null ? null : seed.opt(f.getString("field"));
                    values.put(f.getString("field"), new JSONObject().put("id", String.valueOf(++lastFlex)).put("attr_val", full(v)));
                }
                rec.put("values", values);
            }
        } catch (JSONException | IOException e) {
            throw new IllegalStateException("seed cases", e);
        }
    }

    private JSONArray rows(String table) throws JSONException {
        if (s.db.optJSONArray(table) == null) s.db.put(table, new JSONArray());
        return s.db.getJSONArray(table);
    }

    // ---- access ---------------------------------------------------------------------------------

    private JSONObject caseOf(Req r) { return found(s.find("cases", "case_id", r.p("case_id").trim()), "病历不存在"); }

    private JSONObject recordOf(Req r) { return found(s.find("case_records", "record_id", r.p("record_id").trim()), "记录不存在"); }

    private static JSONObject found(JSONObject row, String msg) {
        if (row == null) throw new Fail(msg);
        return row;
    }

    /** The case of a record. */
    private JSONObject caseOfRecord(JSONObject rec) { return found(s.find("cases", "case_id", rec.optString("case_id")), "病历不存在"); }

    /** The case, when the caller may read it. */
    private JSONObject readable(Req r, JSONObject c) {
        String me = me(r).optString("user_id"), owner = c.optString("user_id");
        if (!me.equals(owner) && !linked(me, owner)) throw new Fail("无权查看该病历");
        return c;
    }

    /** The case, when the caller owns it. */
    private static JSONObject owned(Req r, JSONObject c) {
        if (!me(r).optString("user_id").equals(c.optString("user_id"))) throw new Fail("无权修改该病历");
        return c;
    }

    /** Whether two users are linked: a passed follow either way, a booking or an order between them, a chat message. */
    boolean linked(String a, String b) {
        if (a.equals(b)) return true;
        String[][] pairs = {{"follows", "user_id", "f_uid"}, {"books", "user_id", "doctor_uid"}, {"orders", "user_id", "doctor_uid"},
                {"messages", "from_uid", "to_uid"}};
        for (String[] p : pairs) {
            JSONArray all = s.db.optJSONArray(p[0]);
            for (int i = 0; all != null && i < all.length(); i++) {
                JSONObject row = all.optJSONObject(i);
                String x = row.optString(p[1]), y = row.optString(p[2]);
                if ((x.equals(a) && y.equals(b) || x.equals(b) && y.equals(a)) && (!p[0].equals("follows") || "1".equals(row.optString("state"))))
                    return true;
            }
        }
        return false;
    }

    // ---- cases ----------------------------------------------------------------------------------

    /** {"case_id","user_id","title","name","gender","age","birthday","created_time"}; name, gender and birthday the owner's when the case has none. */
    JSONObject caseJson(JSONObject c) throws JSONException {
        JSONObject u = s.userById(c.optString("user_id")), j = new JSONObject();
        for (String k : CASE_FIELDS) j.put(k, c.has(k) || u == null ? c.optString(k) : k.equals("name") ? name(u) : u.optString(k));
        return j.put("age", age(j.getString("birthday")));
    }

    static String name(JSONObject u) { return u.optString("realname").isEmpty() ? u.optString("nickname") : u.optString("realname"); }

    /** Whole years since yyyy-MM-dd, 0 when unknown. */
    static int age(String birthday) {
        if (!birthday.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) return 0;
        String[] d = birthday.split("-");
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - Integer.parseInt(d[0]);
        int m = now.get(Calendar.MONTH) + 1 - Integer.parseInt(d[1]);
        if (m < 0 || m == 0 && now.get(Calendar.DAY_OF_MONTH) < Integer.parseInt(d[2])) age--;
        return Math.max(0, age);
    }

    /** The user's cases, newest first. */
    private List<JSONObject> casesOf(String uid) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = rows("cases");
        for (int i = all.length() - 1; i >= 0; i--) if (all.getJSONObject(i).optString("user_id").equals(uid)) out.add(caseJson(all.getJSONObject(i)));
        out.sort(Comparator.comparing((JSONObject c) -> c.optString("created_time")).reversed());
        return out;
    }

    /** The user_id's (default: the caller's) cases when the caller may read them. */
    private List<JSONObject> visibleCases(Req r) throws JSONException {
        String me = me(r).getString("user_id"), uid = r.p("user_id").trim().isEmpty() ? me : r.p("user_id").trim();
        if (s.userById(uid) == null) throw new Fail("用户不存在");
        if (!linked(me, uid)) throw new Fail("无权查看该用户的病历");
        return casesOf(uid);
    }

    /** ?page=&size=[&user_id=]: {"page","size","total","list":[case]}. */
    private JSONObject caseList(Req r) throws JSONException { return ok(paged(visibleCases(r), r)); }

    /** ?user_id=&page=: that page of the user's cases, an array (CaseViewListScreen reads an array). */
    private JSONObject viewList(Req r) throws JSONException { return ok(paged(visibleCases(r), r).getJSONArray("list")); }

    /** POST title (15 characters at most): a case of the caller, with the caller's name, gender and birthday. Replies the case. */
    private JSONObject addCase(Req r) throws JSONException {
        JSONObject u = me(r);
        String title = title(r);
        JSONObject c = new JSONObject().put("case_id", String.valueOf(++lastCase)).put("user_id", u.getString("user_id")).put("title", title)
                .put("name", name(u)).put("gender", u.optString("gender")).put("birthday", u.optString("birthday")).put("created_time", now());
        rows("cases").put(c);
        return reply(true, "病历已创建", caseJson(c));
    }

    private static String title(Req r) {
        String title = need(r, "title", "病历名称不能为空");
        if (title.length() > 15) throw new Fail("病历名称不能超过15个字");
        return title;
    }

    /** POST case_id, title: renames the caller's case. */
    private JSONObject updateCase(Req r) throws JSONException {
        JSONObject c = owned(r, caseOf(r));
        c.put("title", title(r));
        return reply(true, "保存成功", caseJson(c));
    }

    /** POST case_id: removes the caller's case and its records. */
    private JSONObject deleteCase(Req r) throws JSONException {
        JSONObject c = owned(r, caseOf(r));
        remove("cases", c);
        JSONArray recs = rows("case_records");
        for (int i = recs.length() - 1; i >= 0; i--) if (recs.getJSONObject(i).optString("case_id").equals(c.getString("case_id"))) recs.remove(i);
        return reply(true, "删除成功", null);
    }

    private void remove(String table, JSONObject row) throws JSONException {
        JSONArray all = rows(table);
        for (int i = 0; i < all.length(); i++) if (all.get(i) == row) { all.remove(i); return; }
    }

    // ---- records --------------------------------------------------------------------------------

    private JSONObject category(String catId) { return s.find("case_categories", "cat_id", catId); }

    /** The fields of the record's category, in order, each {"field","fieldname","kind"}. */
    private List<JSONObject> fields(JSONObject rec) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONObject cat = found(category(rec.optString("cat_id")), "记录类型不存在");
        JSONArray f = cat.getJSONArray("fields");
        for (int i = 0; i < f.length(); i++) out.add(f.getJSONObject(i));
        return out;
    }

    /** The text of a value (its JSON "text", or the value itself). */
    private static String text(String attrVal) {
        if (!attrVal.startsWith("{")) return attrVal;
        try { return new JSONObject(attrVal).optString("text"); } catch (JSONException e) { return attrVal; }
    }

    /** {"record_id","case_id","cat_id","user_id","catname","time" (its first date, else the day it was made),"is_delete":0,"created_time"} */
    private JSONObject recordJson(JSONObject rec) throws JSONException {
        JSONObject cat = category(rec.optString("cat_id")), c = s.find("cases", "case_id", rec.optString("case_id"));
        String time = rec.getString("created_time").substring(0, 10);
        for (JSONObject f : fields(rec)) {
            String t = text(rec.getJSONObject("values").getJSONObject(f.getString("field")).getString("attr_val"));
            if (f.getInt("kind") == 5 && !t.isEmpty()) { time = t; break; }
        }
        return new JSONObject().put("record_id", rec.getString("record_id")).put("case_id", rec.getString("case_id"))
                .put("cat_id", rec.getString("cat_id")).put("user_id", c == null ? "" : c.optString("user_id"))
                .put("catname", cat == null ? "" : cat.getString("name")).put("time", time).put("is_delete", 0)
                .put("created_time", rec.getString("created_time"));
    }

    /** The case's records, newest first. */
    private List<JSONObject> recordsOf(String caseId) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = rows("case_records");
        for (int i = all.length() - 1; i >= 0; i--) if (all.getJSONObject(i).optString("case_id").equals(caseId)) out.add(all.getJSONObject(i));
        out.sort(Comparator.comparing((JSONObject x) -> x.optString("created_time")).reversed());
        return out;
    }

    /** ?case_id=: [record] */
    private JSONObject recordsOfCase(Req r) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject rec : recordsOf(readable(r, caseOf(r)).getString("case_id"))) out.put(recordJson(rec));
        return ok(out);
    }

    /** [{"cat_id","name","is_delete":0}] (the params cat_id and name, the case's id and title, choose nothing). */
    private JSONObject categories(Req r) throws JSONException {
        me(r);
        JSONArray all = rows("case_categories"), out = new JSONArray();
        for (int i = 0; i < all.length(); i++)
            out.put(new JSONObject().put("cat_id", all.getJSONObject(i).getString("cat_id")).put("name", all.getJSONObject(i).getString("name")).put("is_delete", 0));
        return ok(out);
    }

    /** POST case_id, cat_id: an empty record of the category in the caller's case. Replies the record. */
    private JSONObject addRecord(Req r) throws JSONException {
        JSONObject c = owned(r, caseOf(r));
        JSONObject cat = found(category(r.p("cat_id").trim()), "请选择记录类型");
        JSONObject rec = new JSONObject().put("record_id", String.valueOf(++lastRecord)).put("case_id", c.getString("case_id"))
                .put("cat_id", cat.getString("cat_id")).put("created_time", now()), values = new JSONObject();
        for (JSONObject f : fields(rec)) values.put(f.getString("field"), new JSONObject().put("id", String.valueOf(++lastFlex)).put("attr_val", ""));
        rows("case_records").put(rec.put("values", values));
        return reply(true, "记录已添加", recordJson(rec));
    }

    /** POST record_id: {field: {"id","record_id","field","fieldname","kind","sort","attr_val"}}. */
    private JSONObject fieldsOfRecord(Req r) throws JSONException {
        JSONObject rec = recordOf(r);
        readable(r, caseOfRecord(rec));
        return ok(fieldsJson(rec));
    }

    private JSONObject fieldsJson(JSONObject rec) throws JSONException {
        JSONObject out = new JSONObject();
        List<JSONObject> fields = fields(rec);
        for (int i = 0; i < fields.size(); i++) {
            JSONObject f = fields.get(i), v = rec.getJSONObject("values").getJSONObject(f.getString("field"));
            out.put(f.getString("field"), new JSONObject().put("id", v.getString("id")).put("record_id", rec.getString("record_id"))
                    .put("field", f.getString("field")).put("fieldname", f.getString("fieldname")).put("kind", f.getInt("kind"))
                    .put("sort", i + 1).put("attr_val", v.getString("attr_val")));
        }
        return out;
    }

    /**
     * POST record_id, field, <field>=value: sets a value of the caller's record. A JSON value is checked: 6 pictures at
     * most, a hospital's extid a known hospital, an office ("parent-child") one that the record's hospital has.
     */
    private JSONObject updateField(Req r) throws JSONException {
        JSONObject rec = recordOf(r);
        owned(r, caseOfRecord(rec));
        String field = r.p("field").trim(), value = r.params.get(field);
        JSONObject f = null;
        for (JSONObject x : fields(rec)) if (x.getString("field").equals(field)) f = x;
        if (f == null) return fail("该记录没有此项");
        if (value == null) return fail("请填写" + f.getString("fieldname"));
        if (value.length() > 5000) return fail("内容过长");
        if (value.trim().startsWith("{")) {
            JSONObject v;
            try { v = new JSONObject(value); } catch (JSONException e) { return fail("内容格式错误"); }
            JSONArray pictures = v.optJSONArray("pictures");
            if (pictures != null && pictures.length() > 6) return fail("照片至多6张");
            String text = v.optString("text").trim(), extid = v.optString("extid").trim();
            if (f.getInt("kind") == 6 && !extid.isEmpty() && s.find("hospitals", "hospital_id", extid) == null) return fail("医院不存在");
            if (f.getInt("kind") == 7 && !text.isEmpty()) {
                JSONObject office = s.catalog.officeByTitles(text), hv = rec.getJSONObject("values").optJSONObject("hospital");
                JSONObject h = hv == null || !hv.getString("attr_val").startsWith("{") ? null
                        : s.find("hospitals", "hospital_id", new JSONObject(hv.getString("attr_val")).optString("extid"));
                if (office == null) return fail("科室不存在");
                if (h != null && !Catalog.offers(h, office.getString("id"))) return fail("该医院没有所选科室");
            }
        }
        rec.getJSONObject("values").getJSONObject(field).put("attr_val", value);
        return reply(true, "保存成功", null);
    }

    /** POST record_id: removes the caller's record. */
    private JSONObject deleteRecord(Req r) throws JSONException {
        JSONObject rec = recordOf(r);
        owned(r, caseOfRecord(rec));
        remove("case_records", rec);
        return reply(true, "删除成功", null);
    }

    /** ?id=<flex id>&record_id=: clears that value of the caller's record. */
    private JSONObject deleteFlex(Req r) throws JSONException {
        JSONObject rec = recordOf(r);
        owned(r, caseOfRecord(rec));
        JSONObject values = rec.getJSONObject("values");
        for (java.util.Iterator<String> it = values.keys(); it.hasNext(); ) {
            JSONObject v = values.getJSONObject(it.next());
            if (v.getString("id").equals(r.p("id").trim())) {
                v.put("attr_val", "");
                return reply(true, "删除成功", null);
            }
        }
        return fail("记录项不存在");
    }

    /** Multipart "file": a picture (PNG, JPEG, GIF) or a recording (any), kept under /upload/case/: {"id","url"}. */
    private JSONObject upload(Req r, boolean picture) throws JSONException {
        JSONObject u = me(r);
        byte[] file = r.files.containsKey("file") ? r.files.get("file") : r.files.isEmpty() ? null : r.files.values().iterator().next();
        if (file == null || file.length == 0) return fail("请选择文件");
        if (picture && !StandInServer.extension(file).matches("png|jpg|gif")) return fail("图片格式错误");
        String url = s.store("case", u, file);
        return ok(new JSONObject().put("id", url.substring(url.lastIndexOf('_') + 1, url.lastIndexOf('.'))).put("url", url));
    }

    /** A seed value in full form: "" stays; a string is the text; an object gets the missing keys, its "/upload/.." addresses made whole. */
    private String full(Object v) throws JSONException, IOException {
        if (v == null || "".equals(v)) return "";
        JSONObject j = v instanceof JSONObject ? (JSONObject) v : new JSONObject().put("text", String.valueOf(v));
        JSONArray pictures = j.optJSONArray("pictures") == null ? new JSONArray() : j.getJSONArray("pictures");
        for (int i = 0; i < pictures.length(); i++) pictures.put(i, address(pictures.getString(i)));
        JSONObject audio = j.optJSONObject("audio") == null ? new JSONObject() : j.getJSONObject("audio");
        audio.put("url", address(audio.optString("url"))).put("duration", audio.optString("duration", "0"));
        return j.put("text", j.optString("text")).put("pictures", pictures).put("extid", j.optString("extid")).put("audio", audio).toString();
    }

    /** "/upload/case/x.png" or ".wav": made (a square of colour, a second of tone) and kept; its whole address. */
    String address(String path) throws IOException {
        if (!path.startsWith("/upload/")) return path;
        String name = path.substring("/upload/".length());
        if (!s.uploads.containsKey(name)) s.uploads.put(name, name.endsWith(".wav") ? tone(name.hashCode()) : picture(name.hashCode()));
        return s.baseUrl() + path;
    }

    private static byte[] picture(int seed) throws IOException {
        BufferedImage img = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
        int rgb = 0x404040 + (seed & 0x7F7F7F);   // mid tones: apart from a white page and a black browser
        for (int x = 0; x < 120; x++) for (int y = 0; y < 90; y++) img.setRGB(x, y, y % 15 == 0 && x > 10 && x < 110 ? 0xFFFFFF : rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static byte[] tone(int seed) {
        int rate = 8000, n = rate;
        ByteBuffer b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(n * 2);
        double hz = 300 + Math.abs(seed % 400);
        for (int i = 0; i < n; i++) b.putShort((short) (Math.sin(2 * Math.PI * hz * i / rate) * 8000));
        return b.array();
    }

    // ---- sicknesses, hospitals, doctors ---------------------------------------------------------

    /** ?keyword=: sicknesses whose title has it or whose pinyin or short pinyin starts with it, 20 at most: {"list":[{"id","title","pinyin","short_pinyin"}]}. */
    private JSONObject searchSickness(Req r) throws JSONException {
        String k = need(r, "keyword", "请输入关键字").toLowerCase(Locale.ROOT).replace(" ", "");
        JSONArray all = rows("sicknesses"), out = new JSONArray();
        for (int i = 0; i < all.length() && out.length() < 20; i++) {
            JSONObject x = all.getJSONObject(i);
            if (x.getString("title").contains(k) || x.getString("pinyin").startsWith(k) || x.getString("short_pinyin").startsWith(k))
                out.put(new JSONObject().put("id", x.getInt("id")).put("title", x.getString("title")).put("pinyin", x.getString("pinyin"))
                        .put("short_pinyin", x.getString("short_pinyin")));
        }
        return ok(new JSONObject().put("list", out));
    }

    /** ?city=&province=: the city's hospitals (the province's without a city); all unless page or size is sent: {"page","size","total","list":[{"hospital_id","title","address","tel"}]}. */
    private JSONObject hospitalPage(Req r) throws JSONException {
        String city = StandInServer.opt(r, "city"), province = StandInServer.opt(r, "province");
        if (city.isEmpty() && province.isEmpty()) return fail("请选择城市");
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = rows("hospitals");
        for (int i = 0; i < all.length(); i++) {
            JSONObject h = all.getJSONObject(i);
            if (city.isEmpty() ? h.optString("province").equals(province) : h.optString("city").equals(city))
                out.add(new JSONObject().put("hospital_id", h.getString("hospital_id")).put("title", h.getString("title"))
                        .put("address", h.optString("address")).put("tel", h.optString("tel")));
        }
        if (r.p("page").isEmpty() && r.p("size").isEmpty()) {
            JSONArray list = new JSONArray();
            for (JSONObject h : out) list.put(h);
            return ok(new JSONObject().put("page", 1).put("size", out.size()).put("total", out.size()).put("list", list));
        }
        return ok(paged(out, r));
    }

    /** ?id=: the hospital {"hospital_id","title","address","tel","location","offices":[{"id","title","children":[{"id","title"}]}]}. */
    private JSONObject hospitalRead(Req r) throws Exception {
        JSONObject h = s.find("hospitals", "hospital_id", r.p("id").trim());
        if (h == null) return fail("医院不存在");
        JSONObject offices = s.routeData("/hospital/office/list", r);
        return ok(new JSONObject().put("hospital_id", h.getString("hospital_id")).put("title", h.getString("title"))
                .put("address", h.optString("address")).put("tel", h.optString("tel"))
                .put("location", s.location(h.optString("province"), h.optString("city"))).put("offices", offices.getJSONArray("offices")));
    }

    /** ?user_id=: a doctor's doctorinfo (hospital, office, rank, prices, hours) with realname, nickname, gender, head, and the user under "userinfo". */
    private JSONObject doctorShow(Req r) throws Exception {
        JSONObject u = s.routeData("/member/userinfo/show", r), d = u.optJSONObject("doctorinfo");
        if (d == null) return fail("该用户不是医生");
        JSONObject j = new JSONObject(d.toString());
        for (String k : new String[] {"realname", "nickname", "gender", "head"}) j.put(k, u.optString(k));
        return ok(j.put("userinfo", u).put("is_follow", linked(me(r).getString("user_id"), u.getString("user_id")) ? "1" : "0"));
    }

    // ---- follows --------------------------------------------------------------------------------

    /** The follow row from a to b, or null. */
    private JSONObject follow(String a, String b) throws JSONException {
        JSONArray all = rows("follows");
        for (int i = 0; i < all.length(); i++) {
            JSONObject f = all.getJSONObject(i);
            if (f.optString("user_id").equals(a) && f.optString("f_uid").equals(b)) return f;
        }
        return null;
    }

    private String other(Req r) {
        String f = need(r, "f_uid", "请选择用户");
        if (s.userById(f) == null) throw new Fail("用户不存在");
        if (f.equals(me(r).optString("user_id"))) throw new Fail("不能关注自己");
        return f;
    }

    /** POST f_uid[, reason]: a follow request of the caller (state "0"), passed at once ("1") when the other side asked first. */
    private JSONObject followAdd(Req r) throws JSONException {
        String me = me(r).getString("user_id"), f = other(r);
        JSONObject mine = follow(me, f), theirs = follow(f, me);
        if (mine != null && "1".equals(mine.optString("state"))) return fail("已关注");
        if (mine != null) return fail("已发送请求，等待对方通过");
        rows("follows").put(mine = new JSONObject().put("user_id", me).put("f_uid", f).put("state", "0").put("reason", StandInServer.opt(r, "reason"))
                .put("created_time", now()));
        if (theirs != null) { theirs.put("state", "1"); mine.put("state", "1"); }
        return reply(true, theirs != null ? "已关注" : "请求已发送", new JSONObject().put("state", mine.getString("state")));
    }

    /** POST f_uid: ends the relation both ways. */
    private JSONObject followCancel(Req r) throws JSONException {
        String me = me(r).getString("user_id"), f = other(r);
        JSONArray all = rows("follows");
        int before = all.length();
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject x = all.getJSONObject(i);
            if (x.optString("user_id").equals(me) && x.optString("f_uid").equals(f) || x.optString("user_id").equals(f) && x.optString("f_uid").equals(me)) all.remove(i);
        }
        return all.length() < before ? reply(true, "已取消关注", null) : fail("未关注该用户");
    }

    /** POST f_uid: stat true when they follow each other (a passed follow either way). */
    private JSONObject followRelation(Req r) throws JSONException {
        String me = me(r).getString("user_id"), f = other(r);
        JSONObject a = follow(me, f), b = follow(f, me);
        boolean passed = a != null && "1".equals(a.optString("state")) || b != null && "1".equals(b.optString("state"));
        return reply(passed, passed ? "已关注" : a != null ? "等待对方通过" : "未关注", new JSONObject().put("is_follow", passed ? "1" : "0"));
    }

    // ---- a patient's bookings and orders --------------------------------------------------------

    private JSONObject party(String uid) throws JSONException {
        JSONObject u = s.userById(uid), j = new JSONObject().put("user_id", uid);
        if (u == null) return j;
        JSONObject d = u.optJSONObject("doctor");
        if (d != null) j = s.doctorJson(u, d);
        for (String k : new String[] {"realname", "nickname", "gender", "head"}) j.put(k, u.optString(k));
        if (d != null) for (String k : new String[] {"talk_price", "tel_price", "start_time", "end_time"}) if (!j.has(k)) j.put(k, "");
        return j;
    }

    /**
     * A booking or an order as the lists and detail screens read it: its fields, the patient and the doctor (both spellings),
     * "case":[{"case_id","title"}] and, for a booking with a voice note, "record":[{"id","record_file" (its address),"time" (seconds)}].
     */
    JSONObject dealJson(JSONObject x) throws JSONException {
        JSONObject j = new JSONObject(x.toString()), user = party(x.optString("user_id")), doctor = party(x.optString("doctor_uid"));
        JSONArray cases = new JSONArray();
        for (String id : x.optString("case_ids").split(",")) {
            JSONObject c = s.find("cases", "case_id", id.trim());
            if (c != null) cases.put(new JSONObject().put("case_id", c.getString("case_id")).put("title", c.getString("title")));
        }
        JSONObject voice = x.optJSONObject("voice");
        if (voice != null) j.put("record", new JSONArray().put(new JSONObject().put("id", x.optString("book_id"))
                .put("record_file", voice.optString("url")).put("time", voice.optString("duration"))));
        for (String k : new String[] {"case_ids", "deleted_by", "settled", "voice"}) j.remove(k);
        return j.put("userinfo", user).put("userInfo", user).put("doctorinfo", doctor).put("doctorInfo", doctor).put("case", cases);
    }

    static boolean deletedFor(JSONObject x, String uid) { return ("," + x.optString("deleted_by") + ",").contains("," + uid + ","); }

    /** ?page=&size=: the caller's (key user_id: as patient, doctor_uid: as doctor, who sees none unpaid) bookings or orders not deleted, newest first, paged. */
    JSONObject mine(Req r, String table, String key) throws JSONException {
        String me = me(r).getString("user_id"), status = table.equals("books") ? "book_status" : "order_status";
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = rows(table);
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject x = all.getJSONObject(i);
            if (x.optString(key).equals(me) && !deletedFor(x, me) && !(key.equals("doctor_uid") && "0".equals(x.optString(status)))) out.add(dealJson(x));
        }
        out.sort(Comparator.comparing((JSONObject x) -> x.optString("created_time")).reversed());
        return ok(paged(out, r));
    }

    /** The booking of ?book_id= ("books") or the order of ?order_id= ("orders") when the caller is its patient or doctor. */
    JSONObject deal(Req r, String table) {
        String key = table.equals("books") ? "book_id" : "order_id", msg = table.equals("books") ? "预约不存在" : "订单不存在";
        JSONObject o = found(s.find(table, key, r.p(key).trim()), msg);
        String me = me(r).optString("user_id");
        if (!me.equals(o.optString("user_id")) && !me.equals(o.optString("doctor_uid")) || deletedFor(o, me)) throw new Fail(msg);
        return o;
    }

    private JSONObject orderInfo(Req r) throws JSONException { return ok(dealJson(deal(r, "orders"))); }

    /** POST order_id: removes the order from the caller's lists; one pending or accepted ("2", "1") stays. */
    private JSONObject deleteOrder(Req r) throws JSONException {
        JSONObject o = deal(r, "orders");
        if (o.optString("order_status").matches("[12]")) return fail("进行中的订单不能删除");
        String by = o.optString("deleted_by");
        o.put("deleted_by", (by.isEmpty() ? "" : by + ",") + me(r).getString("user_id"));
        return reply(true, "删除成功", null);
    }

    // ---- for tests ------------------------------------------------------------------------------

    /** A copy of the case with "records":[record + "fields" as listofrecord replies], newest first; null when unknown. */
    JSONObject copy(String caseId) throws JSONException {
        JSONObject c = s.find("cases", "case_id", caseId);
        if (c == null) return null;
        JSONArray recs = new JSONArray();
        for (JSONObject rec : recordsOf(caseId)) recs.put(recordJson(rec).put("fields", fieldsJson(rec)));
        return caseJson(c).put("records", recs);
    }

    /** Copies of the user's cases with their records, newest first. */
    JSONArray copies(String uid) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject c : casesOf(uid)) out.put(copy(c.getString("case_id")));
        return out;
    }
}
