// Stand-in for the Google Mobile Ads SDK: full-screen ad events, no-ops unless overridden. The
// stand-in never shows a full-screen ad, so it never calls them.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdClicked() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
