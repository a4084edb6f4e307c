/*
 * Holds one recorded trip's details (name, start date and time, event, route, speed figures, video
 * and thumbnail paths, starred flag) and lets it pass between Android components as a Parcelable.
 * The Parcelable support is three pieces. writeToParcel and the Parcel constructor must handle the
 * same fields in the same order. CREATOR is how Android rebuilds instances. After construction
 * only the starred flag, the name and the two file paths can change.
 */
package com.renmera.dashcam.Objects;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("unused")
public class Trip implements Parcelable {

    private String name;

    private String startDate;

    private String startTime;

    private String event;

    private String route;

    private int maxSpeed;

    private int avgSpeed;

    private String vidPath;

    private String thumbPath;

    private boolean isStarred;

    public Trip(String name, String startDate, String startTime, String event, String route, int maxSpeed, int avgSpeed, String vidPath, String thumbPath, boolean isStarred) {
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

    public void setStarred(boolean val) {
        this.isStarred = val;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVidPath(String path) {
        this.vidPath = path;
    }

    public void setThumbPath(String path) {
        this.thumbPath = path;
    }

    /**
     * Android looks up this static field by name to unparcel Trip objects, and it delegates to the
     * Parcel constructor.
     */
    public static final Creator<Trip> CREATOR = new Creator<Trip>() {
        @Override
        public Trip createFromParcel(Parcel in) {
            return new Trip(in);
        }

        @Override
        public Trip[] newArray(int size) {
            return new Trip[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them: date, time, name, route, event,
     * two speeds, two paths, starred byte. This is not the public constructor's argument order.
     * Adding or moving a field on only one side would shift every later read.
     */
    protected Trip(Parcel in) {
        startDate = in.readString();
        startTime = in.readString();
        name = in.readString();
        route = in.readString();
        event = in.readString();
        maxSpeed = in.readInt();
        avgSpeed = in.readInt();
        vidPath = in.readString();
        thumbPath = in.readString();
        // The flag travels as a byte, 1 when starred and 0 otherwise, so any nonzero byte reads as
        // true.
        isStarred = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written into the parcel, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(startDate);
        dest.writeString(startTime);
        dest.writeString(name);
        dest.writeString(route);
        dest.writeString(event);
        dest.writeInt(maxSpeed);
        dest.writeInt(avgSpeed);
        dest.writeString(vidPath);
        dest.writeString(thumbPath);
        dest.writeByte((byte) (isStarred ? 1 : 0));
    }

}
