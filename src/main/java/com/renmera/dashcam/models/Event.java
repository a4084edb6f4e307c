package com.renmera.dashcam.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Hard-brake and collision spots of one trip, stored as Gson JSON in the trip's event column.
 */
public class Event {
    public List<Spot> spots = new ArrayList<>();

    /**
     * A spot on the route; event 1 is a possible event (hard brake), 2 a possible collision.
     */
    public static class Spot {
        /**
         * Gson writes a spot as {"location":{"latitude":..,"longitude":..},"event":1}.
         */
        public Location location = new Location();
        /**
         * Field names are the stored JSON keys, and renaming them changes the saved event column.
         */
        public int event;

        public Spot(double latitude, double longitude, int event) {
            location.latitude = latitude;
            location.longitude = longitude;
            this.event = event;
        }

        public static class Location {
            public double latitude;
            public double longitude;
        }
    }
}
