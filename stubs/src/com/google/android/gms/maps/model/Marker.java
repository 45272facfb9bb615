// Stand-in for Google Play services' maps model (com.google.android.gms.maps.model): a marker the
// map keeps in memory.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * setSnippet, setIcon and setVisible do nothing here; the library changes the drawn marker.
 */
public final class Marker {
    private final List<Marker> mMapMarkers;
    private final Runnable mInfoWindow;
    private LatLng mPosition;
    private String mTitle;

    public Marker(MarkerOptions options, List<Marker> mapMarkers, Runnable infoWindow) {
        mMapMarkers = mapMarkers;
        mInfoWindow = infoWindow;
        mPosition = options.position;
        mTitle = options.title;
        mapMarkers.add(this);
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setSnippet(String snippet) {
    }

    public void setIcon(BitmapDescriptor icon) {
    }

    public void setVisible(boolean visible) {
    }

    public void showInfoWindow() {
        mInfoWindow.run();
    }

    public void remove() {
        mMapMarkers.remove(this);
    }
}
