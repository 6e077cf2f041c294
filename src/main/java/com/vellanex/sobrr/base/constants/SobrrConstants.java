package com.vellanex.sobrr.base.constants;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.component.db_free.DBFreeMember;
import com.vellanex.sobrr.base.controller.MemberController;
import com.vellanex.sobrr.base.enums.Gender;
import com.vellanex.sobrr.base.enums.SobrrErrorType;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * App-wide helpers: resources read through the application instance held by SobrrActionUtil,
 * screen sizes, times (all in epoch seconds) and a few formats. The file paths below are built
 * from the app's files folder when this class loads.
 */
public class SobrrConstants {

    private static final long SECONDS_OF_DAY = 24 * 60 * 60;
    private static final long SECONDS_OF_HOUR = 60 * 60;

    public static final String QR_CODE_FILE_PATH = getFilesPath("qrcode.png");
    public static final String CACHE_FRIEND_FILE_PATH = getFilesPath("cache_friends");

    /**
     * Set by CameraActivity from the photo editor's result ("aviary_available").
     */
    public static boolean AVIARY_AVAILABLE = true;

    /**
     * The file in the app's files folder. Before the app exists (plain unit tests) the bare name
     * is returned, so the rest of this class stays usable.
     */
    private static String getFilesPath(String name) {
        Context context = SobrrActionUtil.getSobrrAppInstance();
        return context == null ? name : context.getFilesDir().getPath() + "/" + name;
    }

    private static Context getContext() {
        return SobrrActionUtil.getSobrrAppInstance();
    }

    private static Resources getResources() {
        return getContext().getResources();
    }

    // ---------------------------------------------------------------- resources

    public static String getSobrrString(int resId) {
        return getResources().getString(resId);
    }

    public static String[] getSobrrStringArray(int resId) {
        return getResources().getStringArray(resId);
    }

    public static int[] getSobrrIntegerArray(int resId) {
        return getResources().getIntArray(resId);
    }

    public static int getSobrrInteger(int resId) {
        return getResources().getInteger(resId);
    }

    public static int getSobrrColor(int resId) {
        return getResources().getColor(resId);
    }

    public static Drawable getSobrrDrawerable(int resId) {
        return getResources().getDrawable(resId);
    }

    public static float getSobrrDimen(int resId) {
        return getResources().getDimension(resId);
    }

    public static int getSobrrDimenToPixel(int resId) {
        return getResources().getDimensionPixelSize(resId);
    }

    // ---------------------------------------------------------------- device

    public static float dpToPixels(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public static int getDeviceWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDeviceHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    public static float getPercentageDeviceWidth(float percentage) {
        return getDeviceWidth() * percentage;
    }

    public static float getPercentageDeviceHeight(float percentage) {
        return getDeviceHeight() * percentage;
    }

    public static float getDevicePixelDensity() {
        return getResources().getDisplayMetrics().density;
    }

    /**
     * Height in pixels of the on-screen navigation bar: the full display height less the height
     * left to apps. 0 on devices with hardware keys.
     */
    public static int getVirtualMenuHeight() {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics realMetrics = new DisplayMetrics();
        display.getRealMetrics(realMetrics);
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return Math.max(0, realMetrics.heightPixels - metrics.heightPixels);
    }

    public static boolean sdkVersionLowerThanJellyBean() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;
    }

