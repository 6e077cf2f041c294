/*
 * Builds a lowercase sort text from a name. One shared instance holds a pinyin4j output format
 * that the private constructor sets once. getPingYinString walks the text one char at a time: each
 * Han character becomes its first listed reading, and every other char is lowercased and kept.
 */
package com.vellanex.sobrr.base.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.Locale;

/**
 * Turns names into a sort text: each Chinese character becomes its (first) pinyin reading in
 * lowercase without tones, other characters are kept, lowercased.
 */
public class PinyinUtil {

    private static PinyinUtil instance;

    private final HanyuPinyinOutputFormat format;

    private PinyinUtil() {
        format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // WITH_V writes ü as "v", so the key stays plain ASCII letters.
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * Synchronized so that threads calling at once still share one instance and one format.
     */
    public static synchronized PinyinUtil getInstance() {
        if (instance == null) {
            instance = new PinyinUtil();
        }
        return instance;
    }

    /**
     * "张三 Li" gives "zhangsan li". Null gives "".
     */
    public String getPingYinString(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String[] readings = null;
            // Only Han characters are looked up. A char that is half of a surrogate pair is not
            // Han here, so such characters pass through unchanged.
            if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
                try {
                    readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
                } catch (BadHanyuPinyinOutputFormatCombination e) {
                    e.printStackTrace();
                }
            }
            // Readings stay null when pinyin4j has no reading for the character or the format
            // error was caught, and that character then falls to the lowercase branch. A character
            // with several readings keeps only the first one listed.
            if (readings != null && readings.length > 0) {
                builder.append(readings[0]);
            } else {
                // Locale.US makes the lowercasing independent of the device language.
                builder.append(String.valueOf(c).toLowerCase(Locale.US));
            }
        }
        return builder.toString();
    }
}
