/*
 * Stand-in for Google's InterstitialAd: takes its unit id and listener; loads nothing (see g).
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd extends g {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
    }
}
