/*
 * Follows shared videos through the Plugger activity: sent as they are, edited first, refused, or
 * copied out of the messaging provider. Each test shares through phone.add, phone.share and
 * phone.run. It then checks the recorded text and messages, the SMIL part in the messaging
 * provider, the rows of the external video store and the copies left in the shared video folders.
 * The answers "yes", "yes" confirm the upload and then accept the edit.
 */
package com.motorola.android.plugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class VideoUploadTest extends PhoneTest {
    /**
     * Counts the rows of the external video store, showing whether scanned copies were removed.
     */
    private int videoRows() {
        try (Cursor c = phone.app.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** The SMIL document of the message sent, parsed: a malformed one throws. */
    private Document smil() throws Exception {
        try (Cursor c = phone.app.getContentResolver().query(Uri.parse("content://mms/part"),
                new String[] { "text" }, "ct = 'application/smil'", null, null)) {
            c.moveToFirst();
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(c.getString(0))));
        }
    }

    @Test
    public void aVideoWithinTheLimitsIsSentWithItsThumbnailBehind() throws Exception {
        // 320x240, 8 s and 100000 bytes are within the limits, so the video is sent unedited.
        Plugger plugger = phone.share(phone.add(
                Media.video(dir, "clip.mp4", 320, 240, 8000, 100000).getPath()));
        assertTrue(phone.run());
        assertNotNull(((ImageView) plugger.findViewById(R.id.image_view)).getDrawable());
        assertEquals(1, phone.messages().size());
        String message = phone.messages().get(0);
        assertTrue(message, message.contains("part application/smil smil.xml"));
        assertTrue(message, message.contains("part video/mp4 1, 100000 bytes"));
        assertEquals(1, smil().getElementsByTagName("video").getLength());
        // The activity requeries the cursors it manages when it restarts, so none may be closed.
        for (Cursor managed : shadowOf(plugger).getManagedCursors()) {
            assertFalse(managed.isClosed());
        }
    }

    @Test
    public void aVideoOverTheLimitsIsEditedSentAndTheEditedCopyDeleted() throws Exception {
        phone.answer("yes", "yes");
        Plugger plugger = phone.share(phone.add(
                Media.video(dir, "clip.mp4", 640, 480, 30000, 900000).getPath()));
        assertTrue(phone.run());
        assertTrue(phone.saw("dialog: " + plugger.getString(R.string.video_size_limit_title)));
        assertEquals(1, phone.messages().size());
        assertTrue(phone.messages().get(0), phone.messages().get(0).contains("part video/mp4 2, "));
        // The edited copy is deleted after the send, and only one video row remains in the store.
        assertFalse(new File("/mnt/sdcard/videos/clip.mp4").exists());
        assertEquals(1, videoRows());
    }

    @Test
    public void aVideoOverTheLimitsIsNotSentWhenTheEditIsDeclinedOrTheEditorOff() throws Exception {
        // "no" declines the edit, so the first share sends nothing.
        phone.answer("yes", "no");
        File video = Media.video(dir, "clip.mp4", 640, 480, 8000, 200000);
        phone.share(phone.add(video.getPath()));
        assertTrue(phone.run());

        // With the editor switched off, the second share shows vr_result_video_exceed_limit
        // instead of offering an edit.
        ShadowSystemProperties.override("ro.mot.fid.31747.video_editor", "false");
        Plugger plugger = phone.share(phone.add(video.getPath()));
        assertTrue(phone.run());
        assertTrue(phone.saw("dialog: " + plugger.getString(R.string.vr_result_video_exceed_limit)));
        assertTrue(phone.messages().isEmpty());
    }

    @Test
    public void aVideoOfAnMmsIsCopiedScannedSentAndTheCopyDeleted() throws Exception {
        // /sdcard/videos is shared between tests, so the file count is taken as a baseline.
        int copies = new File("/sdcard/videos").list().length;
        // An "mms:" part is copied out to that folder and scanned so that it can be sent;
        // afterwards the copy and its row are gone.
        phone.share(phone.add("mms:" + Media.video(dir, "clip.3gp", 176, 144, 4000, 50000).getPath()));
        assertTrue(phone.run());
        assertEquals(1, phone.messages().size());
        assertTrue(phone.messages().get(0), phone.messages().get(0).contains("part video/3gpp 1, 50000 bytes"));
        assertEquals(0, videoRows());
        assertEquals(copies, new File("/sdcard/videos").list().length);
    }

    @Test
    public void aVideoOfAnMmsThatTheScannerCannotAddEndsWithAToast() throws Exception {
        List<String> copies = Arrays.asList(new File("/sdcard/videos").list());
        // An unknown MIME type makes the scan fail, so the send ends with the error toast.
        phone.share(phone.telephony.addPart(Media.video(dir, "clip.3gp", 176, 144, 4000, 50000),
                "video/x-unknown"));
        assertTrue(phone.run());
        assertTrue(phone.saw("toast: " + phone.app.getString(R.string.error_send_mms)));
        assertTrue(phone.messages().isEmpty());
        // Copies not present before this test are deleted here, so later tests comparing counts of
        // this folder are not thrown off.
        for (File copy : new File("/sdcard/videos").listFiles()) {
            if (!copies.contains(copy.getName())) {
                copy.delete();
            }
        }
    }
}
