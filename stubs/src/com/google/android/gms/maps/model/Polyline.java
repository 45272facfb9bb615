// Stand-in for Google Play services' maps model (com.google.android.gms.maps.model): a line the
// map keeps in memory.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> mMapPolylines;
    private final List<LatLng> mPoints;
    private int mColor;
    private float mWidth;

    /**
     * Unlike Play services, where only GoogleMap.addPolyline makes polylines, this constructor is
     * public and adds itself to mapPolylines.
     */
    public Polyline(PolylineOptions options, List<Polyline> mapPolylines) {
        mMapPolylines = mapPolylines;
        mPoints = new ArrayList<>(options.points);
        mColor = options.color;
        mWidth = options.width;
        mapPolylines.add(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public float getWidth() {
        return mWidth;
    }

    public void setWidth(float width) {
        mWidth = width;
    }

    public void remove() {
        mMapPolylines.remove(this);
    }
}
