/*
 * Stand-in for the ad service's InterstitialAd: only the members Main calls. There is no ad
 * server here, so loadAd marks the interstitial loaded at once; show() uses the loaded ad up and
 * logs that the ad unit's interstitial was shown.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        Log.i("InterstitialAd", "interstitial shown for " + adUnitId);
    }
}
