/*
 * Bundles a context, positional trip fields and route query strings into the single argument
 * SaveTripTask reads.
 */
package com.renmera.dashcam.models;

import android.content.Context;

import java.util.List;

public class SaveTripParams {
    public Context mContext;
    /**
     * SaveTripTask reads these by position: name, start date, start time, event, max speed,
     * average speed, video path, thumbnail path.
     */
    public List<String> mArgs;
    public List<String> mRouteCoordinates;

    public SaveTripParams(Context mContext, List<String> mArgs, List<String> mRouteCoordinates) {
        this.mContext = mContext;
        this.mArgs = mArgs;
        this.mRouteCoordinates = mRouteCoordinates;
    }
}
