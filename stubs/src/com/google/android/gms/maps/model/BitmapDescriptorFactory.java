// Stand-in for Google Play services' maps model (com.google.android.gms.maps.model).
package com.google.android.gms.maps.model;

/**
 * Arguments ignored; the library builds actual marker images.
 */
public final class BitmapDescriptorFactory {
    public static final float HUE_GREEN = 120.0f;
    public static final float HUE_BLUE = 240.0f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor();
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor();
    }
}
