/*
 * Shows the stored trips as a card list in reverse list order, so the last element of the trip
 * list sits at the top, and lets the user open, star, rename, play, inspect or swipe away each
 * trip. onStart reloads every trip from AppDatabase, applies the optional age-based auto delete
 * and rebuilds the list in setView. The activity and its inner CardListAdapter hold the same
 * List<Trip> object, so edits made through mTrips reach the adapter once it is notified. While the
 * activity is resumed, two local broadcast receivers add or remove single trips in place.
 * Pull-to-refresh and the refresh menu item reload the whole list after a one-second delay, and
 * database writes are handed to the task classes.
 */
package com.renmera.dashcam.activities;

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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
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
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.renmera.dashcam.Constants;
import com.renmera.dashcam.R;
import com.renmera.dashcam.database.AppDatabase;
import com.renmera.dashcam.models.DeleteTripParams;
import com.renmera.dashcam.models.Event;
import com.renmera.dashcam.models.Trip;
import com.renmera.dashcam.tasks.DeleteTripTask;
import com.renmera.dashcam.tasks.SaveThumbTask;
import com.renmera.dashcam.tasks.UpdateNameTask;
import com.renmera.dashcam.tasks.UpdateStarTask;
import com.renmera.dashcam.utils.Animations;
import com.renmera.dashcam.utils.DetailsDialogHelper;
import com.renmera.dashcam.utils.VideoPlayerHelper;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainActivity extends AppCompatActivity implements Constants {

    private RecyclerView mRecyclerView;
    /**
     * Backing list for the adapter, shown reversed: list index i appears at adapter position size
     * - i - 1. It is replaced, not cleared, on each reload, so the adapter must be given the new
     * reference through its constructor or refreshList.
     */
    private List<Trip> mTrips;
    private CardListAdapter mCardAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private FloatingActionButton mFab;
    /**
     * Placeholder shown instead of the list whenever mTrips is empty.
     */
    private RelativeLayout mEmptyView;

    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refresh();
        }
    };

    /**
     * Appends the announced trip at the end of mTrips, which is adapter position 0 because display
     * order is reversed, then scrolls there so the new card is visible.
     */
    private BroadcastReceiver mBroadcastInsertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast names the new trip; it is used only when exactly one row has that name.
            String tripName = intent.getStringExtra("tripName");
            // A missing or empty name yields an empty list, so the size check below skips the
            // insert without querying the database.
            List<Trip> trips = (tripName == null || tripName.isEmpty()) ? new ArrayList<Trip>()
                    : AppDatabase.getInstance(getApplicationContext()).getTrip(tripName);
            if (trips.size() == 1) {

                Trip trip = trips.get(0);
                mTrips.add(trip);
                mCardAdapter.notifyItemInserted(0);
                mRecyclerView.scrollToPosition(0);
                if(mEmptyView.getVisibility() == View.VISIBLE) {
                    mEmptyView.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Removes every loaded trip whose video path matches the broadcast path, with a toast naming
     * each one.
     */
    private BroadcastReceiver mBroadcastDeleteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String vidPath = intent.getStringExtra("path");

            for(int i=0; i < mTrips.size(); i++) {

                // getVidPath is compared by calling equals on the stored path, so a null extra
                // simply matches nothing.
                if(mTrips.get(i).getVidPath().equals(vidPath)) {
                    Toast.makeText(context, mTrips.get(i).getName() + " " + getText(R.string.was_deleted), Toast.LENGTH_SHORT).show();
                    mTrips.remove(i);
                    // The adapter position is derived after removal: with 5 trips and a match at
                    // index 1, the card sat at position 5 - 1 - 1 = 3, and after removal
                    // mTrips.size() - i = 4 - 1 = 3 gives the same value.
                    mCardAdapter.notifyItemRemoved(mTrips.size() - i);
                    if(mTrips.isEmpty() || mTrips.size() == 0) {
                        mEmptyView.setVisibility(View.VISIBLE);
                        mFab.show();
                    }
                }
            }
        }
    };

    /**
     * Right swipe only, no drag. A swiped card is removed from the list at once, but the database
     * delete waits four seconds so the Snackbar undo can cancel it.
     */
    private ItemTouchHelper.SimpleCallback mSimpleTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Returning false rejects every move, since no drag directions are enabled.
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            final int pos = viewHolder.getAdapterPosition();
            // Converts the adapter position back to a list index. With 5 trips, swiping position 0
            // removes index 4, the last element.
            final Trip doomedTrip = mTrips.remove(mTrips.size() - pos - 1);
            mCardAdapter.notifyItemRemoved(pos);

            // With fewer than three cards left the list can no longer hide the button by
            // scrolling, so it is shown again.
            if(mTrips.size() < 3) {
                mFab.show();
                if(mTrips.isEmpty() || mTrips.size() == 0) {
                    mEmptyView.setVisibility(View.VISIBLE);
                }
            }

            // The Handler is bound to the main thread's looper because onSwiped runs there, so the
            // delete runnable and the undo removal act on the same queue.
            final Handler handler = new Handler();
            final Runnable deleteRunnable = new Runnable() {
                @Override
                public void run() {
                    AppDatabase db = AppDatabase.getInstance(getApplicationContext());
                    new DeleteTripTask(db).execute(new DeleteTripParams(getApplicationContext(), doomedTrip));
                }
            };

            // The 4000 ms delay is close to Snackbar.LENGTH_LONG, so the undo action is only
            // offered while the delete is still pending.
            handler.postDelayed(deleteRunnable, 4000);

            Snackbar.make(mRecyclerView, getText(R.string.trip_deleted), Snackbar.LENGTH_LONG)
                    .setAction(getText(R.string.undo), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancelling the pending runnable before reinserting means the trip is
                            // never handed to DeleteTripTask.
                            handler.removeCallbacks(deleteRunnable);
                            // Reverses the index arithmetic from the removal: after removing index
                            // n - pos - 1, mTrips.size() - pos is n - 1 - pos, the same slot. With
                            // 5 trips and pos 0, the trip goes back to index 4.
                            mTrips.add(mTrips.size() - pos, doomedTrip);
                            mCardAdapter.notifyItemInserted(pos);
                            mRecyclerView.scrollToPosition(pos);
                            if(mEmptyView.getVisibility() == View.VISIBLE) {
                                mEmptyView.setVisibility(View.GONE);
                            }
                        }
                    }).show();
        }

        // Scales by the screen's horizontal dpi over the 160 dpi baseline, so on a 320 dpi screen
        // 20 dp becomes 40 px.
        private int convertDpToPx(int dp) {
            return Math.round(dp*(getResources().getDisplayMetrics().xdpi/ DisplayMetrics.DENSITY_DEFAULT));
        }

        // During a swipe only the inner card view is translated, leaving the item root in place so
        // the delete background, label and icon painted here show through behind the moving card.
        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

            if(actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                if(viewHolder instanceof CardListAdapter.ViewHolder) {
                    View card = ((CardListAdapter.ViewHolder) viewHolder).mCardView;
                    card.setTranslationX(dX);

                    View itemView = viewHolder.itemView;

                    Paint p = new Paint();
                    p.setColor(getResources().getColor(R.color.background));

                    Paint textPaint = new Paint();
                    textPaint.setColor(getResources().getColor(R.color.text_color_secondary));
                    textPaint.setTextSize(convertDpToPx(20));

                    Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_delete);

                    String deleteText = getString(R.string.delete);

                    // Item height plus a third of the icon height; halved below, this puts the
                    // text baseline a sixth of the icon height below the item's vertical middle,
                    // roughly centred beside the icon.
                    int diffY = (itemView.getBottom() - itemView.getTop() + icon.getHeight()/3);

                    // The background rectangle spans from the item's left edge to the current
                    // swipe offset dX, so it grows as the card slides right.
                    c.drawRect(itemView.getLeft(), itemView.getTop(), dX,
                          itemView.getBottom(), p);
                    c.drawText(deleteText, itemView.getLeft() + convertDpToPx(64), itemView.getTop() + diffY/2.0F, textPaint);
                    // The icon is placed 16 dp from the left and centred vertically by splitting
                    // the spare height equally above and below it.
                    c.drawBitmap(icon,
                          itemView.getLeft() + convertDpToPx(16),
                          itemView.getTop() + (itemView.getBottom() - itemView.getTop() - icon.getHeight())/2.0F,
                          p);

                    c.restore();

                } else
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            } else
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    };

    /**
     * Field initialisers run in textual order, so mSimpleTouchCallback is already built when this
     * helper is created; moving this declaration above the callback would pass null.
     */
    private final ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(mSimpleTouchCallback);

    /**
     * Only binds the toolbar, button and empty view; the list itself is built in setView from
     * onStart because the trips are reloaded on every start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar myToolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        mFab = findViewById(R.id.camera_fab);
        mEmptyView = findViewById(R.id.empty_view);
    }

    /**
     * Requires mTrips to be loaded first, as onStart does, since the empty-view check and the new
     * adapter both read it. A new adapter is created on each call.
     */
    public void setView() {
        mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // setView runs on every start, so the listener of an earlier start is dropped first.
        mRecyclerView.clearOnScrollListeners();
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Uses the top edge of the first visible child; 0 is assumed when there are no
                // children.
                int topRowVerticalPosition =
                        (recyclerView == null || recyclerView.getChildCount() == 0) ?
                                0 : recyclerView.getChildAt(0).getTop();
                // Pull-to-refresh is enabled only while the first visible card's top edge is at or
                // below the top of the list, so scrolling up inside the list is not taken as a
                // refresh gesture.
                mSwipeRefreshLayout.setEnabled(topRowVerticalPosition >= 0);
                // The scroll delta dy decides how the camera button animates.
                Animations.Companion.fabTransition(mFab, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        if(mTrips.isEmpty() || mTrips.size() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.GONE);
        }

        mSwipeRefreshLayout = findViewById(R.id.swipe_refresh);
        mSwipeRefreshLayout.setOnRefreshListener(mRefreshListener);
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent),
                getResources().getColor(R.color.colorPrimary));

        mCardAdapter = new CardListAdapter(this, mTrips);
        mRecyclerView.setAdapter(mCardAdapter);
        // Attaching the one helper again to the same list does nothing.
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);
        mFab.show();
    }

    /**
     * Shows the spinner at once, then reloads all trips one second later on the main thread
     * through a Handler posting.
     */
    private void refresh() {
        mSwipeRefreshLayout.setRefreshing(true);

        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                AppDatabase db = AppDatabase.getInstance(getApplicationContext());
                // getAll returns a new list object, so onItemsLoadComplete must pass it on to the
                // adapter.
                mTrips = db.getAll();
                onItemsLoadComplete();
            }
        }, 1000);
    }

    /**
     * Points the adapter at the reloaded list before a full rebind, since refreshList only swaps
     * the reference and does not notify.
     */
    private void onItemsLoadComplete() {
        mCardAdapter.refreshList(mTrips);
        mCardAdapter.notifyDataSetChanged();
        if(mTrips.isEmpty() || mTrips.size() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
            mFab.show();
        } else {
            mEmptyView.setVisibility(View.GONE);
        }

        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Click handler for the camera button; it takes a View parameter, the form used when a handler
     * is bound by name from a layout.
     */
    public void cameraFabOnClick(View view) {
        startActivity(new Intent(this, CameraActivity.class));
    }

    /**
     * Reloading here rather than in onCreate refreshes the list whenever the activity becomes
     * visible again, including after returning from the camera, settings or storage screens.
     */
    @Override
    public void onStart() {
        super.onStart();

        AppDatabase db = AppDatabase.getInstance(getApplicationContext());
        mTrips = db.getAll();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // A stored value of 0, the default, turns auto delete off.
        int autoDeleteDays = sharedPref.getInt("autoDeleteDays", 0);
        if(autoDeleteDays != 0 && !mTrips.isEmpty() && mTrips.size() != 0)
            autoDelete(db, autoDeleteDays);

        setView();
    }

    /**
     * Receivers are registered only between onResume and onPause; changes made while paused are
     * picked up by the full reload in onStart.
     */
    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastInsertReceiver, new IntentFilter("database-addition"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastDeleteReceiver, new IntentFilter("database-deletion"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastInsertReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastDeleteReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.start_menu, menu);
        return true;
    }

    /**
     * Each menu entry opens another screen except refresh, which reloads the list in place.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case R.id.storage:
                startActivity(new Intent(this, StorageActivity.class));
                return true;

            case R.id.refresh:
                refresh();
                return true;

            case R.id.settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;

            case R.id.about:
                startActivity(new Intent(this, AboutActivity.class));
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Queues a DeleteTripTask for every unstarred trip whose start date is at least nDays whole
     * days old. Trips whose date cannot be parsed are only logged and kept.
     */
    private void autoDelete(AppDatabase db, int nDays) {
        List<Trip> tripsToDelete = new ArrayList<>();
        Date today = new Date();
        for(Trip trip : mTrips) {
            try {
                // Trip dates are written by LocationHelper.start() in the default locale's MEDIUM
                // date format, so they are parsed back the same way.
                Date date = DateFormat.getDateInstance(DateFormat.MEDIUM).parse(trip.getStartDate());
                // Dividing epoch milliseconds by 86,400,000 counts whole days since the epoch.
                // With nDays = 7, a trip at day 19000 is deleted from day 19007 on.
                int currentDays = (int)((today.getTime())/86400000);
                int tripDays = (int)((date.getTime())/86400000);

                // Starred trips are never auto-deleted, whatever their age.
                if(currentDays - tripDays >= nDays && !trip.isStarred()) {
                    tripsToDelete.add(trip);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        if(!tripsToDelete.isEmpty() && tripsToDelete.size() != 0) {
            for(Trip trip : tripsToDelete) {
                // Each trip gets its own task; mTrips itself is not changed here.
                new DeleteTripTask(db).execute(new DeleteTripParams(this, trip));
            }
        }
    }

    /**
     * Shows trips in reverse list order and wires each card's buttons. It holds the same list
     * object the activity passes in, so removals and insertions done through mTrips need only the
     * matching notify call.
     */
    public class CardListAdapter extends RecyclerView.Adapter<CardListAdapter.ViewHolder> {

        private List<Trip> trips;
        private Context context;
        private Gson gson;

        private CardListAdapter(Context context, List<Trip> _trips) {
            trips = _trips;
            this.context = context;
            this.gson = new Gson();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_card, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            final Trip trip = getItem(position);
            ImageView thumbView = holder.mCardView.findViewById(R.id.card_thumbnail);
            Glide.with(context).load("file://" + trip.getThumbPath())
                    .apply(new RequestOptions().placeholder(R.color.background))
                    .listener(new RequestListener<Drawable>() {

                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    String thumbPath = ((String) model).substring(7);
                    for(Trip _trip : mTrips) {
                        if(thumbPath.equals(_trip.getThumbPath())) {
                            new SaveThumbTask().execute(_trip.getVidPath(), thumbPath);
                        }
                    }
                    // Returning false lets Glide carry on with its normal failure handling, so the
                    // placeholder stays in place.
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    return false;
                }
            }).into(thumbView);

            final TextView tripName = holder.mCardView.findViewById(R.id.trip_name);
            tripName.setText(trip.getName());
            // A recycled card may come from a trip whose name editor was left open.
            tripName.setVisibility(View.VISIBLE);
            holder.mCardView.findViewById(R.id.edit_button).setVisibility(View.VISIBLE);
            holder.mCardView.findViewById(R.id.trip_name_edit).setVisibility(View.GONE);
            holder.mCardView.findViewById(R.id.save_button).setVisibility(View.GONE);

            TextView tripDate = holder.mCardView.findViewById(R.id.trip_date);
            tripDate.setText(trip.getStartDate());

            TextView tripTime = holder.mCardView.findViewById(R.id.trip_time);
            tripTime.setText(trip.getStartTime());

            final ImageButton starButton = holder.mCardView.findViewById(R.id.card_fav_button);
            if(trip.isStarred()) {
                // The icon is set on every bind because cards are recycled and may still show
                // another trip's star state.
                starButton.setBackground(getDrawable(R.drawable.ic_star_filled));
            } else {
                starButton.setBackground(getDrawable(R.drawable.ic_star_border));
            }

            View eventIndicator = holder.mCardView.findViewById(R.id.name_bar_event_icon);
            TextView eventTextView = holder.mCardView.findViewById(R.id.name_bar_event_text);

            String eventJson = trip.getEvent();
            // Event data is stored as a JSON string on the trip and parsed on each bind.
            Event event = gson.fromJson(eventJson, Event.class);
            // No event JSON (a null or empty string parses to null) or no spots means nothing was
            // flagged.
            if(event == null || event.spots.isEmpty() || event.spots.size() == 0) {
                eventIndicator.setBackground(getResources().getDrawable(R.drawable.ic_event_alert_good));
                eventTextView.setText(R.string.no_events);
                eventTextView.setTextColor(getResources().getColor(R.color.eventGoodColor));
            } else {

                // The card's severity is the highest event value across all spots: 1 gives the
                // caution style and 2 the collision style. Only those two values have a style
                // here.
                int max = 0;

                for(Event.Spot spot : event.spots) {
                    if(spot.event > max)
                        max = spot.event;
                }

                if(max == 1) {
                    eventIndicator.setBackground(getResources().getDrawable(R.drawable.ic_event_alert_caution));
                    eventTextView.setText(R.string.possible_event);
                    eventTextView.setTextColor(getResources().getColor(R.color.eventCautionColor));
                }
                else if(max == 2) {
                    eventIndicator.setBackground(getResources().getDrawable(R.drawable.ic_event_alert_bad));
                    eventTextView.setText(R.string.possible_collision);
                    eventTextView.setTextColor(getResources().getColor(R.color.eventBadColor));
                }
            }

            // Create onClick listeners
            holder.mCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent infoIntent = new Intent(MainActivity.this, TripInfoActivity.class);
                    infoIntent.putExtra("tripName", trip.getName());
                    startActivity(infoIntent);
                }
            });

            // Flips the flag on the shared Trip object, so the in-memory list and later
            // auto-delete checks see the new state, then persists it with UpdateStarTask.
            starButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(trip.isStarred()) {
                        trip.setStarred(false);
                        starButton.setBackground(getDrawable(R.drawable.ic_star_border));
                        AppDatabase db = AppDatabase.getInstance(getApplicationContext());
                        new UpdateStarTask(db).execute(trip);
                    } else {
                        trip.setStarred(true);
                        starButton.setBackground(getDrawable(R.drawable.ic_star_filled));
                        AppDatabase db = AppDatabase.getInstance(getApplicationContext());
                        new UpdateStarTask(db).execute(trip);
                    }
                }
            });

            ImageButton playButton = holder.mCardView.findViewById(R.id.card_play_button);
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new VideoPlayerHelper().launchVideoPlayer(context, trip.getVidPath());
                }
            });

            ImageButton detailsButton = holder.mCardView.findViewById(R.id.card_info_button);
            detailsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DetailsDialogHelper.showPopup(trip, context);
                }
            });

            // Switches the card into rename mode: the name label and edit button are hidden, the
            // text field is filled with the current name and focused, and the save button is wired
            // for this trip.
            final ImageButton editButton = holder.mCardView.findViewById(R.id.edit_button);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The camera button is hidden while editing and shown again when either save
                    // branch closes the editor.
                    mFab.hide();
                    tripName.setVisibility(View.INVISIBLE);
                    v.setVisibility(View.INVISIBLE);

                    final TextView editText = holder.mCardView.findViewById(R.id.trip_name_edit);
                    editText.setText(trip.getName());
                    editText.setVisibility(View.VISIBLE);
                    editText.requestFocus();
                    if(editText.requestFocus()) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    }

                    Button saveButton = holder.mCardView.findViewById(R.id.save_button);
                    saveButton.setVisibility(View.VISIBLE);
                    saveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Only a non-empty name that differs from the current one causes a
                            // rename; otherwise the editor just closes.
                            String text = editText.getText().toString();

                            if(!text.isEmpty() && !text.equals(trip.getName())) {
                                AppDatabase db = AppDatabase.getInstance(getApplicationContext());

                                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                                boolean sdCard = sharedPref.getBoolean("useSD", false);

                                // Thumbnails always go to the first app-specific external
                                // directory, whatever the video location.
                                String thumbBaseDir = getExternalFilesDirs(null)[0].getAbsolutePath();
                                String videoFileDir;

                                if(!sdCard) {
                                    videoFileDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator + "Luna";
                                } else {
                                    File[] storageDirs = getExternalFilesDirs(null);
                                    // With the SD option on, the second app-specific directory is
                                    // used when there is one and its volume is available.
                                    // Otherwise this falls back to the public Pictures subfolder.
                                    if (storageDirs.length > 1 && storageDirs[1] != null) {
                                        videoFileDir = storageDirs[1].getAbsolutePath();
                                    } else {
                                        videoFileDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator + "Luna";
                                    }
                                }

                                File fileDir = new File(videoFileDir);
                                // mkdir creates only the last folder, so this relies on the parent
                                // directory existing; if the folder cannot be made, the first
                                // app-specific directory is used, and if that is missing too the
                                // rename is abandoned with a toast.
                                if(fileDir.exists() || fileDir.mkdir()) {
                                    videoFileDir += File.separator;
                                } else {
                                    videoFileDir = getExternalFilesDirs(null)[0].getAbsolutePath();

                                    File dir = new File(videoFileDir);
                                    if(!dir.exists()) {
                                        Toast.makeText(context, "Error changing name", Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    videoFileDir += File.separator;
                                }

                                String thumbFileDir = thumbBaseDir + File.separator;

                                // New file paths are the chosen directory plus the typed name,
                                // with .mp4 for the video and .webp for the thumbnail.
                                String vidPath = videoFileDir + text + ".mp4";
                                String thumbPath = thumbFileDir + text + ".webp";
                                File test = new File(vidPath);
                                int i = 1;
                                // On a clash a counter suffix is appended to the already-suffixed
                                // name, so Trip becomes Trip(1) and then Trip(1)(2). Only the
                                // video path is checked for existing files.
                                while(test.exists()){
                                    text += "(" + i + ")";
                                    vidPath = videoFileDir + text + ".mp4";
                                    thumbPath = thumbFileDir + text + ".webp";
                                    test = new File(vidPath);
                                    i++;
                                }

                                // The task receives the new name, the old video and thumbnail
                                // paths and the new ones, in that order.
                                new UpdateNameTask(db).execute(text, trip.getVidPath(), trip.getThumbPath(), vidPath, thumbPath);

                                // The in-memory trip is updated right away so the card and the
                                // delete receiver's path matching use the new values without
                                // waiting for a reload.
                                trip.setName(text);
                                trip.setVidPath(vidPath);
                                trip.setThumbPath(thumbPath);

                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                                editText.setVisibility(View.GONE);
                                v.setVisibility(View.GONE);
                                tripName.setText(text);
                                tripName.setVisibility(View.VISIBLE);
                                editButton.setVisibility(View.VISIBLE);
                                mFab.show();

                            } else {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                                editText.setVisibility(View.GONE);
                                v.setVisibility(View.GONE);
                                tripName.setVisibility(View.VISIBLE);
                                editButton.setVisibility(View.VISIBLE);
                                mFab.show();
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
         * Reverses the order: position 0 maps to the last element, so with 4 trips position 1
         * reads index 2.
         */
        private Trip getItem(int position) {
            return trips.get(getItemCount() - position - 1);
        }

        /**
         * Keeps the inflated card root so binding and swipe drawing can find child views and
         * translate the card.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            private View mCardView;

            private ViewHolder(View v) {
                super(v);
                mCardView = v;
            }
        }

        /**
         * Only replaces the reference; the caller has to notify the adapter afterwards, as
         * onItemsLoadComplete does.
         */
        public void refreshList(List<Trip> _trips) {
            trips = _trips;
        }
    }
}
