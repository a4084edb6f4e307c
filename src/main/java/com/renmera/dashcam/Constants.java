/*
 * Interface fields are implicitly public static final, so implementing classes and any caller
 * share these compile-time constants.
 */
package com.renmera.dashcam;

public interface Constants {

    int UI_ANIMATION_DELAY = 200;
    int REQUEST_CAMERA_PERMISSIONS = 200;
    int SNAP_TO_ROAD_MAX = 100;
    /**
     * The three bitrate tiers descend strictly: high, then rec, then low.
     */
    int VIDEO_BITRATE_HIGH = 15000000;
    int VIDEO_BITRATE_REC = 10000000;
    int VIDEO_BITRATE_LOW = 7500000;
    int LOCATION_FAST = 5000;
    /**
     * The default and inverse orientation values differ by 180 degrees.
     */
    int SENSOR_ORIENTATION_DEFAULT_DEGREES = 90;
    int SENSOR_ORIENTATION_INVERSE_DEGREES = 270;
    String USE_SD_KEY = "useSD";
    String UNITS_KEY = "units";
    String UNITS_METRIC = "km/h";
    String UNITS_IMPERIAL = "mph";
    String AUTO_DELETE_DAYS_KEY = "autoDeleteDays";
    String VIDEO_QUALITY_KEY = "vidQuality";
    String BATTERY_SAVER_KEY = "batterySaver";
    String[] HEVC_ENCODERS = {"OMX.qcom.video.encoder.hevc", "OMX.Exynos.HEVC.Encoder"};
    String ROADS_API_KEY = "YOUR_ROADS_API_KEY";

}
