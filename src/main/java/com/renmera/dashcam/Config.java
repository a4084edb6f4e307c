/*
 * Shared constants for classes that implement this interface: permission request codes, preference
 * keys, encoder and bitrate settings, timing values and the two speed-unit labels.
 */
package com.renmera.dashcam;

public interface Config {
    int REQUEST_REQUIRED_PERMISSIONS = 200;
    int REQUEST_MIC_PERMISSIONS = 201;
    int VIDEO_BITRATE_REC = 10000000;
    int VIDEO_BITRATE_LOW = 7500000;
    int VIDEO_BITRATE_HIGH = 25000000;
    String[] HEVC_ENCODERS = new String[] {"OMX.qcom.video.encoder.hevc", "OMX.Exynos.HEVC.Encoder"};
    String USE_SD_KEY = "useSD";
    String AUTO_DELETE_DAYS_KEY = "autoDeleteDays";
    String VIDEO_QUALITY_KEY = "vidQuality";
    String AUDIO_KEY = "audio";
    String UNITS_KEY = "units";
    String BATTERY_SAVER_KEY = "batterySaver";
    String ROADS_1 = "YOUR_ROADS_API_KEY_PART_1";
    String ROADS_2 = "YOUR_ROADS_API_KEY_PART_2";
    String ROADS_3 = "YOUR_ROADS_API_KEY_PART_3";
    String ROADS_4 = "YOUR_ROADS_API_KEY_PART_4";
    String ROADS_5 = "YOUR_ROADS_API_KEY_PART_5";
    int SENSOR_ORIENTATION_DEFAULT_DEGREES = 90;
    int SENSOR_ORIENTATION_INVERSE_DEGREES = 270;
    int UI_ANIMATION_DELAY = 200;
    int SNAP_TO_ROAD_MAX = 100;
    int LOCATION_FAST = 5000;
    /**
     * Each unit string is both the value saved under UNITS_KEY and the label shown beside the
     * speed, so changing one no longer matches preferences already saved.
     */
    String UNITS_METRIC = "km/h";
    String UNITS_IMPERIAL = "mph";
}
