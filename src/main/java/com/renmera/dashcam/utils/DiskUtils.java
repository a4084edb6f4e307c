package com.renmera.dashcam.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Utilities for dealing with disks and storage.
 */
@SuppressWarnings("SameParameterValue")
public class DiskUtils {

    /**
     * Retrieves the total storage of a path.
     *
     * @param path This can be a file path or folder.
     * @return The total storage of the given path. Zero if the path doesn't exists.
     */
    @SuppressWarnings("deprecation")
    public static long totalStorage(String path) {
        // StatFs is only consulted when the path exists, so 0 stands for both a missing path and
        // an empty volume.
        if (new File(path).exists()) {
            StatFs stat = new StatFs(path);
            return (stat.getBlockCountLong() * stat.getBlockSizeLong());
        }
        return 0;
    }

    /**
     * Retrieves the free storage of a path.
     *
     * @param path This can be a file path or folder.
     * @return The free storage of the given path. Zero if the path doesn't exists.
     */
    @SuppressWarnings("deprecation")
    public static long freeStorage(String path) {
        if (new File(path).exists()) {
            StatFs stat = new StatFs(path);
            // Counts only the blocks available to the app, not all free blocks.
            return (stat.getAvailableBlocksLong() * stat.getBlockSizeLong());
        }
        return 0;
    }

    /**
     * Converts a number to a string with at most 2 decimal places.
     *
     * @param number The number of be converted.
     * @return The string representation of the given number.
     */
    private static String floatForm(double number) {
        return (new DecimalFormat("#.##").format(number));
    }

    /**
     * Converts the file size to human readable format.
     *
     * @param bytes The number of bytes.
     * @return A human readable string.
     */
    public static String bytesToHuman(long bytes) {

        long BYTE = 1L;
        long KB = BYTE << 10;
        long MB = KB << 10;
        long GB = MB << 10;
        long TB = GB << 10;
        long PB = TB << 10;
        long EB = PB << 10;

        // Each unit is a power of 1024. For example, 1536 bytes gives "1.5 KB" and 1048576 gives
        // "1 MB".
        if (bytes < KB) {
            return floatForm(bytes) + " byte";
        }

        if (bytes >= KB && bytes < MB) {
            return floatForm((double) bytes / KB) + " KB";
        }

        if (bytes >= MB && bytes < GB) {
            return floatForm((double) bytes / MB) + " MB";
        }

        if (bytes >= GB && bytes < TB) {
            return floatForm((double) bytes / GB) + " GB";
        }

        if (bytes >= TB && bytes < PB) {
            return floatForm((double) bytes / TB) + " TB";
        }

        if (bytes >= PB && bytes < EB) {
            return floatForm((double) bytes / PB) + " PB";
        }

        if (bytes >= EB) {
            return floatForm((double) bytes / EB) + " EB";
        }

        // Not reached for any long value, since the ranges above cover everything from below KB to
        // EB and up. Negative input, such as -1 from getFileSize, is reported in bytes.
        return "???";

    }

    /**
     * Calculates the size of a directory.
     *
     * @param dir This can be a file path or folder.
     * @return The size in bytes of the given directory. Zero if the directory doesn't exist.
     */
    public static long getDirectorySize(File dir) {
        if ((dir == null) || (!dir.exists()))
            return 0;
        long result = 0;
        // Walks the tree breadth-first with a queue instead of recursion, so deep trees cannot
        // overflow the stack.
        List<File> dirlist = new LinkedList<>();
        dirlist.add(dir);
        while (!dirlist.isEmpty()) {
            File dirCurrent = dirlist.remove(0);
            if (!dirCurrent.exists())
                continue;
            File[] fileList = dirCurrent.listFiles();
            if (fileList != null && fileList.length != 0)
                for (File f : fileList) {
                    // Adds the length of every entry, directories included, then queues
                    // subdirectories to visit their contents.
                    result += f.length();
                    if (f.isDirectory()) {
                        dirlist.add(f);
                    }
                }
        }
        return result;
    }


    /**
     * Retrieves the size of a file.
     *
     * @param path This is the path to the file to get the size from.
     * @return The size of the file. -1 if the file was not found.
     */
    public static long getFileSize(String path) {
        File file = new File(path);
        if (file.exists())
            return file.length();
        return -1;
    }


