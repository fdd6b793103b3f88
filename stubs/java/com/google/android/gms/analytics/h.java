/*
 * Stand-in for Google Analytics' Tracker (h under its shrunk name): takes its settings, keeps none
 * and sends nothing.
 */
package com.google.android.gms.analytics;

public class h {

    h(String trackingId) {
    }

    public void a(double sampleRate) {
    }

    public void b(boolean exceptionReporting) {
    }

    public void a(boolean advertisingIdCollection) {
    }

    public void a(long sessionTimeout) {
    }
}
