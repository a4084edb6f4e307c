/*
 * Drives CameraActivity under Robolectric with a faked back camera, accelerometer, GPS and free
 * space. It opens the camera from the list screen, records, feeds two GPS positions and a jolt,
 * stops, and checks the stored trip and its list card. Route snapping is steered through
 * RoadsServer, and two further cases cover the free-space check and battery-saver dimming.
 */
package com.renmera.dashcam.activities;

import static com.renmera.dashcam.TestSupport.drainTasks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.TextureView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renmera.dashcam.R;
import com.renmera.dashcam.RoadsServer;
import com.renmera.dashcam.TestSupport;
import com.renmera.dashcam.database.AppDatabase;
import com.renmera.dashcam.models.Trip;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** Recording a trip, from the list's camera button to a saved trip in the list. */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    private Context app;
    private AppDatabase db;
    /**
     * Linear-acceleration sensor added in setUp; recordTrip sends its events to all listeners
     * registered on it.
     */
    private Sensor accelerometer;

    /**
     * Each test gets a fresh database and only the three required permissions, so RECORD_AUDIO is
     * never granted and recordings have no audio.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = TestSupport.freshDatabase();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // One camera, id 0, facing back with sensor orientation 90 and three output sizes, of
        // which 3840x2160 is the largest by area.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(back);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(3840, 2160)).addOutputSize(new Size(1920, 1080))
                .addOutputSize(new Size(1280, 720)).build());
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);

        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        // 1 GiB plus 1 MiB free, enough for recording to start; the refusal case lowers it to
        // exactly 1 GiB.
        freeSpace((1L << 30) + (1L << 20));
    }

    /**
     * Registers stats for the external storage root: total blocks twice the given amount, zero
     * free blocks and bytes / BLOCK_SIZE available blocks.
     */
    private static void freeSpace(long bytes) {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory().getAbsolutePath(),
                (int) (bytes / ShadowStatFs.BLOCK_SIZE) * 2, 0, (int) (bytes / ShadowStatFs.BLOCK_SIZE));
    }

    /** Opens the camera screen from the list's button, with its preview surface ready. */
    private CameraActivity openCamera(ActivityController<MainActivity> list) throws Exception {
        // Clicks the list's camera button and starts the activity it asked for, then pauses and
        // stops the list as when it is covered.
        list.get().findViewById(R.id.camera_fab).performClick();
        CameraActivity camera = (CameraActivity) TestSupport.start(shadowOf(list.get()).getNextStartedActivity()).get();
        list.pause().stop();
        TextureView preview = camera.findViewById(R.id.camera_preview);
        // The texture is reported available by calling the listener directly at 1280x720; the idle
        // then lets the camera open and the preview session configure.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
        shadowOf(Looper.getMainLooper()).idle();
        return camera;
    }

    /**
     * Posts one GPS location with the given speed and idles the main looper to deliver it.
     */
    private static void fix(LocationManager gps, double lat, double lng, float speed, int second) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        // The elapsed time is second * 6 seconds past now, so second 1 and second 2 lie 6 seconds
        // apart.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + TimeUnit.SECONDS.toNanos(second * 6L));
        shadowOf(gps).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records a trip with two fixes and a hard brake between them, and returns the stored trip. */
    private Trip recordTrip() throws Exception {
        ActivityController<MainActivity> list = TestSupport.launch();
        CameraActivity camera = openCamera(list);
        TextView record = camera.findViewById(R.id.record_button);
        // Recording starts in the session callback, run by the idle, before the button reads Stop.
        record.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Stop", record.getText().toString());
        // Reads the private recorder to check its settings: bitrate 10000000, H264 rather than
        // HEVC, and width 1920 from the 3840x2160 camera size.
        MediaRecorder recorder = ReflectionHelpers.getField(camera, "mMediaRecorder");
        ShadowMediaRecorder shadowRecorder = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowRecorder.getState());
        assertEquals(10000000, shadowRecorder.getVideoEncodingBitRate());
        assertEquals(MediaRecorder.VideoEncoder.H264, shadowRecorder.getVideoEncoder());
        assertEquals(1920, shadowRecorder.getVideoWidth());

        LocationManager gps = (LocationManager) camera.getSystemService(Context.LOCATION_SERVICE);
        fix(gps, 10.0001, 20.0001, 5.5f, 1);
        SensorManager sensors = (SensorManager) camera.getSystemService(Context.SENSOR_SERVICE);
        // Two readings of 35 on the y axis between the positions; the trip is expected to hold one
        // spot of event 1 at the first position.
        for (int i = 0; i < 2; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {0f, 35f, 0f}).build());
        }
        fix(gps, 10.0009, 20.0012, 12.7f, 2);

        // Stopping finishes the activity at once; drainTasks then waits for the save and thumbnail
        // jobs and their main-thread results before the list is brought back.
        record.performClick();
        assertTrue(camera.isFinishing());
        drainTasks();
        list.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one trip must be stored, and the list's first card must show its name.
        assertEquals(1, db.getAll().size());
        Trip trip = db.getAll().get(0);
        RecyclerView cards = list.get().findViewById(R.id.recycler_view);
        TextView name = cards.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.trip_name);
        assertEquals(trip.getName(), name.getText().toString());
        // The timestamp pattern allows only digits, dashes and underscores.
        assertTrue(trip.getName().matches("[0-9_-]+"));
        // With no SD setting the video sits in the public Pictures subfolder and the thumbnail in
        // the first app folder.
        assertEquals(new File(TestSupport.videoDir(), trip.getName() + ".mp4").getAbsolutePath(), trip.getVidPath());
        assertEquals(new File(TestSupport.thumbDir(), trip.getName() + ".webp").getAbsolutePath(), trip.getThumbPath());
        // The recorder wrote to the same path the trip stores.
        assertEquals(trip.getVidPath(), shadowRecorder.getOutputPath());
        // Top speed 12 is expected from the speeds 5.5 and 12.7 given.
        assertEquals(12, trip.getMaxSpeed());
        assertEquals("{\"spots\":[{\"location\":{\"latitude\":10.0001,\"longitude\":20.0001},\"event\":1}]}", trip.getEvent());
        return trip;
    }

    @Test
    public void recordingFromTheListSavesASnappedTrip() throws Exception {
        // With RoadsServer answering, the stored route is its snapped points, each with its
        // original index and place id.
        RoadsServer.start();
        Trip trip = recordTrip();
        assertEquals("{\"snappedPoints\":[{\"location\":{\"latitude\":10.0,\"longitude\":20.0},\"originalIndex\":0,\"placeId\":\"place-0\"},"
                + "{\"location\":{\"latitude\":10.001,\"longitude\":20.001},\"originalIndex\":1,\"placeId\":\"place-1\"}]}",
                trip.getRoute());
    }

    @Test
    public void recordingKeepsTheRawRouteWhenSnappingFails() throws Exception {
        // When the roads service cannot be reached the trip still saves, keeping both recorded
        // positions as RawRoute JSON.
        RoadsServer.unreachable();
        Trip trip = recordTrip();
        assertEquals("{\"rawPoints\":[{\"location\":{\"latitude\":10.0001,\"longitude\":20.0001}},"
                + "{\"location\":{\"latitude\":10.0009,\"longitude\":20.0012}}]}", trip.getRoute());
    }

    @Test
    public void recordingIsRefusedWithoutEnoughFreeSpace() throws Exception {
        // Exactly 1 GiB free is refused: a toast, no recorder made, and the screen stays open.
        freeSpace(1L << 30);
        CameraActivity camera = openCamera(TestSupport.launch());
        camera.findViewById(R.id.record_button).performClick();
        assertEquals("Not enough free space to record", ShadowToast.getTextOfLatestToast());
        assertNull(ReflectionHelpers.getField(camera, "mMediaRecorder"));
        assertFalse(camera.isFinishing());
    }

    @Test
    public void batterySaverDimsTheScreenWhileRecording() throws Exception {
        // The batterySaver key is set directly; the window brightness must then fall in [0, 0.5).
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("batterySaver", true).commit();
        CameraActivity camera = openCamera(TestSupport.launch());
        camera.findViewById(R.id.record_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(camera.getWindow().getAttributes().screenBrightness < 0.5f);
        assertTrue(camera.getWindow().getAttributes().screenBrightness >= 0f);
    }
}
