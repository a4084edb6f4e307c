/*
 * Exercises AppDatabase on one fresh database: it adds, looks up, renames, stars and removes rows,
 * with each change addressed by video path rather than name. A local-broadcast receiver collects
 * the addition and deletion intents, and the test checks their extras once the main looper has
 * been idled.
 */
package com.renmera.dashcam.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renmera.dashcam.TestSupport;
import com.renmera.dashcam.models.Trip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {

    /**
     * Only the name and video path vary; the thumbnail path follows the name, and the 7 is what
     * getAvgSpeed later reports.
     */
    private static Trip trip(String name, String vidPath) {
        return new Trip(name, "Mar 3, 2026", "9:00:00 AM", "{\"spots\":[]}", null, 12, 7, vidPath, "/t/" + name, false);
    }

    @Test
    public void rowsAreKeyedByVideoPathAndChangesAreBroadcast() {
        Context app = RuntimeEnvironment.getApplication();
        AppDatabase db = TestSupport.freshDatabase();
        List<Intent> heard = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter("database-addition");
        filter.addAction("database-deletion");
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        db.addTrip(trip("Twin", "/v/a.mp4"), app);
        db.addTrip(trip("Twin", "/v/b.mp4"), app);
        // LocalBroadcastManager delivers on the main thread, so intents reach heard only after the
        // paused main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, db.getAll().size());
        // Two rows share the name, yet the name lookup returns one.
        assertEquals(1, db.getTrip("Twin").size());
        assertEquals(7, db.getAll().get(0).getAvgSpeed());
        assertEquals(7, db.getTrip("Twin").get(0).getAvgSpeed());
        assertEquals("Twin", heard.get(0).getStringExtra("tripName"));

        // The row is found by its old path and takes the new name, video path and thumbnail path.
        db.updateTripName("Renamed", "/v/c.mp4", "/t/c", "/v/a.mp4");
        Trip renamed = db.getTrip("Renamed").get(0);
        assertEquals("/v/c.mp4", renamed.getVidPath());
        assertEquals("/t/c", renamed.getThumbPath());

        // After the rename, /v/a.mp4 matches no row, so starring or removing by it changes
        // nothing; only /v/c.mp4 reaches the row.
        db.updateTripStar(true, "/v/a.mp4");
        assertFalse(db.getTrip("Renamed").get(0).isStarred());
        db.updateTripStar(true, "/v/c.mp4");
        assertTrue(db.getTrip("Renamed").get(0).isStarred());

        db.removeTrip("/v/a.mp4", app);
        assertEquals(2, db.getAll().size());
        db.removeTrip("/v/c.mp4", app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(db.getTrip("Renamed").isEmpty());
        // The deletion intent is the last one heard, and it carries the removed row's path, not
        // its name.
        Intent deleted = heard.get(heard.size() - 1);
        assertEquals("database-deletion", deleted.getAction());
        assertEquals("/v/c.mp4", deleted.getStringExtra("path"));
    }
}
