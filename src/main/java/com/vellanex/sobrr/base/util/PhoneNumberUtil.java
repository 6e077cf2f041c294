package com.vellanex.sobrr.base.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.vellanex.sobrr.base.widget.countrypicker.Country;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Countries with their international dialling codes, and phone number formats. Dialling codes
 * are written "+<digits>" ("+1", "+86"); country codes are ISO 3166 alpha-2 ("US", "CN").
 */
public class PhoneNumberUtil {

    /**
     * ISO country code and ITU dialling code of each country. Countries sharing the North
     * American plan carry their area code with it, except the US and Canada.
     */
    private static final String[] DIAL_CODES = {
            "AD:376", "AE:971", "AF:93", "AG:1268", "AI:1264", "AL:355", "AM:374", "AO:244", "AR:54",
            "AS:1684", "AT:43", "AU:61", "AW:297", "AX:358", "AZ:994", "BA:387", "BB:1246", "BD:880",
            "BE:32", "BF:226", "BG:359", "BH:973", "BI:257", "BJ:229", "BL:590", "BM:1441", "BN:673",
            "BO:591", "BQ:599", "BR:55", "BS:1242", "BT:975", "BW:267", "BY:375", "BZ:501", "CA:1",
            "CC:61", "CD:243", "CF:236", "CG:242", "CH:41", "CI:225", "CK:682", "CL:56", "CM:237",
            "CN:86", "CO:57", "CR:506", "CU:53", "CV:238", "CW:599", "CX:61", "CY:357", "CZ:420",
            "DE:49", "DJ:253", "DK:45", "DM:1767", "DO:1809", "DZ:213", "EC:593", "EE:372", "EG:20",
            "EH:212", "ER:291", "ES:34", "ET:251", "FI:358", "FJ:679", "FK:500", "FM:691", "FO:298",
            "FR:33", "GA:241", "GB:44", "GD:1473", "GE:995", "GF:594", "GG:44", "GH:233", "GI:350",
            "GL:299", "GM:220", "GN:224", "GP:590", "GQ:240", "GR:30", "GT:502", "GU:1671", "GW:245",
            "GY:592", "HK:852", "HN:504", "HR:385", "HT:509", "HU:36", "ID:62", "IE:353", "IL:972",
            "IM:44", "IN:91", "IO:246", "IQ:964", "IR:98", "IS:354", "IT:39", "JE:44", "JM:1876",
            "JO:962", "JP:81", "KE:254", "KG:996", "KH:855", "KI:686", "KM:269", "KN:1869", "KP:850",
            "KR:82", "KW:965", "KY:1345", "KZ:7", "LA:856", "LB:961", "LC:1758", "LI:423", "LK:94",
            "LR:231", "LS:266", "LT:370", "LU:352", "LV:371", "LY:218", "MA:212", "MC:377", "MD:373",
            "ME:382", "MF:590", "MG:261", "MH:692", "MK:389", "ML:223", "MM:95", "MN:976", "MO:853",
            "MP:1670", "MQ:596", "MR:222", "MS:1664", "MT:356", "MU:230", "MV:960", "MW:265", "MX:52",
            "MY:60", "MZ:258", "NA:264", "NC:687", "NE:227", "NF:672", "NG:234", "NI:505", "NL:31",
            "NO:47", "NP:977", "NR:674", "NU:683", "NZ:64", "OM:968", "PA:507", "PE:51", "PF:689",
            "PG:675", "PH:63", "PK:92", "PL:48", "PM:508", "PN:64", "PR:1787", "PS:970", "PT:351",
            "PW:680", "PY:595", "QA:974", "RE:262", "RO:40", "RS:381", "RU:7", "RW:250", "SA:966",
            "SB:677", "SC:248", "SD:249", "SE:46", "SG:65", "SH:290", "SI:386", "SJ:47", "SK:421",
            "SL:232", "SM:378", "SN:221", "SO:252", "SR:597", "SS:211", "ST:239", "SV:503", "SX:1721",
            "SY:963", "SZ:268", "TC:1649", "TD:235", "TG:228", "TH:66", "TJ:992", "TK:690", "TL:670",
            "TM:993", "TN:216", "TO:676", "TR:90", "TT:1868", "TV:688", "TW:886", "TZ:255", "UA:380",
            "UG:256", "US:1", "UY:598", "UZ:998", "VA:39", "VC:1784", "VE:58", "VG:1284", "VI:1340",
            "VN:84", "VU:678", "WF:681", "WS:685", "YE:967", "YT:262", "ZA:27", "ZM:260", "ZW:263"
    };

    /**
     * The country a shared dialling code stands for when only the code is known.
     */
    private static final String[] MAIN_COUNTRY_OF_SHARED_CODE = {
            "1:US", "7:RU", "39:IT", "44:GB", "47:NO", "61:AU", "64:NZ", "212:MA", "262:RE", "358:FI",
            "590:GP", "599:CW"
    };