    public static void hideKeyBoard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Focuses the view and opens the keyboard for it. The request is posted on the view, so it
     * also works from onStart, before the view is attached to its window.
     */
    public static void showKeyBoard(final View view) {
        view.requestFocus();
        view.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    // ---------------------------------------------------------------- time (epoch seconds)

    public static long getNow() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * True while less than 24 hours have passed since the given time. A null time gives false.
     */
    public static boolean nowIsWithin24HrsAfterDate(Long date) {
        if (date == null) {
            return false;
        }
        return getNow() - date.longValue() < SECONDS_OF_DAY;
    }

    /**
     * Time left of the 24 hours that start at the given time: "Xh left" while an hour or more is
     * left, then the expiring text, and the expired text once the time is up.
     */
    public static String getTimeIntervalBeforeExpiration(long date) {
        long secondsLeft = date + SECONDS_OF_DAY - getNow();
        if (secondsLeft <= 0) {
            return getSobrrString(R.string.expired);
        }
        if (secondsLeft < SECONDS_OF_HOUR) {
            return getSobrrString(R.string.expiring);
        }
        return String.format(getSobrrString(R.string.time_left_hours), secondsLeft / SECONDS_OF_HOUR);
    }

    /**
     * True when less than an hour is left of the 24 hours that start at the given time, expired
     * times included. A null time gives false.
     */
    public static boolean isTimeExpiring(Long date) {
        if (date == null) {
            return false;
        }
        return date.longValue() + SECONDS_OF_DAY - getNow() < SECONDS_OF_HOUR;
    }

    /**
     * Short label of the time passed since the given time: "now", "5m", "3h" or "2d".
     */
    public static String getTimeIntervalLabelSince(Long date) {
        long seconds = date == null ? 0 : getNow() - date.longValue();
        if (seconds < 60) {
            return getSobrrString(R.string.time_label_now);
        }
        if (seconds < SECONDS_OF_HOUR) {
            return String.format(getSobrrString(R.string.time_label_minutes), seconds / 60);
        }
        if (seconds < SECONDS_OF_DAY) {
            return String.format(getSobrrString(R.string.time_label_hours), seconds / SECONDS_OF_HOUR);
        }
        return String.format(getSobrrString(R.string.time_label_days), seconds / SECONDS_OF_DAY);
    }

    // ---------------------------------------------------------------- formats

    /**
     * 999 stays "999"; 1200 gives "1.2k"; 3000000 gives "3m".
     */
    public static String getDisplayShortForm(long number) {
        if (Math.abs(number) < 1000) {
            return String.valueOf(number);
        }
        String suffix = "k";
        double value = number / 1000.0;
        if (Math.abs(number) >= 1000000) {
            suffix = "m";
            value = number / 1000000.0;
        }
        NumberFormat format = NumberFormat.getInstance(Locale.US);
        format.setMaximumFractionDigits(1);
        format.setRoundingMode(RoundingMode.DOWN);
        format.setGroupingUsed(false);
        return format.format(value) + suffix;
    }

    /**
     * Adds an "s" to a word written in Latin letters unless the number is exactly 1. Words in
     * other scripts have no plural form and are returned as they are.
     */
    public static String changeToPluralFormIfNecessary(long number, String word) {
        if (number == 1 || word == null || word.length() == 0) {
            return word;
        }
        char last = word.charAt(word.length() - 1);
        if ((last >= 'a' && last <= 'z') || (last >= 'A' && last <= 'Z')) {
            return word + "s";
        }
        return word;
    }

    /**
     * A new format on each call (formats are not thread safe): at most two decimals, no grouping,
     * so 31.2304 gives "31.23".
     */
    public static NumberFormat getLocationNumberFormat() {
        NumberFormat format = NumberFormat.getInstance(Locale.US);
        format.setMaximumFractionDigits(2);
        format.setGroupingUsed(false);
        return format;
    }

    // ---------------------------------------------------------------- app data

    /**
     * The versionName of the installed package ("x.y.z"), or "" when it cannot be read.
     */
    public static String getAppVersion() {
        try {
            String versionName = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0).versionName;
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String UUID() {
        return java.util.UUID.randomUUID().toString();
    }

    /**
     * Usernames are 2 to 20 characters of letters (any script), digits and underscores, not
     * digits alone, and without the app's name in them. The first broken rule is shown as an
     * error banner.
     */
    public static boolean isUsernameValid(String username) {
        SobrrErrorType error = null;
        if (username == null || username.length() < 2 || username.length() > 20) {
            error = SobrrErrorType.Username_Length_Error;
        } else if (username.matches("[0-9]+")) {
            error = SobrrErrorType.Username_Digits_Error;
        } else if (!username.matches("[\\p{L}0-9_]+")) {
            error = SobrrErrorType.Username_Illegal_Character_Error;
        } else if (username.toLowerCase(Locale.US).contains(getSobrrString(R.string.app_name).toLowerCase(Locale.US))) {
            error = SobrrErrorType.Username_Contains_Sobrr_Error;
        }
        if (error != null) {
            SobrrMessageBanner.showErrorBanner(error);
            return false;
        }
        return true;
    }

    /**
     * Drops the tagged members whose "@username" no longer appears in the text.
     */
    public static void removeDeletedTags(List<DBFreeMember> taggedMembers, String text) {
        Iterator<DBFreeMember> iterator = taggedMembers.iterator();
        while (iterator.hasNext()) {
            DBFreeMember member = iterator.next();
            if (!text.contains("@" + member.getUsername())) {
                iterator.remove();
            }
        }
    }

    public static int getAvatarPlaceholder(short gender) {
        return gender == Gender.Female ? R.drawable.profile_female : R.drawable.profile_male;
    }

    /**
     * Default pictures are served by the app's server under /defaults/.
     */
    public static String getDefaultAvatarUrl(short gender) {
        return NetworkConstants.getBackendDomainName()
                + (gender == Gender.Female ? "/defaults/avatar_female.png" : "/defaults/avatar_male.png");
    }

    public static String getDefaultBackgroundUrl() {
        return NetworkConstants.getBackendDomainName() + "/defaults/background.png";
    }

    /**
     * The link in my QR code: the member id, Base64 encoded, after the '?' (read back by
     * ScanQRCodeActivity).
     */
    public static String getUrlToEncode() {
        String id = String.valueOf(MemberController.getMe().getRemote_id());
        return "http://app.example/qrcode?" + Base64.encodeToString(id.getBytes(), Base64.NO_WRAP);
    }
}
