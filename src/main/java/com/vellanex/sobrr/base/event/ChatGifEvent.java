/*
 * Wraps a single ChatGifBean, passed to the constructor, in a public field.
 */
package com.vellanex.sobrr.base.event;

import com.vellanex.sobrr.base.component.chat.ChatGifBean;

public class ChatGifEvent {
    public ChatGifBean gifBean;

    public ChatGifEvent(ChatGifBean gifBean) {
        this.gifBean = gifBean;
    }
}
