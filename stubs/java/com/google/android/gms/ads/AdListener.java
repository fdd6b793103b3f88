/*
 * Stand-in for Google's AdListener: the ad events under their shrunk names, none of which the ad
 * stand-in ever fires.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void a() {
    }

    public void b() {
    }

    public void c() {
    }
}
