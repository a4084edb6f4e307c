/*
 * Stand-in for Google Maps (play-services-maps needs Google Play services, which these machines
 * lack): told when a MapFragment's map is ready.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
