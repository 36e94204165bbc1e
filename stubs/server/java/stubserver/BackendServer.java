// The backend's REPLACEMENT server: a small in-memory stand-in for the app's PHP backend, NOT the real backend.
// It answers the 38 "NAME.php" endpoints the app posts to, plus login.php, as the app's code reads them.
// All data lives in Java collections and is lost when the server stops; nothing is seeded.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Replacement for the app's PHP backend. Every known endpoint answers HTTP 200 with a body of
 * {@code "\n" + payload} (getxbname: {@code "\n\n{...}"}), ASCII-only JSON with {@code \\uXXXX} escapes,
 * and {@code Content-Type: text/html; charset=utf-8}. Unknown paths answer 404.
 */
public final class BackendServer {

    // ---------------------------------------------------------------- data model

    static final class User {
        int id;
        /**
         * uname stays null until savexbname sets one, and savexbname turns an empty uname back
         * into null; display and uname() read null as "".
         */
        String openid = "", name = "", uname = null, imgurl = "", qq = "", wq = "", mail = "", pwd = "";
        String loginTime = "", logoutTime = "";
    }

    static final class FriendRequest {
        int rid, from, to, state; // state 0 pending, 1 accepted, 2 refused
        String memo = "";
    }

    static final class Friendship {
        int id, fid;
        String bname; // id's remark for fid; null when unset
    }

    static final class Wishlist {
        int pid, owner, state; // state 0 open, 1 finished
        String pm = "", time = "", rs = "", pos = "", ntime = "", content = "";
    }

    static final class WishItem {
        int wid, pid, num, state, helper; // state 0 free, 1 claimed
        String pm = "", claimTime = "";
    }

    static final class Send {
        int sid, pid, helper, state; // state 0 pledged, 1 receipt confirmed
        String time = "";
    }

    static final class Message {
        int aid, pid, sender, receiver;
        boolean read;
        String ans = "", time = "";
    }

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final List<FriendRequest> requests = new ArrayList<>();
    private final List<Friendship> friendships = new ArrayList<>();
    private final Map<Integer, Wishlist> wishlists = new LinkedHashMap<>();
    private final Map<Integer, WishItem> items = new LinkedHashMap<>();
    private final List<Send> sends = new ArrayList<>();
    private final List<Message> messages = new ArrayList<>();
    /**
     * Every id starts at 1 and only grows, so a fresh server's first list is pid 1 and its first
     * item is wid 1.
     */
    private int nextUser = 1, nextRequest = 1, nextPid = 1, nextWid = 1, nextSid = 1, nextAid = 1;
    private List<String[]> prices; // loaded on first use

    // ---------------------------------------------------------------- server lifecycle

    private final HttpServer server;
    private final ExecutorService pool;

    private BackendServer(int port) throws IOException {
        // Binds to loopback only, so other hosts cannot reach it; a backlog of 0 leaves the queue
        // length to the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Daemon threads let the JVM exit once the caller is done; main keeps it alive by joining
        // itself.
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
    }

    /** Binds 127.0.0.1:port (0 = any free port), starts serving and returns the running server. */
    public static BackendServer start(int port) throws IOException {
        BackendServer s = new BackendServer(port);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        // Runs after stop(0) has closed the listener; shutdownNow then interrupts any handler
        // still running.
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer s = start(port);
        System.out.println("Backend replacement server (in-memory stand-in) listening on http://127.0.0.1:"
                + s.port() + "/");
        // A thread joining itself never returns, so the process runs until it is killed.
        Thread.currentThread().join(); // run until killed
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            // Only the last path segment picks the endpoint, so /x/login.php and /login.php answer
            // alike.
            String name = path.substring(path.lastIndexOf('/') + 1);
            // The body is read as a form whatever the method; a query string is ignored.
            Map<String, String> p = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String reply;
            // Parsing stays outside the lock; every endpoint runs under it because the collections
            // and id counters are not thread-safe.
            synchronized (this) {
                reply = dispatch(name, p);
            }
            if (reply == null) send(ex, 404, "\nunknown endpoint " + name);
            else send(ex, 200, reply);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from an endpoint answers 500, keeping whatever changes it made before
            // throwing.
            send(ex, 500, "\nerror");
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        // In HttpServer, -1 means no body, while 0 would start a chunked reply, so an empty body
        // must map to -1.
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
    }

