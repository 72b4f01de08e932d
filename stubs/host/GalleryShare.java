/*
 * The start: shares the files that -Dshare names with the app as the Gallery does, inside
 * Robolectric, and prints what the user sees and does and, at the end, each message that the
 * telephony provider holds. Items: a file path, file://PATH (shared as that file uri), or
 * mms:FILE (a video received in an MMS). Options: -Danswers=yes,ok,... (the buttons to press in
 * turn, the positive one after them), -Ddata=down (no data connection), -Dfree=BYTES (free storage
 * of the data partition), -Deditor=off (the video editor switched off).
 *
 *   mvn -q test -Dtest=GalleryShare -Dshare=a.jpg,b.png -Danswers=yes,ok -Ddata=down
 */
package host;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryShare {
    @Test
    public void share() throws Exception {
        String share = System.getProperty("share", "");
        if (share.isEmpty()) {
            throw new IllegalArgumentException("Name the files to share: -Dshare=a.jpg,b.png");
        }
        String answers = System.getProperty("answers", "");
        Phone phone = new Phone(System.out, answers.isEmpty() ? new String[0] : answers.split(","));
        if ("down".equals(System.getProperty("data"))) {
            Device.dataConnection(phone.app, false);
        }
        if (System.getProperty("free") != null) {
            java.io.File disk = new java.io.File(".").getAbsoluteFile();
            // Only the free bytes follow -Dfree; the total stays at this machine's disk size, so a
            // free figure above it gives a partition that claims more free than total space.
            Device.storage(disk.getTotalSpace(), Long.parseLong(System.getProperty("free")));
        }
        if ("off".equals(System.getProperty("editor"))) {
            ShadowSystemProperties.override("ro.mot.fid.31747.video_editor", "false");
        }
        List<Uri> uris = new ArrayList<>();
        for (String item : share.split(",")) {
            uris.add(phone.add(item));
        }
        phone.share(uris.toArray(new Uri[0]));
        boolean finished = phone.run();
        System.out.println("the app " + (finished ? "finished" : "is still open"));
        for (String message : phone.messages()) {
            System.out.println(message);
        }
        phone.close();
    }
}
