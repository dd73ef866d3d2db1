/* Stand-in for the Google Mobile Ads SDK's InterstitialAd: never loads, so it is never shown. */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private String adUnitId;

    public InterstitialAd(Context context) { }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public void loadAd(AdRequest request) { }

    public boolean isLoaded() { return false; }

    public void show() { }
}
