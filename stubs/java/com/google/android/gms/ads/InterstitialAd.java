/*
 * Stand-in for Google's InterstitialAd: keeps its unit id and listener; loads nothing (see g).
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd extends g {
    String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }
}
