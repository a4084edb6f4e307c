/*
 * Checks the trip screen opened by tapping a card of the list. It covers the text shown, the route
 * and event segments drawn on the map, and the play, details and delete actions. Routes arrive as
 * snappedPoints or rawPoints JSON, and events as spots built by spot and spots. The map is fetched
 * through getMapAsync and read back from its recorded polylines, markers and camera. Event
 * segments are matched differently for the two route kinds, and the tests trace both with chosen
 * coordinates.
 */
package com.renmera.dashcam.activities;

import static com.renmera.dashcam.TestSupport.drainTasks;
import static com.renmera.dashcam.TestSupport.trip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.renmera.dashcam.R;
import com.renmera.dashcam.TestSupport;
import com.renmera.dashcam.database.AppDatabase;
import com.renmera.dashcam.models.Trip;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The trip screen, opened from a card of the list. */
@RunWith(RobolectricTestRunner.class)
public class TripInfoActivityTest {
    /**
     * Five snapped points. 10.0001 and 10.0002 share 10.000 at three decimals, while 10.0051
     * stands alone at 10.005, which lets the event matching below be traced.
     */
    private static final String SNAPPED = "{\"snappedPoints\":["
            + point(10.0001, 20.0001) + "," + point(10.0002, 20.0002) + "," + point(10.0051, 20.0051) + ","
            + point(10.05, 20.05) + "," + point(10.058, 20.058) + "]}";
    /**
     * Three raw points at latitudes 1.0, 1.1 and 1.2.
     */
    private static final String RAW = "{\"rawPoints\":[{\"location\":{\"latitude\":1.0,\"longitude\":2.0}},"
            + "{\"location\":{\"latitude\":1.1,\"longitude\":2.1}},{\"location\":{\"latitude\":1.2,\"longitude\":2.2}}]}";

