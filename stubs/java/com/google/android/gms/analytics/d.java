/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics.d, the analytics instance under
 * its shrunk name): sends nothing; a(id) makes a new tracker h, a(boolean) (dry run) and f()'s
 * logger take their settings and keep none.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class d {
    private static d instance;

    public static synchronized d a(Context context) {
        if (instance == null) {
            instance = new d();
        }
        return instance;
    }

    public void a(boolean dryRun) {
    }

    public Logger f() {
        return new Logger();
    }

    public h a(String trackingId) {
        return new h(trackingId);
    }

    /** The log level setting, a(level). */
    public static class Logger {

        public void a(int logLevel) {
        }
    }
}
