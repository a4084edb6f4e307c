/*
 * Bundles a context and the trip to delete into the single argument that DeleteTripTask receives.
 */
package com.renmera.dashcam.models;

import android.content.Context;

public class DeleteTripParams {
    public Context mContext;
    public Trip mDoomedTrip;

    public DeleteTripParams(Context mContext, Trip mDoomedTrip) {
        this.mContext = mContext;
        this.mDoomedTrip = mDoomedTrip;
    }
}
