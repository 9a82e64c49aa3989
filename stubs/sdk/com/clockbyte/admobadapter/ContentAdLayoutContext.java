// Stand-in for admobadapter (com.github.clockbyte:admobadapter) ContentAdLayoutContext: the layout
// of a content ad row.
package com.clockbyte.admobadapter;

public class ContentAdLayoutContext {

    /**
     * The layout is not kept, as the stand-in shows no ad.
     */
    public ContentAdLayoutContext(int adLayoutId) {
    }
}
