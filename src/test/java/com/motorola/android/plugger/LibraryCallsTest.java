/*
 * Drives the picture-merging, message-building and video-limit helpers directly, without the
 * Plugger activity, on the phone set up by PhoneTest. Each test writes its media under dir and
 * registers it with phone.add to get a Uri. It then calls one helper and checks what that helper
 * leaves behind: the merged file in app storage, the message and SMIL part in the messaging
 * provider, or the dialog and result codes of VideoResizingUtils.
 */
package com.motorola.android.plugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.motorola.android.common.utils.ImageUtils;
import com.motorola.android.common.utils.MessageSender;
import com.motorola.android.common.utils.VideoResizingUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

/** Public calls of the utilities that the activity does not make, as a caller would make them. */
@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest extends PhoneTest {
    @Test
    public void aFrameFromTheAssetsIsDrawnOverAScaledPicture() throws Exception {
        // A 1280x960 picture that is all blue; the merged output is expected at 640x480, half of
        // it in each direction.
        Bitmap blue = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        File file = new File(dir, "blue.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90 on a single colour keeps the decoded pixels close to pure blue, which the
            // centre check below depends on.
            blue.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        // The result is written under the app's private files, which is why it is read back
        // through getFileStreamPath; true means the merge succeeded.
        assertTrue(ImageUtils.getMergedImage(phone.app, phone.add(file.getPath()), "frame.png",
                "merged.jpg", 90));
        Bitmap merged = BitmapFactory.decodeFile(phone.app.getFileStreamPath("merged.jpg").getPath());
        assertEquals(640, merged.getWidth());
        assertEquals(480, merged.getHeight());
        // (10, 240) lies near the left edge, where the frame is drawn over the picture, and (320,
        // 240) is the middle, where the blue must still show through.
        int edge = merged.getPixel(10, 240);
        int centre = merged.getPixel(320, 240);
        // The thresholds are loose so that JPEG error in the merged file cannot flip the result.
        assertTrue(Color.red(edge) > 180 && Color.blue(edge) < 100);
        assertTrue(Color.blue(centre) > 200 && Color.red(centre) < 60);
    }

    @Test
    public void audioGoesIntoTheMessageAndItsDurationIntoTheSmil() throws Exception {
        // The content is 4000 zero bytes: only the size is checked, and the duration comes from
        // ShadowMediaPlayer, not from the file.
        File audio = new File(dir, "voice.amr");
        try (FileOutputStream out = new FileOutputStream(audio)) {
            out.write(new byte[4000]);
        }
        Uri audioUri = Uri.fromFile(audio);
        // The duration is registered for this exact data source string, so the Uri must be the
        // same one handed to setAudioData; 8000 ms must come back as dur="8000ms" in the SMIL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audioUri.toString()),
                new ShadowMediaPlayer.MediaInfo(8000, 0));

        // 300 * 1024 is 307200 bytes, the same limit that the refusal tests count against.
        MessageSender sender = new MessageSender(phone.app, 300 * 1024);
        sender.setImageData(phone.add(Media.picture(dir, "a.jpg", 320, 240).getPath()), "image/jpeg");
        sender.setAudioData(audioUri, "audio/amr");
        // A 320x240 picture plus 4000 bytes of audio is under the limit, so no resize is called
        // for before the parts are built.
        assertFalse(sender.checkResizeNeeded());
        sender.createParts();
        // The returned Uri ends in the message id, which the SMIL query below uses to reach this
        // message's parts.
        Uri message = sender.writeToDraft(new String[] { "25225" }, "with audio");

        assertTrue(phone.messages().get(0), phone.messages().get(0).contains("part audio/amr voice.amr, 4000 bytes"));
        // Only the SMIL part is selected, by its content type, and its text column holds the
        // document.
        try (Cursor smil = phone.app.getContentResolver().query(
                Uri.parse("content://mms/" + message.getLastPathSegment() + "/part"),
                new String[] { "text" }, "ct = 'application/smil'", null, null)) {
            smil.moveToFirst();
            assertTrue(smil.getString(0), smil.getString(0).contains("dur=\"8000ms\""));
            assertTrue(smil.getString(0), smil.getString(0).contains("<audio region=\"audio\" src=\"voice.amr\">"));
        }
    }

    @Test
    public void aPickedVideoOverTheLimitsLeadsToTheEditDialog() throws Exception {
        // A plain Activity is enough, because VideoResizingUtils only needs something that can
        // show dialogs and start activities for a result.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // 12 and 22 come back below as the request codes of the pick result and the editor result.
        VideoResizingUtils resizing = new VideoResizingUtils(activity, 295, 2, 0, 12, 22);
        // 320x240, 5 s and 100000 bytes stay within the limits, so the result is not taken over
        // (false) and no dialog appears.
        Uri small = phone.add(Media.video(dir, "small.mp4", 320, 240, 5000, 100000).getPath());
        assertFalse(resizing.onActivityResult(12, Activity.RESULT_OK, new Intent().setData(small)));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Same duration and size as before but a 640x480 frame, so the frame alone is enough to
        // bring up the size-limit dialog.
        Uri large = phone.add(Media.video(dir, "large.mp4", 640, 480, 5000, 100000).getPath());
        assertTrue(resizing.onActivityResult(12, Activity.RESULT_OK, new Intent().setData(large)));
        assertEquals(activity.getString(R.string.video_size_limit_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // With the editor off, the error shows and the picked video is not handed on.
        ShadowSystemProperties.override("ro.mot.fid.31747.video_editor", "false");
        // The result is still reported as handled, but no edited video is produced.
        assertTrue(resizing.onActivityResult(12, Activity.RESULT_OK, new Intent().setData(large)));
        assertEquals(Activity.RESULT_CANCELED, resizing.getEditedResultCode());
        assertNull(resizing.getEditedData());
    }
}
