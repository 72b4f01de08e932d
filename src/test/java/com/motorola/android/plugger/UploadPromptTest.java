/*
 * Covers the upload prompt and the ways the activity ends when the user cancels or the share holds
 * nothing. The first test builds Plugger directly and works the prompt's buttons. The others go
 * through phone.share and phone.run, and one checks that no thread started during the run is still
 * inside Plugger's code afterwards.
 */
package com.motorola.android.plugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class UploadPromptTest extends PhoneTest {
    @Test
    public void sharedPictureShowsThePromptAndCancelFinishes() {
        Context context = RuntimeEnvironment.getApplication();
        // The Uri need not exist, because the prompt shows at setup before the item is read.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(
                Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
        Plugger plugger = Robolectric.buildActivity(Plugger.class, intent).setup().get();

        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.title_myalbum_alert), shadowOf(prompt).getTitle());
        assertEquals(context.getString(R.string.message_upload_prompt), shadowOf(prompt).getMessage());
        assertEquals(context.getString(R.string.yes),
                prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals(context.getString(R.string.button_cancel),
                prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText());

        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper lets the cancel handler run before the finishing check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(plugger.isFinishing());
    }

    @Test
    public void cancelAlsoEndsTheWorkerThatWaitsForTheAnswer() throws Exception {
        // The threads alive before the share, so that only threads started by this run are
        // checked.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        phone.answer("cancel");
        phone.share(phone.add(Media.picture(dir, "a.jpg", 320, 240).getPath()));
        assertTrue(phone.run());
        // Gives the worker that was waiting for the answer time to see the cancel and exit.
        Thread.sleep(300);
        Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
        started.removeAll(before);
        for (Thread thread : started) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                assertFalse(thread + " runs " + frame,
                        frame.getClassName().startsWith(Plugger.class.getName()));
            }
        }
    }

    @Test
    public void aShareWithNoItemFinishes() throws Exception {
        // A send intent with no stream extra; the controller is replaced so that phone.run drives
        // this activity.
        phone.controller = Robolectric.buildActivity(Plugger.class, new Intent(Intent.ACTION_SEND)).setup();
        assertTrue(phone.run());
        assertTrue(phone.messages().isEmpty());
    }
}
