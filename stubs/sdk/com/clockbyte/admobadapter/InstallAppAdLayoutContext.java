// Stand-in for admobadapter (com.github.clockbyte:admobadapter) InstallAppAdLayoutContext: the
// layout of an app-install ad row.
package com.clockbyte.admobadapter;

public class InstallAppAdLayoutContext {

    private final int adLayoutId;

    public InstallAppAdLayoutContext(int adLayoutId) {
        this.adLayoutId = adLayoutId;
    }
}
