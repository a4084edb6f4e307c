/*
 * Stand-in for Google Play services' LocationRequest (play-services-location needs Google Play
 * services, which these machines lack): how often updates are wanted. The client always uses
 * the GPS provider, so the priority is accepted and not kept.
 */
package com.google.android.gms.location;

/**
 * Ignored in this stub; Play services keeps the priority.
 */
public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 60 * 60 * 1000;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
