// Stand-in for Google Play services' maps model (com.google.android.gms.maps.model): a marker
// image, either a drawable resource or a default marker of a hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int mResourceId;
    private final float mHue;

    BitmapDescriptor(int resourceId, float hue) {
        mResourceId = resourceId;
        mHue = hue;
    }

}
