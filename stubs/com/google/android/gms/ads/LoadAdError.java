// Stand-in for the Google Mobile Ads SDK: the error a failed ad load reports. The stand-in
// InterstitialAd reports one for every load, since it serves no full-screen ads.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
