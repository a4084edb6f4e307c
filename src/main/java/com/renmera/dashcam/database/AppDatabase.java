/*
 * Keeps trip records in one SQLite table and returns them as Trip objects, through a single shared
 * instance from getInstance. Every public data method first calls openDB, so the writable
 * connection is opened lazily and reopened if it was closed. Rows are looked up by name in
 * getTrip, but deleted, starred and renamed by video path. Adding or removing a trip sends a local
 * broadcast with the trip name or video path so listeners can refresh. Star and rename updates
 * send no broadcast.
 */
package com.renmera.dashcam.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renmera.dashcam.models.Trip;

import java.util.ArrayList;

public class AppDatabase extends SQLiteOpenHelper {

    /**
     * Cached connection shared by every method; it stays null until the first openDB call.
     */
    private SQLiteDatabase db;
    /**
     * The single shared helper, set on the first getInstance call and reused afterwards.
     */
    private static AppDatabase myInstance;

    private static final String DATABASE_NAME = "sierra.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "trips";
    private static final String KEY_NAME = "name";
    private static final String KEY_DATE = "date";
    private static final String KEY_TIME = "time";
    private static final String KEY_EVENT = "event";
    private static final String KEY_ROUTE = "route";
    private static final String KEY_MAX_SPEED = "max_speed";
    private static final String KEY_AVG_SPEED = "avg_speed";
    private static final String KEY_VID_PATH = "vid_path";
    private static final String KEY_THUMB_PATH = "thumb_path";
    private static final String KEY_STAR = "star";

    /**
     * The table has no primary key or unique constraint, so the same name or video path can appear
     * in several rows.
     */
    private static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
                                                        KEY_NAME+ " TEXT," +
                                                        KEY_DATE+ " TEXT," +
                                                        KEY_TIME+ " TEXT," +
                                                        KEY_EVENT+ " TEXT," +
                                                        KEY_ROUTE+ " TEXT," +
                                                        KEY_MAX_SPEED+ " INT," +
                                                        KEY_AVG_SPEED+ " INT," +
                                                        KEY_VID_PATH+ " TEXT," +
                                                        KEY_THUMB_PATH+ " TEXT," +
                                                        KEY_STAR + " INT);";

    /**
     * SQLiteOpenHelper calls this only when the database file does not exist yet, on the first
     * getWritableDatabase.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Overriding this with an empty body replaces SQLiteOpenHelper's default, which throws when
     * the stored version is higher than DATABASE_VERSION.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Private so instances come only from getInstance; the file is not opened until
     * getWritableDatabase runs.
     */
    private AppDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Reuses the cached connection while it is open; a connection that was closed, for example by
     * close(), is replaced by a fresh one.
     */
    private void openDB(){

        if (db == null)
            db = getWritableDatabase();
        else if (!db.isOpen())
            db = getWritableDatabase();

    }

    private void sendDBInsertBroadcast(String name, Context context){

        // The action string and extra key must match the filters and lookups on the receiving
        // side, or the broadcast is never picked up.
        Intent intent = new Intent("database-addition");
        intent.putExtra("tripName", name);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }

    private void sendDBDeleteBroadcast(String vidPath, Context context){

        Intent intent = new Intent("database-deletion");
        intent.putExtra("path", vidPath);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }

    /**
     * Add single given row into database
     * @param newTrip Data to add
     * @param context Context for broadcasting insertion
     */
    public void addTrip(Trip newTrip, Context context){

        openDB();

        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_NAME, newTrip.getName());
        contentValues.put(KEY_DATE, newTrip.getStartDate());
        contentValues.put(KEY_TIME, newTrip.getStartTime());
        contentValues.put(KEY_EVENT, newTrip.getEvent());
        contentValues.put(KEY_ROUTE, newTrip.getRoute());
        contentValues.put(KEY_MAX_SPEED, newTrip.getMaxSpeed());
        contentValues.put(KEY_AVG_SPEED, newTrip.getAvgSpeed());
        contentValues.put(KEY_VID_PATH, newTrip.getVidPath());
        contentValues.put(KEY_THUMB_PATH, newTrip.getThumbPath());
        // The boolean is stored as 1 or 0; the read methods turn it back with getInt(...) == 1, so
        // any other stored value reads as false.
        contentValues.put(KEY_STAR, newTrip.isStarred() ? 1 : 0);

        // The broadcast on the next line is sent whether or not this insert succeeds.
        db.insert(TABLE_NAME, null, contentValues);

