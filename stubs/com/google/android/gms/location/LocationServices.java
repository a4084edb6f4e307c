/*
 * Stand-in for Google Play services' fused location provider (play-services-location needs Google
 * Play services, which these machines lack): hands out a client over the platform LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
