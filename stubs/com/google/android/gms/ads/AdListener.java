// Stand-in for the Google Mobile Ads SDK: banner events, no-ops unless overridden. The stand-in
// AdView calls onAdLoaded once its (empty) banner is in place.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
