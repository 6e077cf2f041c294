/*
 * Keeps the app's in-memory picture of members: the signed-in member in a static field, a map of
 * members that have some friendship relation keyed by remote id, a scratch map of other members,
 * and a recent-contacts list saved as comma-separated ids in shared preferences. Backend JSON
 * becomes DBFreeMember objects through the static createMember(JSONObject), gets tagged with a
 * friendship type, and mostly enters or leaves the friend-related map through update(). The
 * network methods page through friends and incoming requests with stored cursors, and they apply
 * accept, reject, expiry and confirmation results by changing friendship types and calling update
 * again. Recent contacts are restored only after the last friends page, because only ids already
 * in the friend-related map are kept.
 */
package com.vellanex.sobrr.base.controller;

import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.Log;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.callback.SobrrBaseCallback;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.enums.FriendshipType;
import com.vellanex.sobrr.base.enums.SobrrErrorType;
import com.vellanex.sobrr.base.event.UpdateFriendStatusEvent;
import com.vellanex.sobrr.base.exceptions.CreateCountException;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.AccountUtil;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.util.SobrrErrorUtil;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;
import com.vellanex.sobrr.base.util.SobrrSharedPreferences;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberController {
    private static final String LOG_TAG = "MemberController";
    private static final int CREATE_MEMBER_LIMIT_NUMBER = 50;
    private static MemberController instance ;
    /**
     * Shared by every caller and never kept in friendRelatedMembers; createMe sets it and
     * cleanIsMe clears it.
     */
    private static DBFreeMember me;
    /**
     * Keyed by remote id. LongSparseArray keeps its keys in ascending order, so index order here
     * and in saveRecentContacts follows the ids, not the order in which contacts were added.
     */
    private LongSparseArray<DBFreeMember> recentContacts = new LongSparseArray<>();
    /**
     * Set to true when getFriends receives an empty page; it is what stops getFriends from
     * requesting the next page.
     */
    private boolean finishFetching = false;
    /**
     * Holds members whose friendship is anything except NOT_FRIEND. update() removes NOT_FRIEND
     * entries and adds only ids that are not already present.
     */
    private Map<Long, DBFreeMember> friendRelatedMembers = Collections.synchronizedMap(new HashMap<Long, DBFreeMember>());
    /**
     * Used by createMember(long) as the last lookup before it builds a blank member.
     */
    public Map<Long, DBFreeMember> tempMembers = Collections.synchronizedMap(new HashMap<Long, DBFreeMember>());


    /**
     * An empty string means the next request starts from the first page. Each non-empty response
     * moves it forward, and deleteAll and clearCursor reset it.
     */
    private String friendCursor = "";
    private String friendRequestCursor = "";


    private MemberController() {
    }

    /**
     * Creates the single instance lazily on first use; every other call returns that same object.
     */
    public static MemberController getInstance(){
        if (instance == null) {
            instance = new MemberController();
        }
        return instance;
    }

    /**
     * Resets all signed-in state: the cached me, the friend map, the recent contacts (in memory
     * and in preferences) and both paging cursors.
     */
    public void deleteAll(){
        cleanIsMe();
        friendRelatedMembers.clear();
        clearRecentContacts();
        friendCursor = "";
        friendRequestCursor = "";
    }


    /**
     * Clearing the stored string as well means a later initRecentContacts has nothing to restore.
     */
    public void clearRecentContacts(){
        recentContacts.clear();
        SobrrSharedPreferences.saveRecentContacts("");
    }

    public void clearCursor(){
        friendCursor = "";
    }

    /**
     * Members marked NOT_FRIEND are ignored. An existing entry with the same id is replaced by the
     * new object.
     */
    public void addRecentContact(Long id, DBFreeMember member){
        FriendshipType type = member.getFriendship();
        if (type == FriendshipType.NOT_FRIEND) {
            return;
        }
        recentContacts.put(id, member);

    }

    public void removeRecentContact(Long id){
        recentContacts.remove(id);
    }

    /**
     * Returns the live array, so changes made by the caller are what saveRecentContacts later
     * writes out.
     */
    public LongSparseArray<DBFreeMember> getRecentContacts() {
        return recentContacts;
    }

    public static void cleanIsMe(){
        if (me != null) {
            me = null;
        }
    }

    /**
     * When nothing is cached, asks AccountUtil to build the account and clears the account if that
     * throws. It then returns whatever me holds, which can still be null, so callers must allow
     * for null, as getMyMemberIdStr does.
     */
    public static DBFreeMember getMe() {
        if (me == null) {
            try {
                AccountUtil.createMyAccount();
            }
            catch (Exception e) {
                AccountUtil.clearAccount();
            }
        }
        return me;
    }

    /**
     * Returns an empty string instead of null when no signed-in member can be obtained.
     */
    public static String getMyMemberIdStr(){
        DBFreeMember me_temp = getMe();
        if (me_temp == null) {
            return "";
        }
        return me_temp.getRemoteIdString();
    }

    /**
     * createMember returns null for null JSON or a missing required field, and that case becomes a
     * CreateCountException. Marking the result IS_ME makes update() ignore it. When the stored
     * account type is "phone", the passed id is kept as the phone number; otherwise it is kept as
     * the social media id.
     */
    public static DBFreeMember createMe(JSONObject me_json, String phoneOrSocialMediaId) throws CreateCountException{
        me = createMember(me_json);
        if(me == null){
            throw new CreateCountException("me is null");
        }
        me.setFriendship(FriendshipType.IS_ME);
        me.setToken(SobrrSharedPreferences.getAccountToken());
        if (SobrrSharedPreferences
                .getAccountType()
                .equals("phone")) {
            me.setPhone_number(phoneOrSocialMediaId);
        }
        else {
            me.setSocial_media_id(phoneOrSocialMediaId);
        }
        return me;

    }


    /**
     * Looks in this order: the signed-in member, the friend-related map, tempMembers. If none has
     * the id, it returns a new DBFreeMember that has only that remote id set and is not stored
     * anywhere. For example, unknown id 42 gives a fresh object whose other fields keep their
     * defaults.
     */
    public DBFreeMember createMember (long remote_id) {
        DBFreeMember desiredMember = null;
        if(me != null && me.getRemote_id() == remote_id ){
            desiredMember = me;
        }else {
            desiredMember = getFriendRelatedMemberByRemoteId(remote_id);
            if(desiredMember == null){
                desiredMember = tempMembers.get(remote_id);
            }

            if(desiredMember == null ){
                desiredMember = new DBFreeMember();
                desiredMember.setRemote_id(remote_id);
            }
        }
        return desiredMember;
    }

    /**
     * Null members and IS_ME are ignored. NOT_FRIEND removes the id. Any other type inserts the
     * member only when the id is absent. If the id is already present, the stored object is kept,
     * the passed one is dropped and a duplicate is logged, so changes to a different instance with
     * the same id never reach the map.
     */
    public void update(DBFreeMember member){
        if (member == null  ) {
            return;
        }
        if(member.getFriendship() == FriendshipType.IS_ME){
            return;
        }

        FriendshipType type = member.getFriendship();
        Long memberId = member.getRemote_id();
        if (type == FriendshipType.NOT_FRIEND) {
            friendRelatedMembers.remove(memberId);
        }
        else {
            if(!friendRelatedMembers.containsKey(memberId)){
                friendRelatedMembers.put(memberId, member);
            }
            else {
                Log.e("member", "duplicate");
            }
        }
    }

    /**
     * Pending requests in either direction whose state_changed_at is more than 24 hours ago are
     * switched to NOT_FRIEND in place. update() is not called, so they stay in the map, and
     * fetchMembers filters them out by type.
     */
    public void updateFriendRequestMembers(){
        if(friendRelatedMembers.size() ==0){
            return;
        }

        for (Map.Entry<Long, DBFreeMember> entry: friendRelatedMembers.entrySet()) {
            DBFreeMember m = entry.getValue();
            // Members with no state_changed_at are never expired here.
            if((m.getFriendship() == FriendshipType.REQUESTED_TO_ME || m.getFriendship()== FriendshipType.REQUESTED_BY_ME)  && m.getState_changed_at()!= null
                    && !SobrrConstants.nowIsWithin24HrsAfterDate(m.getState_changed_at())){
                m.setFriendship(FriendshipType.NOT_FRIEND);
            }
        }
    }

    public DBFreeMember getFriendRelatedMemberByRemoteId(Long remote_id){
        return friendRelatedMembers.get(remote_id);
    }

    public Map<Long, DBFreeMember> getFriendRelatedMembers(){
        return friendRelatedMembers;
    }

    /**
     * Marks the member as no longer a friend and clears the alias. Through update() this removes
     * it from the friend map. It then refreshes the notification sender and deletes the chat data
     * kept for this member.
     */
    public void blockOrReportOrDeleteUser(DBFreeMember member){
        if (member == null) {
            return;
        }
        member.setFriendship(FriendshipType.NOT_FRIEND);
        member.setAlias("");
        update(member);
        NotificationController.getInstance().refreshNotificationSender();

        //need to delete chat data for this member
        ChatController chatController = ChatController.getInstance();
        chatController.deleteChat(member);

    }

    /**
     * The flag is set on the passed object. If that object is the one in the map, the map sees the
     * change; update() only logs a duplicate for an id that is already present.
     */
    public void setContinueEnabled(DBFreeMember member, Boolean isContinueEnabled){
        if(member != null){
            member.setContinue_enabled(isContinueEnabled);
            update(member);
        }
        else {
            Log.e("", "Member does not exist!");//shouldn't happen
        }
    }

    public Boolean isFriendRelatedMember(Long memberId){
        if(friendRelatedMembers.containsKey(memberId)){
            return true;
        }

        return false;
    }


    /**
     * Returns the members whose type matches. TEMPORARY members must also still be within 24 hours
     * of state_changed_at and have a friendship id other than 0. For example, a temporary friend
     * made active 30 hours ago is left out even though it is still in the map.
     */
    public List<DBFreeMember> fetchMembers(FriendshipType requestFriendship){
        ArrayList<DBFreeMember> resultList = new ArrayList<>();
        for (Map.Entry<Long, DBFreeMember> entry: friendRelatedMembers.entrySet()) {
            DBFreeMember member = entry.getValue();
            if(member.getFriendship() == requestFriendship){
                if(requestFriendship != FriendshipType.TEMPORARY || (SobrrConstants.nowIsWithin24HrsAfterDate(member.getState_changed_at()) && !member.getFriendship_id().equals(0L))){
                    resultList.add(member);
                }
            }
        }
        return resultList;
    }

    /**
     * Gender 1 (the value getGender gives for "female") gives "her"; any other value gives "his".
     */
    public static String getHisOrHer(short gender){
        return gender == 1 ? SobrrConstants.getSobrrString(R.string.her):
                SobrrConstants.getSobrrString(R.string.his);
    }

    /**
     * The friendship JSON wraps the member under BACKEND_MEMBER next to its own friendship id.
     * Pending request types take state_changed_at from the updated-at value. TEMPORARY takes it
     * from the active-at value and also reads the continue flag. The double-to-long cast drops any
     * fraction, so 1234.9 becomes 1234.
     */
    public DBFreeMember createMember(JSONObject frnshp, FriendshipType friendshipType){
        DBFreeMember member = null;
        if(frnshp != null ){
            try{
                JSONObject memberJSON = frnshp.getJSONObject(NetworkConstants.BACKEND_MEMBER);
                member = createMember(memberJSON);
                if(member != null){
                    member.setFriendship(friendshipType);
                    member.setFriendship_id(frnshp.getLong(NetworkConstants.BACKEND_ID));
                    if( friendshipType == FriendshipType.REQUESTED_TO_ME || friendshipType== FriendshipType.REQUESTED_BY_ME){
                        member.setState_changed_at((long) frnshp.getDouble(NetworkConstants.BACKEND_UPDATEDAT));
                    }
                    else if(friendshipType == FriendshipType.TEMPORARY){
                        member.setContinue_enabled(frnshp.getBoolean(NetworkConstants.BACKEND_CONTINUE_ENABLED));
                        member.setState_changed_at((long) frnshp.getDouble(NetworkConstants.BACKEND_ACTIVEAT));
                    }
                }
                // Runs only after every field has been read, so a JSONException leaves the map
                // untouched and returns null. A null member is also a no-op inside update().
                update(member);
            }
            catch (JSONException e){
                e.printStackTrace();
                member = null;
            }
        }
        else {
            Log.e("createMember", "with friendship type, friendshipJSON is null");
        }
        return member;
    }

    /**
     * Builds a detached member from JSON. The id, username and avatar url are required; if any is
     * missing, a JSONException is thrown and the result is null. Optional fields fall back to
     * defaults, and org.json isNull is also true for a missing key. The friendship is always set
     * to NOT_FRIEND, so callers must set the real type.
     */
    public static DBFreeMember createMember(JSONObject member_json){
        DBFreeMember member_free = null;
        try{
            if(member_json != null){
                member_free = new DBFreeMember();
                member_free.setRemote_id(member_json
                        .getLong(NetworkConstants.BACKEND_ID));
                member_free.setUsername(member_json
                        .getString(NetworkConstants.BACKEND_MEMBER_USERNAME));
                member_free.setAvatar_url(member_json
                        .getString(NetworkConstants.BACKEND_MEMBER_AVATAR_URL));
                // optString gives "" for a missing gender, and getGender maps that to 0.
                member_free.setGender(getGender(member_json.optString(NetworkConstants.BACKEND_MEMBER_GENDER)));
                if(!member_json.isNull(NetworkConstants.BACKEND_MEMBER_BACKGROUND_URL)){
                    member_free.setBackground_url(member_json.optString(NetworkConstants.BACKEND_MEMBER_BACKGROUND_URL));
                }
                // Missing or null coordinates are stored as 0.0 rather than left unset.
                if(!member_json.isNull(NetworkConstants.BACKEND_LATITUDE)){
                    member_free.setLatitude(member_json.optDouble(NetworkConstants.BACKEND_LATITUDE));
                }
                else {
                    member_free.setLatitude(0.0);
                }

                if(!member_json.isNull(NetworkConstants.BACKEND_LONGITUDE)){
                    member_free.setLongitude(member_json.optDouble(NetworkConstants.BACKEND_LONGITUDE));
                }
                else {
                    member_free.setLongitude(0.0);
                }

                member_free.setCheersCount(member_json.optLong(NetworkConstants.BACKEND_CHEER_COUNT, 0L));
                member_free.setIs_official(member_json.optBoolean(NetworkConstants.BACKEND_IS_OFFICIAL,false));
                // Location sharing defaults to the city setting, which isShareCity treats as
                // sharing the city.
                member_free.setLocationShare(member_json.optString(NetworkConstants.BACKEND_LOCATION_SHARE_SETTING,
                        NetworkConstants.BACKEND_LOCATION_SHARE_CITY));
                if(member_json.isNull(NetworkConstants.BACKEND_CONTINUE_ENABLED)){
                    member_free.setContinue_enabled(false);
                }
                else {
                    // A value that org.json cannot read as a boolean throws here, which makes the
                    // whole member null.
                    member_free.setContinue_enabled(member_json.getBoolean(NetworkConstants.BACKEND_CONTINUE_ENABLED));
                }
                if(!member_json.isNull(NetworkConstants.BACKEND_MEMBER_PHONE_NUMBER) ){
                    member_free.setPhone_number(member_json.optString(NetworkConstants.BACKEND_MEMBER_PHONE_NUMBER).trim());
                }

                member_free.setAlias(member_json.optString(NetworkConstants.BACKEND_MEMBER_ALIAS, ""));
                member_free.setIs_celebrity(member_json.optBoolean
                        (NetworkConstants.BACKEND_MEMBER_IS_CELEBRITY, false));
                member_free.setFriendship(FriendshipType.NOT_FRIEND);
                member_free.setIs_admin(member_json.optBoolean(NetworkConstants.BACKEND_MEMBER_IS_ADMIN, false));
            }
        }
        catch (JSONException e){
            e.printStackTrace();
            member_free = null;
        }
        return member_free;
    }

    /**
     * frJSONs must not be null. Every parsed friendship is also passed through update(). A
     * friendship that fails to parse adds a null entry to the list, while a failing getJSONObject
     * stops the loop and returns the entries built so far.
     */
    public List<DBFreeMember> createMembersFromFriendships(JSONArray frJSONs, FriendshipType friendshipType){
        List<DBFreeMember> members = new ArrayList<>();
        try {
            for (int i = 0; i < frJSONs.length(); i ++){
                JSONObject frJSON = frJSONs.getJSONObject(i);
                DBFreeMember member = createMember(frJSON, friendshipType);
                members.add(member);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return members;
    }



    /**
     * Null input gives an empty list and unparsable members are skipped. Results are not passed to
     * update(), so search results stay out of the friend map.
     */
    public List<DBFreeMember> createMembers(JSONArray memberJSONs){
        List<DBFreeMember> members = new ArrayList<>();
        if (memberJSONs == null) {
            return members;
        }
        try {
            for (int i = 0; i < memberJSONs.length(); i ++){
                JSONObject memberJSON = memberJSONs.getJSONObject(i);
                DBFreeMember member = createMember(memberJSON);
                if(member != null)
                members.add(member);
            }
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        return members;
    }

    /**
     * Collects members of the given type whose state_changed_at is no longer within the last 24
     * hours.
     */
    private List<DBFreeMember> getExpiredFriendships(FriendshipType friendshipType){
        List<DBFreeMember> expiredMembers = new ArrayList<>();
        for (Map.Entry<Long, DBFreeMember> entry: friendRelatedMembers.entrySet()) {
            DBFreeMember member = entry.getValue();
            if (member.getFriendship() == friendshipType && !SobrrConstants.nowIsWithin24HrsAfterDate(member.getState_changed_at())){
                expiredMembers.add(member);
            }
        }
        return expiredMembers;
    }


    /**
     * Loads one page of incoming friend requests. A sign-out, a null response or an empty page
     * ends without calling the handler, and the cursor advances only on a non-empty page. New
     * requests are added through update(), stale ones are expired, and the handler gets true only
     * if at least one request to me is still pending.
     */
    public void fetchMembersOfFriendRequestsToMeFromBackend(final SobrrResponseHandler handler){
        NetworkUtil.getFriendRequestToMe(friendRequestCursor, new SobrrResponseHandler() {
            @Override
            public void handle(int responseCode, JSONArray errors, JSONObject response) {
                if (SobrrActionUtil.signOut || response == null){
                    return;
                }
                try {
                    JSONArray friendRequestArr = response.getJSONArray(NetworkConstants.BACKEND_FRIEND_REQUESTS);

                    if(friendRequestArr.length() == 0){
                        return;
                    }

                    friendRequestCursor = response.getString(NetworkConstants.BACKEND_CURSOR);
                    createMembersFromFriendships(friendRequestArr, FriendshipType.REQUESTED_TO_ME);
                    updateFriendRequestMembers();
                    List<DBFreeMember> requestList = fetchMembers(FriendshipType.REQUESTED_TO_ME);
                    if( friendRequestArr.length() > 0 && requestList.size()>0) {

                        handler.handle(true);
                    }
                }
                catch (JSONException e){
                    e.printStackTrace();
                }
            }
        });
    }




    /**
     * Pages through the friend list by calling itself until an empty page arrives. Each non-empty
     * page first calls handler.handle(false), moves the cursor forward, and stores each friendship
     * as TEMPORARY when its status is "temporary" and as IS_FRIEND otherwise. For example, pages
     * of 3, 2 and 0 friendships give handle(false) twice and then handle(true). An error response
     * stops paging without calling the handler.
     */
    public void getFriends(final SobrrResponseHandler handler){

        NetworkUtil.getFriendsWithHandler(friendCursor, new SobrrResponseHandler() {
            @Override
            public void handle(int responseCode, JSONArray errors, JSONObject response) throws JSONException {

                if(SobrrErrorUtil.isErrorFree(responseCode, errors, response)){
                    JSONArray frArray = response.getJSONArray(NetworkConstants.BACKEND_FRIENDSHIPS);
                    if (frArray.length() == 0) {
                        finishFetching = true;
                        handler.handle(true);
                        // Runs only once the map is complete, because initRecentContacts keeps
                        // only ids already in the friend map.
                        initRecentContacts();
                        return;
                    }
                    finishFetching = false;
                    handler.handle(false);
                    // The cursor is kept after the last page too, so a later call resumes from it
                    // unless clearCursor resets it.
                    friendCursor = response.getString(NetworkConstants.BACKEND_CURSOR);
                    if(frArray.length() >0){
                        for(int i = 0; i< frArray.length(); i++){
                            JSONObject fr = frArray.getJSONObject(i);

                            FriendshipType friendshipType = null;

                            if(fr.getString(NetworkConstants.BACKEND_STATUS).equals("temporary")){
                                friendshipType = FriendshipType.TEMPORARY;

                            }
                            else {
                                friendshipType = FriendshipType.IS_FRIEND;
                            }
                            JSONObject memberJSON = fr.getJSONObject(NetworkConstants.BACKEND_MEMBER);
                            DBFreeMember m = createMember(memberJSON);
                            if(m!= null){
                                m.setFriendship(friendshipType);
                                m.setFriendship_id(fr.getLong(NetworkConstants.BACKEND_ID));

                                if(friendshipType == FriendshipType.TEMPORARY){
                                    m.setContinue_enabled(fr.getBoolean(NetworkConstants.BACKEND_CONTINUE_ENABLED));
                                    m.setState_changed_at((long)fr.getDouble(NetworkConstants.BACKEND_ACTIVEAT));
                                }
                                // Warms the image cache by fetching the background through Picasso
                                // when the member has a qiniu background URL that the LRU cache
                                // does not hold yet.
                                if (!TextUtils.isEmpty(m.getBackground_url_qiniu()) && SobrrActionUtil.getLruCacheInstance().getValueByUri(m.getBackground_url_qiniu()) == null) {
                                    SobrrActionUtil.getPicassoInstance().load(m.getBackground_url_qiniu()).fetch();
                                }
                            }
                            // Also reached with a null member when parsing failed; update()
                            // ignores null.
                            update(m);

                        }
                    }
                }
                else {
                    return;
                }

                // keep requesting pages until an empty page or an error response arrives
                if(!finishFetching){
                    getFriends(handler);
                }
            }
        });
    }

    /**
     * On success, an accepted request becomes TEMPORARY with the friendship id from the response
     * (optLong gives 0 if it is missing). A rejection drops the member unless the response still
     * carries a friendship, in which case a banner says the friendship already exists and the
     * member is left as it was. Error code 2 means the request expired: the member is dropped,
     * with a banner only when accepting.
     */
    public void handleFriendshipRequest(final DBFreeMember member, final boolean isAccepted, final SobrrResponseHandler handler) {
        NetworkUtil.handleFriendRequest(member.getFriendship_id(), isAccepted, new SobrrResponseHandler() {
            @Override
            public void handle(int responseCode, JSONArray errors, JSONObject response) {
                if (SobrrErrorUtil.isErrorFree(responseCode, errors, response)) {
                    JSONObject friendshipJSON = response.optJSONObject(NetworkConstants.BACKEND_FRIENDSHIP);
                    if (isAccepted) {
                        member.setFriendship(FriendshipType.TEMPORARY);
                        member.setFriendship_id(friendshipJSON.optLong(NetworkConstants.BACKEND_ID));
                        update(member);
                    }
                    else {
                        if (friendshipJSON == null) {
                            member.setFriendship(FriendshipType.NOT_FRIEND);
                            update(member);
                        } else {
                            SobrrMessageBanner.showErrorBanner(SobrrErrorType.Friendship_Already_Exists_Error);
                        }
                    }
                    handler.handle(true);
                } else {
                    int errorCode = SobrrErrorUtil.getErrorCode(responseCode, errors, response);
                    if (errorCode == 2) {
                        if (isAccepted) {
                            SobrrMessageBanner.showErrorBanner(SobrrErrorType.Friend_Request_Expired_Error);
                        }
                        member.setFriendship(FriendshipType.NOT_FRIEND);
                        update(member);
                    }
                    else {
                        SobrrErrorUtil.showNetworkOrServiceError(responseCode);
                    }
                    handler.handle(false);
                }
            }
        });
    }

    /**
     * Batch form of handleFriendshipRequest. When accepting, only response entries with status
     * "temporary" are matched to local members by remote id and made TEMPORARY, and members
     * without a match keep their state. When rejecting, every member is dropped, and a banner
     * appears if the response still returned friendships.
     */
    public void handleFriendshipRequests(final List<DBFreeMember> members, final boolean isAccepted, final SobrrResponseHandler handler){
        NetworkUtil.handleFriendRequests(members, isAccepted, new SobrrResponseHandler() {
            @Override
            public void handle(int responseCode, JSONArray errors, JSONObject response) {
                if(SobrrErrorUtil.isErrorFree(responseCode, errors, response)){
                    JSONArray responseArr = response.optJSONArray(NetworkConstants.BACKEND_FRIENDSHIPS);
                    if(isAccepted){
                        for(int i=0; i<responseArr.length(); i++){
                            JSONObject friendshipJSON = responseArr.optJSONObject(i);
                            if(friendshipJSON.optString(NetworkConstants.BACKEND_STATUS).equals("temporary")){
                                for(DBFreeMember member: members){
                                    JSONObject memberJSON = friendshipJSON.optJSONObject(NetworkConstants.BACKEND_MEMBER);
                                    DBFreeMember responseMember = MemberController.createMember(memberJSON);
                                    // Comparing with equals on the Long ids matches by value; ==
                                    // would compare boxed object identity.
                                    if (member.getRemote_id().equals(responseMember.getRemote_id())) {
                                        member.setFriendship(FriendshipType.TEMPORARY);
                                        member.setFriendship_id(friendshipJSON.optLong(NetworkConstants.BACKEND_ID));
                                        update(member);
                                        break;
                                    }
                                }

                            }
                        }

                    }
                    else {
                        for(DBFreeMember member:members){
                            member.setFriendship(FriendshipType.NOT_FRIEND);
                            update(member);
                        }
                        if (responseArr != null && responseArr.length() > 0) {
                            SobrrMessageBanner.showErrorBanner(SobrrErrorType.Friendship_Already_Exists_Error);
                        }
                    }
                    handler.handle(true);
                } else {
                    int errorCode = SobrrErrorUtil.getErrorCode(responseCode, errors, response);
                    if (errorCode == 2) {
                        if (isAccepted) {
                            SobrrMessageBanner.showErrorBanner(SobrrErrorType.Friend_Request_Expired_Error);
                        }
                        for(DBFreeMember member:members){
                            member.setFriendship(FriendshipType.NOT_FRIEND);
                            update(member);
                        }
                    }
                    else {
                        SobrrErrorUtil.showNetworkOrServiceError(responseCode);
                    }
                    handler.handle(false);
                }
            }
        });
    }

    /**
     * Parses the confirmed friendships as TEMPORARY. Because update() never replaces an existing
     * id, a member still stored as REQUESTED_BY_ME is swapped for the new object by the explicit
     * remove and put. The status event and handler(true) fire even when friendships is null, but
     * not after sign-out.
     */
    public void handleTemporaryFriendConfirmation( JSONArray friendships, SobrrResponseHandler handler){
        if(SobrrActionUtil.signOut){
            return;
        }
        if(friendships != null){
            List<DBFreeMember> tempFriends = createMembersFromFriendships(friendships, FriendshipType.TEMPORARY);
            for (int i = 0; i<tempFriends.size(); i++) {

                DBFreeMember member = getFriendRelatedMemberByRemoteId(tempFriends.get(i).getRemote_id());
                if (member.getFriendship() == FriendshipType.REQUESTED_BY_ME) {
                    friendRelatedMembers.remove(tempFriends.get(i).getRemote_id());
                    friendRelatedMembers.put(tempFriends.get(i).getRemote_id(), tempFriends.get(i));
                    update(tempFriends.get(i));
                }
            }

        }
        EventBus.getDefault().post(new UpdateFriendStatusEvent());
        if (handler != null) {
            handler.handle(true);
        }
    }

    /**
     * For each friendship, a stored member that is REQUESTED_BY_ME, IS_FRIEND or TEMPORARY is
     * dropped. REQUESTED_TO_ME entries and unknown ids are left alone. The handler is called once
     * after the whole array, and not at all if a JSONException occurs.
     */
    public void handleRejectedOrDeletedFriendships(JSONArray frJSONs, SobrrResponseHandler handler){
        if(SobrrActionUtil.signOut || frJSONs == null){
            return;
        }
        try{
            for( int i = 0; i<frJSONs.length(); i++){
                JSONObject fr = frJSONs.getJSONObject(i);
                JSONObject memberJSON = fr.getJSONObject(NetworkConstants.BACKEND_MEMBER);
                long memberId = memberJSON.getLong(NetworkConstants.BACKEND_ID);
                DBFreeMember m = getFriendRelatedMemberByRemoteId(memberId);
                if(m != null){
                    FriendshipType friendship = m.getFriendship();
                    if(friendship == FriendshipType.REQUESTED_BY_ME || friendship == FriendshipType.IS_FRIEND || friendship == FriendshipType.TEMPORARY){
                        m.setFriendship(FriendshipType.NOT_FRIEND);
                        update(m);
                    }
                }
            }
            handler.handle(true);
        }
        catch (JSONException e){
            e.printStackTrace();
        }
    }


    /**
     * Finds temporary friends past the 24-hour window and asks the backend which of them became
     * permanent. The loop that drops them locally runs right after the request is issued and does
     * not wait for the callback. Because update() only adds absent ids, permanent friendships
     * parsed in the callback as IS_FRIEND are added only for ids that were already removed.
     */
    public void updateTemporaryFriendships(final SobrrResponseHandler handler) {
        List<DBFreeMember> expiredTempFriends = getExpiredFriendships(FriendshipType.TEMPORARY);
        long[] friendshipIds= getFriendshipIds(expiredTempFriends);
        if(friendshipIds.length > 0){
            NetworkUtil.getPermanentFriendshipsFromExpiredTempFriendshipIds(friendshipIds, new SobrrResponseHandler() {
                @Override
                public void handle(int responseCode, JSONArray errors, JSONObject response) throws JSONException {
                    if (SobrrActionUtil.signOut) {
                        return;
                    }
                    if( SobrrErrorUtil.isErrorFree(responseCode, errors, response)){
                        JSONArray friendshipsArr = response.getJSONArray(NetworkConstants.BACKEND_FRIENDSHIPS);
                        if(friendshipsArr != null){
                            createMembersFromFriendships(friendshipsArr, FriendshipType.IS_FRIEND);
                            handler.handle(true);
                        }
                    }
                }
            });
            for(DBFreeMember expiredTempFriend : expiredTempFriends){
                expiredTempFriend.setFriendship(FriendshipType.NOT_FRIEND);
                update(expiredTempFriend);
            }
        }
    }


    public static void updateTemporaryRequests( final SobrrResponseHandler handler ){
    }

    /**
     * Keeps list order and unboxes each remote id.
     */
    public static long[] getMemberIds(List<DBFreeMember> members){
        long [] memberIds = new long[members.size()];
        for (int i = 0; i < members.size(); i++) {
            memberIds[i] = members.get(i).getRemote_id();
        }
        return memberIds;
    }

    /**
     * The array has one slot per member, and a member without a friendship id leaves 0 in its
     * slot: ids 5, null, 9 give [5, 0, 9].
     */
    public static long[] getFriendshipIds(List<DBFreeMember> members){
        long [] frIds = new long[members.size()];
        for (int i=0;i<members.size(); i++){
            Long frId = members.get(i).getFriendship_id();
            if (frId != null) {
                frIds[i] = frId;
            }
        }
        return frIds;
    }

    /**
     * Unlike getFriendshipIds, null ids are skipped, so 5, null, 9 give [5, 9].
     */
    public static List<Long> getFriendshipIdsList(List<DBFreeMember> members){
        List<Long> frIds = new ArrayList<>();
        for (DBFreeMember member : members){
            Long frId = member.getFriendship_id();
            if (frId != null) {
                frIds.add(frId);
            }
        }
        return frIds;
    }

    /**
     * Only the exact string "female" gives 1. Null, "", "male" and "Female" all give 0.
     */
    public static short getGender(String genderAsString){
        return (genderAsString != null && genderAsString.equals("female")) ? (short) 1 : (short) 0;
    }

    public static String getGenderStr(short genderNumber){
        return genderNumber == 1 ? SobrrConstants.getSobrrString(R.string.female) : SobrrConstants.getSobrrString(R.string.male);
    }

    /**
     * The parameter hides the static me field. A null member counts as sharing the city, and only
     * a setting equal to the lowercased localized distance string counts as not sharing it.
     */
    public static boolean isShareCity (DBFreeMember me) {
        if (me == null) {
            return true;
        }
        else {
            return !me.getLocationShare().equals(SobrrConstants.getSobrrString(R.string.location_share_distance).toLowerCase());
        }
    }

    /**
     * Joins the keys with commas and no trailing comma, so contacts 10, 3 and 7 are stored as
     * "3,7,10" because of the ascending key order. An empty array stores "".
     */
    public void saveRecentContacts(){
        StringBuffer recentContactStr = new StringBuffer();
        for (int i = 0; i < recentContacts.size(); i++) {
            recentContactStr.append(recentContacts.keyAt(i));
            if (i != recentContacts.size() - 1) {
                recentContactStr.append(",");
            }
        }
        Log.d(LOG_TAG, "Saved recent contact id:" + recentContactStr.toString());
        SobrrSharedPreferences.saveRecentContacts(recentContactStr.toString());
    }

    /**
     * Keeps only ids that are present in the friend map. A piece that is not a number throws
     * NumberFormatException, which stops the loop: for "3,x,10", 3 is restored if known and 10 is
     * never reached.
     */
    private void initRecentContacts(){
        try {
            String recentContactStr = SobrrSharedPreferences.getRecentContacts();
            Log.d(LOG_TAG, "Saved recent contact id:" + recentContactStr);
            if (!TextUtils.isEmpty(recentContactStr)) {
                String[] ids = recentContactStr.split(",");
                for(String id: ids){
                    if(friendRelatedMembers.containsKey(Long.valueOf(id))){
                        recentContacts.put(Long.valueOf(id), friendRelatedMembers.get(Long.valueOf(id)));
                    }
                }
            }
        }
        catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces list entries in place with the instances stored in the friend map, so callers share
     * the map's objects. When the stored member has no phone number, it takes the one from the
     * replaced entry, which changes the stored instance itself.
     */
    public void updateMembersFromFriendRelatedMembers(List<DBFreeMember> members) {
        for (int i = 0; i < members.size(); i++) {
            DBFreeMember m = members.get(i);
            if (MemberController
                .getInstance()
                .getFriendRelatedMembers()
                .containsKey(m.getRemote_id())) {
                members.set(i, MemberController
                        .getInstance()
                        .getFriendRelatedMemberByRemoteId(m.getRemote_id()));
                DBFreeMember newM = members.get(i);
                if (newM.getPhone_number() == null || newM.getPhone_number().isEmpty()) {
                    newM.setPhone_number(m.getPhone_number());
                }
            }
        }
    }

    /**
     * An empty username returns without calling either callback. An exact, case-sensitive match in
     * the friend map wins. Otherwise the backend search results are parsed without entering the
     * map, and the first exact match is passed to onSuccess. A successful search with no exact
     * match calls neither callback, and errors call onFailed and show a banner.
     */
    public void queryMemberByUserName(final String username, final SobrrBaseCallback callback) {
        if (TextUtils.isEmpty(username)) {
            return;
        }
        Map <Long, DBFreeMember> members = getInstance().getFriendRelatedMembers();
        for (Map.Entry<Long, DBFreeMember> entry: members.entrySet()) {
            DBFreeMember member = entry.getValue();
            if (username.equals(member.getUsername())) {
                callback.onSuccess(member);
                return;
            }
        }
        NetworkUtil.getSearchFriends(username, new SobrrResponseHandler() {
            @Override
            public void handleNormalFailure() {
                callback.onFailed();

            }

            @Override
            public void handle(int responseCode, JSONArray errors, final JSONObject response) throws JSONException {
                if(SobrrErrorUtil.isErrorFree(responseCode, errors, response)){
                    JSONArray memberJSONs = response.getJSONArray(NetworkConstants.BACKEND_SEARCH_MEMBERS);
                    final List<DBFreeMember> searchStrangers = getInstance().createMembers(memberJSONs);
                    for (DBFreeMember member:searchStrangers){
                        if (username.equals(member.getUsername())) {
                            callback.onSuccess(member);
                            return;
                        }
                    }

                }
                else {
                    callback.onFailed();
                    SobrrErrorUtil.showNetworkOrBackendError(responseCode, errors, response);
                }
            }
        });
    }



}
