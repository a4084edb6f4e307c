/*
 * Shows six recording settings (auto-delete age, video bitrate, speed units, battery saver, audio
 * and SD card use) and lets the user change each one through its own modal dialog. onViewCreated
 * loads the stored values from the default SharedPreferences into the selected* fields, binds the
 * summary TextViews and row click listeners, then calls setView to render the summaries. Each
 * dialog method preselects the current field value. On confirm it writes the choice with apply,
 * updates the matching field and calls setView again; cancel only dismisses. The fields mirror the
 * stored preferences, so every write must be paired with a field update or the summaries drift
 * from what is saved.
 */
package com.renmera.dashcam.fragments

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.renmera.dashcam.Config
import com.renmera.dashcam.R
import java.io.File

/**
 * Settings screen fragment; the bitrate values it stores and compares are the
 * Config.VIDEO_BITRATE_HIGH, _REC and _LOW constants.
 */
class SettingsFragment : Fragment(), Config
{
    // Summary labels under each settings row; lateinit because they are only bound in
    // onViewCreated, so setView must not run before that.
    private lateinit var userDeleteDaysText: TextView
    private lateinit var qualityText: TextView
    private lateinit var unitsText: TextView
    private lateinit var batteryText: TextView
    private lateinit var audioText: TextView
    private lateinit var sdText: TextView

    // In-memory copies of the stored settings; their initial values equal the defaults used when
    // reading preferences, so an empty preference file yields the same summaries as a fresh
    // fragment.
    private var selectedUnits: String? = "km/h"
    private var selectedQuality = Config.VIDEO_BITRATE_REC
    private var selectedDays = 0
    private var selectedBatteryMode = false
    private var selectedAudio = false
    private var selectedSD = false
    // Set once in onViewCreated when the device reports more than one external files directory; it
    // only decides whether the SD row is made visible.
    private var hasRemovableSD = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        // Preference keys used here: autoDeleteDays (Int), units (String), vidQuality (Int),
        // useSD, batterySaver and audio (Boolean); the dialog methods write back to the same keys.
        val userPreferences = PreferenceManager.getDefaultSharedPreferences(activity)

        // Retrieve saved set values from user defaults
        selectedDays = userPreferences.getInt("autoDeleteDays", 0)
        // getString returns String?, which is why selectedUnits is nullable; a null or unknown
        // value matches neither branch in setView, so unitsText keeps whatever text the layout
        // gave it.
        selectedUnits = userPreferences.getString("units", "km/h")
        // A stored integer that is none of the three bitrate constants leaves qualityText
        // unchanged and leaves all three quality radios unchecked in the dialog.
        selectedQuality = userPreferences.getInt("vidQuality", Config.VIDEO_BITRATE_REC)
        selectedSD = userPreferences.getBoolean("useSD", false)
        selectedBatteryMode = userPreferences.getBoolean("batterySaver", false)
        selectedAudio = userPreferences.getBoolean("audio", false)

        // Setup text views
        userDeleteDaysText = view.findViewById(R.id.user_delete_days_text)
        // All six labels must be bound here, before the setView call at the end of this method,
        // because setView writes to each of them.
        qualityText = view.findViewById(R.id.quality_text)
        unitsText = view.findViewById(R.id.units_text)
        sdText = view.findViewById(R.id.sd_text)
        batteryText = view.findViewById(R.id.battery_text)
        audioText = view.findViewById(R.id.audio_text)

        // UserDelete option
        val deleteButton = view.findViewById<LinearLayout>(R.id.auto_delete)
        // Each row opens a new dialog on every tap; nothing stops a second dialog from being
        // opened while one is showing.
        deleteButton.setOnClickListener {
            autoDeleteSettingsButton(view)
        }

        //Video Quality Option
        val videoQualityButton = view.findViewById<LinearLayout>(R.id.video_quality)
        videoQualityButton.setOnClickListener {
            videoQualitySettingsButton(view)
        }

