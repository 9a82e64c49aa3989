// Stand-in for admobadapter (com.github.clockbyte:admobadapter) InstallAppAdLayoutContext: the
// layout of an app-install ad row.
package com.clockbyte.admobadapter;

public class InstallAppAdLayoutContext {

    /**
     * The layout is not kept, as the stand-in shows no ad.
     */
    public InstallAppAdLayoutContext(int adLayoutId) {
    }
}
