/*
 * Runs SaveTripTask against a fresh database and a local roads server, then reads the saved trip
 * back by name. Each save builds the task's string arguments and passes pre-chunked point queries
 * in SaveTripParams. The stored route is the snapped JSON when every chunk succeeds, the raw
 * two-point route when any request fails, and null when there are no chunks.
 */
package com.renmera.dashcam.tasks;

import static com.renmera.dashcam.TestSupport.drainTasks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.google.gson.Gson;
import com.renmera.dashcam.RoadsServer;
import com.renmera.dashcam.TestSupport;
import com.renmera.dashcam.database.AppDatabase;
import com.renmera.dashcam.models.RawRoute;
import com.renmera.dashcam.models.SaveTripParams;
import com.renmera.dashcam.models.SnappedRoute;
import com.renmera.dashcam.models.Trip;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SaveTripTaskTest {
    private Context app;
    private AppDatabase db;
    private RawRoute raw;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = TestSupport.freshDatabase();
        // Every save uses the same two raw points; they reach the stored route only when snapping
        // fails.
        raw = new RawRoute();
        raw.rawPoints.add(new RawRoute.RawPoints(1.0001, 2.0001));
        raw.rawPoints.add(new RawRoute.RawPoints(1.0009, 2.0009));
    }

    private Trip save(String name, List<String> chunks) throws Exception {
        List<String> args = Arrays.asList(name, "Mar 3, 2026", "9:00:00 AM", "{\"spots\":[]}", "12", "0",
                "/videos/" + name + ".mp4", "/thumbs/" + name + ".webp");
        new SaveTripTask(db, raw).execute(new SaveTripParams(app, args, chunks));
        // The row is read right after drainTasks, so the checks see what the task stored.
        drainTasks();
        Trip trip = db.getTrip(name).get(0);
        assertEquals(12, trip.getMaxSpeed());
        assertEquals("/videos/" + name + ".mp4", trip.getVidPath());
        return trip;
    }

    @Test
    public void snappedChunksAreStoredInOrder() throws Exception {
        RoadsServer.start();
        String one = "1.0001,2.0001";
        assertEquals(RoadsServer.snap(one), save("one", Collections.singletonList(one)).getRoute());

        Trip merged = save("merged", Arrays.asList("1.0001,2.0001|1.0009,2.0009", "1.0013,2.0013"));
        SnappedRoute route = new Gson().fromJson(merged.getRoute(), SnappedRoute.class);
        // Three snapped points: the first chunk's two, then the second chunk's one, kept in chunk
        // order.
        assertEquals(3, route.snappedPoints.size());
        assertEquals(1.0, route.snappedPoints.get(0).location.latitude, 0);
        assertEquals(1.001, route.snappedPoints.get(1).location.latitude, 0);
        assertEquals(1.0015, route.snappedPoints.get(2).location.latitude, 0);

        // No chunks yields a null route rather than the raw route, even though raw holds two
        // points.
        assertNull(save("no fixes", Collections.emptyList()).getRoute());
    }

    @Test
    public void failedSnappingStoresTheRawRoute() throws Exception {
        String rawJson = new Gson().toJson(raw);
        // One failing chunk replaces the whole route with the raw JSON, although the first chunk
        // alone would snap.
        RoadsServer.start();
        // The second request has no path, which the server answers with an error status.
        assertEquals(rawJson, save("error", Arrays.asList("1.0001,2.0001", "")).getRoute());
        RoadsServer.unreachable();
        assertEquals(rawJson, save("unreachable", Collections.singletonList("1.0001,2.0001")).getRoute());
    }
}