        // units options
        val unitsButton = view.findViewById<LinearLayout>(R.id.units)
        unitsButton.setOnClickListener {
            unitsSettingsButton(view)
        }

        // Battery Saver
        val batteryButton = view.findViewById<LinearLayout>(R.id.battery_saver)
        batteryButton.setOnClickListener {
            batterySaverButton(view)
        }

        // Audio
        val audioButton = view.findViewById<LinearLayout>(R.id.audio_recording)
        audioButton.setOnClickListener {
            audioSettingsButton(view)
        }

        // SD Card
        val sdButton = view.findViewById<LinearLayout>(R.id.sd_settings_view)
        sdButton.setOnClickListener {
            sdSettingsButton(view)
        }

        // getExternalFilesDirs returns one entry per shared storage volume, primary first; entries
        // can be null for an unavailable volume but still count toward the size, e.g. a phone with
        // a mounted card gives 2 entries and sets hasRemovableSD.
        val paths: Array<File?> = ContextCompat.getExternalFilesDirs(view.context, null)
        if(paths.size > 1)
            hasRemovableSD = true

        if(hasRemovableSD)
            // The row is only switched to VISIBLE here and never hidden, so without a second
            // volume it keeps the visibility set in the layout.
            sdButton.visibility = View.VISIBLE

