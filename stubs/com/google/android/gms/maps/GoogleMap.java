/*
 * Stand-in for Google Maps' GoogleMap (play-services-maps needs Google Play services, which these
 * machines lack). It draws nothing: it keeps the markers and polylines added to it and the last
 * camera move, for whoever inspects the map.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public final List<MarkerOptions> markers = new ArrayList<>();
    public final List<PolylineOptions> polylines = new ArrayList<>();
    public CameraUpdate camera;

    /**
     * Returns nothing in this stub; Maps returns the added Marker.
     */
    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
    }
}
