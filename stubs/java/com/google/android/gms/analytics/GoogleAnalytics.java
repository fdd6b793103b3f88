/*
 * Stand-in for Google Analytics' GoogleAnalytics: sends nothing; newTracker makes a new Tracker,
 * setDryRun and the logger's setLogLevel take their settings and keep none.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * This is ignored; Google Analytics keeps this setting.
     */
    public void setDryRun(boolean dryRun) {
    }

    public Logger getLogger() {
        return new Logger();
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    /** The log level setting. */
    public static class Logger {

        public void setLogLevel(int logLevel) {
        }
    }
}
