/*
 * Stand-in for the ad service's listener (Google Mobile Ads is not served here). The stand-in ads
 * never fill, so no method is ever called.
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
