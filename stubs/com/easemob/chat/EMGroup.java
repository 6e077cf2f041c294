// Stand-in for the chat SDK's (com.easemob) EMGroup: a chat group, its owner and its members (chat
// user names). The group id is also the user name of the group's conversation.
package com.easemob.chat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one chat group's record, and its id also serves as the user name of the group's
 * conversation. The member list never holds duplicates, and create puts the owner in before the
 * given members. The synchronized accessors guard the mutable fields, and getMembers hands out a
 * copy. copyFrom overwrites everything but the id. fromJson reads what toJson writes, and a
 * missing name, description or owner becomes empty while a missing allowInvites becomes true.
 */
public class EMGroup {

    private final String groupId;
    private String groupName = "";
    private String description = "";
    private String owner = "";
    private boolean allowInvites = true;
    private final List<String> members = new ArrayList<String>();

    EMGroup(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupId() {
        return groupId;
    }

    /**
     * The user name of the group's conversation, which is its id.
     */
    public String getUsername() {
        return groupId;
    }

    public synchronized String getGroupName() {
        return groupName;
    }

    synchronized void setGroupName(String groupName) {
        this.groupName = groupName == null ? "" : groupName;
    }

    synchronized String getDescription() {
        return description;
    }

    public synchronized String getOwner() {
        return owner;
    }

    public synchronized boolean isAllowInvites() {
        return allowInvites;
    }

    /**
     * A copy of the member list, owner included.
     */
    public synchronized List<String> getMembers() {
        return new ArrayList<String>(members);
    }

    public synchronized int getAffiliationsCount() {
        return members.size();
    }

    synchronized void setAllowInvites(boolean allowInvites) {
        this.allowInvites = allowInvites;
    }

    synchronized void addMember(String member) {
        if (!members.contains(member)) {
            members.add(member);
        }
    }

    synchronized void removeMember(String member) {
        members.remove(member);
    }

    synchronized void copyFrom(EMGroup other) {
        groupName = other.getGroupName();
        description = other.getDescription();
        owner = other.getOwner();
        allowInvites = other.isAllowInvites();
        members.clear();
        members.addAll(other.getMembers());
    }

    /**
     * The group in the form the relay and the device store use:
     * {"id","name","description","owner","allowInvites","members":[..]}.
     */
    synchronized JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", groupId);
            json.put("name", groupName);
            json.put("description", description);
            json.put("owner", owner);
            json.put("allowInvites", allowInvites);
            json.put("members", new JSONArray(members));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    static EMGroup fromJson(JSONObject json) {
        EMGroup group = new EMGroup(json.optString("id"));
        group.groupName = json.optString("name", "");
        group.description = json.optString("description", "");
        group.owner = json.optString("owner", "");
        group.allowInvites = json.optBoolean("allowInvites", true);
        JSONArray members = json.optJSONArray("members");
        if (members != null) {
            for (int i = 0; i < members.length(); i++) {
                group.addMember(members.optString(i));
            }
        }
        return group;
    }

    static EMGroup create(String groupId, String name, String description, String owner, List<String> members) {
        EMGroup group = new EMGroup(groupId);
        group.setGroupName(name);
        group.description = description == null ? "" : description;
        group.owner = owner;
        group.addMember(owner);
        for (String member : members) {
            group.addMember(member);
        }
        return group;
    }
}
