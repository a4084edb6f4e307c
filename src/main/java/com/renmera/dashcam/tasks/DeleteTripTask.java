/*
 * Deletes a trip's video and thumbnail files off the main thread, then removes its database row by
 * video path. Only the first parameter is read.
 */
package com.renmera.dashcam.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.renmera.dashcam.database.AppDatabase;
import com.renmera.dashcam.models.DeleteTripParams;
import com.renmera.dashcam.models.Trip;

import java.io.File;

public class DeleteTripTask extends AsyncTask<DeleteTripParams, Void, Void> {
    private AppDatabase localDB;

    public DeleteTripTask(AppDatabase localDB) {
        this.localDB = localDB;
    }

    @Override
    protected Void doInBackground(DeleteTripParams... params) {
        Context mContext = params[0].mContext;
        Trip mDoomedTrip = params[0].mDoomedTrip;

        File file = new File(mDoomedTrip.getVidPath());
        if (file.exists()) {
            file.getAbsoluteFile().delete();
        }

        File thumb = new File(mDoomedTrip.getThumbPath());
        if (thumb.exists()) {
            thumb.getAbsoluteFile().delete();
        }

        // The row is removed whether or not either file existed or was actually deleted.
        localDB.removeTrip(mDoomedTrip.getVidPath(), mContext);
        return null;
    }
}
