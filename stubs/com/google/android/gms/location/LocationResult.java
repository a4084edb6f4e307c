/*
 * Stand-in for Google Play services' LocationResult (play-services-location needs Google Play
 * services, which these machines lack): the fixes of one update, oldest first.
 */
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public class LocationResult {
    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public List<Location> getLocations() {
        return locations;
    }
}
