// Part of the stand-in backend (see StandInServer): the directories the app reads, from the seed.
package com.seldelor.backend;

import static com.seldelor.backend.StandInServer.fail;
import static com.seldelor.backend.StandInServer.html;
import static com.seldelor.backend.StandInServer.idTitle;
import static com.seldelor.backend.StandInServer.need;
import static com.seldelor.backend.StandInServer.ok;
import static com.seldelor.backend.StandInServer.paged;

import com.seldelor.backend.StandInServer.Handler;
import com.seldelor.backend.StandInServer.Req;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Hospitals and their offices, doctors' ranks and price options, the tools, the organisations (check-up centres) and
 * their items, the news: read-only tables of the seed, served by the server's handlers (they run inside its lock).
 */
final class Catalog {

    private final StandInServer s;

    Catalog(StandInServer s) { this.s = s; }

    void routes(Map<String, Handler> routes) {
        routes.put("/member/doctor/listrank", r -> ok(ranks()));
        routes.put("/member/doctor/listprice", r -> ok(prices()));
        routes.put("/hospital/hospital/list", this::hospitalList);
        routes.put("/hospital/hospital/search", this::hospitalSearch);
        routes.put("/hospital/office/list", this::officeList);
        routes.put("/cms/tools/list", r -> ok(tools()));
        routes.put("/hospital/org/items", this::orgItems);
        routes.put("/hospital/org/maplist", this::orgMap);
        routes.put("/hospital/org/search", this::orgSearch);
        routes.put("/cms/news/today", this::newsToday);
        routes.put("/cms/news/list", this::newsList);
        stampNews();
    }

    private JSONArray rows(String table) throws JSONException { return s.db.getJSONArray(table); }

    // ---- doctors --------------------------------------------------------------------------------

