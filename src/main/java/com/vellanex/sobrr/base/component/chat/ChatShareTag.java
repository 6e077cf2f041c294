package com.vellanex.sobrr.base.component.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * A hashtag shared in a chat, with its vibe count and up to three of its pictures; it travels as
 * JSON in the message's "attachment".
 */
public class ChatShareTag {

	private String name;
	private int count;
	private List<String> urls = new ArrayList<String>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public List<String> getUrls() {
		return urls;
	}

	public void setUrls(List<String> urls) {
		this.urls = urls;
	}
}
