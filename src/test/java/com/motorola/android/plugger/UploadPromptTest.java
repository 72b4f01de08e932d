package com.motorola.android.plugger;

import static org.junit.Assert.assertEquals;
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

@RunWith(RobolectricTestRunner.class)
public class UploadPromptTest {
    @Test
    public void sharedPictureShowsThePromptAndCancelFinishes() {
        Context context = RuntimeEnvironment.getApplication();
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
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(plugger.isFinishing());
    }
}
