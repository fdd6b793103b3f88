/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics.d, the analytics instance under
 * its shrunk name): sends nothing; a(id) makes a new tracker h, a(boolean) keeps the dry-run flag,
 * f() the logger.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class d {
    private static d instance;
    boolean dryRun;
    private final Logger logger = new Logger();

    public static synchronized d a(Context context) {
        if (instance == null) {
            instance = new d();
        }
        return instance;
    }

    public void a(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public Logger f() {
        return logger;
    }

    public h a(String trackingId) {
        return new h(trackingId);
    }

    /** The log level setting, a(level). */
    public static class Logger {
        int logLevel;

        public void a(int logLevel) {
            this.logLevel = logLevel;
        }
    }
}
