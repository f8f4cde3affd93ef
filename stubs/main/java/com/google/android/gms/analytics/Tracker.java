package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Stand-in for Google Analytics' tracker: it takes the app's hits and sends nothing anywhere.
 */
public class Tracker {

    /**
     * Installs no uncaught-exception handler, unlike Google Analytics, which reports crashes once
     * this is enabled.
     */
    public void enableExceptionReporting(boolean enable) {
    }

    public void setScreenName(String name) {
    }

    public void send(Map<String, String> hit) {
    }
}
