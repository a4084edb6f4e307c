/*
 * Mirrors the JSON shape of a Roads API snapping response, so Gson can parse each response into it
 * and SaveTripTask can merge several.
 */
package com.renmera.dashcam.models;

import java.util.ArrayList;
import java.util.List;

public class SnappedRoute {
    public List<SnappedPoints> snappedPoints = new ArrayList<>();

    public static class SnappedPoints {
        public Location location = new Location();
        public int originalIndex;
        public String placeId;

        public static class Location {
            public double latitude;
            public double longitude;
        }
    }
}
