/*
 * Checks the start-up clean-up of MyApp: with no trip stored, a stray video and thumbnail survive
 * onCreate; once a trip is stored, the strays are deleted and that trip's files stay.
 */
package com.renmera.dashcam;

import static com.renmera.dashcam.TestSupport.touch;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renmera.dashcam.database.AppDatabase;
import com.renmera.dashcam.models.Trip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The clean-up that runs each time the process starts. */
@RunWith(RobolectricTestRunner.class)
public class MyAppTest {

    @Test
    public void startUpDeletesOnlyFilesThatNoStoredTripNames() throws Exception {
        AppDatabase db = TestSupport.freshDatabase();
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        File strayVideo = touch(new File(TestSupport.videoDir(), "stray.mp4"));
        File strayThumb = touch(new File(TestSupport.thumbDir(), "stray.webp"));

        // First run against an empty database; both strays must still exist afterwards.
        app.onCreate();
        assertTrue(strayVideo.exists());
        assertTrue(strayThumb.exists());

        Trip kept = TestSupport.trip("Kept", "Mar 3, 2026", "{\"spots\":[]}", null);
        db.addTrip(kept, app);
        // Second run with one stored trip whose files TestSupport.trip wrote; only files no trip
        // names are removed.
        app.onCreate();
        assertFalse(strayVideo.exists());
        assertFalse(strayThumb.exists());
        assertTrue(new File(kept.getVidPath()).exists());
        assertTrue(new File(kept.getThumbPath()).exists());
    }
}
