/*
 * Stand-in for the device's state that the app reads: the data partition's storage figures
 * (ShadowStatFs, from this machine's disk unless told otherwise), the data connection (connected
 * unless told otherwise) and the folders on the SD card that the app and the video editor write to.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;

import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

public final class Device {
    public static final String[] FOLDERS = { "/sdcard/videos", "/mnt/sdcard/videos" };

    private Device() {
    }

    public static void install(Context context) {
        File disk = new File(".").getAbsoluteFile();
        storage(disk.getTotalSpace(), disk.getUsableSpace());
        dataConnection(context, true);
        for (String folder : FOLDERS) {
            new File(folder).mkdirs();
        }
    }

    /** The size and the free bytes of the data partition. */
    public static void storage(long totalBytes, long availableBytes) {
        // The byte counts become whole blocks of ShadowStatFs.BLOCK_SIZE, rounded down and cast to
        // int, so the app reads free and total space up to a block below what was given.
        int available = (int) (availableBytes / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(Environment.getDataDirectory(),
                (int) (totalBytes / ShadowStatFs.BLOCK_SIZE), available, available);
    }

    public static void dataConnection(Context context, boolean up) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDataState(up ? TelephonyManager.DATA_CONNECTED : TelephonyManager.DATA_DISCONNECTED);
    }
}
