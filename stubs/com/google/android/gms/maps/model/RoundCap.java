/*
 * Stand-in for Google Maps (play-services-maps needs Google Play services, which these machines
 * lack): a round end on a polyline.
 */
package com.google.android.gms.maps.model;

public class RoundCap {
}
