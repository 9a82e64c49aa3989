// Stand-in for Splunk MINT crash reporting (com.splunk.mint): there is no report server here, so
// nothing is sent.
package com.splunk.mint;

import android.app.Application;

public class Mint {

    private Mint() {
    }

    /**
     * Sends nothing: crash reports have nowhere to go here.
     */
    public static void initAndStartSession(Application application, String apiKey) {
    }
}
