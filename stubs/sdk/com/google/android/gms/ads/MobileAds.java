// Stand-in for Google Mobile Ads (play-services-ads) MobileAds: there is no ad service here, so
// there is nothing to start.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private MobileAds() {
    }

    /**
     * Nothing to start: the stand-in ad service serves no ad.
     */
    public static void initialize(Context context, String applicationCode) {
    }
}
