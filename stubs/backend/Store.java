/*
 * Stands in for the app's own server, which can't be had: the data it keeps in memory (members,
 * sessions, codes, friendships, vibes, comments, notifications, chats, groups, files) and the rules
 * behind every route. BackendServer answers the routes from here, and tests act as other members
 * through the same methods.
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Store {

    /** The error codes the app reads (base/util/SobrrErrorUtil). */
    public static final int NOT_EXISTS = 0;
    public static final int ALREADY_EXISTS = 1;
    public static final int EXPIRED = 2;
    public static final int INVALID_PARAM = 3;
    public static final int MISSING_PARAM = 4;

    static final long DAY = 24 * 3600;
    static final int PAGE = 20;
    static final double LOCAL_KM = 50;
    static final Pattern HASHTAG = Pattern.compile("#([\\p{L}\\p{N}_]+)");

    /** A failure reply: HTTP status (200 or 401) and the backend error code and message. */
    public static class ApiError extends RuntimeException {
        final int status;
        final int code;

        public ApiError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        public ApiError(int code, String message) {
            this(200, code, message);
        }

        public int getCode() {
            return code;
        }
    }

    public static class Member {
        long id;
        String phone;
        String password;
        String userName;
        String gender = "male";
        String avatarUrl;
        String backgroundUrl;
        String huanxinPassword;
        String token;
        String locationShare = "city";
        String thirdPartyKey;
        String deviceToken;
        Double latitude;
        Double longitude;
        boolean activated;
        boolean phoneVerified;
        boolean cheeredNotif = true;
        boolean commentedNotif = true;
        boolean friendPostNotif = true;
        long createdAt;
        int qrScans;
        Set<Long> hidden = new LinkedHashSet<>();
        Set<Long> blocked = new LinkedHashSet<>();
        Map<Long, String> aliases = new HashMap<>();
        /** The phones of the contacts the member last sent, and the members that had joined with them then. */
        Set<String> contactPhones = new HashSet<>();
        Set<Long> contactsJoined = new HashSet<>();

        public long getId() {
            return id;
        }

        public String getToken() {
            return token;
        }

        public String getHuanxinPassword() {
            return huanxinPassword;
        }

        public String getUserName() {
            return userName;
        }

        public String getPhone() {
            return phone;
        }

        public String getBackgroundUrl() {
            return backgroundUrl;
        }
    }

    static class Friendship {
        long id;
        Member from;
        Member to;
        /** requested, temporary, friend, declined, expired, ended, deleted */
        String status = "requested";
        long updatedAt;
        long activeAt;
        boolean fromContinue;
        boolean toContinue;

        Member other(Member me) {
            return from == me ? to : from;
        }

        boolean has(Member m) {
            return from == m || to == m;
        }
    }

    static class Feed {
        long id;
        Member sender;
        String body;
        String category;
        String picture;
        String video;
        Double latitude;
        Double longitude;
        long createdAt;
        boolean deleted;
        List<Long> tagged = new ArrayList<>();
        Set<String> hashtags = new LinkedHashSet<>();
        Map<Long, String> attitudes = new LinkedHashMap<>();
        Map<Long, Long> attitudeTimes = new HashMap<>();
        Set<Long> viewers = new HashSet<>();
        List<Comment> comments = new ArrayList<>();
        Set<Long> reporters = new HashSet<>();

        int count(String attitude) {
            int n = 0;
            for (String a : attitudes.values()) {
                if (a.equals(attitude)) {
                    n++;
                }
            }
            return n;
        }
    }

    static class Comment {
        long id;
        Member sender;
        String body;
        long createdAt;
        List<Long> tagged = new ArrayList<>();
    }

    static class Notification {
        long id;
        Member to;
        Member sender;
        Feed feed;
        String action;
        long eventId;
        long createdAt;
        boolean read;
    }

    static class Chat {
        long id;
        Member sender;
        Member to;
        String category;
        String content;
        String description;
        long createdAt;
    }

    static class Group {
        String id;
        String name = "";
        String description = "";
        String owner;
        String avatar;
        List<String> members = new ArrayList<>();
    }

    private final SecureRandom random = new SecureRandom();
    private long seq = 1000;
    final Map<Long, Member> members = new LinkedHashMap<>();
    final Map<String, Member> tokens = new HashMap<>();
    final Map<String, String> codes = new HashMap<>();
    final Map<Long, Friendship> friendships = new LinkedHashMap<>();
    final Map<Long, List<JSONObject>> suspended = new HashMap<>();
    final Map<Long, Feed> feeds = new LinkedHashMap<>();
    final Map<Long, Notification> notifications = new LinkedHashMap<>();
    final Map<Long, Chat> chats = new LinkedHashMap<>();
    final List<JSONObject> chatCheers = new ArrayList<>();
    final List<long[]> memberReports = new ArrayList<>();
    final Map<String, Group> groups = new LinkedHashMap<>();
    final Map<String, List<String>> chatQueues = new HashMap<>();
    final Map<String, byte[]> files = new LinkedHashMap<>();
    final Set<String> uploadTokens = new HashSet<>();

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    long nextId() {
        return ++seq;
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    static String require(String value, String name) {
        if (value == null || value.trim().isEmpty()) {
            throw new ApiError(MISSING_PARAM, "Missing parameter " + name);
        }
        return value.trim();
    }

    static JSONObject ok() {
        JSONObject o = new JSONObject(true);
        o.put("response_code", "success");
        return o;
    }

    // ---------------------------------------------------------------- members and sessions

    synchronized Member memberByToken(String token) {
        Member m = token == null ? null : tokens.get(token);
        return m != null && members.containsKey(m.id) ? m : null;
    }

    synchronized Member memberByPhone(String phone) {
        if (phone == null) {
            return null;
        }
        for (Member m : members.values()) {
            if (phone.trim().equals(m.phone)) {
                return m;
            }
        }
        return null;
    }

    public synchronized Member member(long id) {
        return members.get(id);
    }

    Member existing(long id) {
        Member m = members.get(id);
        if (m == null || !m.activated) {
            throw new ApiError(NOT_EXISTS, "Member with id " + id + " does not exist");
        }
        return m;
    }

    String issueToken(Member m) {
        m.token = randomHex(16);
        tokens.put(m.token, m);
        return m.token;
    }

    public synchronized String sendCode(String phone) {
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(phone, code);
        System.out.println("code for " + phone + ": " + code);
        return code;
    }

    public synchronized String lastCode(String phone) {
        return codes.get(phone);
    }

    boolean codeMatches(String phone, String code) {
        return code != null && code.trim().equals(codes.get(phone));
    }

    boolean userNameTaken(String userName, Member me) {
        for (Member m : members.values()) {
            if (m != me && m.activated && m.userName != null && m.userName.equalsIgnoreCase(userName.trim())) {
                return true;
            }
        }
        return false;
    }

    /** Sign-in with a phone number and password (or the start of a sign-up for a new number). */
    synchronized JSONObject signIn(String phone, String password) {
        phone = require(phone, "phone_number");
        require(password, "password");
        Member m = memberByPhone(phone);
        if (m == null || !m.activated) {
            if (m == null) {
                m = new Member();
                m.id = nextId();
                m.phone = phone;
                members.put(m.id, m);
            }
            m.password = password;
            sendCode(phone);
            return ok().fluentPut("status", "sign_up");
        }
        if (!password.equals(m.password)) {
            throw new ApiError(401, INVALID_PARAM, "Wrong password");
        }
        if (!m.phoneVerified) {
            sendCode(phone);
            return ok().fluentPut("status", "mobile_first_sign_in").fluentPut("member", memberJson(m, m, true));
        }
        issueToken(m);
        return ok().fluentPut("status", "sign_in").fluentPut("member", meJson(m));
    }

    synchronized JSONObject signInThirdParty(Map<String, String> params) {
        String platform = require(params.get("platform"), "platform");
        String uid = require(params.get("uid"), "uid");
        String key = platform + ":" + uid;
        for (Member m : members.values()) {
            if (key.equals(m.thirdPartyKey)) {
                issueToken(m);
                return ok().fluentPut("status", "sign_in").fluentPut("member", meJson(m));
            }
        }
        Member m = new Member();
        m.id = nextId();
        m.thirdPartyKey = key;
        m.userName = "user" + m.id;
        m.gender = "f".equals(params.get("gender")) ? "female" : "male";
        m.activated = true;
        m.createdAt = now();
        m.huanxinPassword = randomHex(8);
        members.put(m.id, m);
        issueToken(m);
        return ok().fluentPut("status", "sign_up").fluentPut("member", meJson(m));
    }

    /** Ends a sign-up: the code sent to the phone, the user name, gender and pictures. */
    synchronized JSONObject activate(String phone, String code, String userName, String gender,
            String avatarUrl, String backgroundUrl, String password) {
        phone = require(phone, "phone_number");
        require(code, "code");
        require(userName, "user_name");
        Member m = memberByPhone(phone);
        if (m == null) {
            throw new ApiError(NOT_EXISTS, "No sign-up for " + phone);
        }
        if (m.activated) {
            throw new ApiError(ALREADY_EXISTS, "Member with phone " + phone + " already exists");
        }
        if (!codeMatches(phone, code)) {
            return ok().fluentPut("result", 1);
        }
        if (userNameTaken(userName, m)) {
            return ok().fluentPut("result", 2);
        }
        if (password != null && !password.isEmpty()) {
            m.password = password;
        }
        m.userName = userName.trim();
        m.gender = "female".equals(gender) ? "female" : "male";
        m.avatarUrl = emptyToNull(avatarUrl);
        m.backgroundUrl = emptyToNull(backgroundUrl);
        m.activated = true;
        m.phoneVerified = true;
        m.createdAt = now();
        m.huanxinPassword = randomHex(8);
        issueToken(m);
        return ok().fluentPut("result", 0).fluentPut("member", meJson(m));
    }

    synchronized JSONObject verifyFirstSignIn(String phone, String password, String code) {
        phone = require(phone, "phone_number");
        Member m = memberByPhone(phone);
        if (m == null || !m.activated) {
            throw new ApiError(NOT_EXISTS, "Member with phone " + phone + " does not exist");
        }
        if (password == null || !password.equals(m.password)) {
            throw new ApiError(INVALID_PARAM, "Wrong password");
        }
        if (!codeMatches(phone, code)) {
            return ok().fluentPut("verified", false);
        }
        m.phoneVerified = true;
        issueToken(m);
        return ok().fluentPut("verified", true).fluentPut("member", meJson(m));
    }

    synchronized void signOut(String token) {
        if (token != null) {
            tokens.remove(token);
        }
    }

    synchronized void resendCode(String phone) {
        phone = require(phone, "phone_number");
        if (memberByPhone(phone) == null) {
            throw new ApiError(NOT_EXISTS, "No member with phone " + phone);
        }
        sendCode(phone);
    }

    synchronized void sendBindCode(Member me, String phone) {
        phone = require(phone, "phone_number");
        Member owner = memberByPhone(phone);
        if (owner != null && owner != me && owner.activated) {
            throw new ApiError(ALREADY_EXISTS, "Phone number " + phone + " is already used");
        }
        sendCode(phone);
    }

    synchronized JSONObject bindPhone(Member me, String phone, String code) {
        phone = require(phone, "phone_number");
        Member owner = memberByPhone(phone);
        if (owner != null && owner != me && owner.activated) {
            throw new ApiError(ALREADY_EXISTS, "Phone number " + phone + " is already used");
        }
        if (!codeMatches(phone, code)) {
            return ok().fluentPut("verified", false);
        }
        if (owner != null && owner != me) {
            members.remove(owner.id);
        }
        me.phone = phone;
        me.phoneVerified = true;
        return ok().fluentPut("verified", true).fluentPut("member", meJson(me));
    }

    synchronized void sendResetCode(String phone) {
        phone = require(phone, "phone_number");
        Member m = memberByPhone(phone);
        if (m == null || !m.activated) {
            throw new ApiError(NOT_EXISTS, "Member with phone " + phone + " does not exist");
        }
        sendCode(phone);
    }

    synchronized JSONObject resetPassword(String phone, String code, String password) {
        phone = require(phone, "phone_number");
        require(password, "password");
        Member m = memberByPhone(phone);
        if (m == null || !m.activated) {
            throw new ApiError(NOT_EXISTS, "Member with phone " + phone + " does not exist");
        }
        if (!codeMatches(phone, code)) {
            return ok().fluentPut("verified", false);
        }
        m.password = password;
        m.phoneVerified = true;
        return ok().fluentPut("verified", true);
    }

    // ---------------------------------------------------------------- me

    synchronized JSONObject updateSettings(Member me, Map<String, String> params) {
        String userName = params.get("user_name");
        if (userName != null) {
            require(userName, "user_name");
            if (userNameTaken(userName, me)) {
                throw new ApiError(ALREADY_EXISTS, "User name " + userName + " is taken");
            }
        }
        String gender = params.get("gender");
        if (gender != null && !gender.equals("male") && !gender.equals("female")) {
            throw new ApiError(INVALID_PARAM, "Invalid gender " + gender);
        }
        String share = params.get("location_share_setting");
        if (share != null && !share.equals("city") && !share.equals("distance")) {
            throw new ApiError(INVALID_PARAM, "Invalid location_share_setting " + share);
        }
        if (userName != null) {
            me.userName = userName.trim();
        }
        if (gender != null) {
            me.gender = gender;
        }
        if (share != null) {
            me.locationShare = share;
        }
        if (params.containsKey("avatar_url")) {
            me.avatarUrl = emptyToNull(params.get("avatar_url"));
        }
        if (params.containsKey("background_url")) {
            me.backgroundUrl = emptyToNull(params.get("background_url"));
        }
        return ok().fluentPut("member", meJson(me));
    }

    synchronized JSONObject notificationSettings(Member me) {
        JSONObject m = new JSONObject(true);
        m.put("cheered_post_notifications_enabled", me.cheeredNotif);
        m.put("commented_post_notifications_enabled", me.commentedNotif);
        m.put("friend_post_notifications_enabled", me.friendPostNotif);
        return ok().fluentPut("member", m);
    }

    synchronized void updateNotificationSettings(Member me, Map<String, String> params) {
        boolean any = false;
        for (Map.Entry<String, String> e : params.entrySet()) {
            boolean on = "1".equals(e.getValue()) || "true".equals(e.getValue());
            if (e.getKey().equals("cheered_post_notifications_enabled")) {
                me.cheeredNotif = on;
            } else if (e.getKey().equals("commented_post_notifications_enabled")) {
                me.commentedNotif = on;
            } else if (e.getKey().equals("friend_post_notifications_enabled")) {
                me.friendPostNotif = on;
            } else {
                continue;
            }
            any = true;
        }
        if (!any) {
            throw new ApiError(MISSING_PARAM, "Missing notification setting");
        }
    }

    synchronized void updateLocation(Member me, double latitude, double longitude) {
        me.latitude = latitude;
        me.longitude = longitude;
    }

    synchronized void updateDeviceToken(Member me, String token) {
        me.deviceToken = require(token, "token");
    }

    synchronized void deleteAccount(Member me) {
        for (Friendship f : friendships.values()) {
            if (f.has(me) && isActive(f)) {
                end(f, "deleted", me);
            }
        }
        for (Feed feed : feeds.values()) {
            if (feed.sender == me) {
                feed.deleted = true;
            }
        }
        Iterator<Chat> chatIt = chats.values().iterator();
        while (chatIt.hasNext()) {
            Chat c = chatIt.next();
            if (c.sender == me || c.to == me) {
                chatIt.remove();
            }
        }
        Iterator<Notification> nIt = notifications.values().iterator();
        while (nIt.hasNext()) {
            Notification n = nIt.next();
            if (n.sender == me || n.to == me) {
                nIt.remove();
            }
        }
        tokens.values().removeAll(Collections.singleton(me));
        members.remove(me.id);
    }

    // ---------------------------------------------------------------- members

    synchronized JSONObject getMember(Member viewer, long id) {
        return membersReply(viewer, Collections.singletonList(existing(id)), false);
    }

    synchronized JSONObject search(Member me, String query) {
        query = require(query, "number_or_name").toLowerCase(Locale.ROOT);
        String digits = query.replaceAll("[^0-9]", "");
        List<Member> found = new ArrayList<>();
        for (Member m : members.values()) {
            if (!visible(me, m)) {
                continue;
            }
            boolean byName = m.userName != null && m.userName.toLowerCase(Locale.ROOT).contains(query);
            boolean byPhone = m.phone != null && digits.length() >= 5 && digits.length() == query.replaceAll("[\\s+()-]", "").length()
                    && m.phone.replaceAll("[^0-9]", "").endsWith(digits);
            if (byName || byPhone) {
                found.add(m);
            }
        }
        return membersReply(me, found, false);
    }

    synchronized JSONObject nearby(Member me, Double latitude, Double longitude, String gender) {
        if (latitude == null || longitude == null || (latitude == 0 && longitude == 0)) {
            latitude = me.latitude;
            longitude = me.longitude;
        }
        final Map<Member, Double> distances = new HashMap<>();
        if (latitude != null && longitude != null) {
            for (Member m : members.values()) {
                if (visible(me, m) && !isFriend(me, m) && ofGender(m, gender) && m.latitude != null && m.longitude != null) {
                    double d = km(latitude, longitude, m.latitude, m.longitude);
                    if (d <= LOCAL_KM) {
                        distances.put(m, d);
                    }
                }
            }
        }
        List<Member> found = new ArrayList<>(distances.keySet());
        Collections.sort(found, new Comparator<Member>() {
            @Override
            public int compare(Member a, Member b) {
                return Double.compare(distances.get(a), distances.get(b));
            }
        });
        return membersReply(me, found.subList(0, Math.min(PAGE, found.size())), false);
    }

    synchronized JSONObject popular(Member me, String gender) {
        List<Member> found = new ArrayList<>();
        for (Member m : members.values()) {
            if (visible(me, m) && !isFriend(me, m) && ofGender(m, gender)) {
                found.add(m);
            }
        }
        Collections.sort(found, new Comparator<Member>() {
            @Override
            public int compare(Member a, Member b) {
                int c = Long.compare(cheersCount(b), cheersCount(a));
                return c != 0 ? c : Long.compare(b.id, a.id);
            }
        });
        return membersReply(me, found.subList(0, Math.min(PAGE, found.size())), false);
    }

    /** The recommended people's filter: no gender given lists both. */
    private static boolean ofGender(Member m, String gender) {
        return gender == null || gender.equals(m.gender);
    }

    synchronized JSONObject contacts(Member me, String contactsJson) {
        require(contactsJson, "contacts");
        Set<String> phones = new HashSet<>();
        try {
            JSONArray contacts = JSON.parseArray(contactsJson);
            for (int i = 0; i < contacts.size(); i++) {
                JSONArray p = contacts.getJSONObject(i).getJSONArray("p");
                for (int j = 0; p != null && j < p.size(); j++) {
                    phones.add(p.getString(j).replaceAll("[^0-9+]", ""));
                }
            }
        } catch (RuntimeException e) {
            throw new ApiError(INVALID_PARAM, "Invalid contacts");
        }
        List<Member> found = new ArrayList<>();
        me.contactPhones = phones;
        me.contactsJoined = new HashSet<>();
        for (Member m : members.values()) {
            if (visible(me, m) && m.phone != null && phones.contains(m.phone)) {
                found.add(m);
                me.contactsJoined.add(m.id);
            }
        }
        return membersReply(me, found, true);
    }

    synchronized boolean userNamePresent(Member me, String userName) {
        return userNameTaken(require(userName, "user_name"), me);
    }

    synchronized void setAlias(Member me, long id, String alias) {
        existing(id);
        if (alias == null || alias.trim().isEmpty()) {
            me.aliases.remove(id);
        } else {
            me.aliases.put(id, alias.trim());
        }
    }

    synchronized void qrScan(Member me, long id) {
        existing(id).qrScans++;
    }

    synchronized void reportMember(Member me, long id) {
        existing(id);
        memberReports.add(new long[] { me.id, id });
    }

    synchronized void block(Member me, long id) {
        Member m = existing(id);
        if (!me.blocked.add(id)) {
            throw new ApiError(ALREADY_EXISTS, "Member " + id + " is already blocked");
        }
        for (Friendship f : friendships.values()) {
            if (f.has(me) && f.has(m) && isActive(f)) {
                end(f, "deleted", null);
            }
        }
    }

    synchronized void unblock(Member me, long id) {
        if (!me.blocked.remove(id)) {
            throw new ApiError(NOT_EXISTS, "Member " + id + " is not blocked");
        }
    }

    synchronized void hide(Member me, long id) {
        existing(id);
        if (!me.hidden.add(id)) {
            throw new ApiError(ALREADY_EXISTS, "Member " + id + " is already hidden");
        }
    }

    synchronized void unhide(Member me, long id) {
        if (!me.hidden.remove(id)) {
            throw new ApiError(NOT_EXISTS, "Member " + id + " is not hidden");
        }
    }

    synchronized JSONObject listed(Member me, Set<Long> ids) {
        List<Member> found = new ArrayList<>();
        for (Long id : ids) {
            Member m = members.get(id);
            if (m != null && m.activated) {
                found.add(m);
            }
        }
        return membersReply(me, found, false);
    }

    boolean visible(Member me, Member m) {
        return m != me && m.activated && !cut(me, m);
    }

    boolean cut(Member a, Member b) {
        return a.blocked.contains(b.id) || b.blocked.contains(a.id);
    }

    long cheersCount(Member m) {
        long n = 0;
        for (Feed f : feeds.values()) {
            if (f.sender == m && !f.deleted) {
                n += f.count("cheer");
            }
        }
        return n;
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---------------------------------------------------------------- friendships

    /** Moves a friendship on with time: requests and temporary friendships last 24 hours. */
    void age(Friendship f) {
        long now = now();
        if (f.status.equals("requested") && now - f.updatedAt >= DAY) {
            f.status = "expired";
        } else if (f.status.equals("temporary") && now - f.activeAt >= DAY) {
            f.status = f.fromContinue && f.toContinue ? "friend" : "ended";
            f.updatedAt = now;
        }
    }

    boolean isActive(Friendship f) {
        age(f);
        return f.status.equals("requested") || f.status.equals("temporary") || f.status.equals("friend");
    }

    Friendship between(Member a, Member b) {
        for (Friendship f : friendships.values()) {
            if (f.has(a) && f.has(b) && isActive(f)) {
                return f;
            }
        }
        return null;
    }

    boolean isFriend(Member a, Member b) {
        Friendship f = between(a, b);
        return f != null && !f.status.equals("requested");
    }

    /** Ends a friendship; the other side (or both when by is null) hears of it in its summary. */
    void end(Friendship f, String status, Member by) {
        f.status = status;
        f.updatedAt = now();
        if (by != f.from) {
            suspend(f.from, f);
        }
        if (by != f.to) {
            suspend(f.to, f);
        }
    }

    void suspend(Member who, Friendship f) {
        List<JSONObject> list = suspended.get(who.id);
        if (list == null) {
            list = new ArrayList<>();
            suspended.put(who.id, list);
        }
        list.add(friendshipJson(f, who));
    }

    Friendship friendshipOf(Member me, long id) {
        Friendship f = friendships.get(id);
        if (f == null || !f.has(me)) {
            throw new ApiError(NOT_EXISTS, "Friendship with id " + id + " does not exist");
        }
        age(f);
        return f;
    }

    synchronized Friendship sendFriendRequest(Member me, long toId) {
        Member to = existing(toId);
        if (to == me) {
            throw new ApiError(INVALID_PARAM, "Can't send a friend request to yourself");
        }
        if (cut(me, to)) {
            throw new ApiError(INVALID_PARAM, "Member " + toId + " can't be reached");
        }
        Friendship f = between(me, to);
        if (f != null) {
            if (f.status.equals("requested") && f.to == me) {
                accept(f);
                return f;
            }
            if (f.status.equals("requested")) {
                throw new ApiError(ALREADY_EXISTS, "Friend request with id " + f.id + " has already been sent");
            }
            throw new ApiError(ALREADY_EXISTS, "Friendship with id " + f.id + " already exists");
        }
        f = new Friendship();
        f.id = nextId();
        f.from = me;
        f.to = to;
        f.updatedAt = now();
        friendships.put(f.id, f);
        return f;
    }

    synchronized JSONObject sendFriendRequests(Member me, List<String> ids) {
        if (ids.isEmpty()) {
            throw new ApiError(MISSING_PARAM, "Missing parameter ids");
        }
        JSONArray list = new JSONArray();
        for (String id : ids) {
            Friendship f;
            try {
                f = sendFriendRequest(me, parseId(id));
            } catch (ApiError e) {
                Member to = members.get(parseId(id));
                f = to == null ? null : between(me, to);
            }
            if (f != null) {
                list.add(friendshipJson(f, me));
            }
        }
        return ok().fluentPut("friendships", list);
    }

    void accept(Friendship f) {
        f.status = "temporary";
        f.activeAt = now();
        f.updatedAt = f.activeAt;
    }

    synchronized JSONObject answerFriendRequest(Member me, long id, boolean accept) {
        Friendship f = friendshipOf(me, id);
        if (f.status.equals("temporary") || f.status.equals("friend")) {
            return ok().fluentPut("friendship", friendshipJson(f, me));
        }
        if (f.to != me || !f.status.equals("requested")) {
            throw new ApiError(f.status.equals("expired") ? EXPIRED : NOT_EXISTS,
                    "Friend request with id " + id + " is " + f.status);
        }
        if (accept) {
            accept(f);
            return ok().fluentPut("friendship", friendshipJson(f, me));
        }
        end(f, "declined", me);
        return ok();
    }

    synchronized JSONObject answerFriendRequests(Member me, List<String> ids, boolean accept) {
        if (ids.isEmpty()) {
            throw new ApiError(MISSING_PARAM, "Missing parameter ids");
        }
        JSONArray list = new JSONArray();
        ApiError last = null;
        for (String id : ids) {
            try {
                JSONObject reply = answerFriendRequest(me, parseId(id), accept);
                if (reply.containsKey("friendship")) {
                    list.add(reply.get("friendship"));
                }
            } catch (ApiError e) {
                last = e;
            }
        }
        if (last != null && last.code == EXPIRED && list.isEmpty() && accept) {
            throw last;
        }
        return ok().fluentPut("friendships", list);
    }

    synchronized void deleteFriendship(Member me, long id) {
        Friendship f = friendshipOf(me, id);
        if (!isActive(f)) {
            throw new ApiError(f.status.equals("expired") || f.status.equals("ended") ? EXPIRED : NOT_EXISTS,
                    "Friendship with id " + id + " is " + f.status);
        }
        end(f, "deleted", me);
    }

    synchronized JSONObject setContinue(Member me, long id, boolean on) {
        Friendship f = friendshipOf(me, id);
        if (f.status.equals("temporary")) {
            if (f.from == me) {
                f.fromContinue = on;
            } else {
                f.toContinue = on;
            }
        } else if (!f.status.equals("friend")) {
            throw new ApiError(f.status.equals("ended") ? EXPIRED : NOT_EXISTS,
                    "Friendship with id " + id + " is " + f.status);
        }
        return friendshipJson(f, me);
    }

    synchronized JSONObject setContinues(Member me, List<String> ids, boolean on) {
        JSONArray list = new JSONArray();
        for (String id : ids) {
            list.add(setContinue(me, parseId(id), on));
        }
        return ok().fluentPut("friendships", list);
    }

    synchronized JSONObject permanent(Member me, List<String> ids) {
        JSONArray list = new JSONArray();
        for (String id : ids) {
            Friendship f = friendships.get(parseId(id));
            if (f != null && f.has(me)) {
                age(f);
                if (f.status.equals("friend")) {
                    list.add(friendshipJson(f, me));
                }
            }
        }
        return ok().fluentPut("friendships", list);
    }

    synchronized JSONObject friends(Member me, String cursor) {
        List<Friendship> list = new ArrayList<>();
        for (Friendship f : friendships.values()) {
            if (f.has(me) && isActive(f) && !f.status.equals("requested")) {
                list.add(f);
            }
        }
        return friendshipPage(me, list, cursor, "friendships");
    }

    synchronized JSONObject requestsToMe(Member me, String cursor) {
        List<Friendship> list = new ArrayList<>();
        for (Friendship f : friendships.values()) {
            if (f.to == me && isActive(f) && f.status.equals("requested")) {
                list.add(f);
            }
        }
        return friendshipPage(me, list, cursor, "friend_requests");
    }

    JSONObject friendshipPage(Member me, List<Friendship> list, String cursor, String key) {
        long after = cursorId(cursor, 0);
        JSONArray page = new JSONArray();
        long last = after;
        for (Friendship f : list) {
            if (f.id > after && page.size() < PAGE) {
                page.add(friendshipJson(f, me));
                last = f.id;
            }
        }
        return ok().fluentPut(key, page).fluentPut("cursor", cursorOut(cursor, last, page));
    }

    List<Friendship> friendshipsOf(Member me) {
        List<Friendship> list = new ArrayList<>();
        for (Friendship f : friendships.values()) {
            if (f.has(me) && isActive(f) && !f.status.equals("requested")) {
                list.add(f);
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- feeds

    synchronized Feed postFeed(Member me, String body, String picture, String category, String video,
            List<String> tagged) {
        if ((body == null || body.trim().isEmpty()) && (picture == null || picture.isEmpty())) {
            throw new ApiError(MISSING_PARAM, "Missing parameter body or picture_urls");
        }
        if (category != null && !category.equals("image") && !category.equals("video")) {
            throw new ApiError(INVALID_PARAM, "Invalid category " + category);
        }
        Feed f = new Feed();
        f.id = nextId();
        f.sender = me;
        f.body = body == null ? "" : body;
        f.category = category;
        f.picture = emptyToNull(picture);
        f.video = emptyToNull(video);
        f.latitude = me.latitude;
        f.longitude = me.longitude;
        f.createdAt = now();
        Matcher matcher = HASHTAG.matcher(f.body);
        while (matcher.find()) {
            f.hashtags.add(matcher.group(1));
        }
        for (String id : tagged) {
            Member m = members.get(parseId(id));
            if (m != null && m.activated && m != me && !f.tagged.contains(m.id)) {
                f.tagged.add(m.id);
            }
        }
        feeds.put(f.id, f);
        for (Long id : f.tagged) {
            notify(members.get(id), me, f, "feed_tag", f.id);
        }
        for (Friendship fr : friendshipsOf(me)) {
            Member friend = fr.other(me);
            if (friend.friendPostNotif && !f.tagged.contains(friend.id)) {
                notify(friend, me, f, "post", f.id);
            }
        }
        return f;
    }

    void notify(Member to, Member sender, Feed feed, String action, long eventId) {
        if (to == null || to == sender || cut(to, sender)) {
            return;
        }
        Notification n = new Notification();
        n.id = nextId();
        n.to = to;
        n.sender = sender;
        n.feed = feed;
        n.action = action;
        n.eventId = eventId;
        n.createdAt = now();
        notifications.put(n.id, n);
    }

    static boolean live(Feed f) {
        return !f.deleted && now() - f.createdAt < DAY;
    }

    Feed feedFor(long id) {
        Feed f = feeds.get(id);
        if (f == null || f.deleted) {
            throw new ApiError(NOT_EXISTS, "Vibe with id " + id + " does not exist");
        }
        if (!live(f)) {
            throw new ApiError(EXPIRED, "Vibe with id " + id + " has expired");
        }
        return f;
    }

    synchronized JSONObject getFeed(Member me, long id) {
        Feed f = feedFor(id);
        if (f.sender != me) {
            f.viewers.add(me.id);
        }
        return ok().fluentPut("feed", feedJson(f, me));
    }

    /**
     * The vibe stream. Filters: popular (most cheered first) or latest (newest first), local (near
     * the given or my stored place), female / male (the sender's gender). Vibes I cheered or passed
     * before the first page stay out; the cursor is "start time:offset".
     */
    synchronized JSONObject stream(Member me, List<String> filters, Double latitude, Double longitude, String cursor) {
        long start = now();
        int offset = 0;
        if (cursor != null && cursor.contains(":")) {
            try {
                start = Long.parseLong(cursor.substring(0, cursor.indexOf(':')));
                offset = Integer.parseInt(cursor.substring(cursor.indexOf(':') + 1));
            } catch (NumberFormatException e) {
                throw new ApiError(INVALID_PARAM, "Invalid cursor " + cursor);
            }
        }
        if (latitude == null || longitude == null || (latitude == 0 && longitude == 0)) {
            latitude = me.latitude;
            longitude = me.longitude;
        }
        boolean female = filters.contains("female");
        boolean male = filters.contains("male");
        boolean local = filters.contains("local");
        List<Feed> list = new ArrayList<>();
        for (Feed f : feeds.values()) {
            if (!live(f) || me.hidden.contains(f.sender.id) || cut(me, f.sender)) {
                continue;
            }
            Long given = f.attitudeTimes.get(me.id);
            if (given != null && given < start) {
                continue;
            }
            if (female != male && !f.sender.gender.equals(female ? "female" : "male")) {
                continue;
            }
            if (local && (latitude == null || f.latitude == null
                    || km(latitude, longitude, f.latitude, f.longitude) > LOCAL_KM)) {
                continue;
            }
            list.add(f);
        }
        final boolean popular = filters.contains("popular");
        Collections.sort(list, new Comparator<Feed>() {
            @Override
            public int compare(Feed a, Feed b) {
                int c = popular ? Integer.compare(b.count("cheer"), a.count("cheer")) : 0;
                return c != 0 ? c : Long.compare(b.id, a.id);
            }
        });
        JSONArray page = new JSONArray();
        for (int i = offset; i < list.size() && page.size() < PAGE; i++) {
            page.add(feedJson(list.get(i), me));
        }
        return ok().fluentPut("feeds", page).fluentPut("cursor", start + ":" + (offset + page.size()));
    }

    synchronized JSONObject myFeeds(Member me) {
        JSONArray list = new JSONArray();
        for (Feed f : feeds.values()) {
            if (f.sender == me && live(f)) {
                list.add(0, feedJson(f, me));
            }
        }
        return ok().fluentPut("feeds", list);
    }

    synchronized JSONObject memberFeeds(Member me, long id, String cursor) {
        Member m = existing(id);
        List<Feed> list = new ArrayList<>();
        if (!cut(me, m)) {
            for (Feed f : feeds.values()) {
                if (f.sender == m && live(f)) {
                    list.add(f);
                }
            }
        }
        return feedPage(me, list, cursor, PAGE);
    }

    synchronized JSONObject hashtagFeeds(Member me, String tag, String cursor, String count) {
        tag = require(tag, "hashtag").replaceFirst("^#", "");
        int size = PAGE;
        if (count != null && !count.isEmpty()) {
            try {
                size = Math.max(1, Integer.parseInt(count));
            } catch (NumberFormatException e) {
                throw new ApiError(INVALID_PARAM, "Invalid count " + count);
            }
        }
        List<Feed> list = new ArrayList<>();
        for (Feed f : feeds.values()) {
            if (live(f) && hasTag(f, tag) && !me.hidden.contains(f.sender.id) && !cut(me, f.sender)) {
                list.add(f);
            }
        }
        return feedPage(me, list, cursor, size);
    }

    static boolean hasTag(Feed f, String tag) {
        for (String t : f.hashtags) {
            if (t.equalsIgnoreCase(tag)) {
                return true;
            }
        }
        return false;
    }

    /** Newest first; the cursor is the id of the last vibe given. */
    JSONObject feedPage(Member me, List<Feed> list, String cursor, int size) {
        long before = cursorId(cursor, Long.MAX_VALUE);
        JSONArray page = new JSONArray();
        long last = before;
        for (int i = list.size() - 1; i >= 0 && page.size() < size; i--) {
            Feed f = list.get(i);
            if (f.id < before) {
                page.add(feedJson(f, me));
                last = f.id;
            }
        }
        return ok().fluentPut("feeds", page).fluentPut("cursor", cursorOut(cursor, last, page));
    }

    synchronized void deleteFeed(Member me, long id) {
        Feed f = feeds.get(id);
        if (f == null || f.deleted) {
            throw new ApiError(NOT_EXISTS, "Vibe with id " + id + " does not exist");
        }
        if (f.sender != me) {
            throw new ApiError(INVALID_PARAM, "Vibe with id " + id + " is not yours");
        }
        f.deleted = true;
        Iterator<Notification> it = notifications.values().iterator();
        while (it.hasNext()) {
            if (it.next().feed == f) {
                it.remove();
            }
        }
    }

    synchronized void reportFeed(Member me, long id) {
        Feed f = feeds.get(id);
        if (f == null || f.deleted) {
            throw new ApiError(NOT_EXISTS, "Vibe with id " + id + " does not exist");
        }
        if (!f.reporters.add(me.id)) {
            throw new ApiError(ALREADY_EXISTS, "Vibe with id " + id + " is already reported");
        }
    }

    synchronized void giveAttitude(Member me, long id, String attitude) {
        if (!"cheer".equals(attitude) && !"pass".equals(attitude)) {
            throw new ApiError(INVALID_PARAM, "Invalid attitude " + attitude);
        }
        Feed f = feedFor(id);
        if (f.sender == me) {
            throw new ApiError(INVALID_PARAM, "Can't give an attitude to your own vibe");
        }
        if (f.attitudes.containsKey(me.id)) {
            throw new ApiError(ALREADY_EXISTS, "Attitude on vibe " + id + " already exists");
        }
        f.attitudes.put(me.id, attitude);
        f.attitudeTimes.put(me.id, now());
        f.viewers.add(me.id);
    }

    synchronized JSONObject cheers(Member me, long id) {
        Feed f = feedFor(id);
        JSONArray list = new JSONArray();
        for (Map.Entry<Long, String> e : f.attitudes.entrySet()) {
            Member m = members.get(e.getKey());
            if (m != null && e.getValue().equals("cheer")) {
                list.add(new JSONObject(true).fluentPut("sender", memberJson(m, me, false)));
            }
        }
        return ok().fluentPut("attitudes", list);
    }

    synchronized Comment postComment(Member me, long feedId, String body, List<String> tagged) {
        Feed f = feedFor(feedId);
        Comment c = new Comment();
        c.id = nextId();
        c.sender = me;
        c.body = require(body, "body");
        c.createdAt = now();
        for (String id : tagged) {
            Member m = members.get(parseId(id));
            if (m != null && m.activated && m != me && !c.tagged.contains(m.id)) {
                c.tagged.add(m.id);
            }
        }
        f.comments.add(c);
        if (f.sender.commentedNotif && !c.tagged.contains(f.sender.id)) {
            notify(f.sender, me, f, "comment", c.id);
        }
        for (Long id : c.tagged) {
            notify(members.get(id), me, f, "comment_tag", c.id);
        }
        return c;
    }

    synchronized void deleteComment(Member me, long feedId, long commentId) {
        Feed f = feedFor(feedId);
        for (Comment c : f.comments) {
            if (c.id == commentId) {
                if (c.sender != me && f.sender != me) {
                    throw new ApiError(INVALID_PARAM, "Comment with id " + commentId + " is not yours");
                }
                f.comments.remove(c);
                Iterator<Notification> it = notifications.values().iterator();
                while (it.hasNext()) {
                    Notification n = it.next();
                    if (n.feed == f && n.eventId == commentId) {
                        it.remove();
                    }
                }
                return;
            }
        }
        throw new ApiError(NOT_EXISTS, "Comment with id " + commentId + " does not exist");
    }

    /** Newest first; the cursor is the id of the last comment given. */
    synchronized JSONObject comments(Member me, long feedId, String cursor) {
        Feed f = feedFor(feedId);
        long before = cursorId(cursor, Long.MAX_VALUE);
        JSONArray page = new JSONArray();
        long last = before;
        for (int i = f.comments.size() - 1; i >= 0 && page.size() < PAGE; i--) {
            Comment c = f.comments.get(i);
            if (c.id < before) {
                JSONObject o = new JSONObject(true);
                o.put("id", c.id);
                o.put("created_at", c.createdAt);
                o.put("body", c.body);
                o.put("tagged_members", membersJson(c.tagged, me));
                o.put("sender", memberJson(c.sender, me, false));
                page.add(o);
                last = c.id;
            }
        }
        return ok().fluentPut("comments", page).fluentPut("comments_count", f.comments.size())
                .fluentPut("cursor", cursorOut(cursor, last, page));
    }

    /** Hashtags of the live vibes (trending: most used first) or of all vibes (recommended: latest used first). */
    synchronized JSONObject hashtags(String category) {
        final boolean trending = !"recommended".equals(category);
        final Map<String, Integer> counts = new LinkedHashMap<>();
        final Map<String, Long> lastUse = new HashMap<>();
        Map<String, String> spelling = new HashMap<>();
        for (Feed f : feeds.values()) {
            if (f.deleted || (trending && !live(f))) {
                continue;
            }
            for (String t : f.hashtags) {
                String key = t.toLowerCase(Locale.ROOT);
                Integer n = counts.get(key);
                counts.put(key, n == null ? 1 : n + 1);
                lastUse.put(key, f.id);
                if (!spelling.containsKey(key)) {
                    spelling.put(key, t);
                }
            }
        }
        List<String> keys = new ArrayList<>(counts.keySet());
        Collections.sort(keys, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                int c = trending ? Integer.compare(counts.get(b), counts.get(a)) : 0;
                return c != 0 ? c : Long.compare(lastUse.get(b), lastUse.get(a));
            }
        });
        JSONArray list = new JSONArray();
        for (String key : keys.subList(0, Math.min(PAGE, keys.size()))) {
            list.add(new JSONObject(true).fluentPut("text", "#" + spelling.get(key)).fluentPut("count", counts.get(key)));
        }
        return ok().fluentPut("hashtags", list);
    }

    // ---------------------------------------------------------------- notifications and summary

    /** Newest first; the cursor is the id of the last notification given. */
    synchronized JSONObject notifications(Member me, String cursor) {
        long before = cursorId(cursor, Long.MAX_VALUE);
        List<Notification> mine = new ArrayList<>();
        for (Notification n : notifications.values()) {
            if (n.to == me && n.id < before && !n.feed.deleted) {
                mine.add(n);
            }
        }
        JSONArray page = new JSONArray();
        long last = before;
        for (int i = mine.size() - 1; i >= 0 && page.size() < PAGE; i--) {
            Notification n = mine.get(i);
            JSONObject o = new JSONObject(true);
            o.put("id", n.id);
            o.put("created_at", n.createdAt);
            o.put("event_id", n.eventId);
            o.put("status", n.read ? "read" : "unread");
            o.put("action", n.action);
            o.put("sender", memberJson(n.sender, me, false));
            JSONArray pictures = new JSONArray();
            if (n.feed.picture != null) {
                pictures.add(n.feed.picture);
            }
            o.put("feed", new JSONObject(true).fluentPut("id", n.feed.id).fluentPut("created_at", n.feed.createdAt)
                    .fluentPut("picture_urls", pictures));
            page.add(o);
            last = n.id;
        }
        return ok().fluentPut("feed_notifications", page).fluentPut("cursor", cursorOut(cursor, last, page));
    }

    synchronized void readNotifications(Member me, List<String> ids) {
        for (String id : ids) {
            Notification n = notifications.get(parseId(id));
            if (n != null && n.to == me) {
                n.read = true;
            }
        }
    }

    synchronized void readNotification(Member me, long id) {
        Notification n = notifications.get(id);
        if (n == null || n.to != me) {
            throw new ApiError(NOT_EXISTS, "Notification with id " + id + " does not exist");
        }
        n.read = true;
        if (!n.feed.deleted && n.feed.sender != me) {
            n.feed.viewers.add(me.id);
        }
    }

    synchronized JSONObject summary(Member me, String appVersion, String downloadLink) {
        int chatsCount = 0;
        for (Chat c : chats.values()) {
            if (c.to == me) {
                chatsCount++;
            }
        }
        int requests = 0;
        JSONArray confirmed = new JSONArray();
        for (Friendship f : friendships.values()) {
            if (f.has(me) && isActive(f)) {
                if (f.to == me && f.status.equals("requested")) {
                    requests++;
                } else if (f.from == me && f.status.equals("temporary")) {
                    confirmed.add(friendshipJson(f, me));
                }
            }
        }
        int unread = 0;
        for (Notification n : notifications.values()) {
            if (n.to == me && !n.read && live(n.feed)) {
                unread++;
            }
        }
        int contactsJoined = 0;
        for (Member m : members.values()) {
            if (visible(me, m) && m.phone != null && me.contactPhones.contains(m.phone) && !me.contactsJoined.contains(m.id)) {
                contactsJoined++;
            }
        }
        List<JSONObject> gone = suspended.remove(me.id);
        String version = appVersion == null ? "" : appVersion.replaceAll("^[^0-9]*", "");
        if (!version.matches("\\d+\\.\\d+\\.\\d+")) {
            version = "0.0.0";
        }
        JSONObject versionInfo = new JSONObject(true);
        versionInfo.put("message", publishedVersion == null ? "" : publishedMessage);
        versionInfo.put("latest_version_link", downloadLink);
        versionInfo.put("latest_version", publishedVersion == null ? version : publishedVersion);
        versionInfo.put("is_critical", publishedVersion != null && publishedCritical);
        JSONObject o = ok();
        o.put("chats_count", chatsCount);
        o.put("friendship_notifications_count", requests);
        o.put("feed_notifications_count", unread);
        o.put("contact_joined_notification_count", contactsJoined);
        o.put("confirmed_temporary_friendships", confirmed);
        o.put("suspended_friendships", gone == null ? new JSONArray() : new JSONArray(new ArrayList<Object>(gone)));
        o.put("app_version_info", versionInfo);
        return o;
    }

    // ---------------------------------------------------------------- chats and groups

    synchronized void sendChat(Member me, String category, String content, String description, List<String> ids) {
        if (!"text".equals(category) && !"image".equals(category) && !"audio".equals(category)
                && !"video".equals(category)) {
            throw new ApiError(INVALID_PARAM, "Invalid category " + category);
        }
        require(content, "content");
        if (ids.isEmpty()) {
            throw new ApiError(MISSING_PARAM, "Missing parameter ids");
        }
        for (String id : ids) {
            Member to = existing(parseId(id));
            if (cut(me, to)) {
                continue;
            }
            Chat c = new Chat();
            c.id = nextId();
            c.sender = me;
            c.to = to;
            c.category = category;
            c.content = content;
            c.description = description == null ? "" : description;
            c.createdAt = now();
            chats.put(c.id, c);
        }
    }

    /** Oldest first; the cursor is the id of the last chat given. */
    synchronized JSONObject chats(Member me, String cursor) {
        long after = cursorId(cursor, 0);
        JSONArray page = new JSONArray();
        long last = after;
        for (Chat c : chats.values()) {
            if (c.to == me && c.id > after && page.size() < PAGE) {
                JSONObject o = new JSONObject(true);
                o.put("id", c.id);
                o.put("sender", memberJson(c.sender, me, false));
                o.put("created_at", c.createdAt);
                o.put("category", c.category);
                o.put("content", c.content);
                o.put("description", c.description);
                page.add(o);
                last = c.id;
            }
        }
        return ok().fluentPut("chats", page).fluentPut("cursor", cursorOut(cursor, last, page));
    }

    synchronized void clearChats(Member me, List<String> ids) {
        for (String id : ids) {
            Chat c = chats.get(parseId(id));
            if (c != null && c.to == me) {
                chats.remove(c.id);
            }
        }
    }

    synchronized void cheerChat(Member me, String messageId, String sender, String level) {
        require(messageId, "message_id");
        existing(parseId(require(sender, "sender")));
        chatCheers.add(new JSONObject(true).fluentPut("member", me.id).fluentPut("message_id", messageId)
                .fluentPut("sender", sender).fluentPut("level", level));
    }

    /** Creates or updates a chat group; the app's and the chat relay's groups are the same. */
    synchronized Group saveGroup(String id, String name, String description, String owner, List<String> memberIds) {
        if (id == null || id.isEmpty()) {
            id = Long.toString(nextId());
        }
        Group g = groups.get(id);
        if (g == null) {
            g = new Group();
            g.id = id;
            groups.put(id, g);
        }
        if (name != null) {
            g.name = name;
        }
        if (description != null) {
            g.description = description;
        }
        if (owner != null && !owner.isEmpty()) {
            g.owner = owner;
        }
        if (!memberIds.isEmpty()) {
            g.members = new ArrayList<>(new LinkedHashSet<>(memberIds));
        }
        if (g.owner != null && !g.members.contains(g.owner)) {
            g.members.add(0, g.owner);
        }
        if (g.avatar == null && g.owner != null) {
            Member o = members.get(parseIdOrZero(g.owner));
            g.avatar = o == null ? null : o.avatarUrl;
        }
        return g;
    }

    synchronized Group group(String id) {
        Group g = groups.get(id);
        if (g == null) {
            throw new ApiError(NOT_EXISTS, "Group " + id + " does not exist");
        }
        return g;
    }

    synchronized JSONObject groupAvatar(Member me, String id) {
        Group g = group(id);
        String avatar = g.avatar;
        if (avatar == null || avatar.isEmpty()) {
            Member o = members.get(parseIdOrZero(g.owner));
            avatar = o != null && o.avatarUrl != null ? o.avatarUrl : me.avatarUrl;
        }
        return ok().fluentPut("avatar", avatar).fluentPut("name", g.name);
    }

    synchronized void changeGroup(Member me, String id, String name, String avatar) {
        Group g = group(id);
        if (!g.members.contains(Long.toString(me.id))) {
            throw new ApiError(INVALID_PARAM, "Not a member of group " + id);
        }
        if (name != null && !name.isEmpty()) {
            g.name = name;
        }
        if (avatar != null && !avatar.isEmpty()) {
            g.avatar = avatar;
        }
    }

    static JSONObject groupJson(Group g) {
        JSONObject o = new JSONObject(true);
        o.put("id", g.id);
        o.put("name", g.name);
        o.put("description", g.description);
        o.put("owner", g.owner);
        o.put("members", new JSONArray(new ArrayList<Object>(g.members)));
        return o;
    }

    synchronized boolean chatLogin(String user, String password) {
        Member m = members.get(parseIdOrZero(user));
        return m != null && m.huanxinPassword != null && m.huanxinPassword.equals(password);
    }

    synchronized void relayMessage(String from, List<String> recipients, String message) {
        require(from, "from");
        require(message, "message");
        try {
            JSON.parseObject(message);
        } catch (RuntimeException e) {
            throw new ApiError(INVALID_PARAM, "Invalid message");
        }
        for (String to : recipients) {
            List<String> queue = chatQueues.get(to);
            if (queue == null) {
                queue = new ArrayList<>();
                chatQueues.put(to, queue);
            }
            queue.add(message);
        }
    }

    synchronized List<String> takeMessages(String user) {
        List<String> queue = chatQueues.remove(require(user, "user"));
        return queue == null ? new ArrayList<String>() : queue;
    }

    // ---------------------------------------------------------------- uploads

    /** A Qiniu-style upload token: accessKey:signature:urlsafe-base64 of the put policy. */
    synchronized String uploadToken(String bucket) {
        String policy = new JSONObject(true).fluentPut("scope", bucket).fluentPut("deadline", now() + DAY).toJSONString();
        // The middle part is random hex, not Qiniu's signature (the URL-safe Base64 of an
        // HMAC-SHA1 of the encoded policy under the secret key), and the access key is the fixed
        // word "backend". A token is therefore recognised only by being in uploadTokens, and
        // bucketOfToken does not check the policy's deadline.
        String token = "backend:" + randomHex(10) + ":"
                + java.util.Base64.getUrlEncoder().encodeToString(policy.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        uploadTokens.add(token);
        return token;
    }

    /** The bucket an upload token was issued for, or null for a token this server did not issue. */
    synchronized String bucketOfToken(String token) {
        if (token == null || !uploadTokens.contains(token)) {
            return null;
        }
        String policy = new String(java.util.Base64.getUrlDecoder().decode(token.substring(token.lastIndexOf(':') + 1)),
                java.nio.charset.StandardCharsets.UTF_8);
        return JSON.parseObject(policy).getString("scope");
    }

    public synchronized void putFile(String bucket, String key, byte[] bytes) {
        files.put(bucket + "/" + key, bytes);
    }

    public synchronized byte[] file(String bucket, String key) {
        return files.get(bucket + "/" + key);
    }

    /** The uploaded GIFs whose key holds the query (all of them for an empty one), newest first. */
    synchronized JSONObject searchGifs(String query, String address) {
        String q = query == null ? "" : query.toLowerCase(Locale.ROOT);
        JSONArray gifs = new JSONArray();
        for (Map.Entry<String, byte[]> e : files.entrySet()) {
            byte[] b = e.getValue();
            boolean gif = b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F';
            if (gif && e.getKey().toLowerCase(Locale.ROOT).contains(q)) {
                String url = address + "/media/" + e.getKey();
                gifs.add(0, new JSONObject(true).fluentPut("gif", new JSONObject(true).fluentPut("url", url).fluentPut("preview", url)));
            }
        }
        return ok().fluentPut("gifs", gifs);
    }

    // ---------------------------------------------------------------- JSON shapes

    JSONObject memberJson(Member m, Member viewer, boolean withPhone) {
        JSONObject o = new JSONObject(true);
        o.put("id", m.id);
        o.put("user_name", m.userName);
        o.put("avatar_url", m.avatarUrl);
        o.put("background_url", m.backgroundUrl);
        o.put("gender", m.gender);
        boolean shareDistance = "distance".equals(m.locationShare);
        o.put("latitude", m.latitude);
        o.put("longitude", m.longitude);
        o.put("location_share_setting", shareDistance ? "distance" : "city");
        o.put("cheers_count", cheersCount(m));
        o.put("is_official", false);
        o.put("is_celebrity", false);
        o.put("is_admin", false);
        String alias = viewer == null ? null : viewer.aliases.get(m.id);
        o.put("alias", alias == null ? "" : alias);
        if (withPhone || viewer == m) {
            o.put("phone_number", m.phone);
        }
        return o;
    }

    /** The signed-in member: Member plus token, huanxin_password and the notification flags. */
    JSONObject meJson(Member m) {
        JSONObject o = memberJson(m, m, true);
        o.put("token", m.token);
        o.put("huanxin_password", m.huanxinPassword);
        o.put("cheered_post_notifications_enabled", m.cheeredNotif);
        o.put("commented_post_notifications_enabled", m.commentedNotif);
        o.put("friend_post_notifications_enabled", m.friendPostNotif);
        return o;
    }

    /** The Me shape with the token of the current request, so the stored account keeps working. */
    JSONObject meJson(Member m, String token) {
        JSONObject o = meJson(m);
        o.put("token", token);
        return o;
    }

    JSONArray membersJson(List<Long> ids, Member viewer) {
        JSONArray list = new JSONArray();
        for (Long id : ids) {
            Member m = members.get(id);
            if (m != null) {
                list.add(memberJson(m, viewer, false));
            }
        }
        return list;
    }

    JSONObject membersReply(Member viewer, List<Member> list, boolean withPhone) {
        JSONArray array = new JSONArray();
        for (Member m : list) {
            array.add(memberJson(m, viewer, withPhone));
        }
        return ok().fluentPut("members", array);
    }

    JSONObject friendshipJson(Friendship f, Member viewer) {
        JSONObject o = new JSONObject(true);
        o.put("id", f.id);
        o.put("status", f.status);
        o.put("member", memberJson(f.other(viewer), viewer, false));
        o.put("continue_enabled", f.from == viewer ? f.fromContinue : f.toContinue);
        o.put("active_at", f.activeAt);
        o.put("updated_at", f.updatedAt);
        return o;
    }

    String webUrlBase = "";

    /** A newer version the operator published (null: the caller's own version is the latest). */
    String publishedVersion;
    boolean publishedCritical;
    String publishedMessage = "";

    JSONObject feedJson(Feed f, Member viewer) {
        JSONObject o = new JSONObject(true);
        o.put("id", f.id);
        o.put("created_at", f.createdAt);
        o.put("body", f.body);
        o.put("category", f.category);
        JSONArray pictures = new JSONArray();
        if (f.picture != null) {
            pictures.add(f.picture);
        }
        o.put("picture_urls", pictures);
        JSONArray videos = new JSONArray();
        if (f.video != null) {
            videos.add(f.video);
        }
        o.put("video_urls", videos);
        o.put("web_url", webUrlBase + "/v/" + f.id);
        o.put("latitude", f.latitude);
        o.put("longitude", f.longitude);
        o.put("cheers_count", f.count("cheer"));
        o.put("passes_count", f.count("pass"));
        o.put("comments_count", f.comments.size());
        o.put("views_count", f.viewers.size());
        o.put("attitude", viewer == null ? null : f.attitudes.get(viewer.id));
        o.put("member", memberJson(f.sender, viewer, false));
        o.put("tagged_members", membersJson(f.tagged, viewer));
        return o;
    }

    // ---------------------------------------------------------------- helpers

    static String emptyToNull(String s) {
        return s == null || s.isEmpty() || s.equals("null") ? null : s;
    }

    static long parseId(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            throw new ApiError(INVALID_PARAM, "Invalid id " + s);
        }
    }

    static long parseIdOrZero(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static long cursorId(String cursor, long none) {
        if (cursor == null || cursor.isEmpty()) {
            return none;
        }
        return parseId(cursor);
    }

    /** The cursor for the next page: the last id given, or the one received when the page is empty. */
    static String cursorOut(String cursor, long last, JSONArray page) {
        return page.isEmpty() ? (cursor == null ? "" : cursor) : Long.toString(last);
    }
}
