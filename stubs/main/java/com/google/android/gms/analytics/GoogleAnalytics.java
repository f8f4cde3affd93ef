package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics, which no registry here serves: only the members the app calls.
 * It sends nothing anywhere.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setLocalDispatchPeriod(int seconds) {
    }

    /**
     * The configuration resource is ignored here; Google Analytics reads the tracker's settings
     * from it.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
