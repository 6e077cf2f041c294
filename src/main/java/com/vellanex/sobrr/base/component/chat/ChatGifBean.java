package com.vellanex.sobrr.base.component.chat;

/**
 * A GIF sent in a chat: the GIF and a still preview of it; it travels as JSON in the message's
 * "attachment".
 */
public class ChatGifBean {

	private String url;
	private String preview;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPreview() {
		return preview;
	}

	public void setPreview(String preview) {
		this.preview = preview;
	}
}