    /** [{"id","title"}] */
    private JSONArray ranks() throws JSONException {
        JSONArray all = rows("ranks"), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) out.put(idTitle(all.getJSONObject(i)));
        return out;
    }

    /** [{"price_id","type":"1" telephone | "2" text,"title":"50元/次","price","unit"}], as both price wheels read them. */
    private JSONArray prices() throws JSONException {
        JSONArray all = rows("prices"), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            out.put(new JSONObject().put("price_id", p.getString("id")).put("type", "tel".equals(p.getString("type")) ? "1" : "2")
                    .put("title", p.getString("price") + "元/" + p.getString("unit")).put("price", p.getString("price")).put("unit", p.getString("unit")));
        }
        return out;
    }

    // ---- hospitals ------------------------------------------------------------------------------

    /** Whether the hospital has this (child) office. */
    static boolean offers(JSONObject hospital, String officeId) {
        return ("," + hospital.optString("offices") + ",").contains("," + officeId + ",");
    }

    /** The child office named "parent-child" as the screens show it, or null. */
    JSONObject officeByTitles(String text) throws JSONException {
        String[] t = text.split("-", 2);
        JSONArray all = rows("offices");
        for (int i = 0; t.length == 2 && i < all.length(); i++) {
            JSONObject o = all.getJSONObject(i), parent = s.find("offices", "id", o.optString("parent"));
            if (parent != null && o.getString("title").equals(t[1].trim()) && parent.getString("title").equals(t[0].trim())) return o;
        }
        return null;
    }

    /** {"hospital_id","title","address","tel","location":{"province","city"}} */
    private JSONObject hospitalJson(JSONObject h) throws JSONException {
        return new JSONObject().put("hospital_id", h.getString("hospital_id")).put("title", h.getString("title"))
                .put("address", h.optString("address")).put("tel", h.optString("tel")).put("location", s.location(h.optString("province"), h.optString("city")));
    }

    /** Whether the keyword is in the row's title, address, or its province's or city's title. */
    private boolean matches(JSONObject row, String keyword) throws JSONException {
        JSONObject loc = s.location(row.optString("province"), row.optString("city"));
        String text = row.optString("title") + " " + row.optString("address");
        for (String k : new String[] {"province", "city"}) if (loc.has(k)) text += " " + loc.getJSONObject(k).getString("title");
        return text.toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT));
    }

    /** ?city=<code>&page=: the city's hospitals, paged {"page","size","total","list":[hospital]}. */
    private JSONObject hospitalList(Req r) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = rows("hospitals");
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).optString("city").equals(r.p("city").trim())) out.add(hospitalJson(all.getJSONObject(i)));
        return ok(paged(out, r));
    }

    /** ?keyword=&page=: hospitals by name, address, province or city, paged as the list. */
    private JSONObject hospitalSearch(Req r) throws JSONException {
        String keyword = need(r, "keyword", "请输入医院名称");
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = rows("hospitals");
        for (int i = 0; i < all.length(); i++) if (matches(all.getJSONObject(i), keyword)) out.add(hospitalJson(all.getJSONObject(i)));
        return ok(paged(out, r));
    }

    /** ?id=<hospital_id>: {"offices":[{"id","title","children":[{"id","title"}]}]}, the hospital's offices under their parents. */
    private JSONObject officeList(Req r) throws JSONException {
        JSONObject h = s.find("hospitals", "hospital_id", r.p("id").trim());
        if (h == null) return fail("医院不存在");
        JSONArray all = rows("offices"), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            if (!"0".equals(p.optString("parent"))) continue;
            JSONArray children = new JSONArray();
            for (int j = 0; j < all.length(); j++) {
                JSONObject o = all.getJSONObject(j);
                if (o.optString("parent").equals(p.getString("id")) && offers(h, o.getString("id"))) children.put(idTitle(o));
            }
            if (children.length() > 0) out.put(idTitle(p).put("children", children));
        }
        return ok(new JSONObject().put("offices", out));
    }

    // ---- tools ----------------------------------------------------------------------------------

    /** [{"tool_id","title","icon" (a PNG under /upload/tool/),"protocol" (its page, /wap/tools/<id>)}] */
    private JSONArray tools() throws JSONException {
        JSONArray all = rows("tools"), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            String id = all.getJSONObject(i).getString("tool_id");
            out.put(new JSONObject().put("tool_id", id).put("title", all.getJSONObject(i).getString("title"))
                    .put("icon", s.baseUrl() + "/upload/tool/" + id + ".png").put("protocol", s.baseUrl() + "/wap/tools/" + id));
        }
        return out;
    }

    /** A tool's page: its paragraphs, and for a calculator ("calc": bmi, due) a form and the result of what it sent; null when unknown. */
    String toolPage(String id, Map<String, String> q) throws JSONException {
        JSONObject t = s.find("tools", "tool_id", id);
        if (t == null) return null;
        List<String> text = new ArrayList<>();
        JSONArray ps = t.getJSONArray("paragraphs");
        for (int i = 0; i < ps.length(); i++) text.add(ps.getString(i));
        String form = "<form method=\"get\" action=\"/wap/tools/" + id + "\">";
        if ("bmi".equals(t.optString("calc"))) {
            BigDecimal height = StandInServer.amount(q.getOrDefault("height", "")), weight = StandInServer.amount(q.getOrDefault("weight", ""));
            boolean ok = height != null && weight != null && height.signum() > 0 && weight.signum() > 0;
            text.add(form + "身高（cm）<input name=\"height\" value=\"" + (ok ? height.toPlainString() : "") + "\"> 体重（kg）<input name=\"weight\" value=\""
                    + (ok ? weight.toPlainString() : "") + "\"> <input type=\"submit\" value=\"计算\"></form>");
            if (ok) {
                double bmi = weight.doubleValue() / Math.pow(height.doubleValue() / 100, 2);
                text.add(String.format(Locale.ROOT, "您的 BMI：%.1f（%s）", bmi, bmi < 18.5 ? "体重过低" : bmi < 24 ? "正常" : bmi < 28 ? "超重" : "肥胖"));
            }
        } else if ("due".equals(t.optString("calc"))) {
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
            day.setLenient(false);
            Calendar c = Calendar.getInstance();
            boolean ok;
            try { c.setTime(day.parse(q.getOrDefault("lmp", ""))); ok = true; } catch (ParseException e) { ok = false; }
            text.add(form + "末次月经第一天（yyyy-MM-dd）<input name=\"lmp\" value=\"" + (ok ? day.format(c.getTime()) : "") + "\"> "
                    + "<input type=\"submit\" value=\"计算\"></form>");
            if (ok) {
                c.add(Calendar.DAY_OF_YEAR, 280);
                text.add("预产期：" + day.format(c.getTime()));
            }
        }
        return html(t.getString("title"), text.toArray(new String[0]));
    }

    // ---- news -----------------------------------------------------------------------------------

    /** Dates the seed's news from the start's date: "days_ago" before it at "time" (a time later than now today: now). */
    private void stampNews() {
        try {
            JSONArray all = rows("news");
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd"), full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar now = Calendar.getInstance();
            for (int i = 0; i < all.length(); i++) {
                JSONObject n = all.getJSONObject(i);
                Calendar c = Calendar.getInstance();
                c.add(Calendar.DAY_OF_YEAR, -n.getInt("days_ago"));
                c.setTime(full.parse(day.format(c.getTime()) + " " + n.getString("time")));
                n.put("created_time", full.format(c.after(now) ? now.getTime() : c.getTime()));
            }
        } catch (JSONException | ParseException e) {
            throw new IllegalStateException("seed news", e);
        }
    }

    /** {"id","title","content" (its summary),"created_time","picurl" (a PNG under /upload/news/),"url" (its page, /wap/news/<id>)} */
    private JSONObject newsJson(JSONObject n) throws JSONException {
        return new JSONObject().put("id", n.getString("id")).put("title", n.getString("title")).put("content", n.getString("summary"))
                .put("created_time", n.getString("created_time")).put("picurl", s.baseUrl() + "/upload/news/" + n.getString("id") + ".png")
                .put("url", s.baseUrl() + "/wap/news/" + n.getString("id"));
    }

    /** The news, newest first. */
    private List<JSONObject> news() throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = rows("news");
        for (int i = 0; i < all.length(); i++) out.add(newsJson(all.getJSONObject(i)));
        out.sort(Comparator.comparing((JSONObject n) -> n.optString("created_time")).reversed());
        return out;
    }

    /** [news] of the server's current date, newest first. */
    private JSONObject newsToday(Req r) throws JSONException {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        JSONArray out = new JSONArray();
        for (JSONObject n : news()) if (n.getString("created_time").startsWith(today)) out.put(n);
        return ok(out);
    }

    /** ?page=&size=: the news, newest first, paged {"page","size","total","list":[news]}. */
    private JSONObject newsList(Req r) throws JSONException {
        return ok(paged(news(), r));
    }

    /** A news item's page: its title, date and paragraphs; null when unknown. */
    String newsPage(String id) throws JSONException {
        JSONObject n = s.find("news", "id", id);
        if (n == null) return null;
        List<String> text = new ArrayList<>();
        text.add("<small>" + n.getString("created_time") + "</small>");
        JSONArray ps = n.getJSONArray("paragraphs");
        for (int i = 0; i < ps.length(); i++) text.add(ps.getString(i));
        return html(n.getString("title"), text.toArray(new String[0]));
    }

    // ---- organisations --------------------------------------------------------------------------

    /** {"hospital_id","title","address","tel","latitude","longitude","location":{"province":{"code","title"},"city":{..}}} */
    private JSONObject orgJson(JSONObject o) throws JSONException {
        return new JSONObject().put("hospital_id", o.getString("hospital_id")).put("title", o.getString("title")).put("address", o.optString("address"))
                .put("tel", o.optString("tel")).put("latitude", o.getString("lat")).put("longitude", o.getString("lng"))
                .put("location", s.location(o.optString("province"), o.optString("city")));
    }

    /** ?id=<organisation>&page=: its items by id, paged {"page","size","total","list":[{"id","title","price","price_unit":"元/次"}]}. */
    private JSONObject orgItems(Req r) throws JSONException {
        JSONObject org = s.find("orgs", "hospital_id", r.p("id").trim());
        if (org == null) return fail("机构不存在");
        JSONObject prices = org.getJSONObject("items");
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = rows("org_items");
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            if (prices.has(item.getString("id"))) out.add(idTitle(item).put("price", prices.getString(item.getString("id"))).put("price_unit", "元/" + item.getString("unit")));
        }
        return ok(paged(out, r));
    }

    /**
     * ?inspect=<item id>&pos=<lat>,<lng>&range=<km, 100 when not a number>: the organisations offering the item within range,
     * nearest first: [organisation + "price","price_unit","distance" (km, 1 decimal)]. Without a position (the app sends
     * "null,null" when it has none): all that offer it, without distance.
     */
    private JSONObject orgMap(Req r) throws JSONException {
        JSONObject item = s.find("org_items", "id", r.p("inspect").trim());
        if (item == null) return fail("体检项目不存在");
        double[] pos = null;
        String[] p = r.p("pos").split(",");
        try { if (p.length == 2) pos = new double[] {Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())}; } catch (NumberFormatException e) { pos = null; }
        double range;
        try { range = Double.parseDouble(r.p("range").trim()); } catch (NumberFormatException e) { range = 100; }
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = rows("orgs");
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.getJSONObject(i), prices = o.getJSONObject("items");
            if (!prices.has(item.getString("id"))) continue;
            JSONObject j = orgJson(o).put("price", prices.getString(item.getString("id"))).put("price_unit", "元/" + item.getString("unit"));
            if (pos != null) {
                double km = km(pos[0], pos[1], o.getDouble("lat"), o.getDouble("lng"));
                if (km > range) continue;
                j.put("distance", String.format(Locale.ROOT, "%.1f", km));
            }
            out.add(j);
        }
        out.sort(Comparator.comparingDouble(j -> j.optDouble("distance", 0)));
        return ok(new JSONArray(out));
    }

    /** ?keyword= (name, address, province or city; empty: all)&page=: organisations, paged {"page","size","total","list":[organisation]}. */
    private JSONObject orgSearch(Req r) throws JSONException {
        String keyword = r.p("keyword").trim();
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = rows("orgs");
        for (int i = 0; i < all.length(); i++) if (keyword.isEmpty() || matches(all.getJSONObject(i), keyword)) out.add(orgJson(all.getJSONObject(i)));
        return ok(paged(out, r));
    }

    /** Great-circle distance in km. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
