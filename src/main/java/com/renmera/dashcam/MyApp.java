/*
 * At every app start, deletes files in the public Pictures/Luna folder and in the first one or two
 * app external files folders when no stored trip points to them. A file ending in ".mp4" is kept
 * only if it equals some trip's video path, and any other file only if it equals some trip's
 * thumbnail path. Matches are collected first and deleted after the whole scan.
 */
package com.renmera.dashcam;

import android.app.Application;
import android.os.Environment;

import com.renmera.dashcam.database.AppDatabase;
import com.renmera.dashcam.models.Trip;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        cleanup();
    }

    private void cleanup() {
        List<File> filesToDelete = new ArrayList<>();
        List<File> folders = new ArrayList<>();
        File lunaFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Luna");
        folders.add(lunaFolder);
        File[] externalFilesDirs = getExternalFilesDirs(null);
        // An entry here can be null when that storage is not available; the loop below skips null
        // or missing folders.
        folders.add(externalFilesDirs[0]);
        if (externalFilesDirs.length > 1) folders.add(externalFilesDirs[1]);

        AppDatabase db = AppDatabase.getInstance(getApplicationContext());
        List<Trip> trips = db.getAll();
        for (File folder : folders) {
            if (folder == null || !folder.exists()) continue;
            File[] folderFiles = folder.listFiles();

            if (folderFiles == null || folderFiles.length == 0) continue;
            for (File file : folderFiles) {
                String filePath = file.getAbsolutePath();
                if (filePath.substring(filePath.length() - 4).equals(".mp4")) {
                    // A file is marked only when the loop reaches the last trip without a match;
                    // with zero trips the loop never runs, so nothing is deleted.
                    for (int i = 0; i < trips.size(); i++) {
                        if (filePath.equals(trips.get(i).getVidPath())) break;

                        if (i == trips.size() - 1) filesToDelete.add(file);
                    }
                } else {
                    for (int i = 0; i < trips.size(); i++) {
                        if (filePath.equals(trips.get(i).getThumbPath()))
                            break;

                        if (i == trips.size() - 1)
                            filesToDelete.add(file);
                    }
                }
            }
        }

        for (File f : filesToDelete) {
            if (f != null && f.exists())
                f.delete();
        }
    }
}
