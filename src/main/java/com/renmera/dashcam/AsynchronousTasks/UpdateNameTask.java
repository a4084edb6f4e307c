package com.renmera.dashcam.AsynchronousTasks;

import android.os.AsyncTask;

import com.renmera.dashcam.database.AppDatabase;

import java.io.File;

public class UpdateNameTask extends AsyncTask<String, Void, Void>{
    private AppDatabase localDB;

    public UpdateNameTask(AppDatabase db){
        localDB = db;
    }

    @Override
    protected Void doInBackground(String... data) {
        // Expects five strings in this order: new name, old video, old thumbnail, new video, new
        // thumbnail.
        String mName = data[0], mOldVid = data[1], mOldThumb = data[2], mNewVid = data[3], mNewThumb = data[4];

        File oldVidFile = new File(mOldVid);
        // If the video cannot be renamed the row is left as it is; if the thumbnail cannot, the
        // row keeps the old thumbnail.
        if (oldVidFile.exists() && !oldVidFile.renameTo(new File(mNewVid))) return null;

        File oldThumbFile = new File(mOldThumb);
        if (oldThumbFile.exists() && !oldThumbFile.renameTo(new File(mNewThumb))) mNewThumb = mOldThumb;

        // The row is found by its old video path, which becomes the new key.
        localDB.updateTripName(mName, mNewVid, mNewThumb, mOldVid);

        return null;
    }
}
