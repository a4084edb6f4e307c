package com.renmera.dashcam.fragments

import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.highlight.Highlight
import com.renmera.dashcam.R
import com.renmera.dashcam.utils.DiskUtils
import java.io.File

/**
 * Fragment that displays information about the devices
 * storage. It will segment out Luna app data vs other data
 * on the device.
 */
class StorageFragment : Fragment() {

    // Size of app directory in bytes
    private var directorySize = 0L
    // Free space left on the device in memory
    private var freeSize = 0L
    // Used space on the device in memory
    private var usedSize = 0L
    // Path to sd card
    private var sdPath = ""
    // Free space in human readable
    private var freeSpace = ""
    // Directory space in human readable
    private var directorySpace = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_storage, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Checks the shared prefs to see where we store videos
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
        val useSd = sharedPreferences.getBoolean("useSD", false)

        // Segment differently based on device storage choice
        if (useSd) {
            // Either branch fills all six fields; if neither finds a valid SD directory, the
            // fields stay at zero and empty strings and the chart has nothing to draw.
            calculateSDSpace()
        } else {
            calculateDeviceSpace()
        }

        val chart = view.findViewById<PieChart>(R.id.pie_chart)

        // Set Pie Chart Attributes
        chart.animateXY(1500, 1500, Easing.EaseOutBounce)

        // Slice index 1 is the app directory entry added below, so the app's own share is
        // highlighted when the chart first draws.
        chart.highlightValues(arrayOf(Highlight(1f, 0, 0)))

        val pieEntries = arrayListOf<PieEntry>()

        // Entry order must match the colour order below: used by others, app directory, free.
        // Values are bytes cast to Float, which loses precision above about 16 MB but only
        // proportions matter here.
        pieEntries.add(PieEntry(usedSize.toFloat()))
        pieEntries.add(PieEntry(directorySize.toFloat()))
        pieEntries.add(PieEntry(freeSize.toFloat()))

        // Pie Chart Data Set
        val pieDataSet = PieDataSet(pieEntries, "Storage")
        // These are colour resource ids, so the activity is passed to resolve them into actual
        // colours.
        pieDataSet.setColors(intArrayOf(
                R.color.usedSpace,
                R.color.mySpace,
                R.color.freeSpace
        ),activity)

        pieDataSet.setDrawValues(false)
        pieDataSet.sliceSpace = 8f

        // An object of pie data
        val pieData = PieData(pieDataSet)

        // Set Chart properties
        chart.setDrawEntryLabels(false)
        // Setting the description to null removes the chart's default description text.
        chart.description = null
        chart.holeRadius = 70f
        chart.setTransparentCircleRadius(75f)
        chart.legend.isEnabled = false
        chart.data = pieData
        chart.invalidate()

        // Set the storage text
        view.findViewById<TextView>(R.id.free_space).text = freeSpace
        view.findViewById<TextView>(R.id.app_space).text = directorySpace
    }

    /**
     * Utility function to calculate
     * the apps space used on the removable
     * sd card.
     */
    private fun calculateSDSpace() {
        // Index 0 is primary storage; any entry at index 1 or beyond is on removable media, which
        // is why a size of 1 or less falls back to device storage.
        val storageDirectory = activity?.getExternalFilesDirs(null)

        if(storageDirectory != null && storageDirectory.size > 1) {

            // Get all the storage directories before using
            val folders = DiskUtils.getStorageDirectories(activity)

            // A missing SD directory, or a null entry for a volume that is not available, leaves
            // every field at zero rather than falling back.
            if (storageDirectory[1]?.exists() == true) {
                for (folder in folders) {
                    // Stop looping if we found what we need
                    if (sdPath != "") break
                    // Assign sd card app directory and walk up its parents
                    var path = storageDirectory[1].parent
                    while (path != null && File(path).parent != null) {
                        val absolutePath = path + File.separator
                        if (folder == absolutePath) {
                            sdPath = folder
                            break
                        } else {
                            path = File(path).parent
                        }
                    }
                }

                // If no root matched, sdPath is still empty and the totals are read for an empty
                // path.
                val total = DiskUtils.totalStorage(sdPath)
                // Calculate the free storage
                freeSize = DiskUtils.freeStorage(sdPath)
                // Change free space to human readable format
                freeSpace = DiskUtils.bytesToHuman(freeSize)

                // Calculate space app is using
                directorySize = DiskUtils.getDirectorySize(File(storageDirectory[1].absolutePath))

                // Change app size to human readable format
                directorySpace = DiskUtils.bytesToHuman(directorySize)

                // Calculate space that other apps/media are using
                usedSize = total - freeSize - directorySize
            }
        } else {
            calculateDeviceSpace()
        }
    }

    /**
     * Utility function to calculate
     * the apps space used on the phones
     * memory externally.
     */
    private fun calculateDeviceSpace() {
        val total = DiskUtils.totalStorage(Environment.getExternalStorageDirectory().absolutePath)

        // Calculate the free storage
        freeSize = DiskUtils.freeStorage(Environment.getExternalStorageDirectory().absolutePath)
        // Change free space to human readable format
        freeSpace = DiskUtils.bytesToHuman(freeSize)

        // Calculate space app is using
        val file = StringBuilder()
        // The app's footage on device storage is assumed to live in Pictures/Luna. A null public
        // directory throws, since nothing could be sized without it.
        val absolutePath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES)?.absolutePath ?: throw NullPointerException()
        file.append(absolutePath)
        file.append(File.separator)
        file.append("Luna")

        directorySize = DiskUtils.getDirectorySize(File(file.toString()))

        // Change app size to human readable format
        directorySpace = DiskUtils.bytesToHuman(directorySize)

        // Calculate space that other apps/media are using
        usedSize = total - freeSize - directorySize
    }
}
