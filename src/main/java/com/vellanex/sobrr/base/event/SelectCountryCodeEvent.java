/*
 * Pairs a name string with a code string, both stored as given.
 */
package com.vellanex.sobrr.base.event;

public class SelectCountryCodeEvent {
    public String name;
    public String code;

    public SelectCountryCodeEvent(String name, String code) {
        this.name = name;
        this.code = code;
    }
}
