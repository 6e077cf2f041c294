/*
 * Stands in for the app's own server, which can't be had: an in-memory HTTP server on the JDK's
 * com.sun.net.httpserver that answers every route NetworkUtil calls (see /work/scratch/routes.md),
 * takes the Qiniu and S3 uploads and serves them back, and relays chat messages for the chat SDK's
 * stand-in. Start it with `java -cp <classes>:<fastjson jar> backend.BackendServer [port]`, or from a
 * test with BackendServer.start(0); the public methods below let a test act as another member.
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {

    private static final List<String> SIGNED_IN = Arrays.asList("me", "members", "friendships", "friend_requests",
            "feeds", "hashtags", "feed_notifications", "chats", "chat_cheers", "chat_groups", "thumbnails", "gifs");

    private final Store store = new Store();
    private HttpServer server;
    private ExecutorService executor;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        BackendServer backend = start(port);
        System.out.println("backend listening at " + backend.getAddress());
    }

    public static BackendServer start(int port) throws IOException {
        BackendServer backend = new BackendServer();
        backend.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        backend.executor = Executors.newCachedThreadPool();
        backend.server.setExecutor(backend.executor);
        backend.server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                backend.serve(exchange);
            }
        });
        backend.server.start();
        backend.store.webUrlBase = backend.getAddress();
        return backend;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getAddress() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---------------------------------------------------------------- acting as another member

    /** Signs up and activates a member the way the app does (code, user name, gender). */
    public Store.Member register(String phone, String password, String userName, String gender) {
        return register(phone, password, userName, gender, true);
    }

    /** As register; with phoneVerified false the member's next phone sign-in asks for a code first. */
    public Store.Member register(String phone, String password, String userName, String gender, boolean phoneVerified) {
        store.signIn(phone, password);
        JSONObject reply = store.activate(phone, store.lastCode(phone), userName, gender, null, null, password);
        if (reply.getIntValue("result") != 0) {
            throw new Store.ApiError(Store.INVALID_PARAM, "Can't register " + phone + ": result " + reply.get("result"));
        }
        Store.Member m = store.memberByPhone(phone);
        synchronized (store) {
            m.phoneVerified = phoneVerified;
        }
        return m;
    }

    /** The last verification code sent to a phone, as a person reads it from an SMS. */
    public String lastCode(String phone) {
        return store.lastCode(phone);
    }

    public Store.Member member(long id) {
        return store.member(id);
    }

    public Store.Member memberByPhone(String phone) {
        return store.memberByPhone(phone);
    }

    public void updateLocation(String memberToken, double latitude, double longitude) {
        store.updateLocation(me(memberToken), latitude, longitude);
    }

    /** Posts a vibe; category "image", "video" or null; returns its id. */
    public long postFeed(String memberToken, String body, String pictureUrl, String category, String videoUrl,
            long... taggedIds) {
        return store.postFeed(me(memberToken), body, pictureUrl, category, videoUrl, ids(taggedIds)).id;
    }

    /** attitude: "cheer" or "pass". */
    public void giveAttitude(String memberToken, long feedId, String attitude) {
        store.giveAttitude(me(memberToken), feedId, attitude);
    }

    public long postComment(String memberToken, long feedId, String body, long... taggedIds) {
        return store.postComment(me(memberToken), feedId, body, ids(taggedIds)).id;
    }

    /** Returns the friendship id. */
    public long sendFriendRequest(long fromId, long toId) {
        return store.sendFriendRequest(existing(fromId), toId).id;
    }

    public void answerFriendRequest(long memberId, long friendshipId, boolean accept) {
        store.answerFriendRequest(existing(memberId), friendshipId, accept);
    }

    public void setContinueFriendship(long memberId, long friendshipId, boolean keep) {
        store.setContinue(existing(memberId), friendshipId, keep);
    }

    /** A chat kept on the server for the receivers (category text, image, audio or video). */
    public void sendChat(long fromId, String category, String content, String description, long... toIds) {
        store.sendChat(existing(fromId), category, content, description, ids(toIds));
    }

    /** A chat SDK message (a JSON object as a string) for the given chat user names (member ids). */
    public void sendChatMessage(String from, String messageJson, String... recipients) {
        store.relayMessage(from, Arrays.asList(recipients), messageJson);
    }

    public void saveChatGroup(String groupId, String name, String description, String ownerId, String... memberIds) {
        store.saveGroup(groupId, name, description, ownerId, Arrays.asList(memberIds));
    }

    /** Stores a file as an upload would and returns the URL the app reads it from. */
    public String putFile(String bucket, String key, byte[] bytes) {
        store.putFile(bucket, key, bytes);
        return getAddress() + "/media/" + bucket + "/" + key;
    }

    public byte[] file(String bucket, String key) {
        return store.file(bucket, key);
    }

    /** Publishes a newer app version; the summary then tells the app to upgrade. */
    public void publishVersion(String version, boolean critical, String message) {
        synchronized (store) {
            store.publishedVersion = version;
            store.publishedCritical = critical;
            store.publishedMessage = message;
        }
    }

    /** The attitude ("cheer" or "pass") a member gave a vibe, or null. */
    public String attitude(long feedId, long memberId) {
        synchronized (store) {
            return store.feedFor(feedId).attitudes.get(memberId);
        }
    }

    /** The push token the member's device last sent, or null. */
    public String deviceToken(long memberId) {
        synchronized (store) {
            return store.existing(memberId).deviceToken;
        }
    }

    /** Whether the member hid the vibes of another member. */
    public boolean hides(long memberId, long hiddenId) {
        synchronized (store) {
            return store.existing(memberId).hidden.contains(hiddenId);
        }
    }

    /** Whether the member reported the vibe. */
    public boolean reported(long feedId, long memberId) {
        synchronized (store) {
            return store.feedFor(feedId).reporters.contains(memberId);
        }
    }

    /** Whether every notification the member was sent about the vibe is read. */
    public boolean notificationsRead(long memberId, long feedId) {
        synchronized (store) {
            for (Store.Notification n : store.notifications.values()) {
                if (n.to.id == memberId && n.feed.id == feedId && !n.read) {
                    return false;
                }
            }
            return true;
        }
    }

    /** Whether the vibe was deleted by its sender. */
    public boolean feedDeleted(long feedId) {
        synchronized (store) {
            return store.feeds.get(feedId).deleted;
        }
    }

    /** The status of the live friendship between two members (requested, temporary, friend), or null. */
    public String friendshipStatus(long aId, long bId) {
        synchronized (store) {
            Store.Friendship f = store.between(store.existing(aId), store.existing(bId));
            return f == null ? null : f.status;
        }
    }

    /** Whether the member blocked another member. */
    public boolean blocks(long memberId, long blockedId) {
        synchronized (store) {
            return store.existing(memberId).blocked.contains(blockedId);
        }
    }

    private Store.Member me(String token) {
        Store.Member m = store.memberByToken(token);
        if (m == null) {
            throw new Store.ApiError(401, Store.INVALID_PARAM, "Unknown token");
        }
        return m;
    }

    private Store.Member existing(long id) {
        synchronized (store) {
            return store.existing(id);
        }
    }

    private static List<String> ids(long[] ids) {
        List<String> list = new ArrayList<>();
        for (long id : ids) {
            list.add(Long.toString(id));
        }
        return list;
    }

    // ---------------------------------------------------------------- HTTP

    /** One request: its method, path segments, parameters (arrays under their bare key) and caller. */
    private class Call {
        HttpExchange exchange;
        String method;
        String[] path;
        Map<String, List<String>> params = new LinkedHashMap<>();
        byte[] body;
        String token;
        Store.Member me;

        String p(String key) {
            List<String> values = params.get(key);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        List<String> list(String key) {
            List<String> values = params.get(key);
            return values == null ? new ArrayList<String>() : values;
        }

        Double d(String key) {
            String v = p(key);
            if (v == null || v.isEmpty()) {
                return null;
            }
            try {
                return Double.valueOf(v);
            } catch (NumberFormatException e) {
                throw new Store.ApiError(Store.INVALID_PARAM, "Invalid " + key + " " + v);
            }
        }

        boolean is(String m, String... segments) {
            if (!method.equals(m) || path.length != segments.length) {
                return false;
            }
            for (int i = 0; i < segments.length; i++) {
                if (!segments[i].equals("*") && !segments[i].equals(path[i])) {
                    return false;
                }
            }
            return true;
        }

        long id(int segment) {
            return Store.parseId(path[segment]);
        }

        /** Single-valued parameters, for routes that take any keys. */
        Map<String, String> flat() {
            Map<String, String> map = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> e : params.entrySet()) {
                if (!e.getValue().isEmpty()) {
                    map.put(e.getKey(), e.getValue().get(0));
                }
            }
            return map;
        }

        Store.Member auth() {
            if (me == null) {
                throw new Store.ApiError(401, Store.INVALID_PARAM, "Missing or unknown token");
            }
            return me;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            Call c = new Call();
            c.exchange = exchange;
            c.method = exchange.getRequestMethod().toUpperCase();
            String rawPath = exchange.getRequestURI().getRawPath();
            String[] raw = rawPath.replaceAll("^/+|/+$", "").split("/+");
            c.path = new String[rawPath.replaceAll("/", "").isEmpty() ? 0 : raw.length];
            for (int i = 0; i < c.path.length; i++) {
                c.path[i] = URLDecoder.decode(raw[i].replace("+", "%2B"), "UTF-8");
            }
            c.body = readAll(exchange.getRequestBody());
            parseForm(exchange.getRequestURI().getRawQuery(), c.params);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(c.body, StandardCharsets.UTF_8), c.params);
            } else if (type != null && type.startsWith("application/json") && c.body.length > 0) {
                for (Map.Entry<String, Object> e : JSON.parseObject(new String(c.body, StandardCharsets.UTF_8)).entrySet()) {
                    add(c.params, e.getKey(), e.getValue() instanceof JSONArray ? null : String.valueOf(e.getValue()));
                    if (e.getValue() instanceof JSONArray) {
                        for (Object v : (JSONArray) e.getValue()) {
                            add(c.params, e.getKey(), String.valueOf(v));
                        }
                    }
                }
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.startsWith("Token ")) {
                c.token = auth.substring(6).trim();
                c.me = store.memberByToken(c.token);
            }
            if (c.path.length > 0 && (c.path[0].equals("media") || c.path[0].equals("s3") || c.path[0].equals("uploads")
                    || c.path[0].equals("v"))) {
                serveFiles(c);
                return;
            }
            reply(exchange, 200, route(c));
        } catch (Store.ApiError e) {
            reply(exchange, e.status, failure(e.code, e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(exchange, 500, failure(6, String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private JSONObject route(Call c) {
        Store s = store;
        // host, app, sessions and sign-up: no token needed
        if (c.is("GET", "host")) {
            return Store.ok().fluentPut("host", getAddress());
        }
        if (c.is("GET", "app", "download_link")) {
            return Store.ok().fluentPut("download_link", getAddress() + "/v/app");
        }
        if (c.is("GET", "debug", "code")) {
            return Store.ok().fluentPut("code", s.lastCode(Store.require(c.p("phone"), "phone")));
        }
        if (c.is("POST", "sessions")) {
            return s.signIn(c.p("phone_number"), c.p("password"));
        }
        if (c.is("POST", "sessions", "third_party")) {
            return s.signInThirdParty(c.flat());
        }
        if (c.is("POST", "sessions", "verify")) {
            return s.verifyFirstSignIn(c.p("phone_number"), c.p("password"), c.p("code"));
        }
        if (c.is("DELETE", "sessions")) {
            s.signOut(c.token);
            return Store.ok();
        }
        if (c.is("POST", "members")) {
            return s.activate(c.p("phone_number"), c.p("code"), c.p("user_name"), c.p("gender"), c.p("avatar_url"),
                    c.p("background_url"), c.p("password"));
        }
        if (c.is("POST", "verification_codes")) {
            s.resendCode(c.p("phone_number"));
            return Store.ok();
        }
        if (c.is("POST", "password_resets")) {
            s.sendResetCode(c.p("phone_number"));
            return Store.ok();
        }
        if (c.is("PUT", "password_resets")) {
            return s.resetPassword(c.p("phone_number"), c.p("code"), c.p("password"));
        }
        if (c.is("GET", "members", "user_name_presence")) {
            return Store.ok().fluentPut("user_name_presence", s.userNamePresent(c.me, c.p("user_name")));
        }
        if (c.is("GET", "storage_info")) {
            JSONObject buckets = new JSONObject(true);
            JSONObject tokens = new JSONObject(true);
            for (String b : new String[] { "vibing", "profpic", "voice" }) {
                buckets.put(b, b);
                tokens.put(b, s.uploadToken(b));
            }
            JSONObject qiniu = new JSONObject(true).fluentPut("buckets", buckets).fluentPut("tokens", tokens);
            JSONObject s3 = new JSONObject(true).fluentPut("access_key_id", "backend")
                    .fluentPut("secret_access_key", s.randomHex(8));
            return Store.ok().fluentPut("storage_info", new JSONObject(true).fluentPut("qiniu", qiniu).fluentPut("s3", s3));
        }
        // chat relay for the chat SDK's stand-in
        if (c.is("POST", "easemob", "login")) {
            if (!s.chatLogin(c.p("username"), c.p("password"))) {
                throw new Store.ApiError(401, Store.INVALID_PARAM, "Wrong chat user name or password");
            }
            return Store.ok();
        }
        if (c.is("POST", "easemob", "messages")) {
            s.relayMessage(c.p("from"), c.list("recipients"), c.p("message"));
            return Store.ok();
        }
        if (c.is("GET", "easemob", "messages")) {
            JSONArray messages = new JSONArray();
            for (String m : s.takeMessages(c.p("user"))) {
                messages.add(JSON.parseObject(m));
            }
            return Store.ok().fluentPut("messages", messages);
        }
        if (c.is("POST", "easemob", "groups")) {
            return Store.ok().fluentPut("group", Store.groupJson(s.saveGroup(c.p("id"), c.p("name"), c.p("description"),
                    c.p("owner"), c.list("members"))));
        }
        if (c.is("GET", "easemob", "groups", "*")) {
            return Store.ok().fluentPut("group", Store.groupJson(s.group(c.path[2])));
        }

        // everything else is asked by a signed-in member
        if (c.path.length == 0 || !SIGNED_IN.contains(c.path[0])) {
            throw new Store.ApiError(404, Store.NOT_EXISTS, "No route " + c.method + " " + c.exchange.getRequestURI().getPath());
        }
        Store.Member me = c.auth();
        // me
        if (c.is("PUT", "me")) {
            return withToken(s.updateSettings(me, c.flat()), c.token);
        }
        if (c.is("DELETE", "me")) {
            s.deleteAccount(me);
            return Store.ok();
        }
        if (c.is("GET", "me", "notification_settings")) {
            return s.notificationSettings(me);
        }
        if (c.is("PUT", "me", "notification_settings")) {
            s.updateNotificationSettings(me, c.flat());
            return Store.ok();
        }
        if (c.is("PUT", "me", "location")) {
            Double lat = c.d("latitude");
            Double lng = c.d("longitude");
            if (lat == null || lng == null) {
                throw new Store.ApiError(Store.MISSING_PARAM, "Missing parameter latitude or longitude");
            }
            s.updateLocation(me, lat, lng);
            return Store.ok();
        }
        if (c.is("PUT", "me", "device_token")) {
            s.updateDeviceToken(me, c.p("token"));
            return Store.ok();
        }
        if (c.is("POST", "me", "phone_number", "code")) {
            s.sendBindCode(me, c.p("phone_number"));
            return Store.ok();
        }
        if (c.is("PUT", "me", "phone_number")) {
            return withToken(s.bindPhone(me, c.p("phone_number"), c.p("code")), c.token);
        }
        if (c.is("GET", "me", "summary")) {
            return s.summary(me, c.exchange.getRequestHeaders().getFirst("X-App-Version"), getAddress() + "/v/app");
        }
        if (c.is("GET", "me", "feeds")) {
            return s.myFeeds(me);
        }
        // block, hide, report
        if (c.is("POST", "me", "blocked_members")) {
            s.block(me, Store.parseId(Store.require(c.p("id"), "id")));
            return Store.ok();
        }
        if (c.is("DELETE", "me", "blocked_members", "*")) {
            s.unblock(me, c.id(2));
            return Store.ok();
        }
        if (c.is("GET", "me", "blocked_members")) {
            return s.listed(me, me.blocked);
        }
        if (c.is("POST", "me", "hidden_members")) {
            s.hide(me, Store.parseId(Store.require(c.p("id"), "id")));
            return Store.ok();
        }
        if (c.is("DELETE", "me", "hidden_members", "*")) {
            s.unhide(me, c.id(2));
            return Store.ok();
        }
        if (c.is("GET", "me", "hidden_members")) {
            return s.listed(me, me.hidden);
        }
        // members
        if (c.is("GET", "members", "search")) {
            return s.search(me, c.p("number_or_name"));
        }
        if (c.is("GET", "members", "nearby")) {
            return s.nearby(me, c.d("latitude"), c.d("longitude"), c.p("gender"));
        }
        if (c.is("GET", "members", "popular")) {
            return s.popular(me, c.p("gender"));
        }
        if (c.is("POST", "members", "contacts")) {
            return s.contacts(me, c.p("contacts"));
        }
        if (c.is("GET", "members", "*")) {
            return s.getMember(me, c.id(1));
        }
        if (c.is("PUT", "members", "*", "alias")) {
            s.setAlias(me, c.id(1), c.p("alias"));
            return Store.ok();
        }
        if (c.is("POST", "members", "*", "qr_scans")) {
            s.qrScan(me, c.id(1));
            return Store.ok();
        }
        if (c.is("POST", "members", "*", "reports")) {
            s.reportMember(me, c.id(1));
            return Store.ok();
        }
        if (c.is("GET", "members", "*", "feeds")) {
            return s.memberFeeds(me, c.id(1), c.p("cursor"));
        }
        // friendships
        if (c.is("GET", "friendships")) {
            return s.friends(me, c.p("cursor"));
        }
        if (c.is("GET", "friendships", "permanent")) {
            return s.permanent(me, c.list("ids"));
        }
        if (c.is("PUT", "friendships")) {
            return s.setContinues(me, c.list("ids"), "true".equals(c.p("continue_enabled")));
        }
        if (c.is("PUT", "friendships", "*")) {
            s.setContinue(me, c.id(1), "true".equals(c.p("continue_enabled")));
            return Store.ok();
        }
        if (c.is("DELETE", "friendships", "*")) {
            s.deleteFriendship(me, c.id(1));
            return Store.ok();
        }
        if (c.is("GET", "friend_requests")) {
            return s.requestsToMe(me, c.p("cursor"));
        }
        if (c.is("POST", "friend_requests")) {
            s.sendFriendRequest(me, Store.parseId(Store.require(c.p("id"), "id")));
            return Store.ok();
        }
        if (c.is("POST", "friend_requests", "batch")) {
            return s.sendFriendRequests(me, c.list("ids"));
        }
        if (c.is("PUT", "friend_requests")) {
            return s.answerFriendRequests(me, c.list("ids"), "true".equals(c.p("accept")));
        }
        if (c.is("PUT", "friend_requests", "*")) {
            return s.answerFriendRequest(me, c.id(1), "true".equals(c.p("accept")));
        }
        // feeds, comments, attitudes
        if (c.is("GET", "feeds")) {
            return s.stream(me, c.list("filters"), c.d("latitude"), c.d("longitude"), c.p("cursor"));
        }
        if (c.is("POST", "feeds")) {
            Store.Feed f = s.postFeed(me, c.p("body"), c.p("picture_urls"), c.p("category"), c.p("video_urls"),
                    c.list("tagged_members"));
            JSONObject feed;
            synchronized (s) {
                feed = s.feedJson(f, me);
            }
            return Store.ok().fluentPut("feed", feed).fluentPut("url", feed.getString("web_url"));
        }
        if (c.is("GET", "feeds", "*")) {
            return s.getFeed(me, c.id(1));
        }
        if (c.is("DELETE", "feeds", "*")) {
            s.deleteFeed(me, c.id(1));
            return Store.ok();
        }
        if (c.is("POST", "feeds", "*", "reports")) {
            s.reportFeed(me, c.id(1));
            return Store.ok();
        }
        if (c.is("PUT", "feeds", "*", "attitude")) {
            s.giveAttitude(me, c.id(1), c.p("attitude"));
            return Store.ok();
        }
        if (c.is("GET", "feeds", "*", "attitudes")) {
            return s.cheers(me, c.id(1));
        }
        if (c.is("GET", "feeds", "*", "comments")) {
            return s.comments(me, c.id(1), c.p("cursor"));
        }
        if (c.is("POST", "feeds", "*", "comments")) {
            s.postComment(me, c.id(1), c.p("body"), c.list("tagged_members"));
            return Store.ok();
        }
        if (c.is("DELETE", "feeds", "*", "comments", "*")) {
            s.deleteComment(me, c.id(1), c.id(3));
            return Store.ok();
        }
        if (c.is("GET", "gifs", "search")) {
            return s.searchGifs(c.p("q"), getAddress());
        }
        if (c.is("GET", "hashtags")) {
            return s.hashtags(c.p("category"));
        }
        if (c.is("GET", "hashtags", "*", "feeds")) {
            return s.hashtagFeeds(me, c.path[1], c.p("cursor"), c.p("count"));
        }
        // notifications
        if (c.is("GET", "feed_notifications")) {
            return s.notifications(me, c.p("cursor"));
        }
        if (c.is("PUT", "feed_notifications", "read")) {
            s.readNotifications(me, c.list("ids"));
            return Store.ok();
        }
        if (c.is("PUT", "feed_notifications", "*", "read")) {
            s.readNotification(me, c.id(1));
            return Store.ok();
        }
        // chats and groups
        if (c.is("POST", "chats")) {
            s.sendChat(me, c.p("category"), c.p("content"), c.p("description"), c.list("ids"));
            return Store.ok();
        }
        if (c.is("GET", "chats")) {
            return s.chats(me, c.p("cursor"));
        }
        if (c.is("DELETE", "chats")) {
            s.clearChats(me, c.list("ids"));
            return Store.ok();
        }
        if (c.is("POST", "chat_cheers")) {
            s.cheerChat(me, c.p("message_id"), c.p("sender"), c.p("level"));
            return Store.ok();
        }
        if (c.is("POST", "chat_groups")) {
            s.saveGroup(Store.require(c.p("group_id"), "group_id"), null, null, c.p("owner"), c.list("ids"));
            return Store.ok();
        }
        if (c.is("GET", "chat_groups", "*")) {
            return s.groupAvatar(me, c.path[1]);
        }
        if (c.is("PUT", "chat_groups", "*")) {
            s.changeGroup(me, c.path[1], c.p("name"), c.p("avatar"));
            return Store.ok();
        }
        if (c.is("POST", "thumbnails")) {
            String bucket = Store.require(c.p("bucket"), "bucket");
            if (s.file(bucket, Store.require(c.p("key"), "key")) == null) {
                throw new Store.ApiError(Store.NOT_EXISTS, "File " + bucket + "/" + c.p("key") + " does not exist");
            }
            return Store.ok();
        }
        throw new Store.ApiError(404, Store.NOT_EXISTS, "No route " + c.method + " " + c.exchange.getRequestURI().getPath());
    }

    private static JSONObject withToken(JSONObject reply, String token) {
        JSONObject member = reply.getJSONObject("member");
        if (member != null) {
            member.put("token", token);
        }
        return reply;
    }

    /** Uploads (Qiniu form upload, S3 put), the stored files, and the web page of a vibe. */
    private void serveFiles(Call c) throws IOException {
        HttpExchange ex = c.exchange;
        if (c.is("POST", "uploads")) {
            Map<String, byte[]> parts = multipart(ex.getRequestHeaders().getFirst("Content-Type"), c.body);
            String token = parts.containsKey("token") ? new String(parts.get("token"), StandardCharsets.UTF_8) : null;
            String bucket = store.bucketOfToken(token);
            byte[] file = parts.get("file");
            if (bucket == null || file == null) {
                ex.getResponseHeaders().set("X-Reqid", store.randomHex(8));
                reply(ex, bucket == null ? 401 : 400,
                        new JSONObject().fluentPut("error", bucket == null ? "invalid token" : "file is missing"));
                return;
            }
            String hash = hex(md5(file));
            String key = parts.containsKey("key") ? new String(parts.get("key"), StandardCharsets.UTF_8) : hash;
            store.putFile(bucket, key, file);
            ex.getResponseHeaders().set("X-Reqid", store.randomHex(8));
            reply(ex, 200, new JSONObject(true).fluentPut("hash", hash).fluentPut("key", key));
            return;
        }
        if (c.path.length >= 3 && (c.path[0].equals("s3") || c.path[0].equals("media"))) {
            String bucket = c.path[1];
            String key = String.join("/", Arrays.copyOfRange(c.path, 2, c.path.length));
            // Any PUT under s3 is stored here with no check of the Authorization header, and the
            // chunk signatures of a STREAMING body are dropped unread by awsChunked; S3 itself
            // verifies the request signature and each chunk's signature and rejects a mismatch.
            if (c.method.equals("PUT") && c.path[0].equals("s3")) {
                byte[] bytes = c.body;
                String sha = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
                if (sha != null && sha.startsWith("STREAMING-")) {
                    bytes = awsChunked(bytes);
                }
                store.putFile(bucket, key, bytes);
                ex.getResponseHeaders().set("ETag", "\"" + hex(md5(bytes)) + "\"");
                ex.sendResponseHeaders(200, -1);
                return;
            }
            if (c.method.equals("GET") || c.method.equals("HEAD")) {
                byte[] bytes = store.file(bucket, key);
                String query = ex.getRequestURI().getRawQuery();
                String type = bytes == null ? null : contentType(bytes);
                // A vframe query serves a stored image unchanged and gives 404 for any other file;
                // Qiniu's vframe operation instead cuts a frame out of a stored video.
                if (bytes != null && query != null && query.startsWith("vframe") && !type.startsWith("image/")) {
                    bytes = null;
                }
                if (bytes == null) {
                    reply(ex, 404, failure(Store.NOT_EXISTS, "No file " + bucket + "/" + key));
                    return;
                }
                ex.getResponseHeaders().set("Content-Type", type);
                ex.getResponseHeaders().set("ETag", "\"" + hex(md5(bytes)) + "\"");
                if (c.method.equals("HEAD")) {
                    ex.getResponseHeaders().set("Content-Length", Integer.toString(bytes.length));
                    ex.sendResponseHeaders(200, -1);
                    return;
                }
                ex.sendResponseHeaders(200, bytes.length);
                OutputStream out = ex.getResponseBody();
                out.write(bytes);
                out.close();
                return;
            }
        }
        if (c.is("GET", "v", "*")) {
            String html;
            if (c.path[1].equals("app")) {
                html = "<html><body><p>This server has no app build to download.</p></body></html>";
            } else {
                JSONObject feed;
                synchronized (store) {
                    Store.Feed f = store.feeds.get(Store.parseIdOrZero(c.path[1]));
                    feed = f == null || !Store.live(f) ? null : store.feedJson(f, null);
                }
                if (feed == null) {
                    reply(ex, 404, failure(Store.NOT_EXISTS, "No vibe " + c.path[1]));
                    return;
                }
                String picture = feed.getJSONArray("picture_urls").isEmpty() ? "" : feed.getJSONArray("picture_urls").getString(0);
                html = "<html><body><p>" + escape(feed.getJSONObject("member").getString("user_name")) + "</p><p>"
                        + escape(feed.getString("body")) + "</p>"
                        + (picture.isEmpty() ? "" : "<img src=\"" + escape(picture) + "\">") + "</body></html>";
            }
            byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, bytes.length);
            OutputStream out = ex.getResponseBody();
            out.write(bytes);
            out.close();
            return;
        }
        reply(ex, 404, failure(Store.NOT_EXISTS, "No route " + c.method + " " + ex.getRequestURI().getPath()));
    }

    // ---------------------------------------------------------------- encodings

    private static JSONObject failure(int code, String message) {
        JSONObject error = new JSONObject(true).fluentPut("code", code).fluentPut("message", message);
        JSONArray errors = new JSONArray();
        errors.add(error);
        return new JSONObject(true).fluentPut("response_code", "failure").fluentPut("errors", errors);
    }

    private static void reply(HttpExchange ex, int status, JSONObject body) throws IOException {
        byte[] bytes = JSON.toJSONString(body, SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** key=value pairs; "key[]" and "key[n]" go under "key", in order. */
    private static void parseForm(String form, Map<String, List<String>> params) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            add(params, key, value);
        }
    }

    private static void add(Map<String, List<String>> params, String key, String value) {
        key = key.replaceAll("\\[\\d*\\]$", "");
        List<String> values = params.get(key);
        if (values == null) {
            values = new ArrayList<>();
            params.put(key, values);
        }
        if (value != null) {
            values.add(value);
        }
    }

    /** The parts of a multipart/form-data body by field name. */
    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        if (contentType == null || !contentType.contains("boundary=")) {
            return parts;
        }
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2;
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > next) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int nameAt = headers.indexOf("name=\"");
            if (nameAt >= 0) {
                String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
                parts.put(name, Arrays.copyOfRange(body, headerEnd + 4, next - 2));
            }
            pos = next;
        }
        return parts;
    }

    /** The payload of an S3 streaming upload: "hex-size;chunk-signature=...\r\n<data>\r\n" chunks, ending with size 0. */
    private static byte[] awsChunked(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < body.length) {
            int lineEnd = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            if (lineEnd < 0) {
                break;
            }
            String header = new String(body, pos, lineEnd - pos, StandardCharsets.ISO_8859_1);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0) {
                break;
            }
            out.write(body, lineEnd + 2, size);
            pos = lineEnd + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String contentType(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) {
            return "image/jpeg";
        }
        if (b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            return "image/png";
        }
        if (b.length > 6 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') {
            return "image/gif";
        }
        if (b.length > 12 && b[4] == 'f' && b[5] == 't' && b[6] == 'y' && b[7] == 'p') {
            return "video/mp4";
        }
        if (b.length > 6 && b[0] == '#' && b[1] == '!' && b[2] == 'A' && b[3] == 'M' && b[4] == 'R') {
            return "audio/amr";
        }
        return "application/octet-stream";
    }

    private static byte[] md5(byte[] bytes) {
        try {
            return MessageDigest.getInstance("MD5").digest(bytes);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
