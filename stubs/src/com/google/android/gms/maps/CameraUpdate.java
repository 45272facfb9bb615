// Stand-in for Google Play services' maps (com.google.android.gms.maps): a camera move, applied
// to the camera position and the map's size in pixels.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    abstract CameraPosition apply(CameraPosition current, int width, int height);
}
