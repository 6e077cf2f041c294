package com.vellanex.sobrr.base.component.chat;

/**
 * A member's profile shared in a chat; it travels as JSON in the message's "attachment".
 */
public class ChatShareMember {

	private Long id;
	private String name;
	private Short gender;
	private String avatarUrl;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Short getGender() {
		return gender;
	}

	public void setGender(Short gender) {
		this.gender = gender;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}
}
