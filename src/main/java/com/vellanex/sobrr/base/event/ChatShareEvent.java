/*
 * Holds a share type code and an attachment string; there is no constructor, so they start at 0
 * and null until assigned.
 */
package com.vellanex.sobrr.base.event;

public class ChatShareEvent {
    public int shareType;
    public String shareAttachment;
}
