// Stand-in for the chat SDK's (com.easemob) transport: it talks to the chat relay of the app's
// server replacement (system property sobrr.server) over HTTP with form-encoded requests:
//   POST /easemob/login (username, password)
//   POST /easemob/messages (from, recipients[], message)   GET /easemob/messages?user=U
//   POST /easemob/groups (id, name, description, owner, members[])   GET /easemob/groups/<id>
// Every call blocks, so it runs off the main thread.
package com.easemob.chat;

import com.easemob.EMError;
import com.easemob.exceptions.EaseMobException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

class EMRelay {

    static final int ERROR_GENERAL = EMError.GENERAL_ERROR;
    static final int ERROR_NETWORK = EMError.NONETWORK_ERROR;
    static final int ERROR_INVALID_USER_OR_PASSWORD = EMError.INVALID_PASSWORD_USERNAME;
    static final int ERROR_NOT_LOGGED_IN = EMError.UNAUTHORIZED;
    static final int ERROR_GROUP_NOT_FOUND = EMError.GROUP_NOT_EXIST;

    private static final int TIMEOUT_MS = 10000;

    private EMRelay() {
    }

    /**
     * Throws EaseMobException(ERROR_INVALID_USER_OR_PASSWORD) when the relay refuses the pair.
     */
    static void login(String username, String password) throws IOException, EaseMobException {
        List<String[]> form = new ArrayList<String[]>();
        form.add(new String[]{"username", username});
        form.add(new String[]{"password", password});
        request("POST", "/easemob/login", form);
    }

    static void postMessage(String from, List<String> recipients, JSONObject message) throws IOException, EaseMobException {
        List<String[]> form = new ArrayList<String[]>();
        form.add(new String[]{"from", from});
        for (String recipient : recipients) {
            form.add(new String[]{"recipients[]", recipient});
        }
        form.add(new String[]{"message", message.toString()});
        request("POST", "/easemob/messages", form);
    }

    /**
     * The messages the relay held for user; the relay forgets them once they are handed over.
     */
    static JSONArray fetchMessages(String user) throws IOException, EaseMobException {
        JSONArray messages = request("GET", "/easemob/messages?user=" + encode(user), null).optJSONArray("messages");
        return messages == null ? new JSONArray() : messages;
    }

    static void postGroup(EMGroup group) throws IOException, EaseMobException {
        JSONObject json = group.toJson();
        List<String[]> form = new ArrayList<String[]>();
        form.add(new String[]{"id", json.optString("id")});
        form.add(new String[]{"name", json.optString("name")});
        form.add(new String[]{"description", json.optString("description")});
        form.add(new String[]{"owner", json.optString("owner")});
        for (String member : group.getMembers()) {
            form.add(new String[]{"members[]", member});
        }
        request("POST", "/easemob/groups", form);
    }

    /**
     * Throws EaseMobException(ERROR_GROUP_NOT_FOUND) when the relay knows no such group.
     */
    static EMGroup fetchGroup(String groupId) throws IOException, EaseMobException {
        JSONObject response = request("GET", "/easemob/groups/" + encode(groupId), null);
        JSONObject group = response.optJSONObject("group");
        if (group == null) {
            throw new EaseMobException(ERROR_GROUP_NOT_FOUND, "group " + groupId + " not found");
        }
        return EMGroup.fromJson(group);
    }

    private static JSONObject request(String method, String path, List<String[]> form) throws IOException, EaseMobException {
        String server = System.getProperty("sobrr.server", "http://127.0.0.1:8765");
        HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method);
            if (form != null) {
                StringBuilder body = new StringBuilder();
                for (String[] pair : form) {
                    if (body.length() > 0) {
                        body.append('&');
                    }
                    body.append(encode(pair[0])).append('=').append(encode(pair[1] == null ? "" : pair[1]));
                }
                byte[] bytes = body.toString().getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            }
            int code = connection.getResponseCode();
            if (code == 401) {
                throw new EaseMobException(ERROR_INVALID_USER_OR_PASSWORD, "invalid user name or password");
            }
            if (code != 200) {
                throw new IOException("chat relay answered HTTP " + code + " to " + method + " " + path);
            }
            JSONObject response = new JSONObject(read(connection.getInputStream()));
            if ("failure".equals(response.optString("response_code"))) {
                JSONArray errors = response.optJSONArray("errors");
                JSONObject error = errors == null ? null : errors.optJSONObject(0);
                if (error != null && error.optInt("code", -1) == 0) {
                    throw new EaseMobException(ERROR_GROUP_NOT_FOUND, error.optString("message", "not found"));
                }
                throw new EaseMobException(ERROR_GENERAL, error == null ? "chat relay failure" : error.optString("message", "chat relay failure"));
            }
            return response;
        } catch (JSONException e) {
            throw new IOException("chat relay sent no JSON object to " + method + " " + path, e);
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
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
