/*
 * An in-memory chat record that carries type, text, media url, location, read state, ids, creation
 * time, sender and file download status. setMember keeps the member, the sender id and the
 * resolved key in step, and isExpired asks SobrrConstants whether now is still within 24 hours
 * after created_at.
 */
package com.vellanex.sobrr.base.component.db_free;

import com.vellanex.sobrr.base.constants.SobrrConstants;

public class DBFreeChat {
	/**
	 * Stays -1 until set; SendChat reads 0 as audio, 1 as text, 2 as image and 3 as video.
	 */
	private Short type = -1;
	private String text;
	private String url;
	private Double longitude;
	private Double latitude;
	private Boolean is_read;
	private Long remote_id;
	/**
	 * Defaults to 0 until a creation time is set.
	 */
	private Long created_at = 0l;
	private long sender_remote_id;
	private DBFreeMember member;
	/**
	 * Set only by setMember, to the member's remote id.
	 */
	private Long member__resolvedKey;
	
	private int fileDownloadStatus = 0;

	public Short getType() {
		return type;
	}

	public void setType(Short type) {
		this.type = type;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Boolean getIs_read() {
		return is_read;
	}

	public void setIs_read(Boolean is_read) {
		this.is_read = is_read;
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

	public int getFileDownloadStatus() {
		return fileDownloadStatus;
	}

	public void setFileDownloadStatus(int fileDownloadStatus) {
		this.fileDownloadStatus = fileDownloadStatus;
	}
	
	public DBFreeMember getMember() {
		return member;
	}

	/**
	 * A null member is ignored and leaves the current member and sender id in place; otherwise all
	 * three fields are assigned together under this object's lock.
	 */
	public void setMember(DBFreeMember member) {
		if(member != null) {
			synchronized(this) {
				this.member = member;
				this.sender_remote_id = member.getRemote_id();
				this.member__resolvedKey = sender_remote_id;
			}
		}
	}

	public boolean isExpired() {
		// True once the helper reports that now is not within 24 hours after created_at.
		return !SobrrConstants.nowIsWithin24HrsAfterDate(created_at);
	}
}
