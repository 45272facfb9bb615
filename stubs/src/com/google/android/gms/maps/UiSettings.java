// Stand-in for Google Play services' maps (com.google.android.gms.maps): the map's controls, which
// the map here does not draw.
package com.google.android.gms.maps;

public final class UiSettings {

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
