package com.renmera.dashcam.Objects;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class SnappedRoute {

    public List<SnappedPoints> snappedPoints;

    public SnappedRoute() {
        snappedPoints = new ArrayList<>();
    }

    /**
     * The field names, including originalIndex, must match the keys of the parsed snapped-points
     * data, so renaming them breaks parsing.
     */
    public static class SnappedPoints {
        public Location location;
        public int originalIndex;
        public String placeId;

        public SnappedPoints() {
            location = new Location();
        }

        public static class Location {
            public double latitude;
            public double longitude;
        }
    }

}
