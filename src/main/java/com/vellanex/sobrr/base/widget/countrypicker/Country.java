package com.vellanex.sobrr.base.widget.countrypicker;

/**
 * A country of the picker: its ISO 3166 code ("US"), its name in the device language and its
 * dialling code without the plus ("1").
 */
public class Country {

    private String code;
    private String name;
    private String dialCode;

    public Country(String code, String name, String dialCode) {
        this.code = code;
        this.name = name;
        this.dialCode = dialCode;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getDialCode() {
        return dialCode;
    }
}
