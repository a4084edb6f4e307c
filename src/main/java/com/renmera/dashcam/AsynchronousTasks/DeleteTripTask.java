/*
 * Deletes a trip in the background by removing its video and thumbnail files when they exist, then
 * removing the database row keyed by the video path.
 */
package com.renmera.dashcam.AsynchronousTasks;

import android.os.AsyncTask;

import com.renmera.dashcam.Database.AppDatabase;
import com.renmera.dashcam.Objects.Trip;

import java.io.File;

public class DeleteTripTask extends AsyncTask<Trip, Void, Void>{
    private AppDatabase localDB;

    public DeleteTripTask(AppDatabase db){
        localDB = db;
    }

    @Override
    protected Void doInBackground(Trip... trips) {

        File mVidFile = new File(trips[0].getVidPath());
        if (mVidFile.exists()) mVidFile.getAbsoluteFile().delete();

        File mThumbFile = new File(trips[0].getThumbPath());
        if (mThumbFile.exists()) mThumbFile.getAbsoluteFile().delete();

        // The row is matched by video path, not by name, and is removed even if either file was
        // already missing.
        localDB.removeTrip(trips[0].getVidPath());

        return null;
    }
}
