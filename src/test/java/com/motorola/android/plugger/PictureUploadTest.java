/*
 * Follows a shared picture end to end through the Plugger activity. Each test registers its media
 * with phone.add, shares it with phone.share and lets phone.run carry the flow through. It then
 * checks the text the phone recorded in seen (notifications, dialogs as "title | message",
 * toasts), the messages listed by phone.messages() and the files left behind. phone.answer
 * supplies the replies to the prompts in the order they are asked.
 */
package com.motorola.android.plugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import host.Device;
import host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PictureUploadTest extends PhoneTest {
    @Test
    public void onePictureIsSentToTheShortCodeAndTheHelpShowsOnTheFirstRunOnly() throws Exception {
        // 320x240 is small enough to be sent without a resize.
        Plugger plugger = phone.share(phone.add(Media.picture(dir, "a.jpg", 320, 240).getPath()));
        assertTrue(phone.run());

        assertNotNull(((ImageView) plugger.findViewById(R.id.image_view)).getDrawable());
        assertTrue(phone.saw(plugger.getString(R.string.myalbum_url_notification,
                plugger.getString(R.string.online_album_web_address))));
        // The first-run help is recorded as its title and text joined by " | ", the form used for
        // dialogs throughout.
        assertTrue(phone.saw(plugger.getString(R.string.title_show_mms_count) + " | "
                + plugger.getString(R.string.my_album_help_content,
                        plugger.getString(R.string.online_album_web_address))));
        List<String> messages = phone.messages();
        assertEquals(1, messages.size());
        String message = messages.get(0);
        // The message header names the outbox, the recipient from online_album_mms_address and a
        // subject equal to app_name.
        assertTrue(message, message.startsWith("message in outbox, to "
                + plugger.getString(R.string.online_album_mms_address) + ", subject \""
                + plugger.getString(R.string.app_name) + "\""));
        assertTrue(message, message.contains("part application/smil smil.xml"));
        assertTrue(message, message.contains("part image/jpeg "));

        // Clearing seen makes the later check cover only what the second run shows.
        phone.seen.clear();
        // The same file shared again is a second run, so a second message is written and the help
        // must not appear again.
        phone.share(phone.add(new File(dir, "a.jpg").getPath()));
        assertTrue(phone.run());
        assertEquals(2, phone.messages().size());
        assertFalse(phone.saw(plugger.getString(R.string.my_album_help_content,
                plugger.getString(R.string.online_album_web_address))));
    }

    @Test
    public void withoutADataConnectionTheUploadIsScheduled() throws Exception {
        // With data off, the upload shows the scheduled dialog, but the message is still written
        // once.
        Device.dataConnection(phone.app, false);
        Plugger plugger = phone.share(phone.add(Media.picture(dir, "a.jpg", 320, 240).getPath()));
        assertTrue(phone.run());
        assertTrue(phone.saw("dialog: " + plugger.getString(R.string.title_resize_data_con_down_scheduled)
                + " | " + plugger.getString(R.string.message_resize_data_con_down_scheduled)));
        assertEquals(1, phone.messages().size());
    }

    @Test
    public void aLargePictureIsSentResizedAndTheResizedFileDeleted() throws Exception {
        // Random pixels at 1600x1200 compress far above 300 KB, so the picture has to be resized
        // before it is sent.
        phone.share(phone.add(Media.picture(dir, "big.jpg", 1600, 1200).getPath()));
        assertTrue(phone.run());

        assertEquals(1, phone.messages().size());
        String[] part = phone.messages().get(0).split("\n")[2].trim().split(" ");
        assertEquals("image/jpeg", part[1]);
        assertTrue(part[2], part[2].startsWith("MyAlbum"));
        assertTrue(Long.parseLong(part[3]) < 300 * 1024);
        File sent = partFile(phone);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sent.getPath(), bounds);
        assertTrue(bounds.outWidth <= 640 && bounds.outHeight <= 480);
        // No file whose name starts with MyAlbum may stay in app storage, so the resized copy has
        // been deleted after the send.
        assertEquals(0, phone.app.getFilesDir().list((d, name) -> name.startsWith("MyAlbum")).length);
    }

    /** The file of the media part of the first message. */
    static File partFile(Phone phone) {
        try (android.database.Cursor c = phone.app.getContentResolver().query(
                Uri.parse("content://mms/part"), new String[] { "_data" }, "_data IS NOT NULL", null, "_id")) {
            c.moveToFirst();
            return new File(c.getString(0));
        }
    }

    @Test
    public void severalItemsAskForTheCountAndSendOneMessageEach() throws Exception {
        // "yes" confirms the upload and "ok" accepts the count prompt, so each of the two items
        // becomes a message.
        phone.answer("yes", "ok");
        Uri a = phone.add(Media.picture(dir, "a.jpg", 320, 240).getPath());
        Uri b = phone.add(Media.picture(dir, "b.png", 64, 48).getPath());
        Plugger plugger = phone.share(a, b);
        assertTrue(phone.run());
        assertTrue(phone.saw(String.format(plugger.getString(R.string.message_show_mms_count), 2)));
        assertEquals(2, phone.messages().size());

        // Answering "no" to the count prompt sends nothing, so the total stays at the 2 from the
        // first round.
        phone.answer("yes", "no");
        phone.share(a, b);
        assertTrue(phone.run());
        assertEquals(2, phone.messages().size());
    }

    @Test
    public void aSharedFileUriIsSentLikeItsMediaStoreItem() throws Exception {
        File picture = Media.picture(dir, "a.jpg", 320, 240);
        // The scheme check confirms that the Uri is still a file Uri, so the activity has to
        // resolve it to its media store item.
        Uri shared = phone.add("file://" + picture.getPath());
        assertEquals("file", shared.getScheme());
        phone.share(shared);
        assertTrue(phone.run());
        assertEquals(1, phone.messages().size());
        assertTrue(phone.messages().get(0).contains("part image/jpeg "));
    }

    @Test
    public void anActivityRecreatedAfterAConfirmedMultipleUploadFinishesAtOnce() throws Exception {
        phone.answer("yes", "ok");
        phone.share(phone.add(Media.picture(dir, "a.jpg", 320, 240).getPath()),
                phone.add(Media.picture(dir, "b.jpg", 64, 48).getPath()));
        assertTrue(phone.run());
        // After a confirmed multiple upload, a recreated activity finishes at once instead of
        // starting over.
        assertTrue(phone.controller.recreate().get().isFinishing());

        // A single share afterwards leaves the recreated activity running, so the finish applies
        // only to the multiple case.
        phone.share(phone.add(new File(dir, "a.jpg").getPath()));
        assertTrue(phone.run());
        assertFalse(phone.controller.recreate().get().isFinishing());
    }
}
