// Stand-in for Google Maps: a map renderer cannot run here, so this keeps markers and camera only.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
