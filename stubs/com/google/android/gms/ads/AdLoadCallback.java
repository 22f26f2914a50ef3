// Stand-in for the Google Mobile Ads SDK: the result of a full-screen ad load, no-ops unless
// overridden.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {

    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
