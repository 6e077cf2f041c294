// Stand-in for the chat SDK's (com.easemob) EMNotifierEvent: one chat event and its data (for a new
// message or an ack, the EMMessage concerned).
package com.easemob;

public class EMNotifierEvent {

    public enum Event {
        EventNewMessage,
        EventDeliveryAck,
        EventReadAck,
        EventOfflineMessage
    }

    private Event event;
    private Object data;

    public EMNotifierEvent() {
    }

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public Object getData() {
        return data;
    }

    public void setEventData(Object data) {
        this.data = data;
    }
}
