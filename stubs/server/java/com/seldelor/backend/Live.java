// Part of the stand-in backend (see StandInServer): the live connection (WebSocket) that relays chat and system messages.
package com.seldelor.backend;

import static com.seldelor.backend.StandInServer.me;
import static com.seldelor.backend.StandInServer.now;
import static com.seldelor.backend.StandInServer.ok;
import static com.seldelor.backend.StandInServer.paged;

import com.seldelor.backend.StandInServer.Handler;
import com.seldelor.backend.StandInServer.Req;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * ws://127.0.0.1:port/?ticket=Base64(token): the connection of a logged-in user (an unknown ticket is closed, code 1008).
 * Every frame is JSON. From the app {"cmd","params"}: "message/send" (params: to_uid, content, m_type 1 text | 2 picture |
 * 3 audio | 4 case, extend, extra = the sender's local id, echoed back), "message/read" (params.message_id), "system/read"
 * (params.id). To the app {"cmd","result":{"stat","msg","data"}}: "message/send" (the sender's confirmation, data the
 * stored message + its extra), "message/push" (a chat message to store), "system/message" (a system message).
 * A message for a user without an open connection is pushed when the user connects. Data in the seed's "messages"
 * (chat) and "system_messages"; ids are shared by both. Callbacks take the server's lock, as the HTTP handlers do.
 */
final class Live extends WebSocketServer {

    private final StandInServer s;
    private final Map<String, Set<WebSocket>> online = new HashMap<>();   // user_id -> open connections
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception failure;
    private int lastId;

    Live(StandInServer s, int port) throws JSONException {
        super(new InetSocketAddress("127.0.0.1", port));
        this.s = s;
        setReuseAddr(true);
        setDaemon(true);
        for (String table : new String[] {"messages", "system_messages"}) {
            JSONArray all = s.db.getJSONArray(table);
            for (int i = 0; i < all.length(); i++) lastId = Math.max(lastId, all.getJSONObject(i).getInt("id"));
        }
    }

    void routes(Map<String, Handler> routes) {
        routes.put("/message/system/list", this::systemList);
    }

    /** Starts listening; returns when it does, or throws when it cannot. */
    void begin() {
        start();
        try {
            if (!started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("WebSocket server did not start");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        if (failure != null) throw new IllegalStateException("WebSocket server did not start on port " + getAddress().getPort(), failure);
    }

    void end() {
        try {
            stop(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- connections ----------------------------------------------------------------------------

    @Override
    public void onStart() { started.countDown(); }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn != null) return;          // a connection's error: its onClose follows
        failure = ex;                      // the server's own (bind): it stops
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        synchronized (s) {
            JSONObject u = s.userOfToken(token(handshake.getResourceDescriptor()));
            if (u == null) {
                conn.close(CloseFrame.POLICY_VALIDATION, "无效的连接凭证");
                return;
            }
            String uid = u.optString("user_id");
            conn.setAttachment(uid);
            online.computeIfAbsent(uid, k -> new LinkedHashSet<>()).add(conn);
            System.out.println("WS open: user " + uid);
            try {
                List<JSONObject> waiting = new ArrayList<>();   // what came while the user was away, oldest first
                for (String table : new String[] {"messages", "system_messages"}) {
                    JSONArray all = s.db.getJSONArray(table);
                    for (int i = 0; i < all.length(); i++) {
                        JSONObject m = all.getJSONObject(i);
                        if (uid.equals(m.optString(table.equals("messages") ? "to_uid" : "user_id")) && !m.optBoolean("delivered")) waiting.add(m);
                    }
                }
                waiting.sort(Comparator.comparingInt(m -> m.optInt("id")));
                for (JSONObject m : waiting) deliver(m);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (s) {
            String uid = conn.getAttachment();
            Set<WebSocket> mine = uid == null ? null : online.get(uid);
            if (mine != null && mine.remove(conn) && mine.isEmpty()) online.remove(uid);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        synchronized (s) {
            String uid = conn.getAttachment();
            if (uid == null) return;
            String cmd = "";
            try {
                JSONObject frame = new JSONObject(text), params = frame.optJSONObject("params");
                cmd = frame.optString("cmd");
                if (params == null) params = new JSONObject();
                System.out.println("WS " + uid + " " + cmd + " " + params.toString().substring(0, Math.min(100, params.toString().length())));
                switch (cmd) {
                    case "message/send": send(conn, uid, params); break;
                    case "message/read": read("messages", "to_uid", params.optString("message_id"), uid); break;      // no reply: a failure
                    case "system/read": read("system_messages", "user_id", params.optString("id"), uid); break;    // would show in a chat
                    default: conn.send(frame(cmd, false, "未知的命令", null));
                }
            } catch (JSONException e) {
                conn.send(frame(cmd, false, "消息格式错误", null));
            }
        }
    }

    // ---- messages -------------------------------------------------------------------------------

    /** Stores a chat message of uid, answers the sender (its "extra" echoed, for ChatScreen) and pushes it to the receiver. */
    private void send(WebSocket conn, String uid, JSONObject p) throws JSONException {
        String extra = p.optString("extra"), to = p.optString("to_uid").trim(), type = p.optString("m_type").trim();
        String msg = s.userById(to) == null || to.equals(uid) ? "接收人不存在" : !type.matches("[1-4]") ? "不支持的消息类型"
                : p.optString("content").trim().isEmpty() ? "消息内容不能为空" : null;
        if (msg != null) {
            conn.send(frame("message/send", false, msg, new JSONObject().put("extra", extra)));
            return;
        }
        InetSocketAddress ip = conn.getRemoteSocketAddress();
        JSONObject m = chat(uid, to, type, p.optString("content"), p.optString("extend"), ip == null ? "" : ip.getAddress().getHostAddress());
        conn.send(frame("message/send", true, "", view(m).put("user_id", uid).put("extra", extra).put("is_send", "1").put("is_read", true)));
        deliver(m);
    }

    /** A new chat message, kept; not yet delivered. */
    JSONObject chat(String from, String to, String type, String content, String extend, String ip) throws JSONException {
        JSONObject m = new JSONObject().put("id", String.valueOf(++lastId)).put("from_uid", from).put("to_uid", to).put("m_type", type)
                .put("content", content).put("extend", extend).put("created_ip", ip).put("created_time", now())
                .put("is_read", false).put("delivered", false);
        s.db.getJSONArray("messages").put(m);
        return m;
    }

    /** A new system message for the user, kept; type "1" booking, "2" order change, else text; extra the booking's or order's id. */
    JSONObject system(String to, String type, String content, String extra) throws JSONException {
        JSONObject m = new JSONObject().put("id", String.valueOf(++lastId)).put("user_id", to).put("type", type).put("content", content)
                .put("extra", extra).put("created_time", now()).put("is_read", false).put("delivered", false);
        s.db.getJSONArray("system_messages").put(m);
        return m;
    }

    /**
     * Pushes the message to its receiver: a chat message to the newest open connection only (the chat screen while a chat
     * is open, else the main screen: each stores what it takes), a system message to every open one. Marks it delivered
     * when there was one.
     */
    void deliver(JSONObject m) throws JSONException {
        boolean chat = m.has("from_uid");
        String to = m.getString(chat ? "to_uid" : "user_id");
        Set<WebSocket> conns = online.get(to);
        if (conns == null || conns.isEmpty()) return;
        String text = chat ? frame("message/push", true, "", pushed(m)) : frame("system/message", true, "", systemJson(m));
        WebSocket newest = null;
        for (WebSocket c : conns) {
            if (!c.isOpen()) continue;
            if (!chat) c.send(text);
            newest = c;
        }
        if (chat && newest != null) newest.send(text);
        m.put("delivered", true);
    }

    /** A chat message's common fields: id (also message_id, which the read receipt names), from_uid, to_uid, m_type, content, extend, created_ip, created_time. */
    private static JSONObject view(JSONObject m) throws JSONException {
        JSONObject j = new JSONObject().put("message_id", m.getString("id"));
        for (String k : new String[] {"id", "from_uid", "to_uid", "m_type", "content", "extend", "created_ip", "created_time"}) j.put(k, m.optString(k));
        return j;
    }

    /**
     * A chat message as its receiver stores it (a row of the app's MESSAGE1): user_id the receiver, from_uid the sender
     * with its name and head, type "0" (from the other side), unread. to_uid is the sender too: the app takes a row whose
     * to_uid is the phone's user for one the user wrote (ChatScreen.refreshData, MessageManager.isFirstChatTo).
     */
    private JSONObject pushed(JSONObject m) throws JSONException {
        JSONObject from = s.userById(m.getString("from_uid"));
        return view(m).put("user_id", m.getString("to_uid")).put("to_uid", m.getString("from_uid")).put("type", "0").put("is_read", false)
                .put("from_user_realname", from.optString("realname")).put("from_user_nickname", from.optString("nickname"))
                .put("from_user_head", from.optString("head"));
    }

    /** {"id","message_id","user_id","to_uid" (both the receiver),"type","content","extra","created_time","is_read"} */
    private static JSONObject systemJson(JSONObject m) throws JSONException {
        JSONObject j = new JSONObject().put("message_id", m.getString("id")).put("to_uid", m.getString("user_id"));
        for (String k : new String[] {"id", "user_id", "type", "content", "extra", "created_time"}) j.put(k, m.optString(k));
        return j.put("is_read", m.optBoolean("is_read"));
    }

    /** The receipt: marks the user's message read (unknown ids and others' messages are ignored). */
    private void read(String table, String owner, String id, String uid) throws JSONException {
        JSONObject m = s.find(table, "id", id);
        if (m != null && uid.equals(m.optString(owner))) m.put("is_read", true).put("delivered", true);
    }

    /** ?page=&size=: the caller's system messages, newest first, paged {"page","size","total","list":[as pushed]}. */
    private JSONObject systemList(Req r) throws JSONException {
        String uid = me(r).getString("user_id");
        JSONArray all = s.db.getJSONArray("system_messages");
        List<JSONObject> mine = new ArrayList<>();
        for (int i = all.length() - 1; i >= 0; i--) if (uid.equals(all.getJSONObject(i).optString("user_id"))) mine.add(systemJson(all.getJSONObject(i)));
        return ok(paged(mine, r));
    }

    static String frame(String cmd, boolean stat, String msg, JSONObject data) {
        try {
            return new JSONObject().put("cmd", cmd).put("result", new JSONObject().put("stat", stat).put("msg", msg)
                    .put("data", data == null ? JSONObject.NULL : data)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The token in "/?ticket=<Base64 of the token>" ('+' kept as it is: the app does not encode the ticket), or "". */
    static String token(String resource) {
        int q = resource == null ? -1 : resource.indexOf('?');
        if (q < 0) return "";
        for (String pair : resource.substring(q + 1).split("&")) {
            if (!pair.startsWith("ticket=")) continue;
            String t = pair.substring(7);
            try {
                if (t.contains("%")) t = URLDecoder.decode(t.replace("+", "%2B"), StandardCharsets.UTF_8);
                return new String(Base64.getDecoder().decode(t.trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return "";
            }
        }
        return "";
    }

    // ---- for tests (under the server's lock) ----------------------------------------------------

    boolean online(String uid) { return online.containsKey(uid); }

    /** The message (chat or system) by id, or null. */
    JSONObject byId(String id) {
        JSONObject m = s.find("messages", "id", id);
        return m != null ? m : s.find("system_messages", "id", id);
    }

    /** Copies of the chat messages whose key (from_uid, to_uid) is uid, oldest first. */
    List<JSONObject> chats(String key, String uid) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = s.db.getJSONArray("messages");
        for (int i = 0; i < all.length(); i++) if (uid.equals(all.getJSONObject(i).optString(key))) out.add(new JSONObject(all.getJSONObject(i).toString()));
        return out;
    }
}
