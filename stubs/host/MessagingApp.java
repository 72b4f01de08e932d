/*
 * Stand-in for the device's messaging app: it takes the ordered send broadcast that MessageSender
 * sends for a message in the drafts, moves that message to the outbox for sending, and answers
 * Activity.RESULT_OK, or MMS_ERROR_UNSPECIFIED when the drafts hold no such message. It answers at
 * once on the sender's thread: Robolectric hands an ordered broadcast's pending result to the one
 * receiver object on the sending thread, so an answer queued for later would take the pending
 * result of the next message sent meanwhile.
 */
package host;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.text.TextUtils;

public class MessagingApp extends BroadcastReceiver {
    public static final String ACTION_SENDMMS = "com.motorola.blur.conversations.SENDMMS";

    /** Registers the app for the send broadcast, as its manifest would. */
    public static MessagingApp install(Context context) {
        IntentFilter filter = new IntentFilter(ACTION_SENDMMS);
        try {
            filter.addDataType("vnd.android.cursor.dir/mms");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        MessagingApp app = new MessagingApp();
        context.registerReceiver(app, filter, null, new AtOnce(), Context.RECEIVER_EXPORTED);
        return app;
    }

    /** Runs what is posted to it at once, on the posting thread. */
    private static final class AtOnce extends Handler {
        AtOnce() {
            super(Looper.getMainLooper());
        }

        @Override
        public boolean sendMessageAtTime(Message message, long uptimeMillis) {
            // Unlike Handler, which queues the message on its looper to run at uptimeMillis, this
            // runs it at once on the calling thread and ignores the time.
            dispatchMessage(message);
            return true;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Nothing is sent: the message only moves to the outbox, and any id that is not all digits
        // is answered with an error without touching the provider.
        String id = intent.getData().getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put("msg_box", Telephony.Mms.MESSAGE_BOX_OUTBOX);
        int moved = !TextUtils.isDigitsOnly(id) ? 0 : context.getContentResolver().update(
                Uri.parse("content://mms/drafts/" + id), values, null, null);
        setResultCode(moved == 1 ? Activity.RESULT_OK : SmsManager.MMS_ERROR_UNSPECIFIED);
    }
}