    private static Map<String, String> dialCodeOfCountry;
    private static Map<String, String> countryOfDialCode;

    private static synchronized void loadTables() {
        if (dialCodeOfCountry != null) {
            return;
        }
        dialCodeOfCountry = new LinkedHashMap<String, String>();
        countryOfDialCode = new HashMap<String, String>();
        for (String entry : DIAL_CODES) {
            String[] parts = entry.split(":");
            dialCodeOfCountry.put(parts[0], parts[1]);
            if (!countryOfDialCode.containsKey(parts[1])) {
                countryOfDialCode.put(parts[1], parts[0]);
            }
        }
        for (String entry : MAIN_COUNTRY_OF_SHARED_CODE) {
            String[] parts = entry.split(":");
            countryOfDialCode.put(parts[0], parts[1]);
        }
    }

    /**
     * Every country that Java knows (Locale's ISO countries) and that has a dialling code, named
     * in the context's language and sorted by name.
     */
    public static List<Country> getAllCountries(Context context) {
        loadTables();
        final Locale language = context.getResources().getConfiguration().locale;
        List<Country> countries = new ArrayList<Country>();
        for (String iso : Locale.getISOCountries()) {
            String dialCode = dialCodeOfCountry.get(iso);
            if (dialCode != null) {
                countries.add(new Country(iso, new Locale("", iso).getDisplayCountry(language), dialCode));
            }
        }
        final Collator collator = Collator.getInstance(language);
        Collections.sort(countries, new Comparator<Country>() {
            @Override
            public int compare(Country left, Country right) {
                return collator.compare(left.getName(), right.getName());
            }
        });
        return countries;
    }

    /**
     * The dialling code ("+1") of an ISO country code in either case, or "+" when it is unknown.
     */
    public static String getCountryCode(String iso) {
        loadTables();
        String dialCode = iso == null ? null : dialCodeOfCountry.get(iso.toUpperCase(Locale.US));
        return "+" + (dialCode == null ? "" : dialCode);
    }

    /**
     * The ISO country code of a dialling code (with or without its "+"), or "" when none has it.
     */
    public static String getISOCode(String dialCode) {
        loadTables();
        if (dialCode == null) {
            return "";
        }
        String digits = dialCode.startsWith("+") ? dialCode.substring(1) : dialCode;
        String iso = countryOfDialCode.get(digits);
        return iso == null ? "" : iso;
    }

    /**
     * "+15551234567" gives "+1 (555) 123-4567".
     */
    public static String formatNumberForUS(String number) {
        String digits = number.substring(2);
        return "+1 (" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6);
    }

    /**
     * "+8613812345678" gives "+86 138 1234 5678".
     */
    public static String formatNumberForCN(String number) {
        String digits = number.substring(3);
        return "+86 " + digits.substring(0, 3) + " " + digits.substring(3, 7) + " " + digits.substring(7);
    }

    /**
     * A contact's number in the international form members sign in with ("+15551234567"):
     * separators are dropped, "00" becomes "+", and a number without either gets the dialling
     * code of the phone's country (SIM, then network, then locale), less its national "0" (or
     * the leading "1" of an 11-digit North American number).
     */
    public static String addCountryCodeForPhoneNumeber(String number) {
        if (number == null) {
            return null;
        }
        String cleaned = number.replaceAll("[^0-9+]", "");
        if (cleaned.startsWith("+")) {
            return "+" + cleaned.substring(1).replace("+", "");
        }
        cleaned = cleaned.replace("+", "");
        if (cleaned.startsWith("00")) {
            return "+" + cleaned.substring(2);
        }
        String dialCode = getCountryCode(getDeviceCountry()).substring(1);
        if (dialCode.length() == 0) {
            return cleaned;
        }
        if (dialCode.startsWith("1") && (cleaned.length() == 10
                || (cleaned.length() == 11 && cleaned.startsWith("1")))) {
            dialCode = "1";
        }
        if (dialCode.equals("1") && cleaned.length() == 11 && cleaned.startsWith("1")) {
            cleaned = cleaned.substring(1);
        } else if (cleaned.startsWith("0")) {
            cleaned = cleaned.substring(1);
        }
        return "+" + dialCode + cleaned;
    }

    private static String getDeviceCountry() {
        TelephonyManager manager = (TelephonyManager) SobrrActionUtil.getSobrrAppInstance()
                .getSystemService(Context.TELEPHONY_SERVICE);
        String iso = manager == null ? null : manager.getSimCountryIso();
        if (TextUtils.isEmpty(iso) && manager != null) {
            iso = manager.getNetworkCountryIso();
        }
        if (TextUtils.isEmpty(iso)) {
            iso = LanguageUtil.getCurrentCountry();
        }
        return iso == null ? "" : iso.toUpperCase(Locale.US);
    }
}
