/*
 * Calls the picture, message and video helpers on single rules and error paths, outside the
 * activity. Media comes from Media and is registered with phone.add. VideoResizingUtils runs
 * against a bare Activity, with main-looper idling between steps so that dialog clicks and their
 * results take effect. Expected exceptions are checked with try, fail and catch.
 */
package com.motorola.android.plugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import com.google.android.mms.MmsException;
import com.motorola.android.common.exceptions.ImageResizeException;
import com.motorola.android.common.utils.ImageUtils;
import com.motorola.android.common.utils.MessageSender;
import com.motorola.android.common.utils.VideoResizingUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** The rules and error paths of the picture, message and video helpers. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends PhoneTest {
    @Test
    public void theMimeTypeComesFromThePictureTheVideoRowOrTheProvider() throws Exception {
        Uri picture = phone.add(Media.picture(dir, "a.png", 64, 48).getPath());
        Uri video = phone.add(Media.video(dir, "b.3gp", 176, 144, 1000, 20000).getPath());
        // An "mms:" path registers the file as a part in the messaging provider, the third source
        // a MIME type can come from.
        Uri part = phone.add("mms:" + new File(dir, "b.3gp").getPath());
        assertEquals("image/png", ImageUtils.getMimeType(phone.app, picture));
        assertEquals("video/3gpp", ImageUtils.getMimeType(phone.app, video));
        assertEquals("video/3gpp", ImageUtils.getMimeType(phone.app, part));
    }

    @Test
    public void sampleSizesHalveUntilTheLongerSideFitsTheWidthAndAPortraitStaysPortrait()
            throws Exception {
        // A 1200x1600 picture, yet the options report 1600x1200, as the asserts below show.
        Uri portrait = phone.add(Media.picture(dir, "p.jpg", 1200, 1600).getPath());
        BitmapFactory.Options options = ImageUtils.getBitmapOptionsWithInSizeLimit(phone.app,
                portrait, 640, 480);
        assertEquals(1600, options.outWidth);
        assertEquals(1200, options.outHeight);
        // The sample size halves until the longer side fits 640: 1600 / 2 = 800 is still over,
        // 1600 / 4 = 400 fits, so 4.
        assertEquals(4, options.inSampleSize);
        assertTrue(ImageUtils.isLarge(phone.app, portrait));
        // A 480x640 picture already fits, so it is not large.
        assertFalse(ImageUtils.isLarge(phone.app, phone.add(Media.picture(dir, "s.jpg", 480, 640).getPath())));
        // Both the orientation query and the property object report the same value for this
        // picture.
        assertEquals(1, ImageUtils.getImageOrientation(phone.app, portrait));
        assertEquals(1, ImageUtils.getImageProperty(phone.app, portrait).mOrientation);
    }

    @Test
    public void aQcifVideoPassesLevelOneAndTheSizeBudgetCountsTheAttachments() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Uri qcif = phone.add(Media.video(dir, "q.3gp", 176, 144, 1000, 20000).getPath());
        // A size limit of 0 is no limit, whatever is attached already.
        VideoResizingUtils unlimited = new VideoResizingUtils(activity, 0, 1, 0, 12, 22);
        unlimited.setCurrentAttachmentSize(100);
        unlimited.initUriAndTypeThenCheck(qcif, "video/3gpp");
        assertFalse(unlimited.needEdit());
        // A limit of 100 with 100 already attached leaves no room, so even this 20000-byte QCIF
        // clip needs an edit.
        VideoResizingUtils usedUp = new VideoResizingUtils(activity, 100, 0, 0, 12, 22);
        usedUp.setCurrentAttachmentSize(100);
        usedUp.initUriAndTypeThenCheck(qcif, "video/3gpp");
        assertTrue(usedUp.needEdit());
    }

    @Test
    public void aPictureThatCannotBeMadeSmallEnoughIsRefused() throws Exception {
        Uri picture = phone.add(Media.picture(dir, "a.jpg", 640, 480).getPath());
        try {
            // The helper is expected to give up with ImageResizeException; fail() catches a call
            // that returns instead.
            ImageUtils.resizeImageWithinSize(phone.app, picture, 500, 90, "small.jpg");
            fail();
        } catch (ImageResizeException expected) {
        }
    }

    @Test
    public void draftsNeedRecipientsAndASmilPartAndPackTheirPartsInOrder() throws Exception {
        MessageSender sender = new MessageSender(phone.app, 300 * 1024);
        sender.setVideoData(phone.add(Media.video(dir, "v.mp4", 176, 144, 1000, 20000).getPath()), null);
        // A 3000-byte file made by Media.video serves as the audio; it is given by file Uri, so
        // its duration comes from ShadowMediaPlayer.
        Uri audio = Uri.fromFile(Media.video(dir, "a.3gp", 0, 0, 1000, 3000));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.toString()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        sender.setAudioData(audio, "audio/3gpp");
        // Parts built before canSendVideo has been called leave the draft without a SMIL part, so
        // writeToDraft throws.
        sender.createParts();
        try {
            sender.writeToDraft(new String[] { "25225" }, null);
            fail("no SMIL part");
        } catch (MmsException expected) {
        }
        // After canSendVideo, the parts are built again, and this time the SMIL part is there.
        assertTrue(sender.canSendVideo());
        sender.createParts();
        try {
            // An empty recipient array is refused with MmsException even when the parts are
            // complete.
            sender.writeToDraft(new String[0], null);
            fail("no recipients");
        } catch (MmsException expected) {
        }
        sender.writeToDraft(new String[] { "25225" }, null);
        String message = phone.messages().get(0);
        // The regex fixes the part order: SMIL first, then the 20000-byte video named by a number,
        // then the audio.
        assertTrue(message, message.matches(
                "(?s).*part application/smil.*\n  part video/\\* \\d+, 20000 bytes\n  part audio/3gpp a.3gp.*"));
    }

    @Test
    public void anEditedVideoStillOverTheLimitsIsDeletedAndReported() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoResizingUtils resizing = new VideoResizingUtils(activity, 295, 2, 0, 12, 22);
        // 640x480 is over the limits, so the pick result brings up the edit dialog.
        File source = Media.video(dir, "clip.mp4", 640, 480, 5000, 100000);
        assertTrue(resizing.onActivityResult(12, Activity.RESULT_OK,
                new Intent().setData(phone.add(source.getPath()))));
        // The positive button starts the editor; idling the main looper lets the click handler
        // run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        File output = new File(edit.getStringExtra("outputPath"));
        // The editor is asked to write to the path that generateFilePath gives for the source.
        assertEquals(resizing.generateFilePath(phone.add(source.getPath())), output.getPath());

        // Writing the same oversized video to the output plays the editor's part, so the edited
        // copy still breaks the limits.
        Media.video(output.getParentFile(), output.getName(), 640, 480, 5000, 100000);
        Intent result = new Intent().setData(phone.add(output.getPath()))
                .putExtra("resultFileSize", output.length()).putExtra("resultDuration", 5000)
                .putExtra("resultFrameWidth", 640).putExtra("resultFrameHeight", 480);
        // 22 is the editor request code given to the constructor.
        assertTrue(resizing.onActivityResult(22, VideoResizingUtils.RESULT_SAVE_SUCCEED, result));
        shadowOf(Looper.getMainLooper()).idle();
        // The copy that broke the limits is deleted, the edit ends as cancelled and the error
        // dialog reports it.
        assertFalse(output.exists());
        assertEquals(Activity.RESULT_CANCELED, resizing.getEditedResultCode());
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.vr_result_not_correct), shadowOf(error).getTitle());
    }
}
