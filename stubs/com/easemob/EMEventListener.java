// Stand-in for the chat SDK's (com.easemob) EMEventListener: told of chat events on the main looper.
package com.easemob;

public interface EMEventListener {

    void onEvent(EMNotifierEvent event);
}
