// Stand-in for admobadapter (com.github.clockbyte:admobadapter) EAdType: the kinds of native ads
// the list wrapper may place.
package com.clockbyte.admobadapter;

public enum EAdType {
    ADVANCED_CONTENT,
    ADVANCED_INSTALLAPP
}
