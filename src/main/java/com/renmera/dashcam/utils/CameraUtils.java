/*
 * Helpers that choose camera preview and recording sizes and check whether HEVC encoding is
 * available. getPreviewSize matches the requested aspect ratio against the sizes offered,
 * getVideoSize caps recording at one of three fixed sizes, and checkForHEVCSupport checks the
 * platform's chosen HEVC encoder against a list. The methods share no state and can be called in
 * any order.
 */
package com.renmera.dashcam.utils;

import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;

import com.renmera.dashcam.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Implementing Config lets HEVC_ENCODERS be used below without qualification.
 */
public class CameraUtils implements Config {

    /**
     * Maps each Surface rotation constant to its angle in degrees; the static block fills it once
     * when the class loads.
     */
    private static SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 0);
        ORIENTATIONS.append(Surface.ROTATION_90, 90);
        ORIENTATIONS.append(Surface.ROTATION_180, 180);
        ORIENTATIONS.append(Surface.ROTATION_270, 270);
    }

    /**
     * Picks the smallest size that is larger than the given dimensions and has the same
     * aspect ratio. Falls back to the first size with that aspect ratio, or the first size.
     *
     * @param choices The list of available sizes
     * @return The preview size
     */
    public static Size getPreviewSize(Size[] choices, int width, int height) {

        double max;
        double min;
        if (width > height) {
            max = width;
            min = height;
        } else {
            max = height;
            min = width;
        }
        // The ratio is always long side over short side, so it is at least 1 whatever the
        // orientation of the request.
        double aspectRatio = max/min;

        List<Size> sizeList = new ArrayList<>();
        for (Size s : choices) {
            if (width > height) {
                if (s.getWidth() > width && s.getHeight() > height) {
                    double currentRatio = (double) s.getWidth()/(double) s.getHeight();
                    // The match is exact double equality. 1920/1080 and 1280/720 compute the same
                    // value because both are 16/9, but a size whose ratio is only close is
                    // dropped.
                    if (currentRatio == aspectRatio)
                        sizeList.add(s);
                }
            } else {
                // A portrait request is compared with its sides swapped. For example, 720x1280
                // tests width > 1280 and height > 720, so it keeps the same sizes as a 1280x720
                // request.
                if (s.getWidth() > height && s.getHeight() > width) {
                    double currentRatio = (double) s.getWidth()/(double) s.getHeight();
                    if (currentRatio == aspectRatio)
                        sizeList.add(s);
                }
            }
        }

        if (sizeList.size() > 0) {
            return Collections.min(sizeList, new Comparator<Size>() {
                @Override
                public int compare(Size lhs, Size rhs) {
                    // Areas are multiplied as longs so large sizes cannot overflow int. From
                    // 1920x1080 and 2560x1440, the smaller area, 2,073,600, wins.
                    return Long.signum((long) lhs.getWidth() * lhs.getHeight()
                            - (long) rhs.getWidth() * rhs.getHeight());
                }
            });
        } else {
            // No size was strictly larger in both sides, so the first size with the same ratio is
            // taken whatever its size.
            for (Size s : choices) {
                double currentRatio = (double) s.getWidth()/(double) s.getHeight();
                if (currentRatio == aspectRatio) {
                    return s;
                }
            }
            // choices must not be empty, since this last fallback reads its first entry.
            return choices[0];
        }
    }

    public static Size getVideoSize(Size size) {

        Size preferredSize = new Size(1920, 1080);
        Size fallbackSize = new Size(1280, 720);
        Size lastChanceSize = new Size(640, 480);

        // Both sides must reach the target. For example, 1600x1200 fails 1920 wide and gets
        // 1280x720.
        if (size.getWidth() >= preferredSize.getWidth()
                && size.getHeight() >= preferredSize.getHeight()) {
            return preferredSize;
        }

        if (size.getWidth() >= fallbackSize.getWidth()
                && size.getHeight() >= fallbackSize.getHeight()) {
            return fallbackSize;
        }

        return lastChanceSize;
    }

    public static boolean checkForHEVCSupport(Size size) {
        MediaCodecList mclist = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, size.getWidth(), size.getHeight());
        // findEncoderForFormat returns null when no encoder supports HEVC at this size.
        String encoder = mclist.findEncoderForFormat(format);

        if (encoder != null) {
            for (String whiteListedCodec : HEVC_ENCODERS) {
                // The encoder name must equal an entry exactly, case included.
                if (whiteListedCodec.equals(encoder))
                    return true;
            }
        }
        return false;
    }

}
