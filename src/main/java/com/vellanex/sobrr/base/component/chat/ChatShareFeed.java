package com.vellanex.sobrr.base.component.chat;

/**
 * A vibe shared in a chat; it travels as JSON in the message's "attachment". category is "1" for a
 * video vibe and "0" for a picture.
 */
public class ChatShareFeed {

	private Long id;
	private String url;
	private String body;
	private String category;
	private Long createdTime;
	private Long senderId;
	private String senderName;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public Long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(Long createdTime) {
		this.createdTime = createdTime;
	}

	public Long getSenderId() {
		return senderId;
	}

	public void setSenderId(Long senderId) {
		this.senderId = senderId;
	}

	public String getSenderName() {
		return senderName;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public boolean isVideoFeed() {
		return "1".equals(category);
	}
}
