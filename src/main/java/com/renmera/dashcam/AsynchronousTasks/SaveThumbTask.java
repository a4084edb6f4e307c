package com.renmera.dashcam.AsynchronousTasks;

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
    protected Void doInBackground(String... path) {
        // Expects exactly two arguments: path[0] the source video, path[1] the thumbnail
        // destination.
        String mVidPath = path[0];
        String mThumbPath = path[1];

        File vidFile = new File(mVidPath);
        if (!vidFile.exists()) return null;


        if (mThumbPath == null || mThumbPath.isEmpty()) return null;

        try {
            Bitmap bitVid;
            //Create a temporary reference in memory for the thumbnail bitmap
            Bitmap bitThumb;
            OutputStream image;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(mVidPath);
            //Try to get bitmap image from 3 minutes into the video
            bitVid = retriever.getFrameAtTime(3 * 60 * 1000000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            retriever.release();
            //If video was not long enough, let ThumbnailUtils pick a frame instead
            if (bitVid != null)
                bitThumb = ThumbnailUtils.extractThumbnail(bitVid, 640, 480);
            else
                bitThumb = ThumbnailUtils.createVideoThumbnail(mVidPath, MediaStore.Images.Thumbnails.MINI_KIND);
            //If retrieved bitmap was null, return as no thumbnail would be created (unsuccessful)
            if (bitThumb == null) return null;

            //Create file to hold thumbnail, and a temporary output stream to write bitmap
            File mThumbFile = new File(mThumbPath);
            image = new FileOutputStream(mThumbFile);
            // WEBP at quality 90; the stream is closed only on success, since an exception skips
            // the close calls.
            bitThumb.compress(Bitmap.CompressFormat.WEBP, 90, image);
            //Close the stream and clean up the temporary bitmap from memory
            image.close();
            bitThumb.recycle();
            // bitVid is null when the fallback thumbnail was used, so this line then throws and is
            // caught below.
            bitVid.recycle();

        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        return null;
    }
}
