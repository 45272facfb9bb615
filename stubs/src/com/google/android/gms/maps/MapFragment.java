// Stand-in for Google Play services' map fragment (com.google.android.gms.maps.MapFragment); see
// MapHost.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * MapHost builds the view and answers getMapAsync in place of Google Maps.
 */
public class MapFragment extends Fragment {
    private final MapHost mHost = new MapHost();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return mHost.createView(inflater.getContext());
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        mHost.getMapAsync(callback);
    }
}