        sendDBInsertBroadcast(newTrip.getName(), context);

    }

    /**
     * Get all rows in database
     * @return ArrayList containing all rows
     */
    public ArrayList<Trip> getAll(){

        openDB();

        ArrayList<Trip> result = new ArrayList<>();

        String[] columns = {KEY_NAME, KEY_DATE, KEY_TIME, KEY_EVENT, KEY_ROUTE, KEY_MAX_SPEED,
                KEY_AVG_SPEED, KEY_VID_PATH, KEY_THUMB_PATH, KEY_STAR};

        // Null selection, grouping and ordering return every row in whatever order SQLite
        // produces.
        Cursor cursor = db.query(
                TABLE_NAME,
                columns,
                null,
                null,
                null,
                null,
                null
        );

        // On an empty table moveToFirst returns false, so the method returns an empty list rather
        // than null.
        if (cursor.moveToFirst()) {
            do {
                // Indices follow the columns array, not the table. Adding or reordering a column
                // means updating every index here and in getTrip.
                Trip trip = new Trip(
                        cursor.getString(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getInt(5),
                        cursor.getInt(6),
                        cursor.getString(7),
                        cursor.getString(8),
                        (cursor.getInt(9) == 1)
                );
                result.add(trip);
            } while(cursor.moveToNext());
        }
        // The Trip objects are already built, so the cursor can be closed before the list is
        // returned.
        cursor.close();
        return result;
    }

    /**
     * Get single row by name
     * @param name Name attribute to get
     * @return ArrayList of rows
     */
    public ArrayList<Trip> getTrip(String name){

        openDB();

        ArrayList<Trip> result = new ArrayList<>();

        String[] columns = {KEY_NAME, KEY_DATE, KEY_TIME, KEY_EVENT, KEY_ROUTE, KEY_MAX_SPEED,
                KEY_AVG_SPEED, KEY_VID_PATH, KEY_THUMB_PATH, KEY_STAR};
        // The name is bound as a parameter, so quotes or other SQL characters in it are matched
        // literally.
        String queryArgs = KEY_NAME + " = ?";
        String[] args = {name};

        Cursor cursor = db.query(
                TABLE_NAME,
                columns,
                queryArgs,
                args,
                null,
                null,
                null
        );

        // Only the first matching row is read, so the list holds zero or one trip even when
        // several rows share the name.
        if (cursor.moveToFirst()){
            Trip trip = new Trip(
                    cursor.getString(0),
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getString(4),
                    cursor.getInt(5),
                    cursor.getInt(6),
                    cursor.getString(7),
                    cursor.getString(8),
                    (cursor.getInt(9) == 1)
            );
            result.add(trip);
        }
        cursor.close();
        return result;
    }

    /**
     * Delete entry from database
     * @param vidPath Video path of the entry to delete
     * @param context Context for sending broadcast
     */
    public void removeTrip(String vidPath, Context context){

        openDB();
        // Every row whose video path matches is deleted. The deletion broadcast is sent even when
        // no row matched.
        String queryArgs = KEY_VID_PATH + " =?";
        String[] args = {vidPath};
        db.delete(TABLE_NAME, queryArgs, args);
        sendDBDeleteBroadcast(vidPath, context);

    }

    /**
     * Star single given entry
     * @param starred What to set starred boolean to
     * @param vidPath Which entry to set starred attribute
     */
    public void updateTripStar(boolean starred, String vidPath){
        // If no row has this video path, the update changes nothing and reports no error.
        openDB();

        String sqlArgs = KEY_VID_PATH + " =?";
        String[] sqlInputs = {vidPath};

        ContentValues values = new ContentValues();
        // Only the star column changes; the other fields of each matching row stay as they are.
        values.put(KEY_STAR, (starred ? 1 : 0));
        db.update(TABLE_NAME, values, sqlArgs, sqlInputs);
    }

    /**
     * Rows are matched by their current video path, and that same column is overwritten. For
     * example, oldVidPath "/a.mp4" and newVidPath "/b.mp4" leave the row reachable only as
     * "/b.mp4". Later star or delete calls must use the new path.
     */
    public void updateTripName(String newName, String newVidPath, String thumbPath,
                               String oldVidPath){
        openDB();

        String sqlArgs = KEY_VID_PATH + " =?";
        String[] sqlInputs = {oldVidPath};

        ContentValues values = new ContentValues();
        values.put(KEY_NAME, newName);
        values.put(KEY_VID_PATH, newVidPath);
        values.put(KEY_THUMB_PATH, thumbPath);
        db.update(TABLE_NAME, values, sqlArgs, sqlInputs);
    }

    /**
     * Synchronized so two threads cannot each build a helper. Only the first caller's context is
     * kept; later contexts are ignored.
     */
    public static synchronized AppDatabase getInstance(Context context){

        if (myInstance == null)
            myInstance = new AppDatabase(context);

        return myInstance;

    }
}
