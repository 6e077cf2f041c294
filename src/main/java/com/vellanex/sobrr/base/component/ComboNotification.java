/*
 * Groups notifications that share one feed id into a single list entry, or stands for a special
 * entry (header, expand or empty) that carries only a category or a title. The notification
 * constructor seeds a group with its first notification, feed id, type and sender. addNotification
 * appends later ones, and isBelongToThisCombo decides membership by comparing feed ids. Sender ids
 * are collected in a set, so numberOfDistinctSenders counts a repeat sender once.
 */
package com.vellanex.sobrr.base.component;

import com.vellanex.sobrr.base.component.db_free.DBFreeNotification;
import com.vellanex.sobrr.base.enums.ComboNotificationCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ComboNotification {
	/**
	 * Rises only in the notification constructor and in addNotification when increaseCount is
	 * true, so it can be smaller than the size of notifs.
	 */
	public int count = 0;
	private ComboSpecialType specialType;
	private ComboNotificationCategory category;
	private String title;
	private List<DBFreeNotification> notifs;
	long notifFeedRemoteId;
	short notifType;
	/**
	 * A set of sender remote ids, so adding a notification from a known sender leaves its size
	 * unchanged.
	 */
	private Set<Long> senders;
	private boolean expanded;
	private long senderId;
	
	public static enum ComboSpecialType {
		NotifType,
		HeaderType,
		ExpandType,
		NoNotificationsType
	};
	
	/**
	 * Leaves notifs and senders null, so the list methods below are only for objects built from a
	 * notification.
	 */
	public ComboNotification(ComboSpecialType specialType, ComboNotificationCategory category) {
		this.specialType = specialType;
		this.category = category;
	}
	
	public ComboNotification(ComboSpecialType specialType, String title) {
		this.specialType = specialType;
		this.title = title;
	}
	
	public ComboNotification(DBFreeNotification notification) {
		notifs = new ArrayList<DBFreeNotification>();
		notifs.add(notification);
		count++;
		this.notifFeedRemoteId = notification.getFeed_remote_id();
		this.notifType = notification.getType();
		senders = new HashSet<Long>();
		senders.add(notification.getSender_remote_id());
		// Taken from the first notification's sender object and not changed by addNotification.
		senderId = notification.getSender().getRemote_id();
		specialType = ComboSpecialType.NotifType;
	}
	
	public void addNotification(DBFreeNotification notification, boolean increaseCount) {
		notifs.add(notification);
		this.senders.add(notification.getSender_remote_id());
		if(increaseCount)
			count++;
	}
	
	public void setIs_read(boolean isRead) {
		for(DBFreeNotification n : notifs) 
			n.setIs_read(isRead);
	}
	
	public boolean isBelongToThisCombo(DBFreeNotification notification) {
		return notification.getFeed_remote_id() == notifFeedRemoteId;
	}
	
	public Long getFeedId() {
		return notifFeedRemoteId;
	}
	
	public DBFreeNotification getLastNotification() {
		// Notifications are appended in order, so this returns the most recently added one; a
		// notification-built group always holds at least one.
		return notifs.get(notifs.size()-1);
	}
	
	public List<DBFreeNotification> getDBFreeNotifications() {
		return notifs;
	}
	
	public int numberOfDistinctSenders() {
		return senders.size();
	}
	
	public String getTitle() {
		return title;
	}

	public ComboNotificationCategory getCategory() {
		return category;
	}
	
	public ComboSpecialType getSpecialType() {
		return specialType;
	}

	public void setExpanded(boolean value) {
		expanded = value;
	}
	
	public boolean getExpanded() {
		return expanded;
	}

	public long getSenderId() {
		return senderId;
	}
}
