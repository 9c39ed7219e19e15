// Part of the stand-in backend (see StandInServer): contacts, the friends of a user and the friend requests to the user.
package com.seldelor.backend;

import static com.seldelor.backend.StandInServer.fail;
import static com.seldelor.backend.StandInServer.me;
import static com.seldelor.backend.StandInServer.now;
import static com.seldelor.backend.StandInServer.ok;
import static com.seldelor.backend.StandInServer.opt;
import static com.seldelor.backend.StandInServer.reply;

import com.seldelor.backend.StandInServer.Handler;
import com.seldelor.backend.StandInServer.Req;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Friends are the "follows" rows (user_id asks to follow f_uid; state "0" asked, "1" passed) that Cases adds and cancels:
 * two users are friends when a passed row joins them either way. A row "0" to the caller is a friend request to the caller
 * (its "reason" the requester's words; "ignored":"1" once the caller ignored it: hidden, still waiting for the requester).
 */
final class Contacts {

    private final StandInServer s;
    private final Consults consults;

    Contacts(StandInServer s, Consults consults) { this.s = s; this.consults = consults; }

    void routes(Map<String, Handler> routes) {
        routes.put("/member/follow/list", this::friends);
        routes.put("/member/follow/createlist", this::requests);
        routes.put("/member/follow/pass", this::pass);
    }

    private JSONArray rows() throws JSONException {
        if (s.db.optJSONArray("follows") == null) s.db.put("follows", new JSONArray());
        return s.db.getJSONArray("follows");
    }

    /** The follow row from a to b, or null. */
    private JSONObject row(String a, String b) throws JSONException {
        for (int i = 0; i < rows().length(); i++) {
            JSONObject f = rows().getJSONObject(i);
            if (a.equals(f.optString("user_id")) && b.equals(f.optString("f_uid"))) return f;
        }
        return null;
    }

    /**
     * A user as the contact screens read it: the log-in's userinfo without balance and reg_ip, "address" at the top too,
     * realname never "" (the nickname, else the phone, for the pinyin index), a doctor's doctorinfo with hospital, rank, ..
     */
    JSONObject userinfo(JSONObject u) throws JSONException {
        JSONObject j = s.userJson(u);
        j.remove("balance");
        j.remove("reg_ip");
        String name = Cases.name(u);
        return j.put("realname", name.isEmpty() ? u.optString("telephone") : name).put("address", u.optString("address"));
    }

    /** Whether an x ("books" key book_status in 1, "orders" order_status 1) joins the two users and has not ended. */
    private boolean current(String table, String a, String b) throws JSONException {
        JSONArray all = s.db.optJSONArray(table);
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject x = all.getJSONObject(i);
            boolean pair = x.optString("user_id").equals(a) && x.optString("doctor_uid").equals(b)
                    || x.optString("user_id").equals(b) && x.optString("doctor_uid").equals(a);
            if (pair && "1".equals(x.optString(table.equals("books") ? "book_status" : "order_status"))
                    && x.optString("end_time").compareTo(now()) > 0) return true;
        }
        return false;
    }

    /** The other user as a friend of uid: {"userinfo","is_buy","is_tel","created_time" (of the follow f)}. */
    private JSONObject friend(String uid, JSONObject other, JSONObject f) throws JSONException {
        String o = other.getString("user_id");
        return new JSONObject().put("userinfo", userinfo(other)).put("is_buy", current("orders", uid, o) ? "1" : "0")
                .put("is_tel", current("books", uid, o) ? "1" : "0").put("created_time", f.optString("created_time"));
    }

    /** The friends of uid (a passed row either way), each once, in the order they became friends. */
    JSONArray friendsOf(String uid) throws JSONException {
        consults.tidy();
        JSONArray out = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < rows().length(); i++) {
            JSONObject f = rows().getJSONObject(i);
            String other = uid.equals(f.optString("user_id")) ? f.optString("f_uid") : uid.equals(f.optString("f_uid")) ? f.optString("user_id") : null;
            JSONObject u = other == null ? null : s.userById(other);
            if (u != null && "1".equals(f.optString("state")) && seen.add(other)) out.put(friend(uid, u, f));
        }
        return out;
    }

    /**
     * GET (or POST): the caller's friends [{"userinfo":{"user_id","realname","nickname","head","gender","birthday","utype",
     * "telephone","email","country","address","location":{"province","city"},"doctorinfo" (a doctor's)},"is_buy" ("1": a text
     * consultation between them is under way),"is_tel" ("1": a confirmed phone booking between them is to come),"created_time"}].
     */
    private JSONObject friends(Req r) throws JSONException { return ok(friendsOf(me(r).getString("user_id"))); }

    /**
     * GET: the friend requests to the caller not yet answered nor ignored, newest first: [{"create_id" (the requester's
     * user_id),"create_reason" (absent when none),"created_time","userinfo" (as the friends list has it)}].
     */
    private JSONObject requests(Req r) throws JSONException {
        String me = me(r).getString("user_id");
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < rows().length(); i++) {
            JSONObject f = rows().getJSONObject(i), u = s.userById(f.optString("user_id"));
            if (u == null || !me.equals(f.optString("f_uid")) || !"0".equals(f.optString("state")) || "1".equals(f.optString("ignored"))) continue;
            JSONObject j = new JSONObject().put("create_id", f.optString("user_id")).put("created_time", f.optString("created_time"));
            if (!f.optString("reason").isEmpty()) j.put("create_reason", f.optString("reason"));
            out.add(j.put("userinfo", userinfo(u)));
        }
        out.sort(Comparator.comparing((JSONObject x) -> x.optString("created_time")).reversed());
        return ok(new JSONArray(out));
    }

    /**
     * POST id (the requester's user_id, create_id), type: "1" or "agree" (also when not sent) passes the request both ways
     * (each then lists the other; the requester is told by a system message) and replies the new friend as the list has it;
     * "2" or "disagree" removes the request; "3" or "ignore" hides it from the caller's requests.
     */
    private JSONObject pass(Req r) throws JSONException {
        String me = me(r).getString("user_id"), id = opt(r, "id").isEmpty() ? opt(r, "f_uid") : opt(r, "id"), type = opt(r, "type");
        JSONObject f = id.isEmpty() ? null : row(id, me);
        if (f == null || !"0".equals(f.optString("state"))) return fail(f == null ? "好友请求不存在" : "已是好友");
        if (type.equals("2") || type.equals("disagree")) {
            for (int i = rows().length() - 1; i >= 0; i--) if (rows().get(i) == f) rows().remove(i);
            return reply(true, "已拒绝", null);
        }
        if (type.equals("3") || type.equals("ignore")) {
            f.put("ignored", "1");
            return reply(true, "已忽略", null);
        }
        if (!type.isEmpty() && !type.equals("1") && !type.equals("agree")) return fail("操作类型错误");
        f.put("state", "1").remove("ignored");
        JSONObject back = row(me, id);
        if (back == null) rows().put(new JSONObject().put("user_id", me).put("f_uid", id).put("state", "1").put("created_time", now()));
        else back.put("state", "1");
        s.pushSystem(id, "0", Cases.name(me(r)) + (me(r).has("doctor") ? "医生" : "") + "已通过您的好友请求，现在可以开始交流了", "");
        consults.tidy();
        return reply(true, "已同意", friend(me, s.userById(id), f));
    }
}
