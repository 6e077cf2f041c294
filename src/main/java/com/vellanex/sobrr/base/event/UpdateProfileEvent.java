/*
 * Holds one activateAccount flag, set by the constructor.
 */
package com.vellanex.sobrr.base.event;

public class UpdateProfileEvent {
    public boolean activateAccount;

    public UpdateProfileEvent(boolean activateAccount) {
        this.activateAccount = activateAccount;
    }
}
