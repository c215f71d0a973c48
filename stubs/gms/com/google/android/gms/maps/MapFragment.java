// Stand-in for Google Play services' MapFragment: a framework Fragment whose view is a plain View. getMapAsync posts
// onMapReady on the main looper with this fragment's GoogleMap (after readyAfterMs, for a map that loads slowly); a click
// on the view is a map click at the camera target.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    public static long readyAfterMs = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setOnClickListener(v -> {
            if (map.onMapClickListener != null)
                map.onMapClickListener.onMapClick(map.getCameraPosition().target);
        });
        return view;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> callback.onMapReady(map), readyAfterMs);
    }
}
