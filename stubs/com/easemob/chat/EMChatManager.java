// Stand-in for the chat SDK's (com.easemob) EMChatManager: log-in, the conversations kept on the
// device (one JSON file per conversation under files/easemob/<user>/), sending through the chat
// relay, and, while logged in, a poll of the relay every few seconds whose messages and acks are
// stored and handed to the registered EMEventListeners on the main looper.
package com.easemob.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.exceptions.EaseMobException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {

    private static final String TAG = "EMChatManager";
    /**
     * New messages and acks arrive only when the relay is asked, every 3000 ms, so one can show up
     * about three seconds late; the Easemob SDK is told of them over its own open connection
     * instead.
     */
    private static final long POLL_INTERVAL_MS = 3000;
    private static final String CONVERSATION_PREFIX = "c_";
    private static final String FILE_SUFFIX = ".json";

    private static EMChatManager instance;

    private final Hashtable<String, EMConversation> conversations = new Hashtable<String, EMConversation>();
    /** The conversations read from the store since log-in. */
    private final Set<String> loadedFromStore = Collections.synchronizedSet(new HashSet<String>());
    private final EMChatOptions chatOptions = new EMChatOptions();
    private final List<EMEventListener> listeners = new CopyOnWriteArrayList<EMEventListener>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object storeLock = new Object();

    private Context context;
    private String gcmProjectNumber;
    private volatile String currentUser;
    private volatile boolean loggedIn;
    private volatile boolean connected;
    /** Raised on every log-in and log-out, so a poll of an earlier session stops. */
    private volatile int session;

    private EMChatManager() {
    }

    public static synchronized EMChatManager getInstance() {
        if (instance == null) {
            instance = new EMChatManager();
        }
        return instance;
    }

    /**
     * A new start of the app: nobody is logged in yet.
     */
    void init(Context context) {
        synchronized (this) {
            if (this.context != null) {
                session++;
                loggedIn = false;
                connected = false;
                currentUser = null;
                unloadStore();
            }
            this.context = context.getApplicationContext();
        }
    }

    /**
     * Kept for push set-up; this stand-in has no push channel, the poll brings the messages.
     */
    public void setGCMProjectNumber(String number) {
        gcmProjectNumber = number;
    }

    public String getCurrentUser() {
        return currentUser;
    }

    /**
     * Logged in and the last exchange with the relay went through.
     */
    public boolean isConnected() {
        return loggedIn && connected;
    }

    boolean isLoggedIn() {
        return loggedIn;
    }

    public EMChatOptions getChatOptions() {
        return chatOptions;
    }

    public void registerEventListener(EMEventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    // ---------------------------------------------------------------- log-in

    /**
     * The user's stored conversations and groups are loaded at once; the relay then checks the
     * password on a background thread, and the callback hears the result there. Once logged in,
     * the relay is polled until logout.
     */
    public void login(final String username, final String password, final EMCallBack callback) {
        final int mySession;
        synchronized (this) {
            if (!username.equals(currentUser)) {
                boolean switchingUser = currentUser != null;
                loggedIn = false;
                currentUser = username;
                loadStore(switchingUser);
            }
            mySession = ++session;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    EMRelay.login(username, password);
                } catch (EaseMobException e) {
                    synchronized (EMChatManager.this) {
                        if (session == mySession) {
                            currentUser = null;
                            unloadStore();
                        }
                    }
                    if (callback != null) {
                        callback.onError(e.getErrorCode(), e.getMessage());
                    }
                    return;
                } catch (IOException e) {
                    connected = false;
                    if (callback != null) {
                        callback.onError(EMRelay.ERROR_NETWORK, e.getMessage());
                    }
                    return;
                }
                synchronized (EMChatManager.this) {
                    if (session != mySession) {
                        return;
                    }
                    loggedIn = true;
                    connected = true;
                }
                startPolling(username, mySession);
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        }, "EMChatManager-login").start();
    }

    /**
     * Stops the poll and forgets the user; what is stored stays on the device for the next log-in.
     */
    public void logout(EMCallBack callback) {
        synchronized (this) {
            session++;
            loggedIn = false;
            connected = false;
            currentUser = null;
            unloadStore();
        }
        if (callback != null) {
            callback.onSuccess();
        }
    }

    private void startPolling(final String user, final int mySession) {
        Thread poll = new Thread(new Runnable() {
            @Override
            public void run() {
                while (session == mySession) {
                    try {
                        JSONArray received = EMRelay.fetchMessages(user);
                        connected = true;
                        if (received.length() > 0) {
                            prepareIncoming(received);
                            deliverOnMainLooper(received, mySession);
                        }
                    } catch (IOException e) {
                        connected = false;
                    } catch (EaseMobException e) {
                        connected = false;
                        Log.e(TAG, "poll: " + e.getMessage());
                    }
                    try {
                        Thread.sleep(POLL_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "EMChatManager-poll");
        poll.setDaemon(true);
        poll.start();
    }

    // ---------------------------------------------------------------- conversations

    /**
     * The conversation with username (a member, or a group by its id), made empty when there is
     * none yet.
     */
    public EMConversation getConversation(String username) {
        synchronized (conversations) {
            EMConversation conversation = conversations.get(username);
            if (conversation == null) {
                boolean group = EMGroupManager.getInstance().getGroup(username) != null;
                conversation = new EMConversation(username, group ? EMConversation.EMConversationType.GroupChat
                        : EMConversation.EMConversationType.Chat);
                conversations.put(username, conversation);
            }
            return conversation;
        }
    }

    /**
     * The live table of conversations by user name; lock it while going through it.
     */
    public Hashtable<String, EMConversation> getAllConversations() {
        return conversations;
    }

    /**
     * Loads the stored conversations that were not read yet.
     */
    public void loadAllConversations() {
        File dir = userDir();
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (!name.startsWith(CONVERSATION_PREFIX) || !name.endsWith(FILE_SUFFIX)) {
                continue;
            }
            String userName;
            try {
                userName = URLDecoder.decode(name.substring(CONVERSATION_PREFIX.length(), name.length() - FILE_SUFFIX.length()), "UTF-8");
            } catch (IOException e) {
                continue;
            }
            if (!loadedFromStore.add(userName)) {
                continue;
            }
            EMConversation stored = readConversation(file, userName);
            if (stored == null) {
                continue;
            }
            synchronized (conversations) {
                // A conversation opened before log-in takes the stored messages in.
                EMConversation open = conversations.get(userName);
                if (open == null) {
                    conversations.put(userName, stored);
                } else {
                    open.takeStored(stored);
                }
            }
        }
    }

    public boolean deleteConversation(String username, boolean isGroup, boolean deleteMessages) {
        EMConversation conversation = conversations.remove(username);
        loadedFromStore.remove(username);
        if (deleteMessages) {
            File file = conversationFile(username);
            if (file != null) {
                synchronized (storeLock) {
                    file.delete();
                }
            }
        }
        return conversation != null;
    }

    /**
     * Removes every message of the conversation, which stays.
     */
    public boolean clearConversation(String username) {
        EMConversation conversation = conversations.get(username);
        if (conversation == null) {
            return false;
        }
        conversation.clear();
        saveConversation(conversation);
        return true;
    }

    /**
     * The stored message with msgId, from any conversation.
     */
    public EMMessage getMessage(String msgId) {
        List<EMConversation> all;
        synchronized (conversations) {
            all = new ArrayList<EMConversation>(conversations.values());
        }
        for (EMConversation conversation : all) {
            EMMessage message = conversation.findStored(msgId);
            if (message != null) {
                return message;
            }
        }
        return null;
    }

    /**
     * Stores the message in its conversation without sending it.
     */
    public void saveMessage(EMMessage message) {
        conversationOf(message).addMessage(message);
    }

    /**
     * Stores the message's present state (attributes, flags); false when it is not stored.
     */
    public boolean updateMessageBody(EMMessage message) {
        EMConversation conversation = conversations.get(conversationKey(message));
        EMMessage stored = conversation == null ? null : conversation.findStored(message.getMsgId());
        if (stored == null) {
            stored = getMessage(message.getMsgId());
            if (stored == null) {
                return false;
            }
            conversation = conversations.get(conversationKey(stored));
        }
        stored.copyStateFrom(message);
        return conversation != null && saveConversation(conversation);
    }

    // ---------------------------------------------------------------- sending

    /**
     * Adds the message to its conversation (once) and hands it to the relay for its receiver, or
     * for every other member of its group. The callback and the message's status callback hear
     * the result on the main looper.
     */
    public void sendMessage(final EMMessage message, final EMCallBack callback) {
        final String me = currentUser;
        message.direct = EMMessage.Direct.SEND;
        if (message.getFrom() == null) {
            message.setFrom(me);
        }
        message.status = EMMessage.Status.INPROGRESS;
        final EMConversation conversation = conversationOf(message);
        conversation.addMessage(message);
        final JSONObject json = message.toJson(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                int error = 0;
                String reason = null;
                try {
                    if (!loggedIn || me == null) {
                        throw new EaseMobException(EMRelay.ERROR_NOT_LOGGED_IN, "not logged in");
                    }
                    EMRelay.postMessage(me, recipientsOf(message, me), json);
                    connected = true;
                } catch (EaseMobException e) {
                    error = e.getErrorCode();
                    reason = e.getMessage();
                } catch (IOException e) {
                    connected = false;
                    error = EMRelay.ERROR_NETWORK;
                    reason = e.getMessage();
                }
                final int finalError = error;
                final String finalReason = reason;
                // Here both callbacks run on the main looper, whereas the Easemob SDK calls a send
                // callback on a worker thread of its own.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        message.status = finalError == 0 ? EMMessage.Status.SUCCESS : EMMessage.Status.FAIL;
                        message.setError(finalError);
                        saveConversation(conversation);
                        EMCallBack statusCallback = message.getMessageStatusCallback();
                        if (finalError == 0) {
                            if (callback != null) {
                                callback.onSuccess();
                            }
                            if (statusCallback != null) {
                                statusCallback.onSuccess();
                            }
                        } else {
                            if (callback != null) {
                                callback.onError(finalError, finalReason);
                            }
                            if (statusCallback != null) {
                                statusCallback.onError(finalError, finalReason);
                            }
                        }
                    }
                });
            }
        }, "EMChatManager-send").start();
    }

    /**
     * Marks the received message read here and tells its sender, whose copy becomes acked.
     */
    public void ackMessageRead(final String from, final String msgId) throws EaseMobException {
        final String me = currentUser;
        if (!loggedIn || me == null) {
            throw new EaseMobException(EMRelay.ERROR_NOT_LOGGED_IN, "not logged in");
        }
        EMMessage message = getMessage(msgId);
        if (message != null && !message.isAcked) {
            message.isAcked = true;
            updateMessageBody(message);
        }
        final JSONObject ack = new JSONObject();
        try {
            ack.put("ack", "read");
            ack.put("msgId", msgId);
            ack.put("from", me);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        relayInBackground(me, Collections.singletonList(from), ack);
    }

    // ---------------------------------------------------------------- used by EMGroupManager

    void relayInBackground(final String from, final List<String> recipients, final JSONObject json) {
        if (recipients.isEmpty()) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    EMRelay.postMessage(from, recipients, json);
                } catch (Exception e) {
                    Log.e(TAG, "relay: " + e.getMessage());
                }
            }
        }, "EMChatManager-relay").start();
    }

    void runOnMainLooper(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * The signed-in user's store directory; null while nobody is logged in.
     */
    File userDir() {
        String user = currentUser;
        if (user == null || context == null) {
            return null;
        }
        File dir = new File(new File(context.getFilesDir(), "easemob"), encode(user));
        dir.mkdirs();
        return dir;
    }

    // ---------------------------------------------------------------- incoming

    /**
     * Runs on the poll thread: a group that a message or a change notice names is fetched from
     * the relay first, so the group is known when the message is shown.
     */
    private void prepareIncoming(JSONArray received) {
        for (int i = 0; i < received.length(); i++) {
            JSONObject json = received.optJSONObject(i);
            if (json == null) {
                continue;
            }
            String groupId = null;
            if ("changed".equals(json.optString("groupEvent"))) {
                groupId = json.optString("groupId");
            } else if (!json.has("ack") && !json.has("groupEvent")
                    && !EMMessage.ChatType.Chat.name().equals(json.optString("chatType", EMMessage.ChatType.Chat.name()))) {
                String to = json.optString("to");
                if (EMGroupManager.getInstance().getGroup(to) == null) {
                    groupId = to;
                }
            }
            if (groupId != null) {
                try {
                    EMGroupManager.getInstance().createOrUpdateLocalGroup(EMGroupManager.getInstance().getGroupFromServer(groupId));
                } catch (EaseMobException e) {
                    Log.e(TAG, "group " + groupId + ": " + e.getMessage());
                }
            }
        }
    }

    private void deliverOnMainLooper(final JSONArray received, final int mySession) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (session != mySession) {
                    return;
                }
                for (int i = 0; i < received.length(); i++) {
                    JSONObject json = received.optJSONObject(i);
                    if (json != null) {
                        deliver(json);
                    }
                }
            }
        });
    }

    private void deliver(JSONObject json) {
        if (json.has("ack")) {
            EMMessage message = getMessage(json.optString("msgId"));
            if (message != null && message.direct == EMMessage.Direct.SEND) {
                message.isAcked = true;
                message.isDelivered = true;
                updateMessageBody(message);
                notifyListeners(EMNotifierEvent.Event.EventReadAck, message);
            }
        } else if (json.has("groupEvent")) {
            EMGroupManager.getInstance().onGroupEvent(json);
        } else {
            EMMessage message = EMMessage.fromJson(json);
            EMConversation conversation = conversationOf(message);
            if (conversation.findStored(message.getMsgId()) == null) {
                conversation.addMessage(message);
                notifyListeners(EMNotifierEvent.Event.EventNewMessage, message);
            }
        }
    }

    private void notifyListeners(EMNotifierEvent.Event kind, Object data) {
        for (EMEventListener listener : listeners) {
            EMNotifierEvent event = new EMNotifierEvent();
            event.setEvent(kind);
            event.setEventData(data);
            listener.onEvent(event);
        }
    }

    // ---------------------------------------------------------------- helpers

    /**
     * A group message belongs to the group's conversation; a one-to-one message to the other
     * member's.
     */
    private static String conversationKey(EMMessage message) {
        if (message.getChatType() != EMMessage.ChatType.Chat || message.direct == EMMessage.Direct.SEND) {
            return message.getTo();
        }
        return message.getFrom();
    }

    private EMConversation conversationOf(EMMessage message) {
        EMConversation conversation = getConversation(conversationKey(message));
        if (message.getChatType() == EMMessage.ChatType.GroupChat) {
            conversation.setType(EMConversation.EMConversationType.GroupChat);
        } else if (message.getChatType() == EMMessage.ChatType.ChatRoom) {
            conversation.setType(EMConversation.EMConversationType.ChatRoom);
        }
        return conversation;
    }

    private static List<String> recipientsOf(EMMessage message, String me) throws EaseMobException {
        if (message.getChatType() == EMMessage.ChatType.Chat) {
            return Collections.singletonList(message.getTo());
        }
        EMGroup group = EMGroupManager.getInstance().getGroup(message.getTo());
        if (group == null) {
            group = EMGroupManager.getInstance().getGroupFromServer(message.getTo());
            EMGroupManager.getInstance().createOrUpdateLocalGroup(group);
        }
        List<String> recipients = group.getMembers();
        recipients.remove(me);
        return recipients;
    }

    /**
     * Writes the conversation to the store; false when nobody is logged in or the write failed.
     */
    boolean saveConversation(EMConversation conversation) {
        File file = conversationFile(conversation.getUserName());
        if (file == null) {
            return false;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("userName", conversation.getUserName());
            json.put("type", conversation.getType().name());
            json.put("ext", conversation.getExtField());
            json.put("unread", conversation.getUnreadMsgCount());
            JSONArray messages = new JSONArray();
            for (EMMessage message : conversation.getStoredMessages()) {
                messages.put(message.toJson(true));
            }
            json.put("messages", messages);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return writeFile(file, json.toString());
    }

    private EMConversation readConversation(File file, String userName) {
        try {
            JSONObject json = new JSONObject(readFile(file));
            EMConversation conversation = new EMConversation(userName,
                    EMConversation.EMConversationType.valueOf(json.optString("type", EMConversation.EMConversationType.Chat.name())));
            List<EMMessage> messages = new ArrayList<EMMessage>();
            JSONArray array = json.optJSONArray("messages");
            for (int i = 0; array != null && i < array.length(); i++) {
                messages.add(EMMessage.fromJson(array.getJSONObject(i)));
            }
            conversation.restore(messages, json.optInt("unread"), json.optString("ext", ""));
            return conversation;
        } catch (IOException e) {
            Log.e(TAG, "read " + file + ": " + e.getMessage());
        } catch (JSONException e) {
            Log.e(TAG, "read " + file + ": " + e.getMessage());
        }
        return null;
    }

    private File conversationFile(String userName) {
        File dir = userDir();
        return dir == null ? null : new File(dir, CONVERSATION_PREFIX + encode(userName) + FILE_SUFFIX);
    }

    /**
     * Reads the user's store. Conversations opened while nobody was logged in stay open.
     */
    private void loadStore(boolean switchingUser) {
        if (switchingUser) {
            conversations.clear();
        }
        loadedFromStore.clear();
        EMGroupManager.getInstance().load();
        loadAllConversations();
    }

    private void unloadStore() {
        conversations.clear();
        loadedFromStore.clear();
        EMGroupManager.getInstance().unload();
    }

    boolean writeFile(File file, String text) {
        synchronized (storeLock) {
            File temp = new File(file.getPath() + ".tmp");
            try {
                OutputStream out = new FileOutputStream(temp);
                try {
                    out.write(text.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                return temp.renameTo(file);
            } catch (IOException e) {
                Log.e(TAG, "write " + file + ": " + e.getMessage());
                return false;
            }
        }
    }

    String readFile(File file) throws IOException {
        synchronized (storeLock) {
            InputStream in = new FileInputStream(file);
            try {
                byte[] bytes = new byte[(int) file.length()];
                int read = 0;
                while (read < bytes.length) {
                    int n = in.read(bytes, read, bytes.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
                return new String(bytes, 0, read, "UTF-8");
            } finally {
                in.close();
            }
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
