/*
 * Stand-in for Google's AdListener: the ad events, none of which the ad stand-in ever fires.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
