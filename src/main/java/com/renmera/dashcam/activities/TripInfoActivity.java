/*
 * Shows one stored trip, found by the "tripName" intent extra: its blurred thumbnail, name, place,
 * start date and time, top speed in the chosen units, worst event level, and a map of its route.
 * onCreate loads the trip and parses its JSON route into a snapped or a raw route and its JSON
 * events. It then fills the views in setView and requests the map. onMapReady later draws
 * whichever route was parsed, plus a coloured segment for each event. If no single trip matches,
 * the activity closes before any of this runs.
 */
package com.renmera.dashcam.activities;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.gson.Gson;
import com.renmera.dashcam.Config;
import com.renmera.dashcam.R;
import com.renmera.dashcam.database.AppDatabase;
import com.renmera.dashcam.models.Event;
import com.renmera.dashcam.models.RawRoute;
import com.renmera.dashcam.models.SnappedRoute;
import com.renmera.dashcam.models.Trip;
import com.renmera.dashcam.utils.DetailsDialogHelper;
import com.renmera.dashcam.utils.VideoPlayerHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.wasabeef.blurry.Blurry;

/**
 * Config is implemented only so its constants can be used without a prefix.
 */
public class TripInfoActivity extends AppCompatActivity implements OnMapReadyCallback, Config {
    private Trip trip = null;
    /**
     * At most one of the two routes is set, chosen in onCreate by the keys in the route JSON; both
     * null means nothing is drawn on the map.
     */
    private SnappedRoute mSnappedRoute = null;
    private RawRoute mRawRoute = null;
    // A trip stored without event data shows as having none.
    private Event mEvents = new Event();
    /**
     * Set only in onMapReady; both drawing methods run from there, so it is never null while they
     * run.
     */
    private GoogleMap mMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_info);

        if (getIntent().getStringExtra("tripName") != null) {
            String tripName = getIntent().getStringExtra("tripName");
            if (tripName != null && !tripName.isEmpty()) {
                AppDatabase db = AppDatabase.getInstance(getApplicationContext());
                ArrayList<Trip> trips = db.getTrip(tripName);
                // A name that matches zero or several stored trips counts as not found.
                if (trips.size() == 1) {
                    trip = trips.get(0);
                }
            }
        }

        if (trip == null) {
            Toast.makeText(this, getString(R.string.default_error_message), Toast.LENGTH_LONG).show();
            // The return matters: finish() only schedules the close, and the rest of onCreate
            // would dereference the null trip.
            finish();
            return;
        }

        Gson gson = new Gson();

        String route = trip.getRoute();
        String events = trip.getEvent();

        if (route != null && !route.isEmpty()) {
            // The route type is chosen by a plain text search of the JSON, so "snappedPoints" wins
            // if both words appear. A route with neither word leaves both routes null.
            if (route.contains("snappedPoints")) {
                mSnappedRoute = gson.fromJson(route, SnappedRoute.class);
            } else if (route.contains("rawPoints")) {
                mRawRoute = gson.fromJson(route, RawRoute.class);
            }
        }

        if (events != null && !events.isEmpty()) {
            // Replaces the empty default only when the trip has stored event text.
            mEvents = gson.fromJson(events, Event.class);
        }

        // Routes and events are already parsed by now, so onMapReady can draw them whenever the
        // map becomes ready.
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        Toolbar toolbar = findViewById(R.id.info_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        setView();
    }

    @SuppressLint("DefaultLocale")
    private void setView() {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Falls back to km/h when the user has never chosen units.
        String units = mPrefs.getString(UNITS_KEY, UNITS_METRIC);

        String cityName = null;
        String countryCode = null;

        // Only the first route point is reverse-geocoded, asking for one address. A geocoder
        // IOException or an empty result leaves the place shown as unknown.
        if (mSnappedRoute != null) {
            try {
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                List<Address> addresses = geocoder.getFromLocation(
                        mSnappedRoute.snappedPoints.get(0).location.latitude,
                        mSnappedRoute.snappedPoints.get(0).location.longitude,
                        1);

                if (addresses.size() > 0) {
                    cityName = addresses.get(0).getLocality();
                    countryCode = addresses.get(0).getCountryCode();
                }
            } catch (IOException ignored) {}
        } else if (mRawRoute != null) {
            try {
                    Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                List<Address> addresses = geocoder.getFromLocation(
                        mRawRoute.rawPoints.get(0).location.latitude,
                        mRawRoute.rawPoints.get(0).location.longitude,
                        1);

                if (addresses.size() > 0) {
                    cityName = addresses.get(0).getLocality();
                    countryCode = addresses.get(0).getCountryCode();
                }
            } catch (IOException ignored) {}
        }

        ImageView thumbNail = findViewById(R.id.info_thumbnail);
        File thumbnailFile = new File(trip.getThumbPath());
        if (thumbnailFile.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap myBitmap = BitmapFactory.decodeFile(thumbnailFile.getAbsolutePath(), options);

            //Set thumbnail image
            Blurry.with(this).async().from(myBitmap).into(thumbNail);
        }

        TextView tripName = findViewById(R.id.trip_info_name);
        TextView locationCity = findViewById(R.id.info_location_city);
        TextView date = findViewById(R.id.info_date_month);
        TextView time = findViewById(R.id.info_date_time);
        TextView speed = findViewById(R.id.info_speed_max);
        TextView speedUnits = findViewById(R.id.info_speed_units);
        TextView eventStatus = findViewById(R.id.info_event_status);
        ImageView alertIcon = findViewById(R.id.event_alert_icon);

        tripName.setText(trip.getName());

        // Both the city and the country code are needed; if either is null, the place reads as
        // unknown.
        String location = (cityName != null && countryCode != null) ? (cityName + ", " + countryCode) : getString(R.string.unknown);
        locationCity.setText(location);
        date.setText(trip.getStartDate());
        time.setText(trip.getStartTime());

        // The stored top speed is scaled in integer arithmetic, multiplying first. For km/h it is
        // multiplied by 18/5 (3.6), so 25 gives 450/5 = 90. For mph it is multiplied by 9/4
        // (2.25), so 25 gives 225/4 = 56, the .25 being dropped. Any other units value shows 0.
        int maxSpeed = 0;
        if (units.equals(UNITS_METRIC)) {
            maxSpeed = trip.getMaxSpeed() * 18/5;
        } else if (units.equals(UNITS_IMPERIAL)) {
            maxSpeed = trip.getMaxSpeed() * 9/4;
        }
        speed.setText(String.format(getString(R.string.max_speed), maxSpeed));
        speedUnits.setText("(" + units + ")");

        int eventSeverity = 0;

        // The highest spot severity picks the text and the icon. Only levels 1 and 2 are handled,
        // so if every spot is 0, or the highest is above 2, the status views keep their layout
        // contents.
        if (mEvents.spots.isEmpty()) {
            eventStatus.setText(getText(R.string.no_events));
            alertIcon.setBackground(getResources().getDrawable(R.drawable.ic_event_alert_good_large));
        } else {
            for (Event.Spot spot : mEvents.spots) {
                if (spot.event > eventSeverity) {
                    eventSeverity = spot.event;
                }
            }

            if (eventSeverity == 1) {
                eventStatus.setText(getText(R.string.possible_event));
                alertIcon.setBackground(getResources().getDrawable(R.drawable.ic_event_alert_caution_large));
            } else if (eventSeverity == 2) {
                eventStatus.setText(getText(R.string.possible_collision));
                alertIcon.setBackground(getResources().getDrawable(R.drawable.ic_event_alert_bad_large));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.details_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Returns true for every item, handled or not.
        if (id == R.id.details) {
            DetailsDialogHelper.showPopup(trip, this);
        }
        return true;
    }

    public void playFabOnClick(View view) {
        new VideoPlayerHelper().launchVideoPlayer(this, trip.getVidPath());
    }

    public void backButtonOnClick(View view) {
        finish();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // With no parsed route, the map keeps its default camera and has nothing drawn on it.
        if (mSnappedRoute != null) {
            drawMapWithSnappedRoute();
        } else if (mRawRoute != null) {
            drawMapWithRawRoute();
        }
    }

    /**
     * Draws the full route line with a marker at its last point, then one polyline per event spot.
     * It then fits the camera to the route's start and end.
     */
    private void drawMapWithRawRoute() {
        PolylineOptions routeOptions = new PolylineOptions();
        for (int i = 0; i < mRawRoute.rawPoints.size(); i++) {
            routeOptions.add(new LatLng(mRawRoute.rawPoints.get(i).location.latitude, mRawRoute.rawPoints.get(i).location.longitude));
        }
        routeOptions.startCap(new RoundCap());
        routeOptions.width(15);
        routeOptions.color(getResources().getColor(R.color.blue));

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(routeOptions.getPoints().get(routeOptions.getPoints().size() - 1));

        mMap.addMarker(markerOptions);
        mMap.addPolyline(routeOptions);

        // A spot is matched to route points by exact coordinate equality. For each match except
        // the final point, it adds that point and the next one to the spot's line. A spot that
        // matches several points puts all the pairs on one line; a spot that matches none adds an
        // empty polyline.
        for (Event.Spot spot : mEvents.spots) {
            PolylineOptions spotOptions = new PolylineOptions();
            spotOptions.width(15);

            double spotLat = spot.location.latitude;
            double spotLng = spot.location.longitude;

            for (int i = 0; i < mRawRoute.rawPoints.size(); i++) {
                double routeLat = mRawRoute.rawPoints.get(i).location.latitude;
                double routeLng = mRawRoute.rawPoints.get(i).location.longitude;

                // The segment runs to the next point, so the last point has none
                if (spotLat == routeLat && spotLng == routeLng && i + 1 < mRawRoute.rawPoints.size()) {
                        spotOptions.add(new LatLng(spotLat, spotLng));
                        spotOptions.add(new LatLng(mRawRoute.rawPoints.get(i + 1).location.latitude, mRawRoute.rawPoints.get(i + 1).location.longitude));
                }
            }

            // A severity other than 1 or 2 keeps the default polyline colour.
            if (spot.event == 1) {
                spotOptions.color(getResources().getColor(R.color.eventCautionColor));
            } else if (spot.event == 2) {
                spotOptions.color(getResources().getColor(R.color.eventBadColor));
            }

            mMap.addPolyline(spotOptions);
        }

        // The camera fits only the first and last points, not every point on the line. The builder
        // works out the real corners, whatever the variable names say.
        int lastRawPoint = mRawRoute.rawPoints.size() - 1;
        LatLng southwest = new LatLng(mRawRoute.rawPoints.get(lastRawPoint).location.latitude, mRawRoute.rawPoints.get(lastRawPoint).location.longitude);
        LatLng northeast = new LatLng(mRawRoute.rawPoints.get(0).location.latitude, mRawRoute.rawPoints.get(0).location.longitude);
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(northeast);
        builder.include(southwest);

        LatLngBounds bounds = builder.build();
        int width = this.getResources().getDisplayMetrics().widthPixels;
        // The map area is 321 dp minus 76 dp, so 245 dp, converted to pixels. Padding is 12% of
        // the screen width, e.g. 1080 × 0.12 = 129.6, truncated to 129 px.
        int height = (int) dpToPx(321.0f - 76.0f);
        int padding = (int) (width * 0.12);

        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding));
    }

    /**
     * Works like the raw drawing, except that event spots are matched to snapped points by
     * truncated coordinates rather than by exact equality. That is needed because snapped points
     * need not equal the recorded spot.
     */
    private void drawMapWithSnappedRoute() {
        PolylineOptions routeOptions = new PolylineOptions();
        for (int i = 0; i < mSnappedRoute.snappedPoints.size(); i++) {
            routeOptions.add(new LatLng(mSnappedRoute.snappedPoints.get(i).location.latitude, mSnappedRoute.snappedPoints.get(i).location.longitude));
        }
        routeOptions.startCap(new RoundCap());
        routeOptions.width(15);
        routeOptions.color(getResources().getColor(R.color.blue));

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(routeOptions.getPoints().get(routeOptions.getPoints().size() - 1));

        mMap.addMarker(markerOptions);
        mMap.addPolyline(routeOptions);

        for (Event.Spot spot : mEvents.spots) {
            PolylineOptions spotOptions = new PolylineOptions().clickable(true);
            spotOptions.width(15);

            // Keeps three decimals, e.g. 51.50739 becomes 51.507. The spot's line therefore
            // collects, in route order, every snapped point in the same 0.001-degree cell, rather
            // than the consecutive pairs the raw version uses.
            double spotLatRounded = truncateCoordinate(spot.location.latitude, 1000);
            double spotLngRounded = truncateCoordinate(spot.location.longitude, 1000);

            int pointsCount = 0;
            for (SnappedRoute.SnappedPoints sp : mSnappedRoute.snappedPoints) {
                double snappedPointLatRounded = truncateCoordinate(sp.location.latitude, 1000);
                double snappedPointLngRounded = truncateCoordinate(sp.location.longitude, 1000);

                if (spotLatRounded == snappedPointLatRounded && spotLngRounded == snappedPointLngRounded) {
                    spotOptions.add(new LatLng(sp.location.latitude, sp.location.longitude));
                    pointsCount++;
                }
            }

            // A segment needs at least two points. When fewer matched, matching starts again at
            // two decimals, which finds the same points and more, and the spot is skipped if it
            // still has fewer than two.
            if (pointsCount < 2) {
                spotOptions = new PolylineOptions().clickable(true);
                spotOptions.width(15);
                pointsCount = 0;
                spotLatRounded = truncateCoordinate(spot.location.latitude, 100);
                spotLngRounded = truncateCoordinate(spot.location.longitude, 100);

                for (SnappedRoute.SnappedPoints sp : mSnappedRoute.snappedPoints) {
                    double snappedPointLatRounded = truncateCoordinate(sp.location.latitude, 100);
                    double snappedPointLngRounded = truncateCoordinate(sp.location.longitude, 100);

                    if (spotLatRounded == snappedPointLatRounded && spotLngRounded == snappedPointLngRounded) {
                        spotOptions.add(new LatLng(sp.location.latitude, sp.location.longitude));
                        pointsCount++;
                    }
                }
            }


            if (pointsCount >= 2) {
                if (spot.event == 1) {
                    spotOptions.color(getResources().getColor(R.color.eventCautionColor));
                } else if (spot.event == 2) {
                    spotOptions.color(getResources().getColor(R.color.eventBadColor));
                }

                mMap.addPolyline(spotOptions);
            }
        }

        // The camera is fitted the same way as for the raw route: start and end points only, with
        // the same height and padding.
        int lastSnappedPoint = mSnappedRoute.snappedPoints.size() - 1;
        LatLng southwest = new LatLng(mSnappedRoute.snappedPoints.get(lastSnappedPoint).location.latitude, mSnappedRoute.snappedPoints.get(lastSnappedPoint).location.longitude);
        LatLng northeast = new LatLng(mSnappedRoute.snappedPoints.get(0).location.latitude, mSnappedRoute.snappedPoints.get(0).location.longitude);
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(northeast);
        builder.include(southwest);

        LatLngBounds bounds = builder.build();
        int width = this.getResources().getDisplayMetrics().widthPixels;
        int height = (int) dpToPx(321.0f - 76.0f);
        int padding = (int) (width * 0.12);

        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding));
    }

    /**
     * Scales by screen density, e.g. 245 dp at density 2.0 gives 490 px.
     */
    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * The int cast cuts toward zero, so n sets how many decimals are kept: 51.50739 with n 1000
     * gives 51.507, and -1.2345 with n 100 gives -1.23, not -1.24.
     */
    private double truncateCoordinate(double coord, int n) {
        return (int) (coord * n) / (double) n;
    }
}
