/*
 * Application subclass that lazily builds one shared analytics tracker from an XML config.
 * Activities cast getApplication() to this type, so it must be the app's declared application
 * class.
 */
package com.pellalia.petzl;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application {

    private Tracker mTracker;
    
    /**
     * Synchronized so that two threads making the first call at once still create only one
     * tracker.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.setLocalDispatchPeriod(2);
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }
}
