/*
 * Shares one item that must be refused and checks which toast or dialog explains the refusal. The
 * shared helper shareAndRun asserts that the run completes and that no message was written. Each
 * test sets up the condition that leads to its refusal: an unsupported format, a file missing from
 * the media store, a size over the limit, low storage, or no messaging receiver.
 */
package com.motorola.android.plugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation.ActivityResult;
import android.content.Intent;

import host.Device;
import host.VideoEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

/** Each refusal ends the activity and sends nothing. */
@RunWith(RobolectricTestRunner.class)
public class RefusalTest extends PhoneTest {
    private void shareAndRun(File file) throws Exception {
        phone.share(phone.add(file.getPath()));
        assertTrue(phone.run());
        assertTrue(phone.messages().isEmpty());
    }

    @Test
    public void anUnsupportedTypeIsRefusedWithAToast() throws Exception {
        // Media.picture writes .webp as lossless WebP, which the activity does not accept.
        shareAndRun(Media.picture(dir, "a.webp", 64, 48));
        assertTrue(phone.saw("toast: "
                + phone.app.getString(R.string.vr_result_invalid_file_or_unsupported_format)));
    }

    @Test
    public void aSharedFileThatTheMediaStoreLacksSendsNothing() throws Exception {
        // A text file is never a media store item, so nothing is sent, and no toast appears
        // either, checked with the bare toast prefix.
        File notes = folder.newFile("notes.txt");
        phone.share(phone.add("file://" + notes.getPath()));
        assertTrue(phone.run());
        assertTrue(phone.messages().isEmpty());
        assertFalse(phone.saw("toast: "));
    }

    @Test
    public void aGifOverTheSizeLimitShowsTheSizeLimitDialog() throws Exception {
        // A GIF of 310 KB is over the 300 KB limit, and it is refused rather than resized.
        shareAndRun(Media.gif(dir, "big.gif", 310 * 1024));
        assertTrue(phone.saw("dialog: " + phone.app.getString(R.string.error_title_size_limit_reached)
                + " | " + phone.app.getString(R.string.error_msg_can_not_send_media)));
        // The refusal comes before the count prompt, so no prompt for 0 items is seen.
        assertFalse(phone.saw(phone.app.getString(R.string.message_show_mms_count, 0)));
    }

    @Test
    public void aVideoStillTooBigAfterTheEditShowsTheSizeLimitDialogAndDropsTheEditedCopy()
            throws Exception {
        // An editor that fills the whole cap: within maxSize, but over the message limit once the
        // SMIL part and the header allowance are added.
        phone.editor = new VideoEditor(phone.app, phone.media) {
            @Override
            public ActivityResult edit(Intent request) throws IOException {
                File output = new File(request.getStringExtra("outputPath"));
                Media.video(output.getParentFile(), output.getName(), 320, 240, 8000,
                        (int) request.getLongExtra("maxSize", 0) * 1024);
                Intent result = new Intent().setData(phone.media.scan(output))
                        .putExtra("resultFileSize", output.length())
                        .putExtra("resultDuration", 8000)
                        .putExtra("resultFrameWidth", 320)
                        .putExtra("resultFrameHeight", 240);
                return new ActivityResult(VideoEditor.RESULT_SAVE_SUCCEED, result);
            }
        };
        // /mnt/sdcard/videos is an absolute path shared by all tests, so the count is taken first
        // and compared afterwards.
        int edits = new File("/mnt/sdcard/videos").list().length;
        // "yes" confirms the upload and "yes" accepts the edit, so the editor above is actually
        // run.
        phone.answer("yes", "yes");
        // 640x480 over 20 s is outside the limits and leads to an edit.
        shareAndRun(Media.video(dir, "long.mp4", 640, 480, 20000, 500000));
        assertTrue(phone.saw("dialog: " + phone.app.getString(R.string.error_title_size_limit_reached)));
        // An unchanged count shows that the edited copy was deleted after the refusal.
        assertEquals(edits, new File("/mnt/sdcard/videos").list().length);
    }

    @Test
    public void aVideoWithinItsKilobytesButOverTheMessageLimitShowsTheSizeLimitDialog()
            throws Exception {
        // 295 KB and 1000 bytes: no edit, but over 307200 bytes with the SMIL part and the header.
        shareAndRun(Media.video(dir, "clip.mp4", 320, 240, 8000, 295 * 1024 + 1000));
        assertTrue(phone.saw("dialog: " + phone.app.getString(R.string.error_title_size_limit_reached)));
    }

    @Test
    public void tooLittleFreeStorageShowsTheLowStorageDialog() throws Exception {
        // Sets the storage the phone reports, with so little free that the low-storage check
        // trips.
        Device.storage(1000000000L, 50000000L);
        shareAndRun(Media.picture(dir, "a.jpg", 320, 240));
        assertTrue(phone.saw("dialog: " + phone.app.getString(R.string.title_low_internal_memory)
                + " | " + phone.app.getString(R.string.error_file_system_out_of_memory)));
    }

    @Test
    public void aSendThatTheMessagingAppDoesNotTakeEndsWithAToast() throws Exception {
        // With the messaging receiver gone, nothing takes the send, so the activity ends with
        // error_send_mms.
        phone.app.unregisterReceiver(phone.messaging);
        phone.share(phone.add(Media.picture(dir, "a.jpg", 320, 240).getPath()));
        assertTrue(phone.run());
        assertTrue(phone.saw("toast: " + phone.app.getString(R.string.error_send_mms)));
    }
}
