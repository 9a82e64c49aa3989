// Stand-in for Google Maps (play-services-maps) MarkerOptions: what a marker is made from.
package com.google.android.gms.maps.model;

public class MarkerOptions {

    String title;
    String snippet;

    /**
     * The stand-in map draws no positions, so the position is not kept.
     */
    public MarkerOptions position(LatLng position) {
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }
}
