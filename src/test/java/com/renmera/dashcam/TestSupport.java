package com.renmera.dashcam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.renmera.dashcam.database.AppDatabase;
import com.renmera.dashcam.models.Trip;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Shared steps of the tests: a fresh database, trips on disk, waiting for background work. */
public final class TestSupport {
    private TestSupport() {}

    /** A device with a second storage volume (an SD card): use with @Config(shadows = ...). */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class SecondVolume extends ShadowContextImpl {
        private File card;

        @Implementation
        @Override
        protected File[] getExternalFilesDirs(String type) {
            if (card == null) {
                // The card folder is made once per shadow and mirrors the app-specific folder
                // layout.
                card = new File(ShadowEnvironment.addExternalDir("sdcard1"), "Android/data/com.renmera.dashcam/files");
                card.mkdirs();
            }
            // Index 0 is the primary volume and index 1 the card, which is the entry
            // CameraActivity.videoDir checks.
            return new File[] {getExternalFilesDir(type), card};
        }
    }

    /** A second storage volume that is not available: Android gives null in its place. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class UnavailableSecondVolume extends ShadowContextImpl {
        @Implementation
        @Override
        protected File[] getExternalFilesDirs(String type) {
            // Stands for a card slot whose volume is not mounted.
            return new File[] {getExternalFilesDir(type), null};
        }
    }

    /** The database helper is a process-wide singleton; each test gets its own application. */
    public static AppDatabase freshDatabase() {
        // The field name must match AppDatabase's static field, since it is read by reflection.
        AppDatabase previous = ReflectionHelpers.getStaticField(AppDatabase.class, "myInstance");
        // Closed first so the next instance is not tied to an earlier test's application.
        if (previous != null) previous.close();
        ReflectionHelpers.setStaticField(AppDatabase.class, "myInstance", null);
        return AppDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Waits for the AsyncTasks queued so far, then runs what they posted to the main thread. */
    public static void drainTasks() throws Exception {
        // Two rounds, because work posted back to the main thread may queue further tasks.
        for (int i = 0; i < 2; i++) {
            FutureTask<Void> marker = new FutureTask<>(() -> null);
            // The serial executor runs in order, so the marker finishes only after every task
            // queued before it.
            AsyncTask.SERIAL_EXECUTOR.execute(marker);
            marker.get(20, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static File videoDir() {
        File dir = new File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_PICTURES), "Luna");
        // The same public Pictures subfolder CameraActivity records to by default.
        dir.mkdirs();
        return dir;
    }

    public static File thumbDir() {
        // The primary app folder, where thumbnails are written.
        return RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[0];
    }

    public static File touch(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 2048 zero bytes, so the file is not empty.
            out.write(new byte[2048]);
        }
        return file;
    }

    /** A trip whose video and thumbnail files exist, with the given event JSON, dated as given. */
    public static Trip trip(String name, String date, String event, String route) throws IOException {
        File vid = touch(new File(videoDir(), name + ".mp4"));
        File thumb = touch(new File(thumbDir(), name + ".webp"));
        return new Trip(name, date, "10:00:00 AM", event, route, 10, 0,
                vid.getAbsolutePath(), thumb.getAbsolutePath(), false);
    }

    /** Starts the app from the manifest's launcher entry; MyApp has already been created. */
    public static <T extends Activity> ActivityController<T> launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Fails if the manifest declares no launcher activity, since the intent is then null.
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Runs the main thread until the condition holds, while background threads work. */
    public static void waitUntil(java.util.function.BooleanSupplier condition) throws Exception {
        // At most 400 rounds of 25 ms, about 10 seconds.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** Starts the activity the intent names, as Android would after startActivity. */
    public static <T extends Activity> ActivityController<T> start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start and resume, and idle() then runs what they posted.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }
}
