// Stand-in for the Google Mobile Ads SDK banner: there is no ad server, so the "ad" is this empty
// view itself. loadAd reports onAdLoaded to the listener on the main looper; a load that completes
// while paused is reported on resume, and nothing is reported after destroy.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private boolean paused;
    private boolean loadedWhilePaused;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    // Posted, not called directly: callers set the listener right after loadAd.
    public void loadAd(AdRequest request) {
        if (!destroyed) {
            mainHandler.post(this::reportLoaded);
        }
    }

    private void reportLoaded() {
        if (destroyed) {
            return;
        }
        if (paused) {
            loadedWhilePaused = true;
        } else if (adListener != null) {
            adListener.onAdLoaded();
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        if (loadedWhilePaused) {
            loadedWhilePaused = false;
            reportLoaded();
        }
    }

    public void destroy() {
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
        adListener = null;
    }
}
