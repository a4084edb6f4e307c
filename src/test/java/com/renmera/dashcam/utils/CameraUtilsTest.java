/*
 * Checks how CameraUtils picks preview and video sizes from a fixed list of camera sizes.
 */
package com.renmera.dashcam.utils;

import static org.junit.Assert.assertEquals;

import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraUtilsTest {
    /**
     * Order matters because the fallbacks take the first matching entry; the exact 16:9 sizes
     * appear as 1920x1080, 2560x1440, 1280x720.
     */
    private static final Size[] CHOICES = {new Size(4000, 3000), new Size(1920, 1080), new Size(1366, 768),
            new Size(2560, 1440), new Size(1280, 720), new Size(1440, 1080)};

    @Test
    public void previewSizeIsTheSmallestLargerSizeOfTheSameRatio() {
        // 1366x768 is larger and smaller in area, but its ratio is only close to 16:9.
        assertEquals(new Size(1920, 1080), CameraUtils.getPreviewSize(CHOICES, 1280, 720));
        // A portrait request gets the same landscape answer, so the ratio match ignores
        // orientation.
        assertEquals(new Size(1920, 1080), CameraUtils.getPreviewSize(CHOICES, 720, 1280));
        // Nothing larger has the ratio: the first size with it; no size has it: the first size.
        assertEquals(new Size(1920, 1080), CameraUtils.getPreviewSize(CHOICES, 2560, 1440));
        assertEquals(new Size(4000, 3000), CameraUtils.getPreviewSize(CHOICES, 1000, 1000));
    }

    @Test
    public void videoSizeIsTheLargestStandardSizeThatFits() {
        // Sizes cap at 1920x1080 and step down to 1280x720, then 640x480; one pixel short in
        // either dimension drops a step, and anything below 640x480 still gets 640x480.
        assertEquals(new Size(1920, 1080), CameraUtils.getVideoSize(new Size(3840, 2160)));
        assertEquals(new Size(1920, 1080), CameraUtils.getVideoSize(new Size(1920, 1080)));
        assertEquals(new Size(1280, 720), CameraUtils.getVideoSize(new Size(1919, 1080)));
        assertEquals(new Size(1280, 720), CameraUtils.getVideoSize(new Size(1280, 720)));
        assertEquals(new Size(640, 480), CameraUtils.getVideoSize(new Size(1280, 719)));
        assertEquals(new Size(640, 480), CameraUtils.getVideoSize(new Size(320, 240)));
    }
}
