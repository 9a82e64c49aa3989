// Stand-in for Google Maps (play-services-maps) GoogleMap: a plain map with no tiles. Each added
// marker is a row (its title) in MapFragment's view; a tap on a row shows that marker's info window
// below the rows.
package com.google.android.gms.maps;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class GoogleMap {

    private final ArrayList<Marker> markers = new ArrayList<>();
    private CameraUpdate camera;
    private InfoWindowAdapter infoWindowAdapter;
    private LinearLayout markerRows;
    private FrameLayout infoWindow;
    private Marker shownMarker;

    GoogleMap() {
    }

    /**
     * Makes the views that the window of a marker shows. getInfoWindow gives the whole window;
     * when it returns null, getInfoContents gives its contents.
     */
    public interface InfoWindowAdapter {

        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    /**
     * With no tiles, the camera only keeps where it is.
     */
    public void moveCamera(CameraUpdate update) {
        camera = update;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this);
        markers.add(marker);
        if (markerRows != null) {
            addRow(marker);
        }
        return marker;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /**
     * Called by MapFragment with its views: one row per marker goes into markerRows, the info
     * window of a tapped marker into infoWindow.
     */
    void attach(LinearLayout markerRows, FrameLayout infoWindow) {
        this.markerRows = markerRows;
        this.infoWindow = infoWindow;
        for (Marker marker : markers) {
            addRow(marker);
        }
    }

    private void addRow(final Marker marker) {
        TextView row = new TextView(markerRows.getContext());
        row.setText(marker.getTitle());
        row.setPadding(24, 24, 24, 24);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoWindow(marker);
            }
        });
        markerRows.addView(row);
    }

    /**
     * The adapter's getInfoWindow, else its getInfoContents, else the marker's title. For Marker's
     * showInfoWindow; the real map has no such member.
     */
    public void showInfoWindow(Marker marker) {
        shownMarker = marker;
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                window = infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (window == null) {
            TextView title = new TextView(infoWindow.getContext());
            title.setText(marker.getTitle());
            window = title;
        }
        infoWindow.removeAllViews();
        infoWindow.addView(window);
    }

    /**
     * For Marker's isInfoWindowShown; the real map has no such member.
     */
    public boolean isInfoWindowShown(Marker marker) {
        return shownMarker == marker;
    }
}
