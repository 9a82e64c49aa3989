// Stand-in for admobadapter (com.github.clockbyte:admobadapter) ContentAdLayoutContext: the layout
// of a content ad row.
package com.clockbyte.admobadapter;

public class ContentAdLayoutContext {

    private final int adLayoutId;

    public ContentAdLayoutContext(int adLayoutId) {
        this.adLayoutId = adLayoutId;
    }
}
