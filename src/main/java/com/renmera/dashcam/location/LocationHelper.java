package com.renmera.dashcam.location;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.renmera.dashcam.Config;
import com.renmera.dashcam.models.Event;
import com.renmera.dashcam.models.RawRoute;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Records one trip: raw GPS points, top speed, and hard-brake or collision spots from the linear
 * acceleration sensor. start() must run before any sensor or location callback, because those read
 * mRouteTaken.
 */
public class LocationHelper implements Config {

    // Location Request and Callback
    private LocationCallback mLocationCallback;

    // Current route data
    private RawRoute mRouteTaken;
    private Event mEvents;

    // Maximum speed
    private int mMaxSpeed = 0;

    // Location Services
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationRequest mLocationRequest;

    // Date and time of the trip recording
    private String mDate;
    private String mTime;


    // Motion sensor + listener
    private SensorManager mSensorManager;
    private Sensor mSensor;
    /**
     * While no peak is pending, events are processed at most once per wall-clock second. Once a
     * first peak is seen, every event is checked so the confirming second peak is not skipped.
     */
    private SensorEventListener mSensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (isFirstEvent) {
                long currentTime = System.currentTimeMillis();
                long actualTime = TimeUnit.MILLISECONDS.toSeconds(currentTime);

                // Time is truncated to whole seconds, so two events in the same second, such as
                // 10.2 s and 10.9 s, differ by 0 and the second is dropped.
                if ((actualTime - mLastUpdate) < 1) {
                    return;
                }

                mLastUpdate = actualTime;
                checkForEvents(event);

            } else {
                checkForEvents(event);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private float lastX = 0;
    private float lastY = 0;
    private float lastZ = 0;
    private long mLastUpdate = 0;

    // Motion sensor events
    private boolean isFirstEvent = true;
    private boolean isPossibleCollision = false;

    /** Listens for raw location updates for every 5 seconds
    and checks for new maximum speed */
    public LocationHelper(final Context context) {
        // Every fix is appended in order. The last appended point is where motion events get
        // placed.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                for (Location location : locationResult.getLocations()) {
                    mRouteTaken.rawPoints.add(new RawRoute.RawPoints(location.getLatitude(),
                                                                     location.getLongitude()));

                    // Check if we have a new maximum speed from current location update
                    int currentSpeed = (int) location.getSpeed();
                    if (currentSpeed > mMaxSpeed) {
                        mMaxSpeed = currentSpeed;
                    }
                }
            }
        };

        mEvents = new Event();
        setUpLocationService(context);
        setUpMotionSensor(context);
    }

    /** Set up Location service from FusedLocationClient */
    private void setUpLocationService(Context context) {
        createLocationRequest();
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
    }

    /** Set up Motion sensor service from SensorManager */
    private void setUpMotionSensor(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
    }

    /** Creates the interval for location updates */
    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        // Updates come every 5000 ms, which is 5 seconds.
        mLocationRequest.setInterval(LOCATION_FAST); // Request updates every 5 second(s)
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /** Processes a request to start location updates */
    private void startLocationRequests() {
        mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                mLocationCallback,
                null);
    }

    /** Removes location updates from the FusedLocationClient */
    private void stopLocationRequests() {
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
    }

    /** Checks for a hard brake or possible collision, set from Linear Acceleration sensor */
    private void checkForEvents(SensorEvent event) {
        if (event == null || event.values.length < 3) {
            return;
        }

        // With no GPS point yet, there is no position to attach a spot to, and lastX/Y/Z stay
        // unchanged.
        if (mRouteTaken.rawPoints.isEmpty()) {
            return;
        }

        // Get raw sensor data from the triaxial accelerometer.
        // Linear Acceleration sensor values are reported in m/s^2
        float xAcc = event.values[0];
        float yAcc = event.values[1];
        float zAcc = event.values[2];

        // Get the absolute difference between the current sensor data and previous data point
        float x = Math.abs(xAcc - lastX);
        float y = Math.abs(yAcc - lastY);
        float z = Math.abs(zAcc - lastZ);

        // The z axis has lower thresholds, 8 and 30 m/s², than x and y, which use 30 and 50.
        if (x >= 30.0f || y >= 30.0f || z >= 8.0f) {
            if (x >= 50.0f || y >= 50.0f || z >= 30.0f) {
                // Stronger peak, flag for potential vehicle collision
                isPossibleCollision = true;
            }

            // Require two consecutive peak detections: process the first detection
            if (isFirstEvent) {
                isFirstEvent = false;
                return;
            }

            // Record the location of the hard brake / potential collision
            // if two detections are above threshold
            if (isPossibleCollision) {
                double lat = mRouteTaken.rawPoints.get(mRouteTaken.rawPoints.size() - 1).location.latitude;
                double lng = mRouteTaken.rawPoints.get(mRouteTaken.rawPoints.size() - 1).location.longitude;
                mEvents.spots.add(new Event.Spot(lat, lng, 2));

            } else {
                double lat = mRouteTaken.rawPoints.get(mRouteTaken.rawPoints.size() - 1).location.latitude;
                double lng = mRouteTaken.rawPoints.get(mRouteTaken.rawPoints.size() - 1).location.longitude;
                mEvents.spots.add(new Event.Spot(lat, lng, 1));
            }

            // Reset sensor flags
            isFirstEvent = true;
            isPossibleCollision = false;
        } else {
            // Below threshold, reset sensor flags
            isFirstEvent = true;
            isPossibleCollision = false;
        }

        // Add current accelerometer data to be the previous data point
        lastX = event.values[0];
        lastY = event.values[1];
        lastZ = event.values[2];
    }

    /** Processes a new request to record the route,
      * resets date, time, maximum speed, and route data */
    public void start() {
        Date currentDate = new Date();
        mDate = DateFormat.getDateInstance(DateFormat.MEDIUM).format(currentDate);
        mTime = DateFormat.getTimeInstance().format(currentDate);

        mMaxSpeed = 0;
        mRouteTaken = new RawRoute();
        mEvents = new Event();
        mSensorManager.registerListener(mSensorListener,
                                       mSensor,
                                       SensorManager.SENSOR_DELAY_NORMAL);

        startLocationRequests();
    }

    /** Unregister the motion sensor and stops location updates */
    public void stop() {
        mSensorManager.unregisterListener(mSensorListener);
        stopLocationRequests();
    }

    /** Extracts all the raw points from the route into a String list
      * in preparation for Snap to Roads API request,
      * each entry contains a max of 100 points */
    public List<String> snapToRoadStringBuilder() {
        List<String> queryStrings = new ArrayList<>();
        StringBuilder query = new StringBuilder();

        for (int i = 0; i < mRouteTaken.rawPoints.size();) {

            for(int j = 0; j < SNAP_TO_ROAD_MAX && i < mRouteTaken.rawPoints.size(); j++, i++) {
                query.append(mRouteTaken.rawPoints.get(i).location.latitude
                        + "," + mRouteTaken.rawPoints.get(i).location.longitude);

                if (i != mRouteTaken.rawPoints.size() - 1 && j != SNAP_TO_ROAD_MAX - 1) {
                    query.append("|");
                }
            }

            queryStrings.add(query.toString());
            query.setLength(0);

        }
        return queryStrings;
    }

    public int getMaxSpeed() {
        return mMaxSpeed;
    }

    // TODO: Not implemented
    public int getAvgSpeed() {
        return 0;
    }

    /** Returns a Event instance, which contains all triggered motion events during
     * the trip recording */
    public Event getEvent() {
        return mEvents;
    }

    public String getTime() {
        return mTime;
    }

    public String getDate() {
        return mDate;
    }

    public RawRoute getRouteTaken() {
        return mRouteTaken;
    }
}
