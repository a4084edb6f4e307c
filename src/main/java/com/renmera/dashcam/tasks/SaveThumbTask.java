/*
 * Builds a WebP thumbnail for a video off the main thread, with params[0] as the video path and
 * params[1] as the output path. It returns early and writes nothing if the video file is missing
 * or the output path is null or empty.
 */
package com.renmera.dashcam.tasks;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SaveThumbTask extends AsyncTask<String, Void, Void> {

    @Override
    protected Void doInBackground(String... params) {
        String vidPath = params[0];
        String thumbPath = params[1];

        File file = new File(vidPath);
        if (!file.exists()) {
            return null;
        }

        if (thumbPath == null || thumbPath.isEmpty()) {
            return null;
        }

        try {
            // Get a frame from the video using MediaMetadataRetriever
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(vidPath);
            // The value is in microseconds, as getFrameAtTime expects: 3 * 60 * 1,000,000 =
            // 180,000,000, the 3 minute mark. OPTION_CLOSEST_SYNC takes the sync frame nearest to
            // it.
            long frameTime = 3 * 60 * 1000000;
            Bitmap frame = retriever.getFrameAtTime(frameTime, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            retriever.release();

            // Scale retrieved bitmap frame, or fall back to a video thumbnail
            // if no frame can be retrieved from the 3 min mark
            Bitmap bmThumbnail;
            if (frame != null) {
                // Scales and center-crops the frame to 640x480.
                bmThumbnail = ThumbnailUtils.extractThumbnail(frame, 640, 480);
            } else {
                // MINI_KIND asks the platform for its small video thumbnail.
                bmThumbnail = ThumbnailUtils.createVideoThumbnail(vidPath,
                                                                  MediaStore.Images.Thumbnails.MINI_KIND);
            }

            if (bmThumbnail == null) {
                return null;
            }

            // Save the thumbnail image
            file = new File(thumbPath);
            OutputStream os = new FileOutputStream(file);
            // 90 is the compression quality on a 0 to 100 scale.
            bmThumbnail.compress(Bitmap.CompressFormat.WEBP, 90, os);

            os.close();
            bmThumbnail.recycle();
            if (frame != null) {
                frame.recycle();
            }

        } catch (IOException | RuntimeException e) {
            // IO and runtime errors are printed and swallowed, so the task simply ends without a
            // thumbnail.
            e.printStackTrace();
        }

        return null;
    }
}
