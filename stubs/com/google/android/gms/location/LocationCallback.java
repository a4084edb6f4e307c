/*
 * Stand-in for Google Play services' LocationCallback (play-services-location needs Google Play
 * services, which these machines lack): receives location updates.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
