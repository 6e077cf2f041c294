// Stand-in for the Google Play services analytics entry point (com.google.android.gms.analytics.GoogleAnalytics).
// Nothing is sent anywhere: every hit a tracker is given is kept in memory, where a test can read it.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Context context;
    private final Logger logger = new Logger();
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    /**
     * One instance per application; a new application (as each Robolectric test makes) gets a
     * fresh instance with no hits.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != appContext) {
            instance = new GoogleAnalytics(appContext);
        }
        return instance;
    }

    /** The hits stay in memory, so there is nothing waiting to go out. */
    public void dispatchLocalHits() {
    }

    public Logger getLogger() {
        return logger;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    synchronized void keepHit(Map<String, String> hit) {
        hits.add(hit);
    }

    /** Every hit sent through this instance's trackers, oldest first. */
    public synchronized List<Map<String, String>> getSentHits() {
        return new ArrayList<Map<String, String>>(hits);
    }
}
