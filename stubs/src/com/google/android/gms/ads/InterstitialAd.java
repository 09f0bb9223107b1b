/*
 * Stand-in for the ad network's full-screen (interstitial) ad; the ad network itself is not
 * rebuilt. It holds only the members the app calls, and show() records the ad unit it was asked
 * to show instead of fetching and displaying an ad.
 */
package com.google.android.gms.ads;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InterstitialAd {

    /** The ad units shown so far, in order. */
    public static final List<String> SHOWN = new CopyOnWriteArrayList<String>();

    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void show() {
        SHOWN.add(adUnitId);
    }
}