    public static boolean hasEnoughSpace(Context context) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        long freeBytes;
        // With the "useSD" preference set, the second app-specific external dir is used when it
        // exists, otherwise primary external storage.
        if (preferences.getBoolean("useSD", false)) {
            File[] externals = context.getExternalFilesDirs(null);
            if (externals.length > 1 && externals[1] != null)
                freeBytes = DiskUtils.freeStorage(externals[1].getAbsolutePath());
            else
                freeBytes = DiskUtils.freeStorage(
                        Environment.getExternalStorageDirectory().getAbsolutePath());
        } else {
            freeBytes = DiskUtils.freeStorage(
                    Environment.getExternalStorageDirectory().getAbsolutePath());
        }

        // Requires more than 1 GiB free. Exactly 1 GiB returns false.
        double threshold = 1 << 30;
        return freeBytes / threshold > 1;
    }

    private static final Pattern DIR_SEPARATOR = Pattern.compile("/");

    /**
     * Return all available SD-Cards in the system (including emulated).
     *
     * @return paths to all available SD-Cards in the system (included emulated)
     */
    public static String [] getStorageDirectories(Context context)
    {
        // Final set of paths
        Set<String> availableDirectoriesSet = new HashSet<>();

        // Primary physical SD-CARD (not emulated)
        final String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
        // All Secondary SD-CARDs (all exclude primary) separated by ":"
        final String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");
        // Primary emulated SD-CARD
        final String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");

        if (TextUtils.isEmpty(rawEmulatedStorageTarget))
        {
            // Device has physical external storage; use plain paths.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Marshmallow specific-code
                File [] allFiles = context.getExternalFilesDirs(null);
                for(File f : allFiles) {
                    if(f == null) {
                        continue;
                    }

                    String path = f.getAbsolutePath();
                    // Cuts each app-specific dir back to its volume root, keeping the trailing
                    // slash. This assumes the path contains "Android/data", since otherwise
                    // indexOf returns -1 and substring throws.
                    availableDirectoriesSet.add(path.substring(0, path.indexOf("Android/data")));
                }
            }
            else if (TextUtils.isEmpty(rawExternalStorage)) {
                // No EXTERNAL_STORAGE variable; fall back to a list of known physical paths.
                availableDirectoriesSet.addAll(Arrays.asList(getPhysicalPaths()));
            } else {
                availableDirectoriesSet.add(rawExternalStorage);
            }
        }
        else {
            // Device has emulated storage; external storage paths should have
            // userId burned into them.
            final String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            // On emulated storage the last path segment is the user id when it is numeric, and it
            // is appended to the emulated target. A non-numeric segment adds the target alone.
            final String[] folders = DIR_SEPARATOR.split(path);
            final String lastFolder = folders[folders.length - 1];
            boolean isDigit = false;
            try {
                Integer.valueOf(lastFolder);
                isDigit = true;
            } catch (NumberFormatException ignored) {
            }
            final String rawUserId = isDigit ? lastFolder : "";
            if (TextUtils.isEmpty(rawUserId)) {
                availableDirectoriesSet.add(rawEmulatedStorageTarget);
            } else {
                availableDirectoriesSet.add(rawEmulatedStorageTarget + File.separator + rawUserId);
            }
        }

        // Add all secondary storages
        if(!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
            // All Secondary SD-CARDs split into array
            final String[] rawSecondaryStorages = rawSecondaryStoragesStr.split(File.pathSeparator);
            Collections.addAll(availableDirectoriesSet, rawSecondaryStorages);
        }

        return availableDirectoriesSet.toArray(new String[availableDirectoriesSet.size()]);
    }

    private static String[] getPhysicalPaths() {
        return new String[] {
                "/storage/sdcard0",
                "/storage/sdcard1",
                "/storage/extsdcard",
                "/storage/sdcard0/external_sdcard",
                "/mnt/extsdcard",
                "/mnt/sdcard/external_sd",
                "/mnt/external_sd",
                "/mnt/media_rw/sdcard1",
                "/removable/microsd",
                "/mnt/emmc",
                "/storage/external_SD",
                "/storage/ext_sd",
                "/storage/removable/sdcard1",
                "/data/sdext",
                "/data/sdext2",
                "/data/sdext3",
                "/data/sdext4",
                "/sdcard1",
                "/sdcard2",
                "/storage/microsd"
        };
    }
}
