/*
 * A comment on a feed, built empty, from plain fields, or from a backend JSON object together with
 * its feed and member objects. setMember copies the member's remote id into sender_remote_id, but
 * setFeed does not touch feed_remote_id.
 */
package com.vellanex.sobrr.base.component.db_free;

import com.vellanex.sobrr.base.network.NetworkConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class DBFreeComment {
	private String text;
	private Long remote_id;
	private Long created_at;
	private long sender_remote_id;
	private long feed_remote_id;
	private DBFreeMember member;
	private DBFreeFeed feed;
	private String taggedMembers;

	public DBFreeComment() {
	}
	
	/**
	 * Leaves member, feed and taggedMembers null.
	 */
	public DBFreeComment(String text, Long remote_id, Long created_at, 
			long sender_remote_id, long feed_remote_id) {
		this.text = text;
		this.remote_id =  remote_id;
		this.created_at = created_at;
		this.sender_remote_id = sender_remote_id;
		this.feed_remote_id = feed_remote_id;
	}
	
	/**
	 * Setters run in key order, so a missing key stops the rest: for example, with no tagged
	 * members key the text is already set but taggedMembers stays null. feed_remote_id is not
	 * filled from the feed here and stays 0.
	 */
	public DBFreeComment(JSONObject json, DBFreeFeed feed, DBFreeMember member) {
		try {
			setRemote_id( json.getLong(NetworkConstants.BACKEND_ID));
			setFeed(feed);
			// A null member is ignored, so sender_remote_id stays 0.
			setMember(member);
			setCreated_at( json.getLong(NetworkConstants.BACKEND_CREATEDAT));
			setText( json.getString(NetworkConstants.BACKEND_FEED_TEXT));
			// Tagged members are kept as the raw string from the JSON.
			setTaggedMembers(json.getString(NetworkConstants.BACKEND_TAGGED_MEMBERS));


		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Long getRemote_id() {
		return remote_id;
	}

	public void setRemote_id(Long remote_id) {
		this.remote_id = remote_id;
	}

	public Long getCreated_at() {
		return created_at;
	}

	public void setCreated_at(Long created_at) {
		this.created_at = created_at;
	}

	public long getSender_remote_id() {
		return sender_remote_id;
	}

	public void setSender_remote_id(long sender_remote_id) {
		this.sender_remote_id = sender_remote_id;
	}

	public long getFeed_remote_id() {
		return feed_remote_id;
	}

	public void setFeed_remote_id(long l) {
		this.feed_remote_id = l;
	}
	
	public DBFreeMember getMember() {
		return member;
	}

	/**
	 * Member and sender id are assigned together under this object's lock; a null member changes
	 * nothing.
	 */
	public void setMember(DBFreeMember member) {
		if(member != null) {
			synchronized(this) {
				this.member = member;
				this.sender_remote_id = member.getRemote_id(); 
			}
		}
	}

	public String getTaggedMembers()
	{
		return taggedMembers;
	}
	
	/**
	 * Private, so only the JSON constructor sets the tagged members.
	 */
	private void setTaggedMembers(String taggered_members)
	{
		this.taggedMembers = taggered_members;
	}
	
	public DBFreeFeed getFeed() {
		return feed;
	}

	public void setFeed(DBFreeFeed feed) {
		this.feed = feed;
	}
}
