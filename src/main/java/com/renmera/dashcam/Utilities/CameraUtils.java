/*
 * Static camera helpers choose a preview size that matches a requested aspect ratio, check whether
 * the device's default HEVC encoder for a video size is on the HEVC_ENCODERS list from Constants,
 * and snap a size down to one of three fixed recording sizes.
 */
package com.renmera.dashcam.Utilities;

import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;

import com.renmera.dashcam.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraUtils implements Constants {

    private static SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 0);
        ORIENTATIONS.append(Surface.ROTATION_90, 90);
        ORIENTATIONS.append(Surface.ROTATION_180, 180);
        ORIENTATIONS.append(Surface.ROTATION_270, 270);
    }

    /**
     * Picks the smallest choice by area that is strictly larger on both sides and has exactly the
     * same long-to-short ratio. Choices are compared as landscape sizes, so a portrait request is
     * checked with its sides swapped. For a 1080x1920 request, 2560x1440 qualifies and 1920x1080
     * does not, being only equal. With no such choice, it returns the first exact-ratio choice,
     * then choices[0], so choices must not be empty.
     */
    public static Size getPreviewSize(Size[] choices, int width, int height) {

        double expectedRatio;

        // Ratio of the longer side to the shorter side
        if (width > height) {
            expectedRatio = (double) width / height;
        } else {
            expectedRatio = (double) height / width;
        }

        List<Size> bigEnough = new ArrayList<>();

        for (Size choice : choices) {

            // Check ratio
            if (width > height) {
                if (choice.getWidth() > width && choice.getHeight() > height
                        && ((double) choice.getWidth() / choice.getHeight() == expectedRatio)) {
                    bigEnough.add(choice);
                }
            } else {
                if (choice.getWidth() > height && choice.getHeight() > width
                        && ((double) choice.getWidth() / choice.getHeight() == expectedRatio)) {
                    bigEnough.add(choice);
                }
            }
        }

        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new Comparator<Size>() {
                @Override
                public int compare(Size lhs, Size rhs) {
                    // Areas are multiplied as long so large sizes cannot overflow int, and signum
                    // turns the difference into a comparator result.
                    return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                            (long) rhs.getWidth() * rhs.getHeight());
                }
            });
        } else {
            // Look for a matching ratio without the size requirement

            for (Size choice : choices) {
                if ((double) choice.getWidth() / choice.getHeight() == expectedRatio)
                    return choice;
            }

            // Return first resolution
            return choices[0];
        }
    }


    public static boolean checkForHEVCSupport(Size videoSize) {

        MediaCodecList mcl = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaFormat hevcFormat = MediaFormat.createVideoFormat(
                "video/hevc", videoSize.getWidth(), videoSize.getHeight());
        // The name is null when no encoder supports the format at this size, and that counts as no
        // HEVC support.
        String hevcEncoderName = mcl.findEncoderForFormat(hevcFormat);

        // Compare name of default encoder with hevc encoders here -- if match then return true
        if (hevcEncoderName != null) {
            for (String encoder : HEVC_ENCODERS) {
                if (encoder.equals(hevcEncoderName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the largest of 1920x1080, 1280x720 and 640x480 that fits within videoSize on both
     * sides, and falls back to 640x480 even for smaller inputs. For example, 1440x1080 fails the
     * 1920 width test and yields 1280x720.
     */
    public static Size getVideoSize(Size videoSize) {
        Size DEFAULT_VIDEO_SIZE = new Size(1920, 1080);
        Size VIDEO_SIZE_HD = new Size(1280, 720);
        Size VIDEO_SIZE_SD = new Size(640, 480);

        if (videoSize.getWidth() >= DEFAULT_VIDEO_SIZE.getWidth() && videoSize.getHeight() >= DEFAULT_VIDEO_SIZE.getHeight()) {
            return DEFAULT_VIDEO_SIZE;
        } else if (videoSize.getWidth() >= VIDEO_SIZE_HD.getWidth() && videoSize.getHeight() >= VIDEO_SIZE_HD.getHeight()) {
            return VIDEO_SIZE_HD;
        } else {
            return VIDEO_SIZE_SD;
        }
    }
}
