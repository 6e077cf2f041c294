// Stand-in for the analytics logger of Google Play services (com.google.android.gms.analytics.Logger).
package com.google.android.gms.analytics;

public class Logger {

    private int logLevel;

    Logger() {
    }

    public void setLogLevel(int level) {
        logLevel = level;
    }
}
