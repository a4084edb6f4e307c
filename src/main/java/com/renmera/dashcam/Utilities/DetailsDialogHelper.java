/*
 * Builds and shows a dialog with a trip's name, video path, duration and file size, plus play and
 * delete buttons. Nothing is shown for a null trip or an empty video path, and a toast appears
 * instead when the video file is missing. Delete first crossfades to a confirmation layout inside
 * the same dialog. Confirming deletes the trip through DeleteTripTask and, when called from
 * TripInfoActivity, returns to MainActivity; cancel crossfades back.
 */
package com.renmera.dashcam.Utilities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renmera.dashcam.Activities.MainActivity;
import com.renmera.dashcam.Activities.TripInfoActivity;
import com.renmera.dashcam.AsynchronousTasks.DeleteTripTask;
import com.renmera.dashcam.Database.AppDatabase;
import com.renmera.dashcam.Objects.Trip;
import com.renmera.dashcam.R;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DetailsDialogHelper {

    public static void showPopup(final Trip trip, final Context context) {

        if (trip == null)
            return;

        final String videoPath = trip.getVidPath();

        if (videoPath == null || videoPath.isEmpty())
            return;

        File vidFile = new File(videoPath);

        if (!vidFile.exists()) {
            Toast.makeText(context, "Sorry, file not found", Toast.LENGTH_LONG).show();
            return;
        }

        final Dialog infoPopUp = new Dialog(context);
        infoPopUp.setContentView(R.layout.info_popup);

        TextView name = infoPopUp.findViewById(R.id.popup_name);
        name.setText(trip.getName());

        TextView path = infoPopUp.findViewById(R.id.popup_path);
        path.setText(String.format(context.getString(R.string.path), videoPath));

        TextView length = infoPopUp.findViewById(R.id.popup_length);
        // Shown when the duration cannot be read, since vidLength is replaced only after a
        // successful extraction.
        String vidLength = "???";
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // A file that exists but cannot be read as media has no duration.
        String duration = null;
        try {
            retriever.setDataSource(videoPath);
            duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch (RuntimeException ignored) {}
        if (duration != null) {
            long millis = Long.parseLong(duration);
            // Minutes are whole minutes and seconds are the remainder. 125000 ms gives toMinutes 2
            // and toSeconds 125, so 125 - 120 = 5 and the text is "2m 5s". Locale.ENGLISH keeps
            // the digits ASCII whatever the device locale.
            vidLength = String.format(Locale.ENGLISH, "%dm %ds",
                    TimeUnit.MILLISECONDS.toMinutes(millis),
                    TimeUnit.MILLISECONDS.toSeconds(millis) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
        }
        retriever.release();
        length.setText(String.format(context.getString(R.string.length), vidLength));

        // The file was checked to exist above, so getFileSize returns its real length rather than
        // -1.
        String vidSize = DiskUtils.bytesToHuman(DiskUtils.getFileSize(videoPath));
        // Set file size info
        TextView size = infoPopUp.findViewById(R.id.popup_size);
        size.setText(String.format(context.getString(R.string.size), vidSize));

        Button play = infoPopUp.findViewById(R.id.popup_play_button);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the path from the trip at click time, which equals videoPath unless
                // setVidPath is called while the dialog is open.
                new VideoPlayer().launchVideoPlayer(context, trip.getVidPath());
            }
        });

        // The platform's short animation duration, used for both crossfade directions.
        final int animDuration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);

        Button delete = infoPopUp.findViewById(R.id.popup_delete_button);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Crossfade
                RelativeLayout confirmationLayout = infoPopUp.findViewById(R.id.confirmation_layout);
                RelativeLayout detailsLayout = infoPopUp.findViewById(R.id.details_layout);
                Animations.Companion.crossfade(confirmationLayout, detailsLayout, animDuration);

                // Confirm delete buttons
                Button confirm = infoPopUp.findViewById(R.id.delete_confirm);
                // The confirm and cancel listeners are set again on every delete press, and each
                // call replaces the previous listener, so repeated presses do not stack handlers.
                confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deletion is handed to DeleteTripTask with the trip as its argument.
                        // Nothing below reads a result from the task.
                        AppDatabase db = AppDatabase.getInstance(context.getApplicationContext());

                        DeleteTripTask deleteTask = new DeleteTripTask(db);
                        deleteTask.execute(trip);

                        // A detail screen for this trip would be left showing a deleted trip, so
                        // it is closed and the user is sent back to the main list.
                        if (context instanceof TripInfoActivity) {
                            // Delete and go back
                            Intent i = new Intent(context, MainActivity.class);
                            context.startActivity(i);
                            ((TripInfoActivity) context).finish();
                        }
                        infoPopUp.dismiss();
                    }
                });
                Button cancel = infoPopUp.findViewById(R.id.delete_cancel);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Crossfade
                        RelativeLayout confirmationLayout = infoPopUp.findViewById(R.id.confirmation_layout);
                        RelativeLayout detailsLayout = infoPopUp.findViewById(R.id.details_layout);
                        // Uses the same two layouts as the delete handler but in the opposite
                        // argument order, reversing the crossfade.
                        Animations.Companion.crossfade(detailsLayout, confirmationLayout, animDuration);
                    }
                });

            }
        });

        // Show the dialog
        infoPopUp.show();
    }

}
