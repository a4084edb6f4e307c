/*
 * Stand-in for Google Maps (play-services-maps needs Google Play services, which these machines
 * lack): where a marker stands.
 */
package com.google.android.gms.maps.model;

public class MarkerOptions {
    private LatLng position;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
