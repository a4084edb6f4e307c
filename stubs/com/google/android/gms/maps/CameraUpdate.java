/*
 * Stand-in for Google Maps (play-services-maps needs Google Play services, which these machines
 * lack): a camera move that shows the given bounds in a view of the given size and padding.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Public fields in this stub; the Maps CameraUpdate exposes none.
 */
public class CameraUpdate {
    public final LatLngBounds bounds;
    public final int width;
    public final int height;
    public final int padding;

    CameraUpdate(LatLngBounds bounds, int width, int height, int padding) {
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }
}
