/*
 * Stand-in for Google Analytics' Tracker: takes its settings, keeps none and sends nothing.
 */
package com.google.android.gms.analytics;

public class Tracker {

    Tracker(String trackingId) {
    }

    public void setSampleRate(double sampleRate) {
    }

    public void enableExceptionReporting(boolean exceptionReporting) {
    }

    public void enableAdvertisingIdCollection(boolean advertisingIdCollection) {
    }

    public void setSessionTimeout(long sessionTimeout) {
    }
}
