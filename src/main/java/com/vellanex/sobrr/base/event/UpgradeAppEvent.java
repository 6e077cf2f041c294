/*
 * Carries a critical flag, a message string and a link string, each stored unchanged by the
 * constructor.
 */
package com.vellanex.sobrr.base.event;

public class UpgradeAppEvent {
    public boolean isCritical;
    public String message;
    public String link;

    public UpgradeAppEvent(boolean isCritical, String message, String link) {
        this.isCritical = isCritical;
        this.message = message;
        this.link = link;
    }
}