    /** application/x-www-form-urlencoded, UTF-8; a bare name without '=' reads as "". */
    static Map<String, String> parseForm(String body) {
        Map<String, String> m = new HashMap<>();
        for (String part : body.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = decode(eq < 0 ? part : part.substring(0, eq));
            String v = eq < 0 ? "" : decode(part.substring(eq + 1));
            // For a key given twice the first value wins: a=1&a=2 reads a as "1".
            m.putIfAbsent(k, v);
        }
        return m;
    }

    private static String decode(String s) {
        try {
            // A malformed escape such as "%zz" throws, and the raw text is kept instead.
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    // ---------------------------------------------------------------- reply / JSON helpers

    private static String scalar(int n) {
        // Every reply starts with a line break, and the payload follows it.
        return "\n" + n;
    }

    private static String json(Object jsonValue) {
        return "\n" + ascii(jsonValue.toString());
    }

    private static String result(int n) {
        return json(obj("result", n));
    }

    /** Replaces every char above 0x7E with a \\uXXXX escape (non-ASCII only occurs inside JSON strings). */
    static String ascii(String s) {
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c > 0x7E) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.toString();
    }

    /** Builds a JSONObject from key/value pairs; a Java null value becomes JSON null (the key is kept). */
    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            // kv holds key, value pairs; an odd count runs out of bounds and surfaces as an
            // IllegalStateException.
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
        } catch (Exception e) { // JSONException is checked in Android's org.json
            throw new IllegalStateException(e);
        }
        return o;
    }

    private static JSONArray parseArray(String text) {
        try {
            return new JSONArray(text);
        } catch (Exception e) {
            // Malformed text gives null, and the callers then answer 0.
            return null;
        }
    }

    private static int toInt(String s, int dflt) {
        try {
            // Surrounding spaces are allowed, so " 1" reads as 1; a non-numeric value gives dflt.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return dflt;
        }
    }

    private static String str(Map<String, String> p, String key) {
        // A missing parameter reads as "", and through num as 0.
        return p.getOrDefault(key, "");
    }

    private static int num(Map<String, String> p, String key) {
        return toInt(str(p, key), 0);
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    // ---------------------------------------------------------------- lookups

    private User newUser(int id) {
        User u = new User();
        u.id = id;
        users.put(id, u);
        // Keeps the counter ahead of ids chosen by the caller: after savexbname creates id 7, the
        // next new user gets at least 8.
        nextUser = Math.max(nextUser, id + 1);
        return u;
    }

    private User byOpenid(String openid) {
        // An empty openid never matches, so users made by adduser, whose openid stays "", are
        // never found by openid.
        if (openid.isEmpty()) return null;
        for (User u : users.values()) if (openid.equals(u.openid)) return u;
        return null;
    }

    private User byUname(String uname) {
        // An empty uname never matches either, so users without one are never found by uname.
        if (uname.isEmpty()) return null;
        for (User u : users.values()) if (uname.equals(u.uname)) return u;
        return null;
    }

    /** Display name: users.name, or the uname when the name is empty. */
    private String display(int uid) {
        User u = users.get(uid);
        if (u == null) return "";
        if (!u.name.isEmpty()) return u.name;
        return u.uname == null ? "" : u.uname;
    }

    private String uname(int uid) {
        User u = users.get(uid);
        return u == null || u.uname == null ? "" : u.uname;
    }

    private String imgurl(int uid) {
        User u = users.get(uid);
        return u == null || u.imgurl == null ? "" : u.imgurl;
    }

    private FriendRequest pending(int from, int to) {
        for (FriendRequest r : requests) if (r.state == 0 && r.from == from && r.to == to) return r;
        return null;
    }

    private Friendship friendship(int id, int fid) {
        for (Friendship f : friendships) if (f.id == id && f.fid == fid) return f;
        return null;
    }

    private Send findSend(int pid, int helper) {
        for (Send s : sends) if (s.pid == pid && s.helper == helper) return s;
        return null;
    }

    /**
     * At most one row per (pid, helper); a second pledge or claim keeps the first row with its
     * time and state.
     */
    private Send upsertSend(int pid, int helper) {
        Send s = findSend(pid, helper);
        if (s == null) {
            s = new Send();
            s.sid = nextSid++;
            s.pid = pid;
            s.helper = helper;
            s.time = now();
            sends.add(s);
        }
        return s;
    }

    /** Unread messages on pid addressed to {@code to}, from {@code from} (0 = from anyone). */
    private int unread(int pid, int from, int to) {
        int n = 0;
        for (Message m : messages)
            if (m.pid == pid && m.receiver == to && !m.read && (from == 0 || m.sender == from)) n++;
        return n;
    }

    private List<Message> thread(int pid, int a, int b) {
        List<Message> out = new ArrayList<>();
        for (Message m : messages)
            if (m.pid == pid && ((m.sender == a && m.receiver == b) || (m.sender == b && m.receiver == a))) out.add(m);
        return out;
    }

    private <T> List<T> newestFirst(Iterable<T> source) {
        // Copies before reversing, so the source keeps its order.
        List<T> l = new ArrayList<>();
        for (T t : source) l.add(t);
        Collections.reverse(l);
        return l;
    }

    // ---------------------------------------------------------------- dispatch

    private String dispatch(String name, Map<String, String> p) {
        switch (name) {
            // §1 users / identity
            case "login.php": return login(p);
            case "adduser.php": return adduser(p);
            case "getxbname.php": return getxbname(p);
            case "is_xbname_repeat.php": return isXbnameRepeat(p);
            case "savexbname.php": return savexbname(p);
            case "updateLogout.php": return updateLogout(p);
            // §2 friends
            case "see_name.php": return seeName(p);
            case "addfriendbyname.php": return addfriendbyname(p);
            case "addfriend.php": return addfriend(p);
            // Both endpoints share one handler and one reply.
            case "getaddfriendreq.php":
            case "getaddfriendid.php": return getaddfriendreq(p);
            case "addfriend_confirm.php": return addfriendConfirm(p);
            case "addfriend_refuse.php": return addfriendRefuse(p);
            case "getfriend_list.php": return getfriendList(p);
            case "modify_xbname.php": return modifyXbname(p);
            case "delfriend.php": return delfriend(p);
            // §3 wish lists and items
            case "addwishlist.php": return addwishlist(p);
            case "addwishlistitem.php": return addwishlistitem(p);
            case "modify_wish_title.php": return modifyWishTitle(p);
            case "modify_goods.php": return modifyGoods(p);
            case "getxbuserneed_item_list.php": return itemList(p);
            case "getmyneed_title_list.php": return myneedTitles(p);
            case "getfriendneed_title_list.php": return friendneedTitles(p);
            case "all_wish.php": return allWish();
            case "addfriendclaim_wishlistitem.php": return claimItem(p);
            case "setxqfinish.php": return setxqfinish(p);
            // §4 Q&A messages
            case "wish_news.php": return wishNews(p);
            case "get_wlqa_unread.php": return wlqaUnread(p);
            case "addwlqa.php": return addwlqa(p);
            case "return_user_news.php": return returnUserNews(p);
            // §5 legacy xq / send records
            case "getxqbypid.php": return getxqbypid(p);
            case "editxq.php": return editxq(p);
            case "getmyfriendneed_detail.php": return myfriendneedDetail(p);
            case "addpresend.php": return addpresend(p);
            case "getfriendsend_list.php": return friendsendList(p);
            case "getsendme_detail.php": return sendmeDetail(p);
            case "rev_gift_confirm.php": return revGiftConfirm(p);
            case "friend_help.php": return friendHelp(p);
            // §6 misc
            case "compareprice.php": return compareprice(p);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- §1 users / identity

    /** Find-or-create by openid; stores a non-empty imgurl; replies {"result":id}. */
    private String login(Map<String, String> p) {
        String openid = str(p, "openid");
        // No user is created for an empty openid.
        if (openid.isEmpty()) return result(0);
        User u = byOpenid(openid);
        if (u == null) {
            u = newUser(nextUser);
            u.openid = openid;
        }
        // An empty imgurl leaves the stored avatar as it was.
        if (!str(p, "imgurl").isEmpty()) u.imgurl = str(p, "imgurl");
        u.loginTime = now();
        return result(u.id);
    }

    private String adduser(Map<String, String> p) {
        String name = str(p, "name");
        if (name.isEmpty()) return scalar(0);
        // Names must be unique; a taken name answers 0 and stores nothing.
        for (User u : users.values()) if (name.equals(u.name)) return scalar(0); // duplicate
        User u = newUser(nextUser);
        u.name = name;
        u.qq = str(p, "qq");
        u.wq = str(p, "wq");
        u.mail = str(p, "mail");
        u.pwd = str(p, "pwd");
        return scalar(1);
    }

    /** The only two-char-prefix reply: "\n\n{...}". */
    private String getxbname(Map<String, String> p) {
        User u = byOpenid(str(p, "openid"));
        JSONObject o = u != null && u.uname != null && !u.uname.isEmpty()
                ? obj("result", 1, "uname", u.uname) : obj("result", 0);
        // json already adds one line break; this adds the second.
        return "\n" + json(o);
    }

    private String isXbnameRepeat(Map<String, String> p) {
        String uname = str(p, "uname");
        int n = 0;
        // Replies with how many users hold the uname, so 0 means it is free.
        for (User u : users.values()) if (uname.equals(u.uname)) n++;
        return result(n);
    }

    private String savexbname(Map<String, String> p) {
        int id = num(p, "id");
        String openid = str(p, "openid"), uname = str(p, "uname");
        // A positive id that is unknown creates a user with exactly that id.
        User u = id > 0 ? users.get(id) : byOpenid(openid);
        if (u == null) u = newUser(id > 0 ? id : nextUser);
        User holder = byUname(uname);
        // A uname held by someone else fails with 0; an empty uname matches nobody and clears this
        // user's.
        if (holder != null && holder != u) return result(0); // uname is unique
        u.uname = uname.isEmpty() ? null : uname;
        if (!openid.isEmpty()) u.openid = openid;
        return result(1);
    }

    private String updateLogout(Map<String, String> p) {
        User u = users.get(num(p, "id"));
        if (u != null) u.logoutTime = now();
        return scalar(1);
    }

    // ---------------------------------------------------------------- §2 friends

    private String seeName(Map<String, String> p) {
        User u = byUname(str(p, "uname"));
        if (u == null) return json(obj("result", 0, "uname", "", "fid", "", "imgurl", ""));
        return json(obj("result", 1, "uname", u.uname, "fid", u.id, "imgurl", imgurl(u.id)));
    }

    /** 2 = already friends, 1 = my request is pending, 0 = go on with addfriend.php (no request created here). */
    private String addfriendbyname(Map<String, String> p) {
        int me = num(p, "id");
        User t = byUname(str(p, "uname"));
        if (t == null) return result(0);
        // Friendship is checked first, so friends who still have a pending request get 2.
        if (friendship(me, t.id) != null) return result(2);
        if (pending(me, t.id) != null) return result(1);
        return result(0);
    }

    private String addfriend(Map<String, String> p) {
        int me = num(p, "id"), fid = num(p, "fid");
        // Self, unknown targets and existing friends answer 0; a repeat request while one is
        // pending answers 1 without adding another.
        if (me <= 0 || me == fid || !users.containsKey(fid) || friendship(me, fid) != null) return scalar(0);
        if (pending(me, fid) == null) {
            FriendRequest r = new FriendRequest();
            r.rid = nextRequest++;
            r.from = me;
            r.to = fid;
            requests.add(r);
        }
        return scalar(1);
    }

    /** Oldest pending request addressed to id (also serves getaddfriendid.php). */
    private String getaddfriendreq(Map<String, String> p) {
        int me = num(p, "id");
        JSONArray a = new JSONArray();
        for (FriendRequest r : requests) {
            if (r.state == 0 && r.to == me) {
                a.put(obj("id", r.from, "name", display(r.from), "memo", r.memo));
                // Only the oldest pending request is sent, even when several are waiting.
                break;
            }
        }
        return json(a);
    }

    private String addfriendConfirm(Map<String, String> p) {
        int me = num(p, "id"), fid = num(p, "fid");
        FriendRequest r = pending(fid, me);
        if (r == null) return scalar(0);
        r.state = 1;
        FriendRequest back = pending(me, fid); // a crossed request is settled too
        if (back != null) back.state = 1;
        // Friendship is stored once per direction so each side keeps its own bname.
        for (int[] pair : new int[][] {{me, fid}, {fid, me}}) {
            if (friendship(pair[0], pair[1]) == null) {
                Friendship f = new Friendship();
                f.id = pair[0];
                f.fid = pair[1];
                friendships.add(f);
            }
        }
        return scalar(1);
    }

    private String addfriendRefuse(Map<String, String> p) {
        FriendRequest r = pending(num(p, "fid"), num(p, "id"));
        if (r != null) r.state = 2;
        return scalar(1);
    }

    private String getfriendList(Map<String, String> p) {
        int me = num(p, "id");
        JSONArray a = new JSONArray();
        for (Friendship f : friendships)
            if (f.id == me) a.put(obj("fid", f.fid, "uname", uname(f.fid), "bname", f.bname, "imgurl", imgurl(f.fid)));
        return json(a);
    }

    private String modifyXbname(Map<String, String> p) {
        Friendship f = friendship(num(p, "id"), num(p, "fid"));
        if (f == null) return result(0);
        String bname = str(p, "bname");
        f.bname = bname.isEmpty() ? null : bname; // null: the list falls back to the uname
        return result(1);
    }

    private String delfriend(Map<String, String> p) {
        int me = num(p, "id"), fid = num(p, "fid");
        // Removes both directions; old requests stay with their states and are not reopened.
        friendships.removeIf(f -> (f.id == me && f.fid == fid) || (f.id == fid && f.fid == me));
        return scalar(1);
    }

    // ---------------------------------------------------------------- §3 wish lists and items

    private String addwishlist(Map<String, String> p) {
        Wishlist w = new Wishlist();
        // The owner is not checked against users; pids count up from 1 on a fresh server.
        w.pid = nextPid++;
        w.owner = num(p, "id");
        w.pm = str(p, "pm");
        w.time = str(p, "time");
        w.ntime = str(p, "ntime");
        wishlists.put(w.pid, w);
        return json(obj("pid", w.pid)); // must be an object: the app reads it as one object, or as element 0 of an array
    }

    private void insertItem(int pid, String pm, String num) {
        WishItem it = new WishItem();
        it.wid = nextWid++;
        it.pid = pid;
        it.pm = pm;
        // An unparsable num stores 1.
        it.num = toInt(num, 1);
        items.put(it.wid, it);
    }

    /** str = [{"pm":"..","num":" 1"}, ...]; rows with an empty pm are skipped. */
    private String addwishlistitem(Map<String, String> p) {
        Wishlist w = wishlists.get(num(p, "pid"));
        JSONArray a = parseArray(str(p, "str"));
        // An unknown pid or bad JSON answers 0; an empty array answers 1 and adds nothing.
        if (w == null || a == null) return scalar(0);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            // The blank check trims the pm, but the pm is stored as sent.
            if (o == null || o.optString("pm", "").trim().isEmpty()) continue;
            insertItem(w.pid, o.optString("pm", ""), o.optString("num", "1"));
        }
        return scalar(1);
    }

    private String modifyWishTitle(Map<String, String> p) {
        Wishlist w = wishlists.get(num(p, "pid"));
        if (w == null) return result(0);
        w.pm = str(p, "pm");
        w.time = str(p, "time");
        return result(1);
    }

    /** str = [{"pm","num","id"=pid,"aid"=wid?}]: update by aid, else insert into pid=id. Never deletes. */
    private String modifyGoods(Map<String, String> p) {
        JSONArray a = parseArray(str(p, "str"));
        if (a == null) return scalar(0);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            String pm = o.optString("pm", ""), numText = o.optString("num", "1"), aid = o.optString("aid", "");
            if (pm.trim().isEmpty()) continue;
            // An aid that matches no item is skipped, not inserted; an unparsable num keeps the
            // item's count.
            if (!aid.isEmpty()) {
                WishItem it = items.get(toInt(aid, 0));
                if (it != null) {
                    it.pm = pm;
                    it.num = toInt(numText, it.num);
                }
            } else {
                Wishlist w = wishlists.get(toInt(o.optString("id", ""), 0));
                if (w != null) insertItem(w.pid, pm, numText);
            }
        }
        return scalar(1);
    }

    private String itemList(Map<String, String> p) {
        int pid = num(p, "pid");
        JSONArray a = new JSONArray();
        // Only a claimed item carries the helper's avatar; a free one gets an empty imgurl.
        for (WishItem it : items.values())
            if (it.pid == pid)
                a.put(obj("pid", it.pid, "wid", it.wid, "pm", it.pm, "num", it.num, "state", it.state,
                        "imgurl", it.state != 0 ? imgurl(it.helper) : ""));
        return json(a);
    }

    private JSONObject titleRow(Wishlist w, int unread) {
        // num carries the unread message count here, not an item count.
        return obj("id", w.owner, "pid", w.pid, "pm", w.pm, "time", w.time, "state", w.state, "num", unread);
    }

    /** My lists, newest first; num = unread Q&A messages addressed to me on that list. */
    private String myneedTitles(Map<String, String> p) {
        int me = num(p, "id");
        JSONArray a = new JSONArray();
        // wishlists keeps insertion order, which is pid order, so reversing puts the highest pid
        // first.
        for (Wishlist w : newestFirst(wishlists.values()))
            if (w.owner == me) a.put(titleRow(w, unread(w.pid, 0, me)));
        return json(a);
    }

    /** Lists of fid, newest first; num = unread messages from fid to id on that list. */
    private String friendneedTitles(Map<String, String> p) {
        int fid = num(p, "fid"), me = num(p, "id");
        JSONArray a = new JSONArray();
        for (Wishlist w : newestFirst(wishlists.values()))
            if (w.owner == fid) a.put(titleRow(w, unread(w.pid, fid, me)));
        return json(a);
    }

    private String allWish() {
        JSONArray a = new JSONArray();
        for (Wishlist w : newestFirst(wishlists.values()))
            a.put(obj("id", w.owner, "pid", w.pid, "pm", w.pm, "time", w.time, "imgurl", imgurl(w.owner),
                    "uname", uname(w.owner), "content", w.content));
        return json(a);
    }

    /** wid claimed by id for the owner fid: only a free item can be claimed; also records a sends row. */
    private String claimItem(Map<String, String> p) {
        WishItem it = items.get(num(p, "wid"));
        int me = num(p, "id");
        // An item is claimed at most once; a second claim, or one without a positive id, answers
        // 0.
        if (it == null || it.state != 0 || me <= 0) return result(0);
        it.state = 1;
        it.helper = me;
        it.claimTime = now();
        upsertSend(it.pid, me);
        return result(1);
    }

    private String setxqfinish(Map<String, String> p) {
        Wishlist w = wishlists.get(num(p, "pid"));
        if (w == null) return scalar(0);
        w.state = 1;
        return scalar(1);
    }

    // ---------------------------------------------------------------- §4 Q&A messages

    private JSONObject messageRow(Message m) {
        return obj("id", m.sender, "aid", m.aid, "ans", m.ans, "time", m.time,
                "uname", uname(m.sender), "imgurl", imgurl(m.sender));
    }

    /** Messages of the thread (pid, {id, fid}) with aid > after, ascending; the ones addressed to id become read. */
    private JSONArray readThread(Map<String, String> p, int after) {
        int me = num(p, "id");
        JSONArray a = new JSONArray();
        for (Message m : thread(num(p, "pid"), me, num(p, "fid"))) {
            // Strictly after: passing the last aid seen returns only newer messages.
            if (m.aid <= after) continue;
            // Fetching marks messages as read, so the unread counts drop after any thread is read.
            if (m.receiver == me) m.read = true;
            a.put(messageRow(m));
        }
        return a;
    }

    private String wishNews(Map<String, String> p) {
        return json(readThread(p, 0));
    }

    private String wlqaUnread(Map<String, String> p) {
        JSONArray a = readThread(p, num(p, "aid"));
        // With nothing new the payload is the bare word null, not an empty array.
        return a.length() == 0 ? "\nnull" : json(a);
    }

    private String addwlqa(Map<String, String> p) {
        Message m = new Message();
        m.aid = nextAid++;
        m.pid = num(p, "pid");
        m.sender = num(p, "id");
        m.receiver = num(p, "fid");
        m.ans = str(p, "ans");
        m.time = now();
        messages.add(m);
        // The reply's result is the new message's aid.
        return result(m.aid);
    }

    /** One row per conversation partner of id on pid, most recent conversation first. */
    private String returnUserNews(Map<String, String> p) {
        int pid = num(p, "pid"), me = num(p, "id");
        Map<Integer, Message> latest = new LinkedHashMap<>();
        for (Message m : messages) {
            // Messages a user sends to themselves are left out.
            if (m.pid != pid || (m.sender != me && m.receiver != me) || m.sender == m.receiver) continue;
            int other = m.sender == me ? m.receiver : m.sender;
            // put on an existing key keeps its old place in a LinkedHashMap, so the entry is
            // removed first to move it to the end.
            latest.remove(other);
            latest.put(other, m); // re-inserted: the map ends up ordered by last message
        }
        JSONArray a = new JSONArray();
        // The partner with the latest message comes first.
        for (Map.Entry<Integer, Message> e : newestFirst(latest.entrySet())) {
            int other = e.getKey();
            a.put(obj("num", unread(pid, other, me), "uname", uname(other), "imgurl", imgurl(other),
                    "fid", other, "pid", pid, "ans", e.getValue().ans));
        }
        return json(a);
    }

    // ---------------------------------------------------------------- §5 legacy xq / send records

    private String getxqbypid(Map<String, String> p) {
        Wishlist w = wishlists.get(num(p, "pid"));
        JSONArray a = new JSONArray();
        if (w != null) a.put(obj("pm", w.pm, "rs", w.rs, "time", w.time, "pos", w.pos));
        return json(a);
    }

    private String editxq(Map<String, String> p) {
        Wishlist w = wishlists.get(num(p, "pid"));
        if (w == null) return scalar(0);
        w.pm = str(p, "pm");
        w.rs = str(p, "rs");
        w.time = str(p, "time");
        w.pos = str(p, "pos");
        return scalar(1);
    }

    private String myfriendneedDetail(Map<String, String> p) {
        Wishlist w = wishlists.get(num(p, "pid"));
        JSONArray a = new JSONArray();
        if (w != null) a.put(obj("name", display(w.owner), "pm", w.pm, "rs", w.rs, "time", w.time, "pos", w.pos));
        return json(a);
    }

    /** fid is the login user (the helper) here. */
    private String addpresend(Map<String, String> p) {
        int helper = num(p, "fid");
        Wishlist w = wishlists.get(num(p, "pid"));
        if (w == null || helper <= 0) return scalar(0);
        upsertSend(w.pid, helper);
        return scalar(1);
    }

    /** Helpers of the lists owned by id; state is a display string 已确定/未确定. */
    private String friendsendList(Map<String, String> p) {
        int me = num(p, "id");
        JSONArray a = new JSONArray();
        for (Send s : sends) {
            Wishlist w = wishlists.get(s.pid);
            if (w == null || w.owner != me) continue;
            // _id carries the pid.
            a.put(obj("_id", s.pid, "pm", w.pm, "name", display(s.helper), "fid", s.helper,
                    "state", s.state == 1 ? "已确定" : "未确定"));
        }
        return json(a);
    }

    /** id is the helper here, not the login user. */
    private String sendmeDetail(Map<String, String> p) {
        int helper = num(p, "id");
        Wishlist w = wishlists.get(num(p, "pid"));
        JSONArray a = new JSONArray();
        if (w != null && findSend(w.pid, helper) != null)
            a.put(obj("name", display(helper), "fid", helper, "pm", w.pm, "rs", w.rs, "time", w.time, "pos", w.pos));
        return json(a);
    }

    private String revGiftConfirm(Map<String, String> p) {
        Send s = findSend(num(p, "pid"), num(p, "fid"));
        if (s == null) return scalar(0);
        s.state = 1;
        return scalar(1);
    }

    /** Help history: sends rows (pledges and claims) where id is the helper or the owner, oldest first. */
    private String friendHelp(Map<String, String> p) {
        int me = num(p, "id");
        JSONArray a = new JSONArray();
        for (Send s : sends) {
            Wishlist w = wishlists.get(s.pid);
            if (w == null || (s.helper != me && w.owner != me)) continue;
            // The remark is id's own bname for the other party; null when they are not friends or
            // none is set.
            Friendship f = friendship(me, s.helper == me ? w.owner : s.helper);
            // A confirmed receipt wins; otherwise the helper sees 我已帮 and the owner sees 未确定.
            String state = s.state == 1 ? "已确定" : s.helper == me ? "我已帮" : "未确定";
            a.put(obj("id", s.helper, "name", display(w.owner), "uname", uname(s.helper),
                    "bname", f == null ? null : f.bname, "time", s.time, "state", state, "pm", w.pm, "pid", w.pid));
        }
        return json(a);
    }

    // ---------------------------------------------------------------- §6 misc

    /** Rows of prices.tsv (pm TAB price TAB source) whose pm contains the query. */
    private String compareprice(Map<String, String> p) {
        String q = str(p, "pm").trim();
        JSONArray a = new JSONArray();
        // An empty query matches every row, since every string contains "".
        for (String[] row : prices())
            if (row[0].contains(q)) a.put(obj("pm", row[0], "price", row[1], "source", row[2]));
        return json(a);
    }

    private List<String[]> prices() {
        // Cached after the first call, an empty list included, so a missing file is not looked for
        // again until restart.
        if (prices != null) return prices;
        prices = new ArrayList<>();
        try (InputStream in = openPrices()) {
            if (in == null) return prices;
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = r.readLine()) != null; ) {
                String[] f = line.split("\t");
                // split drops trailing empty fields, so a line ending in a tab with no source has
                // fewer than 3 fields and is skipped; fields past the third are ignored.
                if (f.length >= 3 && !line.startsWith("#")) prices.add(new String[] {f[0].trim(), f[1].trim(), f[2].trim()});
            }
        } catch (IOException e) {
            // A read error keeps the rows read so far.
            e.printStackTrace();
        }
        return prices;
    }

    /** /prices.tsv from the classpath, else the file shipped in stubs/server/resources (repo root as cwd). */
    private static InputStream openPrices() throws IOException {
        InputStream in = BackendServer.class.getResourceAsStream("/prices.tsv");
        if (in != null) return in;
        // Resolved against the working directory.
        Path f = Paths.get("stubs", "server", "resources", "prices.tsv");
        return Files.isRegularFile(f) ? Files.newInputStream(f) : null;
    }
}
