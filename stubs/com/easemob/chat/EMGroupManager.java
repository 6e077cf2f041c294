// Stand-in for the chat SDK's (com.easemob) EMGroupManager: the signed-in user's chat groups, kept
// on the device (files/easemob/<user>/groups.json) and on the chat relay. Members who are taken
// out, or whose group is dissolved or changed, hear of it through a notice the relay hands them.
package com.easemob.chat;

import android.util.Log;

import com.easemob.exceptions.EaseMobException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMGroupManager {

    private static final String TAG = "EMGroupManager";
    private static final String GROUPS_FILE = "groups.json";
    private static final Random RANDOM = new Random();

    private static EMGroupManager instance;

    private final Map<String, EMGroup> groups = new LinkedHashMap<String, EMGroup>();
    private final List<GroupChangeListener> listeners = new CopyOnWriteArrayList<GroupChangeListener>();

    private EMGroupManager() {
    }

    public static synchronized EMGroupManager getInstance() {
        if (instance == null) {
            instance = new EMGroupManager();
        }
        return instance;
    }

    public void addGroupChangeListener(GroupChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeGroupChangeListener(GroupChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * The group kept on this device; the same object until the group is left.
     */
    public synchronized EMGroup getGroup(String groupId) {
        return groups.get(groupId);
    }

    public synchronized List<EMGroup> getAllGroups() {
        return new ArrayList<EMGroup>(groups.values());
    }

    /**
     * The group as the relay has it now; it is not stored here (see createOrUpdateLocalGroup).
     * Blocks, so it runs off the main thread.
     */
    public EMGroup getGroupFromServer(String groupId) throws EaseMobException {
        try {
            return EMRelay.fetchGroup(groupId);
        } catch (IOException e) {
            throw new EaseMobException(EMRelay.ERROR_NETWORK, e.getMessage());
        }
    }

    /**
     * Stores the group on this device; a group already here takes over its state, so whoever holds
     * it sees the change.
     */
    public void createOrUpdateLocalGroup(EMGroup group) {
        synchronized (this) {
            EMGroup local = groups.get(group.getGroupId());
            if (local == null) {
                groups.put(group.getGroupId(), group);
            } else if (local != group) {
                local.copyFrom(group);
            }
        }
        save();
    }

    /**
     * A new group owned by the signed-in user, with the given members (and the owner). Blocks.
     */
    public EMGroup createPrivateGroup(String groupName, String desc, String[] members, boolean allowInvite, int maxUsers)
            throws EaseMobException {
        String me = requireUser();
        List<String> memberList = members == null ? new ArrayList<String>() : Arrays.asList(members);
        // Numeric like a member id, since callers read conversation user names as numbers.
        String groupId = System.currentTimeMillis() + "" + (100 + RANDOM.nextInt(900));
        EMGroup group = EMGroup.create(groupId, groupName, desc, me, memberList);
        group.setAllowInvites(allowInvite);
        if (group.getAffiliationsCount() > maxUsers) {
            throw new EaseMobException(EMRelay.ERROR_GENERAL, "a group holds at most " + maxUsers + " members");
        }
        post(group);
        createOrUpdateLocalGroup(group);
        tellMembers(group, me, "changed");
        return group;
    }

    public void changeGroupName(String groupId, String groupName) throws EaseMobException {
        String me = requireUser();
        EMGroup changed = copyOfGroup(groupId);
        changed.setGroupName(groupName);
        post(changed);
        createOrUpdateLocalGroup(changed);
        tellMembers(changed, me, "changed");
    }

    public void addUsersToGroup(String groupId, String[] newMembers) throws EaseMobException {
        String me = requireUser();
        EMGroup changed = copyOfGroup(groupId);
        for (String member : newMembers) {
            changed.addMember(member);
        }
        post(changed);
        createOrUpdateLocalGroup(changed);
        tellMembers(changed, me, "changed");
    }

    /**
     * A member's invitation: in a group that allows it the invited users join at once.
     */
    public void inviteUser(String groupId, String[] users, String reason) throws EaseMobException {
        EMGroup group = getGroup(groupId);
        if (group != null && !group.isAllowInvites() && !group.getOwner().equals(requireUser())) {
            throw new EaseMobException(EMRelay.ERROR_GENERAL, "only the owner may invite to this group");
        }
        addUsersToGroup(groupId, users);
    }

    public void removeUserFromGroup(String groupId, String user) throws EaseMobException {
        String me = requireUser();
        EMGroup changed = copyOfGroup(groupId);
        changed.removeMember(user);
        post(changed);
        createOrUpdateLocalGroup(changed);
        tellMembers(changed, me, "changed");
        tell(Collections.singletonList(user), changed, me, "removed");
    }

    /**
     * The signed-in user leaves the group, which is no longer kept here.
     */
    public void exitFromGroup(String groupId) throws EaseMobException {
        String me = requireUser();
        EMGroup changed = copyOfGroup(groupId);
        changed.removeMember(me);
        post(changed);
        removeLocalGroup(groupId);
        tellMembers(changed, me, "changed");
    }

    /**
     * The owner dissolves the group: it is left with no members, and every member is told.
     */
    public void exitAndDeleteGroup(String groupId) throws EaseMobException {
        String me = requireUser();
        EMGroup changed = copyOfGroup(groupId);
        List<String> members = changed.getMembers();
        for (String member : members) {
            changed.removeMember(member);
        }
        post(changed);
        removeLocalGroup(groupId);
        members.remove(me);
        tell(members, changed, me, "destroyed");
    }

    // ---------------------------------------------------------------- used by EMChatManager

    /**
     * A notice from the relay, on the main looper: "changed" (the group was fetched already),
     * "removed" (the signed-in user was taken out) or "destroyed".
     */
    void onGroupEvent(JSONObject json) {
        String kind = json.optString("groupEvent");
        String groupId = json.optString("groupId");
        String groupName = json.optString("groupName");
        if ("removed".equals(kind) || "destroyed".equals(kind)) {
            removeLocalGroup(groupId);
            for (GroupChangeListener listener : listeners) {
                if ("removed".equals(kind)) {
                    listener.onUserRemoved(groupId, groupName);
                } else {
                    listener.onGroupDestroy(groupId, groupName);
                }
            }
        }
    }

    synchronized void load() {
        groups.clear();
        File dir = EMChatManager.getInstance().userDir();
        File file = dir == null ? null : new File(dir, GROUPS_FILE);
        if (file == null || !file.exists()) {
            return;
        }
        try {
            JSONArray array = new JSONArray(EMChatManager.getInstance().readFile(file));
            for (int i = 0; i < array.length(); i++) {
                EMGroup group = EMGroup.fromJson(array.getJSONObject(i));
                groups.put(group.getGroupId(), group);
            }
        } catch (IOException e) {
            Log.e(TAG, "read groups: " + e.getMessage());
        } catch (JSONException e) {
            Log.e(TAG, "read groups: " + e.getMessage());
        }
    }

    synchronized void unload() {
        groups.clear();
    }

    // ---------------------------------------------------------------- helpers

    private void save() {
        File dir = EMChatManager.getInstance().userDir();
        if (dir == null) {
            return;
        }
        JSONArray array = new JSONArray();
        for (EMGroup group : getAllGroups()) {
            array.put(group.toJson());
        }
        EMChatManager.getInstance().writeFile(new File(dir, GROUPS_FILE), array.toString());
    }

    private void removeLocalGroup(String groupId) {
        synchronized (this) {
            groups.remove(groupId);
        }
        save();
    }

    private static String requireUser() throws EaseMobException {
        String me = EMChatManager.getInstance().getCurrentUser();
        if (me == null || !EMChatManager.getInstance().isLoggedIn()) {
            throw new EaseMobException(EMRelay.ERROR_NOT_LOGGED_IN, "not logged in");
        }
        return me;
    }

    /**
     * A copy of the group to change, so the kept one changes only once the relay took the change.
     */
    private EMGroup copyOfGroup(String groupId) throws EaseMobException {
        EMGroup group = getGroup(groupId);
        if (group == null) {
            group = getGroupFromServer(groupId);
        }
        EMGroup copy = new EMGroup(groupId);
        copy.copyFrom(group);
        return copy;
    }

    private static void post(EMGroup group) throws EaseMobException {
        try {
            EMRelay.postGroup(group);
        } catch (IOException e) {
            throw new EaseMobException(EMRelay.ERROR_NETWORK, e.getMessage());
        }
    }

    private static void tellMembers(EMGroup group, String me, String kind) {
        List<String> members = group.getMembers();
        members.remove(me);
        tell(members, group, me, kind);
    }

    private static void tell(List<String> recipients, EMGroup group, String me, String kind) {
        JSONObject notice = new JSONObject();
        try {
            notice.put("groupEvent", kind);
            notice.put("groupId", group.getGroupId());
            notice.put("groupName", group.getGroupName());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        EMChatManager.getInstance().relayInBackground(me, recipients, notice);
    }
}
