// Stand-in for Google Play services' maps model (com.google.android.gms.maps.model): a marker
// image, which the map here does not draw.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
}
