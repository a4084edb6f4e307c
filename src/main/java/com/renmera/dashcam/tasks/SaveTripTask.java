/*
 * Snaps a recorded route to roads through the Roads API, one GET request per query string, then
 * stores the trip in the local database off the main thread. Each query string is a pipe-separated
 * list of lat,lng pairs, and each successful response body is kept as raw JSON. If any request
 * fails, the loop stops and the trip is saved with the raw route given to the constructor.
 * Otherwise several responses are merged into one snapped route, a single response is stored as
 * is, and an empty route list gives a null route.
 */
package com.renmera.dashcam.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.renmera.dashcam.Config;
import com.renmera.dashcam.database.AppDatabase;
import com.renmera.dashcam.models.RawRoute;
import com.renmera.dashcam.models.SaveTripParams;
import com.renmera.dashcam.models.SnappedRoute;
import com.renmera.dashcam.models.Trip;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class SaveTripTask extends AsyncTask<SaveTripParams, Void, Void> implements Config {
    private AppDatabase localDB;
    /**
     * This fallback route is serialized to JSON only when snapping fails.
     */
    private RawRoute rawRoute;

    public SaveTripTask(AppDatabase localDB, RawRoute rawRoute) {
        this.localDB = localDB;
        this.rawRoute = rawRoute;
    }

    @Override
    protected Void doInBackground(SaveTripParams... params) {
        Context mContext = params[0].mContext;
        List<String> mArgs = params[0].mArgs;
        List<String> mRouteCoordinates = params[0].mRouteCoordinates;

        // Trip args
        String name = mArgs.get(0);
        // maxSpeed and averageSpeed below must parse as integers, or Integer.valueOf throws when
        // the trip is built.
        String startDate = mArgs.get(1);
        String startTime = mArgs.get(2);
        String event = mArgs.get(3);
        String maxSpeed = mArgs.get(4);
        String averageSpeed = mArgs.get(5);
        String vidPath = mArgs.get(6);
        String thumbPath = mArgs.get(7);

        // Network request
        boolean success = true;
        InputStream in = null;
        // One buffer is reused for every response body and cleared after each request, so bodies
        // never mix.
        StringBuffer res = new StringBuffer();
        List<String> snappedCoordinates = new ArrayList<>();

        for (int i = 0; i < mRouteCoordinates.size(); i++) {
            try {
                // interpolate=true asks the service to add points along the road between the given
                // points.
                String queryString = "https://roads.googleapis.com/v1/snapToRoads"
                        + "?path=" + mRouteCoordinates.get(i) + "&interpolate=true"
                        + "&key=" + "YOUR_API_KEY";

                URL url = new URL(queryString);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                // Set request method
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();

                // Check if the connection is successful
                int responseCode = urlConnection.getResponseCode();

                // If response code is not 200 (OK), there are errors
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    urlConnection.disconnect();
                    success = false;
                    res.setLength(0);
                    break;
                }

                // Read data from response
                in = urlConnection.getInputStream();
                InputStreamReader reader = new InputStreamReader(in);

                int read = 0;
                char[] chars = new char[1024];
                // Reads in chunks of up to 1024 chars until the stream reports its end.
                while ((read = reader.read(chars)) > 0) {
                    res.append(chars, 0, read);
                }
                snappedCoordinates.add(res.toString());

                // Close the connection
                urlConnection.disconnect();
                res.setLength(0);

            } catch (Exception e) {
                // Any exception, such as a network or URL error, also falls back to the raw route.
                success = false;
                break;
            } finally {
                // Runs on every exit from the try block, including break, so the response stream
                // gets closed.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Add the trip to the database
        if (success) {
            // For example, three query strings produce three responses whose snappedPoints are
            // appended in request order. Each originalIndex stays relative to its own chunk.
            if (snappedCoordinates.size() > 1) { // Multiple returned coordinates
                List<SnappedRoute> snappedRoutes = new ArrayList<>();
                SnappedRoute combinedRoute = new SnappedRoute();
                Gson gson = new Gson();

                // Convert routes json back into snappedRoute object array
                for (int i = 0; i < snappedCoordinates.size(); i++) {
                    snappedRoutes.add(gson.fromJson(snappedCoordinates.get(i), SnappedRoute.class));
                }

                // Add all the routes together
                for (int i = 0; i < snappedRoutes.size(); i++) {
                    combinedRoute.snappedPoints.addAll(snappedRoutes.get(i).snappedPoints);
                }

                // Convert combined route object back into a json string
                String json = gson.toJson(combinedRoute);
                Trip trip = new Trip(name, startDate, startTime, event,
                        json, Integer.valueOf(maxSpeed), Integer.valueOf(averageSpeed),
                        vidPath, thumbPath, false);

                localDB.addTrip(trip, mContext);

            } else if (snappedCoordinates.size() == 1) { // Only one coordinate
                // A single response is stored verbatim, skipping the parse and re-serialize steps.
                String json = snappedCoordinates.get(0);
                Trip trip = new Trip(name, startDate, startTime, event,
                        json, Integer.valueOf(maxSpeed), Integer.valueOf(averageSpeed),
                        vidPath, thumbPath, false);

                localDB.addTrip(trip, mContext);

            } else {  // Coordinates are empty
                // This branch is reached only when there were no query strings, so no request was
                // made and the route is stored as null.
                Trip trip = new Trip(name, startDate, startTime, event,
                        null, Integer.valueOf(maxSpeed), Integer.valueOf(averageSpeed),
                        vidPath, thumbPath, false);

                localDB.addTrip(trip, mContext);
            }
        } else {
            // Add the trip with the original route data
            String json = new Gson().toJson(rawRoute);
            Trip trip = new Trip(name, startDate, startTime, event,
                                 json, Integer.valueOf(maxSpeed), Integer.valueOf(averageSpeed),
                                 vidPath, thumbPath, false);

            localDB.addTrip(trip, mContext);
        }

        return null;
    }
}
