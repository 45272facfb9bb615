// Stand-in for Google Play services' maps (com.google.android.gms.maps).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Camera moves are worked out here instead of by a map renderer, and newLatLngBounds does not
 * follow Google Maps, which fits bounds on its Mercator projection.
 */
public final class CameraUpdateFactory {
    private static final int TILE = 256;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                return position;
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return newCameraPosition(new CameraPosition(target, zoom));
    }

    /** The largest zoom at which the bounds fit the map less the padding on each side. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                double lngSpan = Math.max(1e-6, bounds.northeast.longitude - bounds.southwest.longitude);
                double latSpan = Math.max(1e-6, bounds.northeast.latitude - bounds.southwest.latitude);
                double zoomX = log2(Math.max(1, width - 2 * padding) * 360.0 / (TILE * lngSpan));
                // Latitude is spread evenly here, 180 degrees over one 256-pixel tile, and the
                // smaller of the two zooms is used without clamping it to any zoom range.
                double zoomY = log2(Math.max(1, height - 2 * padding) * 180.0 / (TILE * latSpan));
                return new CameraPosition(bounds.getCenter(), (float) Math.min(zoomX, zoomY));
            }
        };
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
