/*
 * Reports the language and country of the device's default locale. A country set through
 * setCurrentCountry overrides the locale's country until it is set back to null.
 */
package com.vellanex.sobrr.base.util;

import java.util.Locale;

public class LanguageUtil {

    private static String currentCountry;

    public static String getCurrentLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getCurrentCountry() {
        return currentCountry == null ? Locale.getDefault().getCountry() : currentCountry;
    }

    /**
     * Uses contains rather than equals, so any language code containing "en" counts.
     */
    public static boolean systemLanguageIsEnglish() {
        return getCurrentLanguage().contains("en");
    }

    public static boolean systemLanguageIsChinese() {
        return getCurrentLanguage().contains("zh");
    }

    public static void setCurrentCountry(String country) {
        currentCountry = country;
    }
}
