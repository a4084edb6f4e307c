/*
 * Writes a trip's starred flag to the database in the background, finding the row by the trip's
 * video path; only the first trip passed is used.
 */
package com.renmera.dashcam.AsynchronousTasks;

import android.os.AsyncTask;

import com.renmera.dashcam.database.AppDatabase;
import com.renmera.dashcam.Objects.Trip;

public class UpdateStarTask extends AsyncTask<Trip, Void, Void>{
    private AppDatabase localDB;

    public UpdateStarTask(AppDatabase db){
        localDB = db;
    }

    @Override
    protected Void doInBackground(Trip... trips) {

        localDB.updateTripStar(trips[0].isStarred(), trips[0].getVidPath());

        return null;
    }
}
