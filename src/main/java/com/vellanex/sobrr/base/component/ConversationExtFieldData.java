package com.vellanex.sobrr.base.component;

/**
 * What a conversation keeps in its ext field, as JSON: whether a group message named the
 * signed-in member since the conversation was last opened.
 */
public class ConversationExtFieldData {

	private boolean tagged = false;

	public boolean isTagged() {
		return tagged;
	}

	public void setTagged(boolean tagged) {
		this.tagged = tagged;
	}
}
