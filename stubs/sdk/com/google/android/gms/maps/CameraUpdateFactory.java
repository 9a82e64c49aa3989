// Stand-in for Google Maps (play-services-maps) CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /**
     * Works before any map exists, unlike Google Maps, which throws until Maps is initialised.
     */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
