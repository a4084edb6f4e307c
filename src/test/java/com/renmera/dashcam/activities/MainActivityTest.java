/*
 * Drives the trip list screen under Robolectric the way a user would. Each test stores trips in a
 * fresh database and launches the list. It then taps cards, menu items, swipes and dialogs, and
 * checks both the views and the stored rows and files. Background work is flushed with drainTasks
 * and main-looper time is advanced with idleFor, so timed behaviour such as the delayed swipe
 * delete can be checked at exact moments. The JSON constants and daysAgo build trips whose event
 * level and date the assertions depend on. installVideoViewer is also used by the trip screen's
 * tests.
 */
package com.renmera.dashcam.activities;

import static com.renmera.dashcam.TestSupport.drainTasks;
import static com.renmera.dashcam.TestSupport.trip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.renmera.dashcam.R;
import com.renmera.dashcam.TestSupport;
import com.renmera.dashcam.database.AppDatabase;
import com.renmera.dashcam.models.Trip;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.DateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

/** The trip list's jobs, each started from the launcher as a user would. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Event JSON with an empty spots array; cards of trips carrying it read "No events".
     */
    static final String NO_EVENTS = "{\"spots\":[]}";
    /**
     * A single spot with event 1, which the list shows as "Possible event".
     */
    static final String CAUTION = "{\"spots\":[{\"location\":{\"latitude\":1.0,\"longitude\":2.0},\"event\":1}]}";
    /**
     * Spots with events 1 and 2; the card shows "Possible collision", so the event 2 spot sets the
     * card's label even though an event 1 spot comes first.
     */
    static final String COLLISION = "{\"spots\":[{\"location\":{\"latitude\":1.0,\"longitude\":2.0},\"event\":1},"
            + "{\"location\":{\"latitude\":1.5,\"longitude\":2.5},\"event\":2}]}";

    private Context app;
    private AppDatabase db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every test starts from an empty database, so each count asserted below covers only the
        // trips that test adds itself.
        db = TestSupport.freshDatabase();
    }

    /**
     * Formats the date a whole number of days before now in the MEDIUM style that the cards are
     * checked against. The L suffix keeps the product in long: with int, 25 days would be
     * 2,160,000,000 ms, past the int limit of 2,147,483,647, and would wrap around.
     */
    static String daysAgo(int days) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(System.currentTimeMillis() - days * 86400000L));
    }

    private MainActivity launch() throws Exception {
        // Starts the list through TestSupport.launch and returns only its activity, for tests that
        // need no lifecycle control.
        return (MainActivity) TestSupport.launch().get();
    }

    private static RecyclerView list(MainActivity activity) {
        return activity.findViewById(R.id.recycler_view);
    }

    private static View card(MainActivity activity, int position) {
        // findViewHolderForAdapterPosition gives null for a position with no laid-out holder.
        // Scrolling first and letting the main looper run 100 ms makes sure the card is bound,
        // even for cards that start off screen.
        list(activity).scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static boolean starred(MainActivity activity, View card) {
        // The star counts as on when the button's background shares its constant state with the
        // filled star drawable, that is, when both come from the same resource.
        return card.findViewById(R.id.card_fav_button).getBackground().getConstantState()
                == activity.getDrawable(R.drawable.ic_star_filled).getConstantState();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void listShowsStoredTripsNewestFirstAndReloads() throws Exception {
        // Crash is dated a day earlier than the other two yet is expected first, because it is
        // stored last; the order follows when trips were added, not their dates.
        Trip commute = trip("Commute", daysAgo(0), NO_EVENTS, null);
        db.addTrip(commute, app);
        db.addTrip(trip("Brake", daysAgo(0), CAUTION, null), app);
        Trip crash = trip("Crash", daysAgo(1), COLLISION, null);
        crash.setStarred(true);
        db.addTrip(crash, app);

        MainActivity activity = launch();
        // With trips stored, the empty view must be gone.
        assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());
        assertEquals(3, list(activity).getAdapter().getItemCount());
        View first = card(activity, 0);
        assertEquals("Crash", text(first, R.id.trip_name));
        assertEquals(daysAgo(1), text(first, R.id.trip_date));
        assertEquals("10:00:00 AM", text(first, R.id.trip_time));
        assertEquals("Possible collision", text(first, R.id.name_bar_event_text));
        assertTrue(starred(activity, first));
        assertEquals("Possible event", text(card(activity, 1), R.id.name_bar_event_text));
        assertEquals("No events", text(card(activity, 2), R.id.name_bar_event_text));
        assertFalse(starred(activity, card(activity, 2)));

        // Changes that send no broadcast show after the menu's refresh and after a pull.
        db.updateTripStar(true, commute.getVidPath());
        // updateTripStar sends no broadcast, so the card changes only once the menu's refresh
        // reloads. Commute, stored first, is the card at position 2.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        idleFor(1000);
        assertTrue(starred(activity, card(activity, 2)));

        db.updateTripName("Commute home", commute.getVidPath(), commute.getThumbPath(), commute.getVidPath());
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        idleFor(1000);
        assertEquals("Commute home", text(card(activity, 2), R.id.trip_name));
        // The reload must also stop the spinner once the list is fresh.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void emptyListShowsTheEmptyView() throws Exception {
        // The controller is kept so the test can drive the lifecycle by hand.
        ActivityController<MainActivity> controller = TestSupport.launch();
        MainActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        assertEquals(0, list(activity).getAdapter().getItemCount());

        // Each return binds the list again, with one scroll listener and one swipe helper.
        controller.pause().stop().restart().resume();
        // After two restarts the RecyclerView must still hold exactly one scroll listener and one
        // item decoration, the latter being what ItemTouchHelper adds when attached. This checks
        // that binding again on each return does not stack listeners.
        controller.pause().stop().restart().resume();
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(list(activity), "mScrollListeners")).size());
        assertEquals(1, list(activity).getItemDecorationCount());

        // A trip saved while the screen was paused shows on refresh, and the empty view goes.
        controller.pause();
        // The trip is added while the screen is paused; its broadcast is not relied on, and the
        // refresh below has to pick it up.
        db.addTrip(trip("Late", daysAgo(0), NO_EVENTS, null), app);
        controller.resume();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        idleFor(1000);
        assertEquals(1, list(activity).getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void autoDeleteRemovesOldUnstarredTripsOnStart() throws Exception {
        // With autoDeleteDays at 7, this trip dated exactly 7 days ago is expected to go, while
        // the one 6 days ago stays and the starred one stays however old.
        Trip old = trip("Old", daysAgo(7), NO_EVENTS, null);
        Trip oldStarred = trip("Old starred", daysAgo(10), NO_EVENTS, null);
        oldStarred.setStarred(true);
        db.addTrip(old, app);
        db.addTrip(oldStarred, app);
        db.addTrip(trip("Recent", daysAgo(6), NO_EVENTS, null), app);

        // 0 days means never.
        TestSupport.launch().pause().stop().destroy();
        drainTasks();
        assertEquals(3, db.getAll().size());

        // commit writes synchronously, so the next launch reads 7.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("autoDeleteDays", 7).commit();
        TestSupport.launch();
        drainTasks();
        assertTrue(db.getTrip("Old").isEmpty());
        // Deleting a trip removes its video and thumbnail files as well as its row.
        assertFalse(new File(old.getVidPath()).exists());
        assertFalse(new File(old.getThumbPath()).exists());
        assertEquals(1, db.getTrip("Old starred").size());
        assertEquals(1, db.getTrip("Recent").size());
    }

    @Test
    public void starButtonFlipsTheStarOnTheCardAndInTheDatabase() throws Exception {
        db.addTrip(trip("Ride", daysAgo(0), NO_EVENTS, null), app);
        MainActivity activity = launch();
        View card = card(activity, 0);

        card.findViewById(R.id.card_fav_button).performClick();
        // The star is written in the background; draining tasks first makes the database read
        // below see the write.
        drainTasks();
        assertTrue(starred(activity, card));
        assertTrue(db.getTrip("Ride").get(0).isStarred());

        // A second click turns the star off again, on the card and in the row.
        card.findViewById(R.id.card_fav_button).performClick();
        drainTasks();
        assertFalse(starred(activity, card));
        assertFalse(db.getTrip("Ride").get(0).isStarred());
    }

    @Test
    public void renameMovesTheFilesAndTheRow() throws Exception {
        Trip ride = trip("Ride", daysAgo(0), NO_EVENTS, null);
        db.addTrip(ride, app);
        // A video named Taken already exists in the video folder, so renaming to Taken must pick
        // another name.
        TestSupport.touch(new File(TestSupport.videoDir(), "Taken.mp4"));
        MainActivity activity = launch();
        View card = card(activity, 0);
        EditText edit = card.findViewById(R.id.trip_name_edit);
        View save = card.findViewById(R.id.save_button);

        // An unchanged or empty name only closes the editor.
        for (String name : new String[] {"Ride", ""}) {
            card.findViewById(R.id.edit_button).performClick();
            assertEquals(View.VISIBLE, edit.getVisibility());
            edit.setText(name);
            save.performClick();
            drainTasks();
            assertEquals(View.GONE, edit.getVisibility());
            assertEquals(View.VISIBLE, card.findViewById(R.id.edit_button).getVisibility());
            // The row still exists under its old name after each attempt.
            assertEquals(1, db.getTrip("Ride").size());
        }

        // A card bound again, as when it is recycled for another trip, has no editor left open.
        card.findViewById(R.id.edit_button).performClick();
        // Binds position 0 again onto the same holder while the editor is open, as the adapter
        // does when a card is reused.
        list(activity).getAdapter().bindViewHolder(list(activity).findViewHolderForAdapterPosition(0), 0);
        assertEquals(View.GONE, edit.getVisibility());
        assertEquals(View.GONE, save.getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.trip_name).getVisibility());

        // A name whose video already exists gets "(1)".
        card.findViewById(R.id.edit_button).performClick();
        edit.setText("Taken");
        save.performClick();
        drainTasks();
        // Taken.mp4 is taken, so the name gains the suffix (1). Both the video and the .webp
        // thumbnail move to that name, and the old row and video are gone.
        assertEquals("Taken(1)", text(card, R.id.trip_name));
        Trip renamed = db.getTrip("Taken(1)").get(0);
        assertEquals(new File(TestSupport.videoDir(), "Taken(1).mp4").getAbsolutePath(), renamed.getVidPath());
        assertEquals(new File(TestSupport.thumbDir(), "Taken(1).webp").getAbsolutePath(), renamed.getThumbPath());
        assertTrue(new File(renamed.getVidPath()).exists());
        assertTrue(new File(renamed.getThumbPath()).exists());
        assertFalse(new File(ride.getVidPath()).exists());
        assertTrue(db.getTrip("Ride").isEmpty());
    }

    @Test
    @Config(shadows = TestSupport.UnavailableSecondVolume.class)
    public void renameWithTheSdCardUnavailableKeepsTheVideoOnTheDevice() throws Exception {
        // useSD is on but the shadow reports the second volume unavailable, so the renamed video
        // is expected in the device's video folder.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("useSD", true).commit();
        db.addTrip(trip("Ride", daysAgo(0), NO_EVENTS, null), app);
        View card = card(launch(), 0);
        card.findViewById(R.id.edit_button).performClick();
        ((EditText) card.findViewById(R.id.trip_name_edit)).setText("Moved");
        card.findViewById(R.id.save_button).performClick();
        drainTasks();
        assertEquals(new File(TestSupport.videoDir(), "Moved.mp4").getAbsolutePath(), db.getTrip("Moved").get(0).getVidPath());
    }

    @Test
    public void swipeDeletesAfterFourSecondsUnlessUndone() throws Exception {
        db.addTrip(trip("Keep", daysAgo(0), NO_EVENTS, null), app);
        Trip doomed = trip("Doomed", daysAgo(0), NO_EVENTS, null);
        db.addTrip(doomed, app);
        MainActivity activity = launch();
        // The swipe callback is read from the activity's private mSimpleTouchCallback field and
        // called directly, instead of faking a drag.
        ItemTouchHelper.SimpleCallback swipe = ReflectionHelpers.getField(activity, "mSimpleTouchCallback");

        // Position 0 is Doomed, the trip added last. Swiping hides its card at once, leaving one,
        // while the row is kept until the delay runs out.
        swipe.onSwiped(list(activity).findViewHolderForAdapterPosition(0), ItemTouchHelper.RIGHT);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list(activity).getAdapter().getItemCount());
        // The undo action lives in the snackbar attached to the window's decor view.
        View undo = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action);
        assertNotNull(undo);
        undo.performClick();
        // Five seconds pass after undo, longer than the delete delay, so a delete left pending
        // would have run by then.
        idleFor(5000);
        drainTasks();
        assertEquals(2, list(activity).getAdapter().getItemCount());
        assertEquals("Doomed", text(card(activity, 0), R.id.trip_name));
        assertEquals(1, db.getTrip("Doomed").size());

        swipe.onSwiped(list(activity).findViewHolderForAdapterPosition(0), ItemTouchHelper.RIGHT);
        // At 3,900 ms the row is still there; after 200 ms more, 4,100 ms in all, the delayed
        // delete has run, which pins the delay between those two times.
        idleFor(3900);
        drainTasks();
        assertEquals(1, db.getTrip("Doomed").size());
        idleFor(200);
        drainTasks();
        assertTrue(db.getTrip("Doomed").isEmpty());
        assertFalse(new File(doomed.getVidPath()).exists());
        assertFalse(new File(doomed.getThumbPath()).exists());
        // Only the undone Keep card remains.
        assertEquals(1, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void databaseBroadcastsReachTheList() throws Exception {
        db.addTrip(trip("First", daysAgo(0), NO_EVENTS, null), app);
        MainActivity activity = launch();

        Trip fresh = trip("Fresh", daysAgo(0), CAUTION, null);
        // No refresh is requested: the broadcast sent by addTrip alone must add the card at the
        // top.
        db.addTrip(fresh, app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list(activity).getAdapter().getItemCount());
        assertEquals("Fresh", text(card(activity, 0), R.id.trip_name));

        // removeTrip's broadcast removes the card and shows a toast naming the deleted trip.
        db.removeTrip(fresh.getVidPath(), app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list(activity).getAdapter().getItemCount());
        assertEquals("First", text(card(activity, 0), R.id.trip_name));
        assertEquals("Fresh was deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detailsPopupShowsTheTripAndDeletesIt() throws Exception {
        Trip cut = trip("Cut", daysAgo(1), NO_EVENTS, null);
        db.addTrip(cut, app);
        // The retriever shadow throws for Cut's path, standing for a recording that is not
        // readable media.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cut.getVidPath()), new IllegalArgumentException());
        Trip drive = trip("Drive", daysAgo(0), NO_EVENTS, null);
        db.addTrip(drive, app);
        // A duration of 125000 ms is 125 s, that is 2 min 5 s, shown as "2m 5s".
        ShadowMediaMetadataRetriever.addMetadata(drive.getVidPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "125000");
        MainActivity activity = launch();

        // A recording that is not readable media, such as one cut off, has an unknown length.
        card(activity, 1).findViewById(R.id.card_info_button).performClick();
        assertEquals("Length: ???", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.popup_length));
        ShadowDialog.getLatestDialog().dismiss();

        card(activity, 0).findViewById(R.id.card_info_button).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        View content = popup.getWindow().getDecorView();
        assertEquals("Drive", text(content, R.id.popup_name));
        assertEquals("Path: " + drive.getVidPath(), text(content, R.id.popup_path));
        assertEquals("Length: 2m 5s", text(content, R.id.popup_length));
        // A size of 2048 bytes is 2 KB at 1024 bytes a KB.
        assertEquals("Size: 2 KB", text(content, R.id.popup_size));

        content.findViewById(R.id.popup_delete_button).performClick();
        // Delete asks for confirmation; only the confirm button removes the trip, closes the popup
        // and drops the card.
        content.findViewById(R.id.delete_confirm).performClick();
        drainTasks();
        assertFalse(popup.isShowing());
        assertTrue(db.getTrip("Drive").isEmpty());
        assertFalse(new File(drive.getVidPath()).exists());
        assertEquals(1, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void playButtonAsksAVideoViewerToOpenTheFile() throws Exception {
        Trip trip = trip("Play", daysAgo(0), NO_EVENTS, null);
        db.addTrip(trip, app);
        MainActivity activity = launch();
        View play = card(activity, 0).findViewById(R.id.card_play_button);

        play.performClick();
        // With no activity able to view video, the button shows a toast instead of starting
        // anything.
        assertEquals("Could not find an app to play video", ShadowToast.getTextOfLatestToast());

        installVideoViewer();
        play.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("video/mp4", started.getType());
        // The viewer may only open the content URI with this read grant.
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Querying the shared content URI must give the video's file name and its 2048-byte size.
        try (Cursor video = app.getContentResolver().query(started.getData(), null, null, null, null)) {
            video.moveToFirst();
            assertEquals("Play.mp4", video.getString(video.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(2048, video.getLong(video.getColumnIndex(OpenableColumns.SIZE)));
        }

        // Once the file is gone, the button shows a toast instead of sharing it.
        new File(trip.getVidPath()).delete();
        play.performClick();
        assertEquals("Sorry, could not find video on your device", ShadowToast.getTextOfLatestToast());
    }

    /** A video player as players declare themselves: it opens content URIs of videos. */
    static void installVideoViewer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.Viewer");
        // Registers the viewer, then a filter for ACTION_VIEW in the DEFAULT category on content
        // URIs of any video type. An implicit intent resolves only to activities whose filters
        // include DEFAULT.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataType("video/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void missingThumbnailIsRebuiltFromTheVideo() throws Exception {
        Trip trip = trip("Thumb", daysAgo(0), NO_EVENTS, null);
        File thumb = new File(trip.getThumbPath());
        // The thumbnail file is deleted before the trip is stored, so the list finds it missing.
        thumb.delete();
        db.addTrip(trip, app);
        // Registers a 64×48 frame at 180,000,000 µs, three minutes into the video, for the
        // retriever to return when the thumbnail is rebuilt.
        ShadowMediaMetadataRetriever.addFrame(trip.getVidPath(), 3 * 60 * 1000000L,
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));

        launch();
        // The rebuild runs in the background, so the test polls until the thumbnail file has
        // content rather than checking once.
        TestSupport.waitUntil(() -> thumb.length() > 0);
    }
}
