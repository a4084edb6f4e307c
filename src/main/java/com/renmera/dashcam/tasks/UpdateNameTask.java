package com.renmera.dashcam.tasks;

import android.os.AsyncTask;

import com.renmera.dashcam.database.AppDatabase;

import java.io.File;

public class UpdateNameTask extends AsyncTask<String, Void, Void> {
    private AppDatabase localDB;

    public UpdateNameTask(AppDatabase localDB) {
        this.localDB = localDB;
    }

    @Override
    protected Void doInBackground(String... params) {
        String newName = params[0];
        String oldVidPath = params[1];
        String oldThumbPath = params[2];
        String newVidPath = params[3];
        String newThumbPath = params[4];

        // Change file name of the video; if that fails, the row keeps its old name and paths
        File file = new File(oldVidPath);
        if (file.exists() && !file.renameTo(new File(newVidPath))) {
            return null;
        }

        // Change file name of the thumbnail; if that fails, the row keeps the old thumbnail
        file = new File(oldThumbPath);
        if (file.exists() && !file.renameTo(new File(newThumbPath))) {
            newThumbPath = oldThumbPath;
        }

        localDB.updateTripName(newName, newVidPath, newThumbPath, oldVidPath);
        return null;
    }
}
