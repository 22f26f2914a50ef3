// Stand-in for the Google Mobile Ads SDK: an ad request carries nothing, because the stand-in has
// no ad server to send targeting to.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
