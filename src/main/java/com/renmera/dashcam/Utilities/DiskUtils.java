/*
 * Static helpers report total and free space, format byte counts as text, measure file and
 * directory sizes, and list candidate storage roots. getStorageDirectories chooses its source from
 * the EXTERNAL_STORAGE, SECONDARY_STORAGE and EMULATED_STORAGE_TARGET environment variables. When
 * these are not set, it falls back to app-specific directories or a fixed list of common mount
 * points.
 */
package com.renmera.dashcam.Utilities;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class DiskUtils {

    private static final Pattern DIR_SEPARATOR = Pattern.compile("/");

    /**
     * Total bytes are block count times block size, both as long. A path that does not exist gives
     * 0 rather than reaching StatFs.
     */
    public static long totalStorage(String path) {
        if (new File(path).exists()) {
            StatFs stat = new StatFs(path);
            return stat.getBlockCountLong() * stat.getBlockSizeLong();
        }
        return 0;
    }

    /**
     * Counts only blocks available to applications, so the result can be lower than the
     * filesystem's free blocks. A missing path gives 0.
     */
    public static long freeStorage(String path) {
        if (new File(path).exists()) {
            StatFs stat = new StatFs(path);
            return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        }
        return 0;
    }

    private static String floatForm(double d) {
        // Prints up to two decimals with trailing zeros dropped, so 1.50 prints as 1.5 and 2.00 as
        // 2.
        return new DecimalFormat("#.##").format(d);
    }

    /**
     * Divides by the largest binary unit not above size, so 1536 prints as 1.5 KB. Anything below
     * 1024, including -1 from getFileSize for a missing file, prints as a plain byte count.
     */
    public static String bytesToHuman(long size) {

        long Kb = 1024;
        long Mb = Kb * 1024;
        long Gb = Mb * 1024;
        long Tb = Gb * 1024;
        long Pb = Tb * 1024;
        long Eb = Pb * 1024;

        if (size < Kb) return floatForm(size) + " byte";
        if (size >= Kb && size < Mb) return floatForm((double) size / Kb) + " KB";
        if (size >= Mb && size < Gb) return floatForm((double) size / Mb) + " MB";
        if (size >= Gb && size < Tb) return floatForm((double) size / Gb) + " GB";
        if (size >= Tb && size < Pb) return floatForm((double) size / Tb) + " TB";
        if (size >= Pb && size < Eb) return floatForm((double) size / Pb) + " PB";
        if (size >= Eb) return floatForm((double) size / Eb) + " EB";

        return "???";
    }

    public static long getDirectorySize(File path) {
        long size = 0;
        if (path == null || !path.exists()) {
            return size;
        }

        List<File> ListOfFiles = new LinkedList<File>();
        ListOfFiles.add(path);
        // Walks the tree breadth first, using the list as a queue. It adds length() of every
        // entry, directories included, and queues subdirectories. A null from listFiles, for
        // unreadable entries, is skipped.
        while (!ListOfFiles.isEmpty()) {
            File element = ListOfFiles.remove(0);
            if (element.exists()) {
                File[] list = element.listFiles();
                if (list != null && list.length != 0) {
                    File[] children = list;
                    int count = list.length;

                    for (int index = 0; index < count; ++index) {
                        File f = children[index];
                        size += f.length();
                        if (f.isDirectory()) {
                            ListOfFiles.add(f);
                        }
                    }
                }
            }
        }

        return size;
    }

    public static long getFileSize(String path) {
        File file = new File(path);
        if (file.exists()) {
            return file.length();
        } else {
            // -1 marks a missing file, keeping it apart from an existing empty file of length 0.
            return -1;
        }
    }

    /**
     * Paths are collected in a set, so duplicates from different sources collapse and the order is
     * not fixed.
     */
    public static String[] getStorageDirectories(Context context) {
        Set<String> rv = new HashSet<>();

        String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
        String rawSecondaryStorage = System.getenv("SECONDARY_STORAGE");
        String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");

        if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                File[] files = context.getExternalFilesDirs(null);
                for (File file : files) {
                    if (file != null) {
                        final String applicationSpecificAbsolutePath = file.getAbsolutePath();
                        // Cuts each app-specific path before Android/data to get its storage root,
                        // so /storage/emulated/0/Android/data/pkg/files becomes
                        // /storage/emulated/0/ with the trailing slash kept.
                        String root = applicationSpecificAbsolutePath.substring(0, applicationSpecificAbsolutePath.indexOf("Android/data"));
                        rv.add(root);
                    }
                }
            } else if (TextUtils.isEmpty(rawExternalStorage)) {
                rv.addAll(Arrays.asList(getPhysicalPaths()));
            } else {
                rv.add(rawExternalStorage);
            }
        } else {
            final String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            // When the last folder of the external storage path is numeric, such as the 0 in
            // /storage/emulated/0, it is taken as a user id and appended to the emulated target.
            // Otherwise the target is used alone.
            final String[] folders = DIR_SEPARATOR.split(path);
            final String lastFolder = folders[folders.length - 1];
            boolean isDigit = false;
            try {
                Integer.valueOf(lastFolder);
                isDigit = true;
            } catch (NumberFormatException ignored) {
            }
            String rawUserId = isDigit ? lastFolder : "";
            if (TextUtils.isEmpty(rawUserId)) {
                rv.add(rawEmulatedStorageTarget);
            } else {
                rv.add(rawEmulatedStorageTarget + File.separator + rawUserId);
            }
        }
        if (!TextUtils.isEmpty(rawSecondaryStorage)) {
            // SECONDARY_STORAGE may list several paths joined by the path separator, a colon on
            // Android, and each one is added.
            Collections.addAll(rv, rawSecondaryStorage.split(File.pathSeparator));
        }
        return rv.toArray(new String[rv.size()]);
    }

    private static String[] getPhysicalPaths() {
        // A fixed list of common removable-storage mount points, used only before Android M when
        // neither the emulated nor the external storage variable is set.
        return new String[]{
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
