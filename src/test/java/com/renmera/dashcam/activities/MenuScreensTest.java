/*
 * Opens each screen reachable from the list's menu (storage, settings and about) by clicking the
 * menu item on a launched list and starting the intent it fired. It then checks what the screen
 * shows and what it stores in the default shared preferences. Storage figures come from
 * ShadowStatFs stats registered for the external storage path. SD-card behaviour is switched by
 * the TestSupport volume shadows named in @Config. The choose helper runs each settings dialog
 * twice: first cancelling, to check that nothing is stored, then confirming.
 */
package com.renmera.dashcam.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieDataSet;
import com.renmera.dashcam.R;
import com.renmera.dashcam.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.Arrays;

/** The screens that the list's menu opens. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {
    private Context app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The database is reset so the list opened by each test starts empty; its returned handle
        // is not needed here.
        TestSupport.freshDatabase();
    }

    private static Activity openFromMenu(int item) throws Exception {
        Activity list = TestSupport.launch().get();
        shadowOf(list).clickMenuItem(item);
        // Robolectric records startActivity instead of launching, so the intent the list fired is
        // taken from its shadow and started through TestSupport.start.
        return TestSupport.start(shadowOf(list).getNextStartedActivity()).get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void storageScreenChartsUsedAppAndFreeSpace() throws Exception {
        String storage = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Registers 100000 blocks in all, 40000 free and 30000 available. The screen's free slice
        // is expected to equal the 30000 available blocks, not the 40000 free ones.
        ShadowStatFs.registerStats(storage, 100000, 40000, 30000);
        // The app's only video, counted as 2048 bytes in the app slice below.
        TestSupport.touch(new File(TestSupport.videoDir(), "a.mp4"));

        Activity activity = openFromMenu(R.id.storage);
        long total = 100000L * ShadowStatFs.BLOCK_SIZE;
        long free = 30000L * ShadowStatFs.BLOCK_SIZE;
        PieDataSet slices = ((PieChart) activity.findViewById(R.id.pie_chart)).getData().getDataSet();
        // Used space is total minus free minus the app's 2048 bytes, so the three slices add up to
        // the total. The tolerance of 1 allows for the chart's float values.
        assertEquals(total - free - 2048, slices.getEntryForIndex(0).getValue(), 1f);
        assertEquals(2048f, slices.getEntryForIndex(1).getValue(), 0f);
        assertEquals(free, slices.getEntryForIndex(2).getValue(), 1f);
        // Slices are checked in the order used, app, free, each with its own color.
        assertEquals(Arrays.asList(activity.getColor(R.color.usedSpace), activity.getColor(R.color.mySpace),
                activity.getColor(R.color.freeSpace)), slices.getColors());
        // 30000 blocks of 4096 bytes is 122,880,000 bytes; divided by 1,048,576 that is 117.1875,
        // shown as 117.19 MB.
        assertEquals("117.19 MB", text(activity, R.id.free_space));
        assertEquals("2 KB", text(activity, R.id.app_space));
    }

    @Test
    @Config(shadows = TestSupport.UnavailableSecondVolume.class)
    public void storageScreenWithTheSdCardUnavailableChartsNothing() throws Exception {
        prefs.edit().putBoolean("useSD", true).commit();
        Activity activity = openFromMenu(R.id.storage);
        PieDataSet slices = ((PieChart) activity.findViewById(R.id.pie_chart)).getData().getDataSet();
        // With the chosen SD volume unavailable, both the app and free slices are zero.
        assertEquals(0f, slices.getEntryForIndex(1).getValue(), 0f);
        assertEquals(0f, slices.getEntryForIndex(2).getValue(), 0f);
    }

    @Test
    public void settingsDialogsStoreTheirValues() throws Exception {
        Activity activity = openFromMenu(R.id.settings);
        // With no autoDeleteDays stored the row reads Never, and without a second volume the SD
        // row is hidden.
        assertEquals("Never", text(activity, R.id.user_delete_days_text));
        assertEquals(View.GONE, activity.findViewById(R.id.sd_settings_view).getVisibility());

        activity.findViewById(R.id.auto_delete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.number_picker)).setValue(3);
        // Cancelling after picking 3 must leave the key unset.
        dialog.findViewById(R.id.num_pick_cancel).performClick();
        assertFalse(prefs.contains("autoDeleteDays"));
        activity.findViewById(R.id.auto_delete).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.number_picker)).setValue(7);
        dialog.findViewById(R.id.num_pick_confirm).performClick();
        assertEquals(7, prefs.getInt("autoDeleteDays", 0));
        assertEquals("After 7 days", text(activity, R.id.user_delete_days_text));

        // Choosing high quality stores 25000000 under vidQuality.
        choose(activity, R.id.video_quality, R.id.radio_quality_high, R.id.quality_confirm, R.id.quality_cancel);
        assertEquals(25000000, prefs.getInt("vidQuality", 0));
        assertEquals("Higher", text(activity, R.id.quality_text));
        choose(activity, R.id.units, R.id.radio_imperial, R.id.units_confirm, R.id.units_cancel);
        assertEquals("mph", prefs.getString("units", null));
        assertEquals("Imperial (mph)", text(activity, R.id.units_text));
        choose(activity, R.id.battery_saver, R.id.radio_battery_enable, R.id.battery_confirm, R.id.battery_cancel);
        assertTrue(prefs.getBoolean("batterySaver", false));
        assertEquals("On", text(activity, R.id.battery_text));
        choose(activity, R.id.audio_recording, R.id.radio_audio_enable, R.id.audio_confirm, R.id.audio_cancel);
        assertTrue(prefs.getBoolean("audio", false));
        assertEquals("On", text(activity, R.id.audio_text));
    }

    @Test
    @Config(shadows = TestSupport.SecondVolume.class)
    public void sdRowShowsWithASecondStorageVolume() throws Exception {
        // The SecondVolume shadow supplies a second storage volume, which makes the SD row
        // visible.
        Activity activity = openFromMenu(R.id.settings);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sd_settings_view).getVisibility());
        choose(activity, R.id.sd_settings_view, R.id.radio_sd_enable, R.id.sd_confirm, R.id.sd_cancel);
        assertTrue(prefs.getBoolean("useSD", false));
        assertEquals("On", text(activity, R.id.sd_text));
    }

    /** Picks an option and cancels, which stores nothing; then picks it again and confirms. */
    private void choose(Activity activity, int row, int option, int confirm, int cancel) {
        // Counts stored keys before the dialog, so the cancelled pick can be checked to add none.
        int stored = prefs.getAll().size();
        activity.findViewById(row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(option)).setChecked(true);
        dialog.findViewById(cancel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(stored, prefs.getAll().size());

        activity.findViewById(row).performClick();
        // Clicking the row again opens a new dialog, so the latest one is fetched anew.
        dialog = ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(option)).setChecked(true);
        dialog.findViewById(confirm).performClick();
        // Each caller then checks the stored value itself, since only it knows the key.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aboutScreenOpensThePrivacyPolicy() throws Exception {
        Activity about = openFromMenu(R.id.about);
        View root = about.findViewById(android.R.id.content);
        // The root's description is the failure message, to show what the screen held when the
        // name is missing.
        assertTrue(root.toString(), containsText(root, "Dashcam"));

        about.findViewById(R.id.privacy_policy_button).performClick();
        // The policy screen is started from the recorded intent, like the menu screens.
        Activity policy = TestSupport.start(shadowOf(about).getNextStartedActivity()).get();
        WebView page = policy.findViewById(R.id.privacy_policy_webview);
        assertEquals("https://policy.example/privacy/", shadowOf(page).getLastLoadedUrl());
    }

    /**
     * Searches the view tree depth first for a TextView whose text equals the string exactly,
     * returning at the first match.
     */
    private static boolean containsText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (containsText(group.getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
