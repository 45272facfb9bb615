// Stand-in for Google Play services' maps (com.google.android.gms.maps): what SupportMapFragment
// and MapFragment share. The map's view is a plain panel; once it exists, the map goes to every
// getMapAsync callback on the main thread, and then the map counts as loaded.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

final class MapHost {
    private final List<OnMapReadyCallback> mPending = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private GoogleMap mMap;

    View createView(Context context) {
        FrameLayout view = new FrameLayout(context);
        view.setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF));
        mMap = new GoogleMap(view);
        deliver();
        return view;
    }

    void getMapAsync(OnMapReadyCallback callback) {
        mPending.add(callback);
        if (mMap != null) {
            deliver();
        }
    }

    private void deliver() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                List<OnMapReadyCallback> callbacks = new ArrayList<>(mPending);
                mPending.clear();
                for (OnMapReadyCallback callback : callbacks) {
                    callback.onMapReady(mMap);
                }
                mMap.loaded();
            }
        });
    }
}
