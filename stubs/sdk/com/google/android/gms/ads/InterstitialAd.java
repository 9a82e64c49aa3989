// Stand-in for Google Mobile Ads (play-services-ads) InterstitialAd, the full-screen ad. It serves
// no ad, so it is never loaded and show() has nothing to show.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    /**
     * No request goes out, so the unit is not kept.
     */
    public void setAdUnitId(String adUnitId) {
    }

    /**
     * There is no ad to load: the request ends in onAdFailedToLoad(ERROR_CODE_NO_FILL), delivered
     * later on the main thread as a network answer would be, so a listener set after this call
     * still hears it.
     */
    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Always false: no ad is ever loaded here.
     */
    public boolean isLoaded() {
        return false;
    }

    /**
     * Nothing to show, as no ad is ever loaded.
     */
    public void show() {
    }
}
