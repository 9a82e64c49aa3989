// Stand-in for Google Maps (play-services-maps) Marker: a marker added to the map.
package com.google.android.gms.maps.model;

public class Marker {

    private final String title;
    private final String snippet;

    /**
     * Made by GoogleMap.addMarker.
     */
    public Marker(MarkerOptions options) {
        title = options.title;
        snippet = options.snippet;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