        // Set initial view
        setView()
    }

    // Renders every summary label from the selected* fields; each confirm handler calls it after
    // changing a field, so it rewrites all six labels, not only the one that changed.
    private fun setView()
    {
        // Skips all updates while the fragment has no view.
        if(view != null)
        {
            val onString = getString(R.string.on)
            val offString = getString(R.string.off)

            // UserDelete Settings
            if(selectedDays == 0)
                // Zero days is the "never delete" value, matching index 0 of the picker options in
                // autoDeleteSettingsButton.
                userDeleteDaysText.text = getString(R.string.never)
            else
            {
                // The day count is substituted into the localized template, e.g. selectedDays = 7
                // passes 7 into auto_delete_desc.
                val autoDeleteDesc = String.format(getString(R.string.auto_delete_desc), selectedDays)
                userDeleteDaysText.text = autoDeleteDesc
            }

            // Quality Settings
            if(selectedQuality == Config.VIDEO_BITRATE_HIGH)
                // Plain equality against the three constants with no else, so an unrecognized
                // bitrate leaves the previous text in place.
                qualityText.text = getString(R.string.higher)
            else if(selectedQuality == Config.VIDEO_BITRATE_REC)
                qualityText.text = getString(R.string.rec_quality)
            else if(selectedQuality == Config.VIDEO_BITRATE_LOW)
                qualityText.text = getString(R.string.lower)

            // Units Settings
            if(selectedUnits == "km/h")
                // The stored tokens are the literal strings "km/h" and "mph"; they are shown as
                // the localized metric and imperial labels.
                unitsText.text = getString(R.string.metric)
            else if(selectedUnits == "mph")
                unitsText.text = getString(R.string.imperial)

            // Battery Saver Settings
            if(selectedBatteryMode)
                // The three boolean settings share the on and off strings fetched once at the top.
                batteryText.text = onString
            else
                batteryText.text = offString

            // Audio Settings
            if(selectedAudio)
                audioText.text = onString
            else
                audioText.text = offString

            // SD Settings
            if(selectedSD)
                sdText.text = onString
            else
                sdText.text = offString
        }
    }

    /**
     * UserDelete user setting (auto-delete recording older than x days)
     */
    private fun autoDeleteSettingsButton(autoDeleteButton: View)
    {
        // Index in this array equals the day count: 0 is Never, 1 uses the singular day string and
        // 2 to 30 the plural, giving 31 labels that cover picker values 0..30.
        val options = arrayOf(getString(R.string.never), "1 ${getString(R.string.day)}", "2 ${getString(R.string.days)}", "3 ${getString(R.string.days)}", "4 ${getString(R.string.days)}","5 ${getString(R.string.days)}", "6 ${getString(R.string.days)}", "7 ${getString(R.string.days)}",
                "8 ${getString(R.string.days)}", "9 ${getString(R.string.days)}", "10 ${getString(R.string.days)}", "11 ${getString(R.string.days)}", "12 ${getString(R.string.days)}", "13 ${getString(R.string.days)}",
                "14 ${getString(R.string.days)}", "15 ${getString(R.string.days)}", "16 ${getString(R.string.days)}", "17 ${getString(R.string.days)}", "18 ${getString(R.string.days)}", "19 ${getString(R.string.days)}",
                "20 ${getString(R.string.days)}", "21 ${getString(R.string.days)}", "22 ${getString(R.string.days)}", "23 ${getString(R.string.days)}", "24 ${getString(R.string.days)}", "25 ${getString(R.string.days)}",
                "26 ${getString(R.string.days)}", "27 ${getString(R.string.days)}", "28 ${getString(R.string.days)}", "29 ${getString(R.string.days)}", "30 ${getString(R.string.days)}")

        val autoDeleteDialog = Dialog(requireContext())
        autoDeleteDialog.setContentView(R.layout.settings_auto_delete_dialog)

        val autoDeleteHintView: TextView = autoDeleteDialog.findViewById(R.id.auto_delete_hint)
        autoDeleteHintView.text = getString(R.string.auto_delete_star_hint)

        val autoDeleteNumberPicker: NumberPicker = autoDeleteDialog.findViewById(R.id.number_picker)
        // The picker value is used directly as the day count and as the index into options, e.g.
        // value 7 displays options[7], "7 days", and saves 7.
        autoDeleteNumberPicker.displayedValues = options
        autoDeleteNumberPicker.maxValue = 30
        autoDeleteNumberPicker.minValue = 0
        autoDeleteNumberPicker.value = selectedDays

        val userPreferences = PreferenceManager.getDefaultSharedPreferences(activity)

        val confirmButton: Button = autoDeleteDialog.findViewById(R.id.num_pick_confirm)
        confirmButton.setOnClickListener {
            // Read only on confirm, so scrolling the picker and cancelling leaves both the
            // preference and selectedDays untouched.
            val newDays = autoDeleteNumberPicker.value
            val edit = userPreferences.edit()
            edit.putInt("autoDeleteDays", newDays)
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a later read in this process sees the new value immediately.
            edit.apply()

            autoDeleteDialog.dismiss()

            // The field is updated so setView and the next opening of this dialog start from the
            // saved value without re-reading preferences.
            selectedDays = newDays
            setView()
        }

        val cancelButton: Button = autoDeleteDialog.findViewById(R.id.num_pick_cancel)
        // Cancel only dismisses; nothing is written and no field changes.
        cancelButton.setOnClickListener { autoDeleteDialog.dismiss() }

        autoDeleteDialog.show()
    }

    // Same confirm and cancel flow as the other radio dialogs, choosing among the three bitrate
    // constants.
    private fun videoQualitySettingsButton(vidQualButton: View)
    {
        val vidQualityDialog = Dialog(requireContext())
        vidQualityDialog.setContentView(R.layout.settings_quality_dialog)

        val highQualityButton: RadioButton = vidQualityDialog.findViewById(R.id.radio_quality_high)
        val recommendedQualityButton: RadioButton = vidQualityDialog.findViewById(R.id.radio_quality_rec)
        val lowQualityButton: RadioButton = vidQualityDialog.findViewById(R.id.radio_quality_low)

        // Preselects the radio for the current value; an unrecognized stored bitrate leaves all
        // three unchecked.
        if(selectedQuality == Config.VIDEO_BITRATE_HIGH)
            highQualityButton.isChecked = true
        else if(selectedQuality == Config.VIDEO_BITRATE_REC)
            recommendedQualityButton.isChecked = true
        else if(selectedQuality == Config.VIDEO_BITRATE_LOW)
            lowQualityButton.isChecked = true

        val userPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
        // A single editor is created when the dialog opens and is reused by whichever branch runs
        // on confirm.
        val edit = userPreferences.edit()

        val confirmButton: Button = vidQualityDialog.findViewById(R.id.quality_confirm)
        confirmButton.setOnClickListener {
            // Branches are tried in the order high, recommended, low and the first checked radio
            // wins; if none is checked no branch runs, nothing is saved, the dialog stays open,
            // and setView still runs.
            when {
                highQualityButton.isChecked -> {
                    edit.putInt("vidQuality", Config.VIDEO_BITRATE_HIGH)
                    edit.apply()
                    vidQualityDialog.dismiss()

                    selectedQuality = Config.VIDEO_BITRATE_HIGH
                }
                recommendedQualityButton.isChecked -> {
                    edit.putInt("vidQuality", Config.VIDEO_BITRATE_REC)
                    edit.apply()
                    vidQualityDialog.dismiss()

                    selectedQuality = Config.VIDEO_BITRATE_REC
                }
                lowQualityButton.isChecked -> {
                    edit.putInt("vidQuality", Config.VIDEO_BITRATE_LOW)
                    edit.apply()
                    vidQualityDialog.dismiss()

                    selectedQuality = Config.VIDEO_BITRATE_LOW
                }
            }
            // Runs after every confirm tap, whether or not a branch matched.
            setView()
        }

        val cancelButton: Button = vidQualityDialog.findViewById(R.id.quality_cancel)
        cancelButton.setOnClickListener { vidQualityDialog.dismiss() }

        vidQualityDialog.show()
    }

    // Lets the user pick metric or imperial speed units, stored as "km/h" or "mph" under the units
    // key.
    private fun unitsSettingsButton(unitsButton: View)
    {
        val unitsDialog = Dialog(requireContext())
        unitsDialog.setContentView(R.layout.settings_units_dialog)

        val metricButton: RadioButton = unitsDialog.findViewById(R.id.radio_metric)
        val imperialButton: RadioButton = unitsDialog.findViewById(R.id.radio_imperial)

        if(selectedUnits == "km/h")
            metricButton.isChecked = true
        else if(selectedUnits == "mph")
            imperialButton.isChecked = true

        val userPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
        val edit = userPreferences.edit()

        val confirmButton: Button = unitsDialog.findViewById(R.id.units_confirm)
        confirmButton.setOnClickListener {
            // When neither radio is checked, e.g. because the stored units string was null or
            // unknown, confirm saves nothing and leaves the dialog open.
            when {
                metricButton.isChecked -> {
                    edit.putString("units", "km/h")
                    edit.apply()
                    unitsDialog.dismiss()
                    selectedUnits = "km/h"
                }
                imperialButton.isChecked -> {
                    edit.putString("units", "mph")
                    edit.apply()
                    unitsDialog.dismiss()
                    selectedUnits = "mph"
                }
            }
            setView()
        }

        val cancelButton: Button = unitsDialog.findViewById(R.id.units_cancel)
        cancelButton.setOnClickListener { unitsDialog.dismiss() }

        unitsDialog.show()
    }

    // Two-state dialog: because the else branch checks the disable radio, exactly one radio starts
    // checked, so a confirm always matches one of the two branches below.
    private fun batterySaverButton(batteryButton: View)
    {
        val batteryDialog = Dialog(requireContext())
        batteryDialog.setContentView(R.layout.setings_battery_dialog)

        val enableButton: RadioButton = batteryDialog.findViewById(R.id.radio_battery_enable)
        val disableButton: RadioButton = batteryDialog.findViewById(R.id.radio_battery_disable)

        if(selectedBatteryMode)
            enableButton.isChecked = true
        else
            disableButton.isChecked = true

        val userPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
        val edit = userPreferences.edit()

        val confirmButton: Button = batteryDialog.findViewById(R.id.battery_confirm)
        confirmButton.setOnClickListener {
            // Writes batterySaver and mirrors it in selectedBatteryMode before the summary is
            // refreshed.
            when {
                enableButton.isChecked -> {
                    edit.putBoolean("batterySaver", true)
                    edit.apply()
                    batteryDialog.dismiss()
                    selectedBatteryMode = true
                }
                disableButton.isChecked -> {
                    edit.putBoolean("batterySaver", false)
                    edit.apply()
                     batteryDialog.dismiss()
                    selectedBatteryMode = false
                }
            }
            setView()
        }

        val cancelButton: Button = batteryDialog.findViewById(R.id.battery_cancel)
        cancelButton.setOnClickListener { batteryDialog.dismiss() }

        batteryDialog.show()
    }

    // Toggles the audio preference with the same two-radio pattern as battery saver, so one radio
    // always starts checked.
    private fun audioSettingsButton(audioButton: View)
    {
        val audioDialog = Dialog(requireContext())
        audioDialog.setContentView(R.layout.settings_audio_dialog)

        val enableButton: RadioButton = audioDialog.findViewById(R.id.radio_audio_enable)
        val disableButton: RadioButton = audioDialog.findViewById(R.id.radio_audio_disable)

        if(selectedAudio)
            enableButton.isChecked = true
        else
            disableButton.isChecked = true

        val userPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
        val edit = userPreferences.edit()

        val confirmButton: Button = audioDialog.findViewById(R.id.audio_confirm)
        confirmButton.setOnClickListener {
            // Writes the audio key and mirrors it in selectedAudio before setView redraws the
            // summary.
            when {
                enableButton.isChecked -> {
                    edit.putBoolean("audio", true)
                    edit.apply()
                    audioDialog.dismiss()
                    selectedAudio = true
                }
                disableButton.isChecked -> {
                    edit.putBoolean("audio", false)
                    edit.apply()
                    audioDialog.dismiss()
                    selectedAudio = false
                }
            }
            setView()
        }

        val cancelButton: Button = audioDialog.findViewById(R.id.audio_cancel)
        cancelButton.setOnClickListener { audioDialog.dismiss() }

        audioDialog.show()
    }

    // Toggles useSD with the same two-radio pattern; the flag is stored as chosen and nothing here
    // clears it if the second storage volume later disappears.
    private fun sdSettingsButton(sdButton: View)
    {
        val sdCardDialog = Dialog(requireContext())
        sdCardDialog.setContentView(R.layout.settings_sd_dialog)

        val enableButton: RadioButton = sdCardDialog.findViewById(R.id.radio_sd_enable)
        val disableButton: RadioButton = sdCardDialog.findViewById(R.id.radio_sd_disable)

        if(selectedSD)
            enableButton.isChecked = true
        else
            disableButton.isChecked = true

        val userPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
        val edit = userPreferences.edit()

        val confirmButton: Button = sdCardDialog.findViewById(R.id.sd_confirm)
        confirmButton.setOnClickListener {
            // Writes useSD and mirrors it in selectedSD, then setView refreshes the label.
            when {
                enableButton.isChecked -> {
                    edit.putBoolean("useSD", true)
                    edit.apply()
                    sdCardDialog.dismiss()
                    selectedSD = true
                }
                disableButton.isChecked -> {
                    edit.putBoolean("useSD", false)
                    edit.apply()
                    sdCardDialog.dismiss()
                    selectedSD = false
                }
            }
            setView()
        }

        val cancelButton: Button = sdCardDialog.findViewById(R.id.sd_cancel)
        cancelButton.setOnClickListener { sdCardDialog.dismiss() }

        sdCardDialog.show()
    }
}
