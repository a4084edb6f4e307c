/*
 * Shows every stored trip as a swipeable card list, newest first, backed by one list of trips that
 * the fragment and its adapter share. The trips are loaded from AppDatabase when the view is
 * created, and again on pull-to-refresh. While the fragment is resumed, local broadcasts add and
 * remove cards. Each card can star, play, show details and rename its trip. A right swipe hides a
 * card at once but waits four seconds before deleting the trip, so the Snackbar's undo can cancel
 * it. On load, unstarred trips older than the "autoDeleteDays" preference are deleted when that
 * preference is non-zero.
 */
package com.renmera.dashcam.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.renmera.dashcam.Config;
import com.renmera.dashcam.R;
import com.renmera.dashcam.activities.TripInfoActivity;
import com.renmera.dashcam.database.AppDatabase;
import com.renmera.dashcam.models.DeleteTripParams;
import com.renmera.dashcam.models.Event;
import com.renmera.dashcam.models.Trip;
import com.renmera.dashcam.tasks.DeleteTripTask;
import com.renmera.dashcam.tasks.SaveThumbTask;
import com.renmera.dashcam.tasks.UpdateNameTask;
import com.renmera.dashcam.tasks.UpdateStarTask;
import com.renmera.dashcam.utils.DetailsDialogHelper;
import com.renmera.dashcam.utils.VideoPlayerHelper;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HomeFragment extends Fragment implements Config{

    private RecyclerView mRecyclerView;
    /**
     * Trips oldest first, as returned by the database and appended to by the insert receiver. The
     * adapter reads it in reverse, so list index i is shown at position size-1-i. The adapter
     * holds this same list object, so changes here are what it shows.
     */
    private List<Trip> mTrips;
    /**
     * Placeholder layout, made visible whenever mTrips becomes empty and hidden when a trip is
     * added back.
     */
    private RelativeLayout mEmptyView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Created once in onViewCreated. Later loads give it a new list through refreshList rather
     * than building a new adapter.
     */
    private CardListAdapter mCardAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    /**
     * Loads the trips, may start the auto-delete, then wires the scroll listener, the refresh
     * control, the adapter and the swipe helper to the list.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppDatabase db = AppDatabase.getInstance(getActivity());
        mTrips = db.getAll();
        mEmptyView = view.findViewById(R.id.empty_view);

        // Auto-delete runs only when there is at least one trip. A value of 0, also the default
        // when the preference is unset, turns it off.
        if(mTrips.isEmpty()){
            mEmptyView.setVisibility(View.VISIBLE);
        }else{
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            int autoDeleteDays = sharedPreferences.getInt("autoDeleteDays", 0);
            if(autoDeleteDays != 0) autoDelete(db, autoDeleteDays);
        }

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));

        // Pull-to-refresh is allowed only while the first visible card's top edge is at or below
        // the list's top, that is, when the list is scrolled fully up. Otherwise a pull would
        // refresh instead of scrolling back.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                int topChild;
                if (recyclerView == null ||
                        recyclerView.getChildCount() == 0) {
                    topChild = 0;
                } else {
                    topChild = recyclerView.getChildAt(0).getTop();
                }
                mSwipeRefreshLayout.setEnabled(topChild >= 0);
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh);
        mSwipeRefreshLayout.setOnRefreshListener(mRefreshListener);
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent),
                getResources().getColor(R.color.colorPrimary));

        // The adapter gets the same list object as mTrips, so the receivers and the swipe callback
        // can edit mTrips and only need to notify the adapter.
        mCardAdapter = new CardListAdapter(getActivity(), mTrips);
        mRecyclerView.setAdapter(mCardAdapter);

        // Right swipes are handled by mSimpleTouchCallback, which removes the trip and schedules
        // its deletion.
        ItemTouchHelper helper = new ItemTouchHelper(mSimpleTouchCallback);

        helper.attachToRecyclerView(mRecyclerView);
    }

    /**
     * Shows the spinner at once. After the delay it replaces mTrips with a fresh query and hands
     * that list to onItemsLoadComplete.
     */
    private void refresh(){
        mSwipeRefreshLayout.setRefreshing(true);
        // Reloads after a fixed delay of 1 second so the refresh spinner stays visible. The
        // runnable is not cancelled if the fragment goes away in the meantime, so the context is
        // taken now.
        final Context appContext = getActivity().getApplicationContext();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AppDatabase db = AppDatabase.getInstance(appContext);
                mTrips = db.getAll();
                onItemsLoadComplete();
            }
        }, 1000);
    }

    /**
     * Points the adapter at the newly loaded list and rebinds every card, since the list may
     * differ in any way. It then matches the empty view to the result and stops the spinner.
     */
    private void onItemsLoadComplete(){
        mCardAdapter.refreshList(mTrips);
        mCardAdapter.notifyDataSetChanged();
        if(mTrips.isEmpty()){
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.GONE);
        }
        mSwipeRefreshLayout.setRefreshing(false);

    }

    /**
     * Pull-to-refresh goes through refresh, so the reload is always delayed by one second.
     */
    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refresh();
        }
    };

    /**
     * Handles "database-addition": looks up the trip named in the "tripName" extra and appends it.
     * It is added only when exactly one trip has that name.
     */
    private BroadcastReceiver mBroadcastInsertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Trip trip = null;
            if(intent.getStringExtra("tripName")!=null){
                String tripName = intent.getStringExtra("tripName");
                if(tripName!=null && !tripName.isEmpty()) {
                    List<Trip> trips = AppDatabase.getInstance(getActivity().getApplicationContext()).getTrip(tripName);
                    if(!trips.isEmpty()&&trips.size()==1)
                        trip = trips.get(0);
                }
            }
            if(trip != null) {
                // Appending at the end of the list puts the trip at display position 0, since the
                // adapter reverses the order, so that position is notified and scrolled to.
                mTrips.add(trip);
                mCardAdapter.notifyItemInserted(0);
                mRecyclerView.scrollToPosition(0);
                if (mEmptyView.getVisibility() == View.VISIBLE) {
                    mEmptyView.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Handles "database-deletion": removes every card whose video path equals the "path" extra and
     * shows a toast naming the trip.
     */
    private BroadcastReceiver mBroadcastDeleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String path = intent.getStringExtra("path");
            for(int i = 0; i < mTrips.size();i++){
                if(mTrips.get(i).getVidPath().equals(path)){
                    Toast.makeText(context, mTrips.get(i).getName() + " " + getText(R.string.was_deleted), Toast.LENGTH_SHORT).show();
                    mTrips.remove(i);
                    // The index is mapped to its display position after removal. With 5 trips and
                    // i = 1, the card was at position 5-1-1 = 3, and after removal mTrips.size()-i
                    // = 4-1 = 3.
                    mCardAdapter.notifyItemRemoved(mTrips.size()-i);
                    if(mTrips.isEmpty())
                        mEmptyView.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Binds trips to list_card views in reverse list order, so the last trip in the list shows at
     * the top.
     */
    public class CardListAdapter extends RecyclerView.Adapter<CardListAdapter.ViewHolder>{

        /**
         * Replaced by refreshList. Until then it is the fragment's mTrips object.
         */
        private List<Trip> trips;
        private Context context;
        private Gson gson;

        private CardListAdapter(Context context, List<Trip> trips){
            this.trips = trips;
            this.context = context;
            gson = new Gson();
        }

        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View cardView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_card, parent, false);
            return new ViewHolder(cardView);
        }

        @Override
        public void onBindViewHolder(@NonNull CardListAdapter.ViewHolder holder, int position) {
            // Position is turned into a list index by getItem, so position 0 is the newest trip.
            final Trip trip = getItem(position);
            ImageView thumb = holder.mCardView.findViewById(R.id.card_thumbnail);
            Glide.with(context)
                    .load("file://"+trip.getThumbPath())
                    .apply(new RequestOptions().placeholder(R.color.background))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            String thumbPath = ((String) model).substring(7);
                            for(Trip trip:mTrips){
                                if(thumbPath.equals(trip.getThumbPath())){
                                    new SaveThumbTask().execute(trip.getVidPath(),thumbPath);
                                }
                            }
                            // Returning false lets Glide go on with its own failure handling for
                            // the target.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(thumb);
            final TextView name = holder.mCardView.findViewById(R.id.trip_name);
            name.setText(trip.getName());
            // A recycled card may come from a trip whose name editor was left open.
            name.setVisibility(View.VISIBLE);
            holder.mCardView.findViewById(R.id.edit_button).setVisibility(View.VISIBLE);
            holder.mCardView.findViewById(R.id.trip_name_edit).setVisibility(View.GONE);
            holder.mCardView.findViewById(R.id.save_button).setVisibility(View.GONE);
            TextView date = holder.mCardView.findViewById(R.id.trip_date);
            date.setText(trip.getStartDate());
            TextView time = holder.mCardView.findViewById(R.id.trip_time);
            time.setText(trip.getStartTime());
            final ImageButton star = holder.mCardView.findViewById(R.id.card_fav_button);
            if(trip.isStarred()){
                star.setBackground(getActivity().getDrawable(R.drawable.ic_star_filled));
            }else{
                star.setBackground(getActivity().getDrawable(R.drawable.ic_star_border));
            }

            //Creates name bar event info
            View nameBarEventIcon = holder.mCardView.findViewById(R.id.name_bar_event_icon);
            TextView nameBarEventText = holder.mCardView.findViewById(R.id.name_bar_event_text);
            String jsonEvent = trip.getEvent();
            // A null or empty event string parses to a null event, shown as no events.
            Event event = gson.fromJson(jsonEvent, Event.class);
            // The event JSON is parsed on every bind. A trip with no spots gets the good icon and
            // the "no events" text.
            if (event == null || event.spots.isEmpty()){
                nameBarEventIcon.setBackground(getResources().getDrawable(R.drawable.ic_event_alert_good));
                nameBarEventText.setText(R.string.no_events);
                nameBarEventText.setTextColor(getResources().getColor(R.color.eventGoodColor));
            }else{
                // Only the highest spot.event value counts. For spots with values 1, 2, 1, the
                // maximum is 2, which shows the collision alert.
                int maxEvent = 0;
                for(Event.Spot spot:event.spots){
                    if (spot.event>maxEvent)
                        maxEvent = spot.event ;
                }
                // Only 1 (caution) and 2 (collision) change the icon and text. Any other maximum
                // leaves them as they already were.
                if(maxEvent==1){
                    nameBarEventIcon.setBackground(getResources().getDrawable(R.drawable.ic_event_alert_caution));
                    nameBarEventText.setText(R.string.possible_event);
                    nameBarEventText.setTextColor(getResources().getColor(R.color.eventCautionColor));
                }else if(maxEvent==2){
                    nameBarEventIcon.setBackground(getResources().getDrawable(R.drawable.ic_event_alert_bad));
                    nameBarEventText.setText(R.string.possible_collision);
                    nameBarEventText.setTextColor(getResources().getColor(R.color.eventBadColor));
                }
            }

            //Creates on click for trip
            holder.mCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes only the trip's name, the same key that the insert receiver uses to
                    // look a trip up.
                    Intent intent = new Intent(getActivity(), TripInfoActivity.class);
                    intent.putExtra("tripName", trip.getName());
                    startActivity(intent);
                }
            });

            //Creates on click for the star button
            star.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the flag on the in-memory trip and swaps the icon right away, then
                    // persists the new state with UpdateStarTask.
                    if(trip.isStarred()){
                        trip.setStarred(false);
                        star.setBackground(getActivity().getDrawable(R.drawable.ic_star_border));
                        AppDatabase db = AppDatabase.getInstance(getActivity().getApplicationContext());
                        new UpdateStarTask(db).execute(trip);
                    }else{
                        trip.setStarred(true);
                        star.setBackground(getActivity().getDrawable(R.drawable.ic_star_filled));
                        AppDatabase db = AppDatabase.getInstance(getActivity().getApplicationContext());
                        new UpdateStarTask(db).execute(trip);
                    }
                }
            });

            //Creates on click for play button
            ImageButton play = holder.mCardView.findViewById(R.id.card_play_button);
            play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Plays the file at the trip's current video path, which a rename on this card
                    // may already have changed.
                    VideoPlayerHelper helper = new VideoPlayerHelper();
                    helper.launchVideoPlayer(context, trip.getVidPath());
                }
            });

            //Creates on click for info button
            ImageButton info = holder.mCardView.findViewById(R.id.card_info_button);
            info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shows the details dialog for the trip object bound to this card.
                    DetailsDialogHelper.showPopup(trip, context);
                }
            });

            //Creates on click for edit button
            ImageButton edit = holder.mCardView.findViewById(R.id.edit_button);
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    //Hides button and displays name as editText
                    name.setVisibility(View.INVISIBLE);
                    // The name view and the edit button are made INVISIBLE, not GONE, so they keep
                    // their space while the editor and save button take their place.
                    v.setVisibility(View.INVISIBLE);
                    final TextView nameEdit = holder.mCardView.findViewById(R.id.trip_name_edit);
                    nameEdit.setText(trip.getName());
                    nameEdit.setVisibility(View.VISIBLE);
                    nameEdit.requestFocus();
                    if(nameEdit.requestFocus()){
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(nameEdit,InputMethodManager.SHOW_IMPLICIT);
                    }
                    //Makes the save button visible
                    final Button save = holder.mCardView.findViewById(R.id.save_button);
                    save.setVisibility(View.VISIBLE);
                    //Saves new name if correct
                    save.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String newName = nameEdit.getText().toString();
                            // A rename happens only for a non-empty name that differs from the
                            // current one. In every other case, save just closes the editor.
                            if(!newName.isEmpty() && !newName.equals(trip.getName())){
                                AppDatabase db = AppDatabase.getInstance(getActivity().getApplicationContext());
                                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                                boolean externalDisk = sharedPreferences.getBoolean("useSD", false);
                                // Thumbnails always go to the first app-specific external
                                // directory, wherever the video ends up.
                                String thumbDirPath = getActivity().getExternalFilesDirs(null)[0].getAbsolutePath();
                                // The new video directory follows the "useSD" preference: a second
                                // app-specific external directory if one exists, otherwise a
                                // "Luna" folder under the public Pictures directory.
                                String dirPath;

                                //check path, use the SD card if it is available
                                if(externalDisk) {
                                    File[] externalDirs = getActivity().getExternalFilesDirs(null);
                                    // A second, non-null entry from getExternalFilesDirs means a
                                    // removable volume such as an SD card is mounted. Without one,
                                    // the public Pictures folder is used instead.
                                    if (externalDirs.length > 1 && externalDirs[1] != null) {
                                        dirPath = externalDirs[1].getAbsolutePath();
                                    }else{
                                        File baseDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                                        dirPath = baseDir.getAbsolutePath() + File.separator + "Luna";
                                    }
                                }else {
                                    File baseDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                                    dirPath = baseDir.getAbsolutePath() + File.separator + "Luna";
                                }

                                //if directory not valid, resort to default directory
                                File dir = new File(dirPath);
                                // If the chosen directory neither exists nor can be created, the
                                // first app-specific directory is used. If even that does not
                                // exist, the rename is dropped with a toast and the editor stays
                                // open.
                                if(!(dir.exists() || dir.mkdir())){
                                    File[] externalDirs = getActivity().getExternalFilesDirs(null);
                                    dirPath = externalDirs[0].getAbsolutePath();
                                    dir = new File(dirPath);
                                    if(!dir.exists()){
                                        Toast.makeText(context, "Error changing name", Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                }

                                // Only the video path is checked for a name clash. Each clash
                                // appends "(count)" to the name built so far, so "Trip" becomes
                                // "Trip(1)", then "Trip(1)(2)" if that also exists.
                                String newVidPath = dirPath + File.separator + newName +".mp4";
                                String newThumbPath = thumbDirPath + File.separator + newName +".webp";
                                File tempFile = new File(newVidPath);
                                int count = 1;
                                while (tempFile.exists()){
                                    newName = newName + "("+count+")";
                                    newVidPath = dirPath + File.separator + newName +".mp4";
                                    newThumbPath = thumbDirPath + File.separator + newName +".webp";
                                    tempFile = new File(newVidPath);
                                    count++;
                                }
                                // The order is positional: new name, old video path, old thumbnail
                                // path, new video path, new thumbnail path.
                                String[] updateTripVariables = new String[5];
                                updateTripVariables[0] = newName;
                                updateTripVariables[1] = trip.getVidPath();
                                updateTripVariables[2] = trip.getThumbPath();
                                updateTripVariables[3] = newVidPath;
                                updateTripVariables[4] = newThumbPath;
                                new UpdateNameTask(db).execute(updateTripVariables);
                                // The in-memory trip is updated right after the update task is
                                // started, without waiting for it to finish, so the card's later
                                // clicks use the new name and paths.
                                trip.setName(newName);
                                trip.setVidPath(newVidPath);
                                trip.setThumbPath(newThumbPath);

                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
                                nameEdit.setVisibility(View.GONE);
                                view.setVisibility(View.GONE);
                                name.setText(newName);
                                name.setVisibility(View.VISIBLE);
                                edit.setVisibility(View.VISIBLE);
                            }else{
                                // The name is left unchanged here; the editor is just closed and
                                // the normal name view and edit button come back.
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
                                nameEdit.setVisibility(View.GONE);
                                view.setVisibility(View.GONE);
                                name.setVisibility(View.VISIBLE);
                                edit.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            });
        }

        @Override
        public int getItemCount() {
            return trips.size();
        }

        /**
         * Reverses the index: with 4 trips, position 0 reads index 3 and position 3 reads index 0.
         */
        private Trip getItem(int position){
            return trips.get(getItemCount()-position-1);
        }

        /**
         * Only swaps the reference. The caller must notify the adapter, as onItemsLoadComplete
         * does.
         */
        public void refreshList(List<Trip> mTrips){
            this.trips = mTrips;
        }

        /**
         * Keeps the inflated card root, which both binding and onChildDraw use.
         */
        public class ViewHolder extends RecyclerView.ViewHolder{
            private View mCardView;
            private ViewHolder(View cardView){
                super(cardView);
                this.mCardView = cardView;
            }
        }
    }

    /**
     * No drag directions and only right swipes are enabled, so onMove never runs a reorder and
     * just returns false.
     */
    private ItemTouchHelper.SimpleCallback mSimpleTouchCallback = new ItemTouchHelper.SimpleCallback(
            0,ItemTouchHelper.RIGHT) {
        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(@NonNull final RecyclerView.ViewHolder viewHolder, int direction) {
            // The adapter position is turned into a list index the same way getItem does. With 5
            // trips, a swipe at position 1 removes index 3.
            final int pos = viewHolder.getAdapterPosition();
            final Trip doomedTrip = mTrips.remove(mTrips.size()-pos-1);
            mCardAdapter.notifyItemRemoved(pos);
            if(mTrips.size() < 3){
                if(mTrips.isEmpty()){
                    mEmptyView.setVisibility(View.VISIBLE);
                }
            }
            // The database delete is held back four seconds. Within that time the undo action can
            // remove it from the handler so it never runs.
            final Handler handler = new Handler();
            // Taken now, since the fragment may be detached when the delete runs.
            final Context appContext = getActivity().getApplicationContext();
            final Runnable deleteRunnable = new Runnable() {
                @Override
                public void run() {
                    AppDatabase db = AppDatabase.getInstance(appContext);
                    new DeleteTripTask(db).execute(new DeleteTripParams(appContext, doomedTrip));
                }
            };
            handler.postDelayed(deleteRunnable,4000);

            Snackbar.make(mRecyclerView, getText(R.string.trip_deleted), Snackbar.LENGTH_LONG)
                    .setAction(getText(R.string.undo), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            handler.removeCallbacks(deleteRunnable);
                            // Puts the trip back at its old index. After the removal the size is
                            // 4, and 4-1 = 3 is the index it came from, so the card returns to
                            // position 1.
                            mTrips.add(mTrips.size()-pos,doomedTrip);
                            mCardAdapter.notifyItemInserted(pos);
                            mRecyclerView.scrollToPosition(pos);
                            if(mEmptyView.getVisibility()==View.VISIBLE)
                                mEmptyView.setVisibility(View.GONE);
                        }
                    }).show();
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // Only swipes on this adapter's cards get the custom drawing. Anything else falls back
            // to the default.
            if( actionState == ItemTouchHelper.ACTION_STATE_SWIPE && viewHolder instanceof CardListAdapter.ViewHolder) {
                ((CardListAdapter.ViewHolder) viewHolder).mCardView.setTranslationX(dX);
                View itemView = viewHolder.itemView;
                Paint backgroundPaint = new Paint();
                backgroundPaint.setColor(getResources().getColor(R.color.background));
                Paint textPaint = new Paint();
                textPaint.setColor(getResources().getColor(R.color.text_color_secondary));
                textPaint.setTextSize(convertDpToPx(20));
                Bitmap icon = BitmapFactory.decodeResource(getResources(),R.drawable.ic_delete);
                String deleteText = getString(R.string.delete);
                // The background fills from the card's left edge to dX, the distance swiped. The
                // icon is drawn 16dp and the "delete" text 64dp in from the left.
                c.drawRect(itemView.getLeft(), itemView.getTop(), dX, itemView.getBottom(), backgroundPaint);
                // The text baseline sits a third of the icon's height below the vertical centre.
                // For a card 300px high and a 96px icon, it is at top + (300+32)/2 = top + 166.
                c.drawText(deleteText, itemView.getLeft()+convertDpToPx(64), itemView.getTop() + (((float) itemView.getBottom() - (float) itemView.getTop() + ((icon.getHeight()/3) ) )/2), textPaint);
                // The icon is centred vertically. With the same sizes its top is at top +
                // (300-96)/2 = top + 102.
                c.drawBitmap(icon, itemView.getLeft()+convertDpToPx(16), itemView.getTop() + (((float) itemView.getBottom() - (float) itemView.getTop() - (float)icon.getHeight() )/2), backgroundPaint);
                c.restore();
            }else{
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        }

        // Scales by the screen's physical horizontal dpi over the 160 dpi baseline. At an xdpi of
        // 320, 20dp becomes 40px.
        private int convertDpToPx(int dps){
            float dpi = getResources().getDisplayMetrics().xdpi;
            return Math.round(dps*(dpi/DisplayMetrics.DENSITY_DEFAULT));
        }
    };

    /**
     * The receivers are registered only while the fragment is resumed, so broadcasts sent while it
     * is paused do not reach this fragment.
     */
    @Override
    public void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mBroadcastInsertReceiver, new IntentFilter("database-addition"));

        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mBroadcastDeleteReceiver, new IntentFilter("database-deletion"));
    }

    /**
     * Unregisters exactly the two receivers that onResume registered.
     */
    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastInsertReceiver);

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastDeleteReceiver);
    }

    /**
     * Collects unstarred trips whose start date is at least the given number of days old, then
     * starts a DeleteTripTask for each one.
     */
    private void autoDelete(AppDatabase db, int days){
        List<Trip> toDelete = new ArrayList<>();
        Date today = new Date();

        for(Trip trip:mTrips){
            if(!trip.isStarred()) {
                try {
                    // The start date is parsed with the default locale's medium date format. A
                    // date that does not parse is skipped, so that trip is kept.
                    Date tripDate = DateFormat.getDateInstance(DateFormat.MEDIUM).parse(trip.getStartDate());
                    // Both times are cut to whole days since the epoch, at 86,400,000 ms per day,
                    // before being subtracted. With days = 7, a trip from 10 days ago gives 10 and
                    // is deleted, and one from 6 days ago is kept.
                    int diffInDays = (int) (today.getTime() / (1000 * 60 * 60 * 24)) - (int) (tripDate.getTime() / (1000 * 60 * 60 * 24));
                    if (diffInDays >= days) toDelete.add(trip);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        // Deletion happens in a second pass, so mTrips is not changed while it is being iterated.
        for(Trip trip:toDelete){
            new DeleteTripTask(db).execute(new DeleteTripParams(getActivity(), trip));
        }
    }
}
