/*
 * Stand-in for Google's ad service (com.google.android.gms.ads, the interstitial ad under its
 * shrunk name g). No ad ever loads here: a() (loaded?) answers false and b() (show) shows nothing.
 */
package com.google.android.gms.ads;

public class g {

    public void loadAd(AdRequest request) {
    }

    public boolean a() {
        return false;
    }

    public void b() {
    }
}
