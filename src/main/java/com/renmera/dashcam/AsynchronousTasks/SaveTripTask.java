/*
 * Saves a finished trip in the background by sending each route path string to the Roads
 * snap-to-roads service and storing the JSON replies with the trip's metadata as a new Trip row.
 * The first list holds the path strings, one request each, and the second holds eight metadata
 * strings in a fixed order. If any request fails, the raw route given to the constructor is stored
 * as JSON instead, so a row is added whether or not snapping succeeds.
 */
package com.renmera.dashcam.AsynchronousTasks;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.renmera.dashcam.Constants;
import com.renmera.dashcam.Database.AppDatabase;
import com.renmera.dashcam.Objects.RawRoute;
import com.renmera.dashcam.Objects.SnappedRoute;
import com.renmera.dashcam.Objects.Trip;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class SaveTripTask extends AsyncTask<List<String>, Void, Void> implements Constants{
    private AppDatabase localDB;
    /**
     * Fallback route, serialized with Gson only when a snap request fails.
     */
    private RawRoute rawRoute;

    public SaveTripTask(AppDatabase db, RawRoute raw_route){
        localDB = db;
        rawRoute = raw_route;
    }

    /**
     * The order of trip_list[1] is name, date, time, trip type, max speed, average speed, video
     * path and thumbnail path; both speeds must parse as integers.
     */
    @Override
    protected Void doInBackground(List<String>... trip_list) {
        //Retrieve the meta data from the trip
        String mRawRoutes = null, mName = trip_list[1].get(0), mDate = trip_list[1].get(1), mTime = trip_list[1].get(2),
                mTripType = trip_list[1].get(3), mMaxSpeed = trip_list[1].get(4), mAvgSpeed = trip_list[1].get(5), mVidPath = trip_list[1].get(6),
                mThumbPath = trip_list[1].get(7);
        Trip mTrip;
        //Stays true only while every snap request succeeds
        boolean allSnapped = true;

        // One buffer is reused for every reply and emptied after each one, so replies never run
        // together.
        StringBuffer sb = new StringBuffer();
        InputStream is = null;
        Reader reader = null;
        List<String> rawSnappedList = new ArrayList<>();
        // Requests stop at the first failure, so rawSnappedList holds replies in path order only
        // up to that point.
        for (int i = 0; i < trip_list[0].size(); i++) {
            //Retrieve routes if there's multiple
            try {
                URL url = new URL("https://roads.googleapis.com/v1/snapToRoads?path=" +
                        trip_list[0].get(i) + "&interpolate=true&key=" + "YOUR_API_KEY");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // connect to url
                connection.connect();
                // something good came from the getgo
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    is = connection.getInputStream();
                    reader = new InputStreamReader(is);
                    //Create buffer to stream package contents
                    char[] buffer = new char[1024];
                    int read;
                    //Continuously read the package into a char array, if it is  not empty
                    while ((read = reader.read(buffer)) > 0) {
                        //Append array content to input package, effectively making the json string
                        sb.append(buffer, 0, read);
                    }
                    rawSnappedList.add(sb.toString());
                    connection.disconnect();
                    sb.setLength(0);
                } else {
                    // A non-200 reply makes the snapped replies collected so far go unused.
                    allSnapped = false;
                    connection.disconnect();
                    sb.setLength(0);
                    break;
                }
            } catch (Exception e) {
                allSnapped = false;
                break;
            } finally {
                // Closing the reader also closes the response stream it wraps.
                if (reader != null)
                    try {
                        reader.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
            }
        }
        if (!allSnapped) {
            //Fall back to the raw route converted to json
            Gson gson = new Gson();
            String rawString = gson.toJson(rawRoute);
            mTrip = new Trip(mName, mDate, mTime, mTripType, rawString, Integer.valueOf(mMaxSpeed),
                    Integer.valueOf(mAvgSpeed), mVidPath, mThumbPath, false);
            localDB.addTrip(mTrip);
        } else {
            // Several replies are merged by appending their snappedPoints in request order; two
            // replies of 100 points each give one route of 200 points.
            if (rawSnappedList.size() > 1) {
                List<SnappedRoute> snappedRoutesList = new ArrayList<>();
                SnappedRoute unifiedRoute = new SnappedRoute();
                Gson gson = new Gson();
                for (int i = 0; i < rawSnappedList.size(); i++) {
                    snappedRoutesList.add(gson.fromJson(rawSnappedList.get(i), SnappedRoute.class));
                }
                for (int i = 0; i < snappedRoutesList.size(); i++) {
                    unifiedRoute.snappedPoints.addAll(snappedRoutesList.get(i).snappedPoints);
                }
                mRawRoutes = gson.toJson(unifiedRoute);
                mTrip = new Trip(mName, mDate, mTime, mTripType, mRawRoutes, Integer.valueOf(mMaxSpeed),
                        Integer.valueOf(mAvgSpeed), mVidPath, mThumbPath, false);
                localDB.addTrip(mTrip);
            } else if (rawSnappedList.size() == 1) {
                mTrip = new Trip(mName, mDate, mTime, mTripType, rawSnappedList.get(0), Integer.valueOf(mMaxSpeed),
                        Integer.valueOf(mAvgSpeed), mVidPath, mThumbPath, false);
                localDB.addTrip(mTrip);
            } else {
                // Reached only when the path list was empty, so the route field is stored as null.
                mTrip = new Trip(mName, mDate, mTime, mTripType, mRawRoutes, Integer.valueOf(mMaxSpeed),
                        Integer.valueOf(mAvgSpeed), mVidPath, mThumbPath, false);
                localDB.addTrip(mTrip);
            }
        }
        return null;
    }
}
