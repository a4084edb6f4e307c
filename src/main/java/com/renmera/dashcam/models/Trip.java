/*
 * Holds one recorded trip as stored in the local database: name, start date and time, event and
 * route as strings, speeds, video and thumbnail file paths, and a starred flag. Every field is set
 * through the constructor, and only the name, the two paths and the starred flag have setters to
 * change them later.
 */
package com.renmera.dashcam.models;

public class Trip {
    private String name;
    private String startDate;
    private String startTime;
    private String event;
    /**
     * SaveTripTask sets this to snapped-route JSON, to raw-route JSON when snapping failed, or to
     * null when there was nothing to snap.
     */
    private String route;
    private int maxSpeed;
    private int avgSpeed;
    /**
     * The video path is the key that DeleteTripTask and UpdateStarTask pass to the database to
     * find this trip's row.
     */
    private String vidPath;
    private String thumbPath;
    /**
     * SaveTripTask always creates new trips with this set to false.
     */
    private boolean isStarred;

    /** Constructor for a Trip entry in the database */
    public Trip(String name, String startDate, String startTime,
                String event, String route, int maxSpeed, int avgSpeed,
                String vidPath, String thumbPath, boolean isStarred) {

        this.name = name;
        this.startDate = startDate;
        this.startTime = startTime;
        this.event = event;
        this.route = route;
        this.maxSpeed = maxSpeed;
        this.avgSpeed = avgSpeed;
        this.vidPath = vidPath;
        this.thumbPath = thumbPath;
        this.isStarred = isStarred;
    }

    public String getName() {
        return name;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEvent() {
        return event;
    }

    public String getRoute() {
        return route;
    }

    public int getMaxSpeed() {
        return maxSpeed;
    }

    public int getAvgSpeed() {
        return avgSpeed;
    }

    public String getVidPath() {
        return vidPath;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public boolean isStarred() {
        return isStarred;
    }

    public void setStarred(boolean isStarred) {
        this.isStarred = isStarred;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVidPath(String vidPath) {
        this.vidPath = vidPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }
}
