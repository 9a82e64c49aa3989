// Stand-in for Google Mobile Ads (play-services-ads) AdRequest and its Builder.
package com.google.android.gms.ads;

public class AdRequest {

    /**
     * The answer to every request here: the ad service had no ad to give.
     */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
