// Stand-in for Google Maps: a map renderer cannot run here, so this keeps markers and camera only.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Its view is a TextView listing the camera position and the markers' titles. getMapAsync
 * callbacks get the map once the fragment is created, at once if it already is.
 */
public class SupportMapFragment extends Fragment {
    private GoogleMap map;
    private final List<OnMapReadyCallback> pending = new ArrayList<>();

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map != null) {
            callback.onMapReady(map);
        } else {
            pending.add(callback);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Callbacks run here, before any view exists; Google Maps gives the map only once its view
        // is ready.
        map = new GoogleMap();
        for (OnMapReadyCallback callback : pending) {
            callback.onMapReady(map);
        }
        pending.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final TextView view = new TextView(inflater.getContext());
        view.setPadding(24, 24, 24, 24);
        view.setText(map.describe());
        map.onChange = new Runnable() {
            @Override
            public void run() {
                view.setText(map.describe());
            }
        };
        return view;
    }
}
