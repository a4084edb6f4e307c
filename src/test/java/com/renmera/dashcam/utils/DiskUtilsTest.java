/*
 * Tests three DiskUtils helpers: byte counts formatted in binary units, recursive directory sizes
 * on real files, and the free-space check that picks device or card storage from the useSD
 * preference. ShadowStatFs fakes space per path, and the SecondVolume shadow is applied for the
 * free-space test, which reads the second external files dir as the card.
 */
package com.renmera.dashcam.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import androidx.preference.PreferenceManager;

import com.renmera.dashcam.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DiskUtilsTest {
    /**
     * One GiB expressed in ShadowStatFs blocks, so GIB_BLOCKS available blocks stand for 1 GiB
     * free.
     */
    private static final int GIB_BLOCKS = (1 << 30) / ShadowStatFs.BLOCK_SIZE;

    @Test
    public void bytesToHumanChangesUnitAtEachPowerOf1024() {
        assertEquals("0 byte", DiskUtils.bytesToHuman(0));
        assertEquals("1023 byte", DiskUtils.bytesToHuman(1023));
        // Values below 1024, negatives included, stay in whole bytes; from 1024 on, whole values
        // drop the decimal and 1536 shows as 1.5 KB.
        assertEquals("-1 byte", DiskUtils.bytesToHuman(-1));
        assertEquals("1 KB", DiskUtils.bytesToHuman(1024));
        assertEquals("1.5 KB", DiskUtils.bytesToHuman(1536));
        assertEquals("1 MB", DiskUtils.bytesToHuman(1L << 20));
        assertEquals("1 GB", DiskUtils.bytesToHuman(1L << 30));
        assertEquals("1 TB", DiskUtils.bytesToHuman(1L << 40));
        assertEquals("1 PB", DiskUtils.bytesToHuman(1L << 50));
        assertEquals("1 EB", DiskUtils.bytesToHuman(1L << 60));
    }

    @Test
    public void directorySizeAddsNestedFolders() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sizes");
        File sub = new File(dir, "sub");
        sub.mkdirs();
        write(new File(dir, "a"), 100);
        write(new File(sub, "b"), 200);
        // The size counts the files' 100 and 200 bytes plus the subdirectory entry's own
        // File.length.
        assertEquals(300 + sub.length(), DiskUtils.getDirectorySize(dir));
        // A missing directory sizes as 0 rather than failing.
        assertEquals(0, DiskUtils.getDirectorySize(new File(dir, "missing")));
    }

    private static void write(File file, int bytes) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
    }

    @Test
    @Config(shadows = TestSupport.SecondVolume.class)
    public void enoughSpaceNeedsMoreThanOneGibOnTheChosenStorage() {
        Context context = RuntimeEnvironment.getApplication();
        String device = Environment.getExternalStorageDirectory().getAbsolutePath();
        String card = context.getExternalFilesDirs(null)[1].getAbsolutePath();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The arguments are path, total, free and available blocks; the device has 1 GiB
        // available, which fails, while the card has one block more.
        ShadowStatFs.registerStats(device, 4 * GIB_BLOCKS, 0, GIB_BLOCKS);
        ShadowStatFs.registerStats(card, 4 * GIB_BLOCKS, 0, GIB_BLOCKS + 1);
        assertFalse(DiskUtils.hasEnoughSpace(context));
        prefs.edit().putBoolean("useSD", true).commit();
        assertTrue(DiskUtils.hasEnoughSpace(context));

        // Swapped: the card now has only 1 GiB, so with useSD still true the check fails, and
        // switching back to the device, one block larger, passes.
        ShadowStatFs.registerStats(card, 4 * GIB_BLOCKS, 0, GIB_BLOCKS);
        ShadowStatFs.registerStats(device, 4 * GIB_BLOCKS, 0, GIB_BLOCKS + 1);
        assertFalse(DiskUtils.hasEnoughSpace(context));
        prefs.edit().putBoolean("useSD", false).commit();
        assertTrue(DiskUtils.hasEnoughSpace(context));
    }
}