    private Context app;
    private AppDatabase db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = TestSupport.freshDatabase();
    }

    private static String point(double lat, double lng) {
        return "{\"location\":{\"latitude\":" + lat + ",\"longitude\":" + lng + "},\"placeId\":\"p\"}";
    }

    private static String spots(String... spots) {
        return "{\"spots\":[" + String.join(",", spots) + "]}";
    }

    private static String spot(double lat, double lng, int event) {
        return "{\"location\":{\"latitude\":" + lat + ",\"longitude\":" + lng + "},\"event\":" + event + "}";
    }

    /** Taps the only card of the list and starts the screen it asks for. */
    private TripInfoActivity openFromList(Trip trip) throws Exception {
        db.addTrip(trip, app);
        MainActivity list = (MainActivity) TestSupport.launch().get();
        RecyclerView cards = list.findViewById(R.id.recycler_view);
        // Taps the only card; the screen it asks for is then started from the recorded intent.
        cards.findViewHolderForAdapterPosition(0).itemView.performClick();
        return (TripInfoActivity) TestSupport.start(shadowOf(list).getNextStartedActivity()).get();
    }

    private static GoogleMap map(TripInfoActivity activity) {
        // A one-element array lets the lambda hand out the map. Idling the main looper runs the
        // callback before the array is read; without it null would be returned.
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private static String text(TripInfoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Compares latitudes only, within 1e-9. The count must match too, so calling it with no
     * latitudes asserts an empty line.
     */
    private static void assertPoints(PolylineOptions line, double... latitudes) {
        List<LatLng> points = line.getPoints();
        assertEquals(latitudes.length, points.size());
        for (int i = 0; i < latitudes.length; i++) assertEquals(latitudes[i], points.get(i).latitude, 1e-9);
    }

    @Test
    public void tripScreenShowsTheTripAndItsSnappedRoute() throws Exception {
        String events = spots(spot(10.00015, 20.00015, 1), spot(10.0053, 20.0053, 2), spot(10.07, 20.07, 1));
        TripInfoActivity activity = openFromList(trip("Coast", "Mar 3, 2026", events, SNAPPED));

        assertEquals("Coast", text(activity, R.id.trip_info_name));
        assertEquals("Unknown", text(activity, R.id.info_location_city));
        assertEquals("Mar 3, 2026", text(activity, R.id.info_date_month));
        assertEquals("10:00:00 AM", text(activity, R.id.info_date_time));
        assertEquals("36", text(activity, R.id.info_speed_max));
        assertEquals("(km/h)", text(activity, R.id.info_speed_units));
        assertEquals("Possible collision", text(activity, R.id.info_event_status));

        GoogleMap map = map(activity);
        // The route plus one line for each matched spot: of three spots two match, giving three
        // lines.
        assertEquals(3, map.polylines.size());
        PolylineOptions route = map.polylines.get(0);
        assertPoints(route, 10.0001, 10.0002, 10.0051, 10.05, 10.058);
        assertEquals(activity.getColor(R.color.blue), route.getColor());
        // The marker sits on the last route point.
        assertEquals(10.058, map.markers.get(0).getPosition().latitude, 1e-9);
        // Matched at three decimals; then, with one point found there, again at two decimals;
        // the third spot matches nothing and gets no segment.
        assertPoints(map.polylines.get(1), 10.0001, 10.0002);
        assertEquals(activity.getColor(R.color.eventCautionColor), map.polylines.get(1).getColor());
        // 10.0053 agrees at three decimals only with 10.0051, a single point, so it is matched
        // again at two decimals, where 10.0001, 10.0002 and 10.0051 agree. Its event 2 gives this
        // segment the bad color.
        assertPoints(map.polylines.get(2), 10.0001, 10.0002, 10.0051);
        assertEquals(activity.getColor(R.color.eventBadColor), map.polylines.get(2).getColor());
        // The bounds span the route from 10.0001 to 20.058, so the unmatched spot at 10.07 lies
        // outside them.
        assertEquals(10.0001, map.camera.bounds.southwest.latitude, 1e-9);
        assertEquals(20.058, map.camera.bounds.northeast.longitude, 1e-9);

        // The first Button found in the toolbar closes the screen.
        find(activity.findViewById(R.id.info_toolbar), Button.class).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tripWithoutEventDataShowsNoEvents() throws Exception {
        TripInfoActivity activity = openFromList(trip("Plain", "Mar 3, 2026", null, RAW));
        // A trip with null event data reads "No events" and draws only the route.
        assertEquals("No events", text(activity, R.id.info_event_status));
        assertEquals(1, map(activity).polylines.size());
    }

    @Test
    public void rawRouteMatchesSpotsExactlyAndSpeedShowsInMph() throws Exception {
        // The mph setting changes both the speed figure and its unit label.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("units", "mph").commit();
        String events = spots(spot(1.1, 2.1, 2), spot(1.2, 2.2, 1), spot(1.15, 2.15, 1));
        TripInfoActivity activity = openFromList(trip("Raw", "Mar 3, 2026", events, RAW));

        assertEquals("22", text(activity, R.id.info_speed_max));
        assertEquals("(mph)", text(activity, R.id.info_speed_units));
        GoogleMap map = map(activity);
        assertPoints(map.polylines.get(0), 1.0, 1.1, 1.2);
        assertEquals(1.2, map.markers.get(0).getPosition().latitude, 1e-9);
        // A spot on a route point runs to the next point; on the last point or off the route, none.
        assertPoints(map.polylines.get(1), 1.1, 1.2);
        assertEquals(activity.getColor(R.color.eventBadColor), map.polylines.get(1).getColor());
        // 1.2 is the last route point and 1.15 is no route point, so both give empty lines. Unlike
        // on the snapped route, unmatched spots here still add a polyline, making four in all.
        assertPoints(map.polylines.get(2));
        assertPoints(map.polylines.get(3));
    }

    @Test
    public void tripScreenPlaysAndDeletesThroughItsDetails() throws Exception {
        // spots() with no arguments gives an empty spots array.
        Trip trip = trip("Night", "Mar 3, 2026", spots(), RAW);
        TripInfoActivity activity = openFromList(trip);

        // The viewer must exist for the play intents below to resolve.
        MainActivityTest.installVideoViewer();
        // The floating button plays the video straight away.
        find(activity.getWindow().getDecorView(), FloatingActionButton.class).performClick();
        assertEquals("video/mp4", shadowOf(activity).getNextStartedActivity().getType());

        shadowOf(activity).clickMenuItem(R.id.details);
        Dialog popup = ShadowDialog.getLatestDialog();
        popup.findViewById(R.id.popup_play_button).performClick();
        // The popup's play button also shares the video through a content URI.
        assertEquals("content", shadowOf(activity).getNextStartedActivity().getData().getScheme());
        popup.findViewById(R.id.popup_delete_button).performClick();
        popup.findViewById(R.id.delete_confirm).performClick();
        // The delete runs in the background; draining lets the database check see it.
        drainTasks();
        assertTrue(db.getAll().isEmpty());
        // After deleting, the screen starts the list again and finishes itself.
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertFalse(popup.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownTripClosesTheScreenWithAnError() throws Exception {
        // tripName names no stored trip, so the screen closes with a toast instead of showing.
        Intent intent = new Intent(app, TripInfoActivity.class).putExtra("tripName", "Nowhere");
        TripInfoActivity activity = (TripInfoActivity) TestSupport.start(intent).get();
        assertTrue(activity.isFinishing());
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Depth-first search returning the first view of the given type, the root included, or null
     * when none is found.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
