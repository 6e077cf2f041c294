// Stand-in for the Crashlytics crash-report client (com.crashlytics.android.Crashlytics).
// No report is sent: log lines go to android.util.Log.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {

    private static Crashlytics instance;

    private Crashlytics() {
    }

    public static synchronized void start(Context context) {
        if (instance == null) {
            instance = new Crashlytics();
        }
    }

    public static synchronized Crashlytics getInstance() {
        if (instance == null) {
            instance = new Crashlytics();
        }
        return instance;
    }

    /** Priorities outside Log's range (the app passes 0) are written at Log.DEBUG. */
    public static void log(int priority, String tag, String msg) {
        if (priority < Log.VERBOSE || priority > Log.ASSERT) {
            priority = Log.DEBUG;
        }
        Log.println(priority, tag == null ? "Crashlytics" : tag, msg == null ? "null" : msg);
    }
}
