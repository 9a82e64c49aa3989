// Stand-in for Google Maps (play-services-maps) Marker: a marker added to the map.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public class Marker {

    private final String title;
    private final String snippet;
    private final GoogleMap map;

    /**
     * Made by GoogleMap.addMarker.
     */
    public Marker(MarkerOptions options, GoogleMap map) {
        title = options.title;
        snippet = options.snippet;
        this.map = map;
    }

    /**
     * Shows this marker's info window, made anew by the map's adapter, as a tap on its row does.
     */
    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return map.isInfoWindowShown(this);
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
