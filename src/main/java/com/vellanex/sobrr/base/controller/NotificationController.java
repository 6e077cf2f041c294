/*
 * Keeps one shared notification state for the app: it pages notifications from the backend, drops
 * repeats by remote id, filters them, and folds them into three groups. The tag and comment groups
 * are keyed by feed id, and the follow group is keyed by sender id. fetchData hands each non-empty
 * page to reloadData, which groups and sorts the page, empties the page buffer, requests the next
 * page and posts a NotificationRefreshEvent. This repeats until a page comes back empty. The
 * cursor, the seen-id set and the groups persist across calls until clear() runs, and the getters
 * hand out the groups' live lists.
 */
package com.vellanex.sobrr.base.controller;

import android.text.TextUtils;

import com.vellanex.sobrr.base.component.ComboNotification;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.component.db_free.DBFreeNotification;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.event.NotificationRefreshEvent;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.SobrrErrorUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationController {
    /**
     * Created on the first getInstance call, so every caller works on the same buffers, cursor and
     * groups.
     */
    private static NotificationController instance;
    /**
     * Holds only the page being processed; reloadData empties it once the page has been folded
     * into the groups.
     */
    List<DBFreeNotification> notifications;
    /**
     * Remote ids seen since the last clear(); because it outlives the page buffer, a notification
     * repeated on a later page is still skipped.
     */
    Set<Long> notificationIdSet;
    NotificationGroup tagMeNotifications;
    NotificationGroup commentMeNotifications;
    NotificationGroup followedByMeNotifications;
    /**
     * Empty means start from the first page; each non-empty page replaces it with the backend
     * cursor, and clear() resets it.
     */
    String cursor = "";
    /**
     * Set true by an empty page so reloadData stops chaining requests; clear() leaves it
     * unchanged.
     */
    private boolean finishFetching = false;

    public NotificationController() {
        initNotificationUsedList();
    }

    public static NotificationController getInstance() {
        if (instance == null) {
            instance = new NotificationController();
        }
        return instance;
    }

    /**
     * Requests the page after the current cursor; a response with an error, or JSON that fails to
     * parse, changes nothing more and ends the chain of page requests.
     */
    public void fetchData() {
        NetworkUtil.getNotifications(cursor, new SobrrResponseHandler() {
            @Override
            public void handle(int statusCode, JSONArray rawJsonErrorArray, JSONObject rawJsonErrorObject) {
                if (SobrrErrorUtil.isErrorFree(statusCode, rawJsonErrorArray, rawJsonErrorObject)) {
                    try {
                        JSONArray responseArr = rawJsonErrorObject.getJSONArray(NetworkConstants.BACKEND_FEED_NOTIFICATIONS);
                        // An empty page marks the end and posts no event, so listeners only hear
                        // about pages that brought data.
                        if (responseArr.length() == 0) {
                            finishFetching = true;
                        } else {
                            finishFetching = false;
                            // The cursor advances before the items are parsed, so if an item
                            // throws, reloadData is skipped for this page but the cursor has
                            // already moved.
                            cursor = rawJsonErrorObject.getString(NetworkConstants.BACKEND_CURSOR);
                            for (int i = 0; i < responseArr.length(); i++) {
                                JSONObject json = responseArr.getJSONObject(i);
                                DBFreeNotification notification = new DBFreeNotification(json);
                                // Example: ids 5 and 7 arrive, then a later page brings 7 and 9;
                                // only 9 is added the second time.
                                if (!notificationIdSet.contains(notification.getRemote_id())) {
                                    notifications.add(notification);
                                    notificationIdSet.add(notification.getRemote_id());
                                }
                            }
                            reloadData();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Empties the groups, the seen ids and the cursor so the next fetchData starts over from the
     * first page.
     */
    public void clear() {
        notificationIdSet.clear();
        notifications.clear();
        tagMeNotifications.clear();
        commentMeNotifications.clear();
        followedByMeNotifications.clear();
        cursor = "";
    }

    public void deleteNotification(DBFreeNotification n) {
        // Checks the tag group by feed id, then the comment group by feed id, then the follow
        // group by sender id; only the first match is removed.
        if (tagMeNotifications.getComboMap().containsKey(n.getFeed_remote_id()))
            deleteNotificationFromComboList(tagMeNotifications, n.getFeed_remote_id());
        else if (commentMeNotifications.getComboMap().containsKey(n.getFeed_remote_id()))
            deleteNotificationFromComboList(commentMeNotifications, n.getFeed_remote_id());
        else if (followedByMeNotifications.getComboMap().containsKey(n.getSender_remote_id()))
            deleteNotificationFromFollowedByMeComboList(n.getSender_remote_id());
        // Posted even when no group held the notification.
        EventBus.getDefault().post(new NotificationRefreshEvent());
    }

    /**
     * Returns the group's own list, so later pages, deletes and sorts show up in it.
     */
    public List<ComboNotification> getTagMeNotifications() {
        return tagMeNotifications.getComboNotificationList();
    }

    public List<ComboNotification> getCommentMeNotifications() {
        return commentMeNotifications.getComboNotificationList();
    }

    public List<ComboNotification> getFollowedByMeNotifications() {
        return followedByMeNotifications.getComboNotificationList();
    }

    public void refreshNotificationSender() {
        // Copies the three lists on the calling thread, then runs on a new thread and posts at
        // most one refresh event for all three groups together.
        final List<ComboNotification> tagList = new ArrayList<>(tagMeNotifications.getComboNotificationList());
        final List<ComboNotification> commentList = new ArrayList<>(commentMeNotifications.getComboNotificationList());
        final List<ComboNotification> followList = new ArrayList<>(followedByMeNotifications.getComboNotificationList());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // All three results are computed before they are combined, so every list is
                // refreshed even when an earlier one already asked for a refresh.
                boolean shouldNotifyTag = refreshSenderInfo(tagList);
                boolean shouldNotifyComment = refreshSenderInfo(commentList);
                boolean shouldNotifyFollow = refreshSenderInfo(followList);
                if (shouldNotifyTag || shouldNotifyComment || shouldNotifyFollow)
                    EventBus.getDefault().post(new NotificationRefreshEvent());
            }
        }).start();
    }

    private void initNotificationUsedList() {
        notifications = new ArrayList<>();
        notificationIdSet = new HashSet<>();
        tagMeNotifications = new NotificationGroup();
        commentMeNotifications = new NotificationGroup();
        followedByMeNotifications = new NotificationGroup();
    }

    private void reloadData() {
        // Groups and sorts the page, then clears the buffer so the next page's condense step does
        // not fold these notifications in a second time.
        if (notifications != null) {
            condenseNotifications();
            sortThreeKindsOfNotifications();
            notifications.clear();   // fetch again
            // The next page is requested before this page's event is posted; once finishFetching
            // is set, the chain stops here.
            if (!finishFetching)
                fetchData();
            EventBus.getDefault().post(new NotificationRefreshEvent());
        }
    }

    private void condenseNotifications() {
        // Notifications that pass the filter are routed by type: 2 and 3 go to the tag group, 0 to
        // the comment group, and any other type to the follow group.
        for (DBFreeNotification n : notifications) {
            if (identifyNotification(n)) {//filter notification data we don't care
                if (isTaggedMe(n.getType())) {
                    addToComboList(tagMeNotifications, n);
                } else if (isCommentedMe(n.getType())) {
                    addToComboList(commentMeNotifications, n);
                } else {
                    addToFollowedByMeNotifications(n);
                }
            }
        }
    }

    private void addToComboList(NotificationGroup group, DBFreeNotification n) {
        // Example: two tag notifications on feed 42 give one combo; the second is appended to that
        // combo with the flag false, and the list and map still hold one entry.
        if (group.getComboMap().containsKey(n.getFeed_remote_id())) {
            group.getComboMap().get(n.getFeed_remote_id()).addNotification(n, false);
        } else {
            ComboNotification c = new ComboNotification(n);
            group.getComboNotificationList().add(c);
            group.getComboMap().put(n.getFeed_remote_id(), c);
        }
    }

    private void addToFollowedByMeNotifications(DBFreeNotification n) {
        // Same folding as addToComboList, but keyed by sender id and appended with the flag true,
        // so one combo collects everything from a single sender.
        if (followedByMeNotifications.getComboMap().containsKey(n.getSender_remote_id())) {
            followedByMeNotifications.getComboMap().get(n.getSender_remote_id()).addNotification(n, true);
        } else {
            ComboNotification c = new ComboNotification(n);
            followedByMeNotifications.getComboNotificationList().add(c);
            followedByMeNotifications.getComboMap().put(n.getSender_remote_id(), c);
        }
    }

    private void deleteNotificationFromComboList(NotificationGroup group, Long feedId) {
        // Removes the map entry and the first list entry with that feed id; stopping there relies
        // on the group holding one combo per key.
        group.getComboMap().remove(feedId);
        List<ComboNotification> list = group.getComboNotificationList();
        for (int i = 0; i < list.size(); i++) {
            if (feedId.equals(list.get(i).getFeedId())) {
                list.remove(i);
                break;
            }
        }
    }

    private void deleteNotificationFromFollowedByMeComboList(Long memberId) {
        // Same removal as deleteNotificationFromComboList, but matched on sender id in the follow
        // group.
        followedByMeNotifications.getComboMap().remove(memberId);
        List<ComboNotification> list = followedByMeNotifications.getComboNotificationList();
        for (int i = 0; i < list.size(); i++) {
            if (memberId.equals(list.get(i).getSenderId())) {
                list.remove(i);
                break;
            }
        }
    }

    /**
     * Looks only at each combo's last notification. If the sender is among the friend-related
     * members and has a non-empty alias that differs, the notification's sender is replaced.
     * Returns true if any combo changed or was flagged.
     */
    private boolean refreshSenderInfo(List<ComboNotification> list) {
        boolean shouldNotify = false;
        for (ComboNotification combo : list) {
            DBFreeNotification n = combo.getLastNotification();
            if (MemberController.getInstance().getFriendRelatedMembers().containsKey(n.getSender_remote_id())) {
                DBFreeMember member = MemberController.getInstance().getFriendRelatedMembers().get(n.getSender_remote_id());
                if (!TextUtils.isEmpty(member.getAlias()) && !member.getAlias().equals(n.getSender().getAlias())) {
                    n.setSender(MemberController.getInstance().getFriendRelatedMemberByRemoteId(n.getSender_remote_id()));
                    shouldNotify = true;
                }
            } else {
                // A sender missing from the friend-related members but carrying an alias is
                // flagged for refresh without being changed.
                if (!TextUtils.isEmpty(n.getSender().getAlias())) shouldNotify = true;
            }
        }
        return shouldNotify;
    }

    private boolean isTaggedMe(Short type) {
        return type == 3 || type == 2;
    }

    private boolean isCommentedMe(Short type) {
        return type == 0;
    }

    private boolean identifyNotification(DBFreeNotification n) {
        // Keeps a notification unless it is type 1 from the current member; it must also have a
        // non-zero feed id and a feed created within the last 24 hours.
        return (n.getType() != 1 || !n.getSender_remote_id().toString().equals(MemberController.getMyMemberIdStr())) //not my like notification
                && n.getFeed_remote_id() != 0 && SobrrConstants.nowIsWithin24HrsAfterDate(n.getFeed_created_at());
    }

    //sort from latest to oldest
    private void sortComboNotificationsNewestFirst(List<ComboNotification> notificationList) {
        // Example: last notifications at 200 and 100 give -1, so the newer combo sorts first;
        // equal times keep their current order, since Collections.sort is stable.
        Comparator<ComboNotification> comparator = new Comparator<ComboNotification>() {
            @Override
            public int compare(ComboNotification c1, ComboNotification c2) {
                DBFreeNotification latestNotif1 = c1.getLastNotification();
                DBFreeNotification latestNotif2 = c2.getLastNotification();
                Long t1 = latestNotif1.getCreated_at();
                Long t2 = latestNotif2.getCreated_at();
                return t1 > t2 ? -1 : t1 < t2 ? 1 : 0;
            }
        };
        Collections.sort(notificationList, comparator);
    }

    private void sortThreeKindsOfNotifications() {
        sortComboNotificationsNewestFirst(tagMeNotifications.getComboNotificationList());
        sortComboNotificationsNewestFirst(commentMeNotifications.getComboNotificationList());
        sortComboNotificationsNewestFirst(followedByMeNotifications.getComboNotificationList());
    }

    /**
     * Pairs an ordered list with a lookup map over the same combos; the add and delete methods
     * keep both in step.
     */
    private class NotificationGroup {
        List<ComboNotification> comboNotificationList;
        HashMap<Long, ComboNotification> comboMap;

        public NotificationGroup() {
            comboNotificationList = new ArrayList<>();
            comboMap = new HashMap<>();
        }

        public List<ComboNotification> getComboNotificationList() {
            return comboNotificationList;
        }

        public HashMap<Long, ComboNotification> getComboMap() {
            return comboMap;
        }

        public void clear() {
            comboNotificationList.clear();
            comboMap.clear();
        }
    }
}
