/*
 * Shows a dialog for one trip's video with its name, path, duration and size, plus play and delete
 * actions. It returns without a dialog for a null trip or an empty path, and shows a toast instead
 * if the file is missing. Pressing delete crossfades to a confirmation layout. Confirming hands
 * the trip to DeleteTripTask and dismisses the dialog, while cancelling crossfades back. The
 * listeners keep the trip, context and dialog passed in here.
 */
package com.renmera.dashcam.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renmera.dashcam.R;
import com.renmera.dashcam.activities.MainActivity;
import com.renmera.dashcam.activities.TripInfoActivity;
import com.renmera.dashcam.database.AppDatabase;
import com.renmera.dashcam.models.DeleteTripParams;
import com.renmera.dashcam.models.Trip;
import com.renmera.dashcam.tasks.DeleteTripTask;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DetailsDialogHelper {
    public static void showPopup(Trip trip, Context context) {
        if (trip == null)
            return;

        String path = trip.getVidPath();
        // These two cases return silently; only a missing file tells the user.
        if (path == null || path.isEmpty())
            return;

        File file = new File(path);
        if (!file.exists()) {
            Toast.makeText(context, "Sorry, file not found", Toast.LENGTH_LONG).show();
            return;
        }

        final Dialog popup = new Dialog(context);
        popup.setContentView(R.layout.info_popup);
        // Makes the window background transparent, so only the layout's own background is drawn.
        popup.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Name
        TextView name = popup.findViewById(R.id.popup_name);
        name.setText(trip.getName());

        // Path
        TextView filePath = popup.findViewById(R.id.popup_path);
        // The string resource works as a format string with the path filled in.
        filePath.setText(String.format(context.getString(R.string.path), path));

        // Length
        TextView length = popup.findViewById(R.id.popup_length);
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        // Opens the file to read its duration. The retriever is released before the dialog is
        // shown, once the value has been read; a file that is not readable media has none.
        String duration = null;
        try {
            mediaMetadataRetriever.setDataSource(path);
            duration =
                    mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch (RuntimeException ignored) {}
        String finalDuration;

        if (duration != null) {
            // The duration is in milliseconds, and minutes are not rolled into hours. For example,
            // 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, so "2m 5s", while 3,725,000 ms
            // gives "62m 5s".
            long millis = Long.parseLong(duration);
            finalDuration = String.format(Locale.ENGLISH, "%dm %ds",
                    TimeUnit.MILLISECONDS.toMinutes(millis),
                    TimeUnit.MILLISECONDS.toSeconds(millis) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
            );
        } else {
            // Shown when the file is not readable media or reports no duration.
            finalDuration = "???";
        }
        try {
            // This is reached whether or not reading succeeded, because the earlier catch lets
            // control continue.
            mediaMetadataRetriever.release();
        } catch (IOException ignored) {}
        length.setText(String.format(context.getString(R.string.length), finalDuration));

        // Size
        TextView sizeView = popup.findViewById(R.id.popup_size);
        // If the file disappears after the earlier check, getFileSize returns -1, and bytesToHuman
        // turns that into "-1 byte".
        String size = DiskUtils.bytesToHuman(DiskUtils.getFileSize(path));
        sizeView.setText(String.format(context.getString(R.string.size), size));

        Button playButton = popup.findViewById(R.id.popup_play_button);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The path is read from the trip again at click time.
                new VideoPlayerHelper().launchVideoPlayer(context, trip.getVidPath());
            }
        });

        // This is the platform's short animation time in milliseconds, used by both crossfades.
        int shortAnimationDuration = context.getResources().getInteger(
                android.R.integer.config_shortAnimTime);

        Button deleteButton = popup.findViewById(R.id.popup_delete_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RelativeLayout mainLayout = popup.findViewById(R.id.details_layout);
                RelativeLayout deleteLayout = popup.findViewById(R.id.confirmation_layout);
                // The cancel handler passes the same two layouts in reverse order to return to the
                // details.
                Animations.Companion.crossfade(deleteLayout, mainLayout, shortAnimationDuration);

                Button confirmDelete = popup.findViewById(R.id.delete_confirm);
                // These listeners are set again on each delete press. setOnClickListener replaces
                // the earlier one, so repeated presses do not stack handlers.
                confirmDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppDatabase db = AppDatabase.getInstance(context.getApplicationContext());
                        // The dialog does not wait for this deletion; it is dismissed right after
                        // the task is started.
                        new DeleteTripTask(db).execute(new DeleteTripParams(context, trip));
                        // Coming from the trip's own screen, the app goes to the main screen and
                        // closes that screen, which would show a trip that has been deleted.
                        if (context instanceof TripInfoActivity) {
                            Intent main = new Intent(context, MainActivity.class);
                            context.startActivity(main);
                            ((TripInfoActivity) context).finish();
                        }
                        popup.dismiss();
                    }
                });

                Button cancelDelete = popup.findViewById(R.id.delete_cancel);
                cancelDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RelativeLayout deleteLayout = popup.findViewById(R.id.confirmation_layout);
                        RelativeLayout mainLayout = popup.findViewById(R.id.details_layout);
                        Animations.Companion.crossfade(mainLayout, deleteLayout, shortAnimationDuration);
                    }
                });
            }
        });


        // Shown only after every view is filled and every listener is attached.
        popup.show();
    }

}
