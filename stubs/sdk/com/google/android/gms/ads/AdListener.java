// Stand-in for Google Mobile Ads (play-services-ads) AdListener: the callbacks of a banner or an
// interstitial, empty by default.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
