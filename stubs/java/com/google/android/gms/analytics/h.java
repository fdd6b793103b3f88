/*
 * Stand-in for Google Analytics' Tracker (h under its shrunk name): keeps what is set and sends
 * nothing.
 */
package com.google.android.gms.analytics;

public class h {
    final String trackingId;
    double sampleRate;
    boolean exceptionReporting;
    boolean advertisingIdCollection;
    long sessionTimeout;

    h(String trackingId) {
        this.trackingId = trackingId;
    }

    public void a(double sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void b(boolean exceptionReporting) {
        this.exceptionReporting = exceptionReporting;
    }

    public void a(boolean advertisingIdCollection) {
        this.advertisingIdCollection = advertisingIdCollection;
    }

    public void a(long sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }
}
