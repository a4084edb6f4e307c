package com.renmera.dashcam.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The GPS points of a trip as recorded, stored as Gson JSON when the route cannot be snapped.
 */
public class RawRoute {
    public List<RawPoints> rawPoints = new ArrayList<>();

    public static class RawPoints {
        /**
         * Gson writes each point as {"location":{"latitude":..,"longitude":..}}, so these field
         * names are the stored keys.
         */
        public Location location = new Location();

        public RawPoints(double latitude, double longitude) {
            location.latitude = latitude;
            location.longitude = longitude;
        }

        public static class Location {
            public double latitude;
            public double longitude;
        }
    }
}
