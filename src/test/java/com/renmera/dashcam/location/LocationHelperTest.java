/*
 * Drives LocationHelper through Robolectric shadows: simulated GPS fixes arrive through the
 * LocationManager shadow and linear-acceleration readings through the SensorManager shadow. The
 * test then inspects the helper's event spots and its road-snapping queries. setUp grants
 * fine-location permission and registers the sensor before the helper is created and started, so
 * both sources are in place when start runs.
 */
package com.renmera.dashcam.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.renmera.dashcam.models.Event;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LocationHelperTest {
    private Context context;
    private Sensor accelerometer;
    private LocationHelper helper;
    private int fixes;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        helper = new LocationHelper(context);
        helper.start();
    }

    private void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Each fix is stamped 6 s further ahead of now than the one before (the first at +6 s, the
        // third at +18 s), so timestamps strictly increase.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + TimeUnit.SECONDS.toNanos(6L * ++fixes));
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Idling the main looper delivers the simulated location to listeners registered on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends y-axis accelerations in a new wall-clock second: while no peak is pending, one event a second is read. */
    private void accelerate(float... y) throws InterruptedException {
        // Sleeps to 10 ms past the next wall-clock second: at 400 ms into a second it sleeps 610
        // ms, and at 999 ms only 11 ms.
        Thread.sleep(1010 - System.currentTimeMillis() % 1000);
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        for (float value : y) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {0f, value, 0f}).build());
        }
    }

    @Test
    public void twoPeaksInARowMarkTheLastFixAsCautionOrCollision() throws Exception {
        accelerate(45f);
        accelerate(46f);
        assertTrue("no fix yet: nothing to mark", helper.getEvent().spots.isEmpty());

        fix(10.0, 20.0);
        accelerate(10f);
        accelerate(45f, 12f);
        assertTrue("below threshold and single peak", helper.getEvent().spots.isEmpty());

        // Two peaks in one second mark the last fix, (10.0, 20.0), with event 1; the negative pair
        // after the second fix marks (10.5, 20.5) with event 2.
        accelerate(45f, 46f);
        fix(10.5, 20.5);
        accelerate(-10f, -5f);
        List<Event.Spot> spots = helper.getEvent().spots;
        assertEquals(2, spots.size());
        assertEquals(1, spots.get(0).event);
        assertEquals(10.0, spots.get(0).location.latitude, 0);
        assertEquals(2, spots.get(1).event);
        assertEquals(20.5, spots.get(1).location.longitude, 0);
    }

    @Test
    public void routeIsSplitIntoQueriesOfAtMostOneHundredPoints() {
        // Fix i sits at (i, -i); because i is an int, -0 stays 0, so the first point prints as
        // 0.0,0.0 rather than -0.0.
        for (int i = 0; i < 250; i++) fix(i, -i);
        List<String> queries = helper.snapToRoadStringBuilder();
        // The 250 points split into 100, 100 and 50, and each query joins lat,lng pairs with | in
        // fix order.
        assertEquals(3, queries.size());
        assertEquals(100, queries.get(0).split("\\|").length);
        assertTrue(queries.get(0).startsWith("0.0,0.0|1.0,-1.0|"));
        assertTrue(queries.get(0).endsWith("|99.0,-99.0"));
        assertTrue(queries.get(1).startsWith("100.0,-100.0|"));
        assertEquals(50, queries.get(2).split("\\|").length);
        assertTrue(queries.get(2).endsWith("|249.0,-249.0"));
    }
}
