// Stand-in for Google Maps: a map renderer cannot run here, so this keeps markers and camera only.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    private final List<Marker> markers = new ArrayList<>();
    private LatLng cameraTarget;
    /** Run after every change, so the fragment's view can show it. */
    Runnable onChange;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        changed();
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        changed();
    }

    /**
     * Not in Google Maps' GoogleMap, which exposes no marker list.
     */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    private void changed() {
        if (onChange != null) onChange.run();
    }

    /** The camera position, then one line per marker title. */
    String describe() {
        StringBuilder text = new StringBuilder("Map (stand-in)\ncamera: " + (cameraTarget == null ? "-" : cameraTarget));
        for (Marker m : markers) {
            text.append("\n- ").append(m.getTitle()).append(" ").append(m.getPosition());
        }
        return text.toString();
    }
}
