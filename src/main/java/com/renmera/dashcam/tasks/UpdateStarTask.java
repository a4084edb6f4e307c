/*
 * Writes a trip's current starred flag to the database off the main thread, matching the row by
 * the trip's video path. Only the first trip is used.
 */
package com.renmera.dashcam.tasks;

import android.os.AsyncTask;

import com.renmera.dashcam.database.AppDatabase;
import com.renmera.dashcam.models.Trip;

public class UpdateStarTask extends AsyncTask<Trip, Void, Void> {
    private AppDatabase localDB;

    public UpdateStarTask(AppDatabase localDB) {
        this.localDB = localDB;
    }

    @Override
    protected Void doInBackground(Trip... params) {
        localDB.updateTripStar(params[0].isStarred(), params[0].getVidPath());
        return null;
    }
}
