// Stand-in for Google Play services' map fragment for the support library
// (com.google.android.gms.maps.SupportMapFragment); see MapHost.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private final MapHost mHost = new MapHost();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return mHost.createView(inflater.getContext());
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        mHost.getMapAsync(callback);
    }
}
