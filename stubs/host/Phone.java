/*
 * Stand-in for the phone around the app, under Robolectric: it sets up the media store, the
 * telephony provider, the messaging app, the video editor and the device state, shares items with
 * Plugger as the Gallery does, and plays the user: it tells every dialog and toast, presses the
 * button of the next answer (else the positive one), and hands the activities that Plugger starts
 * for a result to the video editor.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation.ActivityResult;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.mms.pdu.PduHeaders;
import com.motorola.android.plugger.Plugger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public final class Phone implements AutoCloseable {
    private static final long TIMEOUT_MS = 60000;
    /** Rounds of 20 ms that run() goes on after the activity finished, for what its threads post. */
    private static final int SETTLE_ROUNDS = 25;
    private static final String[] BOXES = { "", "inbox", "sent", "drafts", "outbox" };

    public final Application app = RuntimeEnvironment.getApplication();
    public final MediaStoreProvider media;
    public final TelephonyProvider telephony;
    /** The editor that answers the activities started for a result; a test may give its own. */
    public VideoEditor editor;
    public final MessagingApp messaging;
    /** What the user saw and did, a line each, as it is printed. */
    public final List<String> seen = new ArrayList<>();
    public ActivityController<Plugger> controller;

    private final PrintStream out;
    private final ArrayDeque<String> answers;
    private final Set<Dialog> told = Collections.newSetFromMap(new IdentityHashMap<>());
    private int toasts;

    public Phone(PrintStream out, String... answers) {
        this.out = out;
        this.answers = new ArrayDeque<>(Arrays.asList(answers));
        media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        telephony = Robolectric.setupContentProvider(TelephonyProvider.class, "mms");
        ShadowContentResolver.registerProviderInternal("mms-sms", telephony);
        editor = new VideoEditor(app, media);
        messaging = MessagingApp.install(app);
        Device.install(app);
    }

    /**
     * Puts an item where the Gallery finds it and gives the uri that the Gallery shares:
     * "mms:FILE" is a part of a received MMS, "file://PATH" is shared as that file uri, any other
     * item is a file path shared by its media store uri.
     */
    public Uri add(String item) throws IOException {
        if (item.startsWith("mms:")) {
            File file = new File(item.substring(4));
            return telephony.addPart(file, MediaStoreProvider.typeOf(file));
        }
        boolean asFile = item.startsWith("file://");
        File file = new File(asFile ? Uri.parse(item).getPath() : item).getAbsoluteFile();
        Uri uri = media.scan(file);
        if (uri == null && !asFile) {
            throw new IllegalArgumentException(item + " is no picture or video file");
        }
        return asFile ? Uri.fromFile(file) : uri;
    }

    /** Shares the uris with Plugger: ACTION_SEND for one, ACTION_SEND_MULTIPLE for several. */
    public Plugger share(Uri... uris) {
        Intent intent;
        if (uris.length == 1) {
            intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0]);
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(
                    Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(uris)));
        }
        intent.setType("*/*");
        controller = Robolectric.buildActivity(Plugger.class, intent).setup();
        return controller.get();
    }

    /**
     * Plays the user until the activity finishes, then tells for a moment more what it still shows;
     * false when it did not finish within the time.
     */
    public boolean run() throws IOException {
        Plugger activity = controller.get();
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        int settle = SETTLE_ROUNDS;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            tellToasts();
            boolean finishing = activity.isFinishing();
            for (Dialog dialog : new ArrayList<>(ShadowDialog.getShownDialogs())) {
                // Each dialog is told and answered only once, tracked by identity, so one that
                // stays open after its button is pressed is never pressed again, as a real user
                // might.
                if (shownBy(dialog, activity) && dialog.isShowing() && told.add(dialog)) {
                    // Once the activity is finishing, dialogs are still told but no button is
                    // pressed.
                    answer(dialog, !finishing);
                }
            }
            // After the activity starts finishing, the loop goes on for SETTLE_ROUNDS more passes,
            // about half a second of 20 ms sleeps plus idling, so late toasts and dialogs are
            // still told.
            if (finishing && settle-- == 0) {
                return true;
            }
            IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null) {
                // The requested activity is never launched: the editor gives its result at once,
                // and receiveResult hands that to Plugger as if the editor had run and finished.
                ActivityResult result = editor.edit(started.intent);
                say("video editor: " + started.intent.getStringExtra("outputPath") + " -> result "
                        + result.getResultCode());
                shadowOf(activity).receiveResult(started.intent, result.getResultCode(),
                        result.getResultData());
            }
            sleep();
        }
        say("the app did not finish within " + TIMEOUT_MS / 1000 + " s");
        return false;
    }

    /** Ends the providers, as the end of the process does. */
    @Override
    public void close() {
        media.shutdown();
        telephony.shutdown();
    }

    /** Adds answers, for the dialogs still to come. */
    public void answer(String... more) {
        answers.addAll(Arrays.asList(more));
    }

    /** Whether a line that the user saw holds this text. */
    public boolean saw(String text) {
        for (String line : seen) {
            if (line.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the activity showed the dialog: its context wraps the activity. */
    private static boolean shownBy(Dialog dialog, Plugger activity) {
        Context context = dialog.getContext();
        while (context != activity && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context == activity;
    }

    private void answer(Dialog dialog, boolean pressing) {
        StringBuilder line = new StringBuilder("dialog: ").append(shadowOf(dialog).getTitle());
        CharSequence message = message(dialog.getWindow().getDecorView());
        if (message != null) {
            line.append(" | ").append(message);
        }
        List<Button> buttons = new ArrayList<>();
        if (dialog instanceof AlertDialog) {
            for (int which : new int[] { DialogInterface.BUTTON_POSITIVE,
                    DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL }) {
                Button button = ((AlertDialog) dialog).getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    buttons.add(button);
                    line.append(" [").append(button.getText()).append(']');
                }
            }
        }
        say(line.toString());
        if (buttons.isEmpty() || !pressing) {
            return;
        }
        Button press = buttons.get(0);
        // An answer that matches no button is still used up, and then the first visible button is
        // pressed: the positive one when it is shown.
        String answer = answers.poll();
        for (Button button : buttons) {
            if (button.getText().toString().equalsIgnoreCase(answer)) {
                press = button;
            }
        }
        say("  presses [" + press.getText() + "]");
        press.performClick();
    }

    /** The shown message text: an alert's own, or that of a progress dialog's view. */
    private static CharSequence message(View view) {
        if (view instanceof TextView && view.getId() == android.R.id.message && view.isShown()
                && ((TextView) view).getText().length() > 0) {
            return ((TextView) view).getText();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CharSequence text = message(((ViewGroup) view).getChildAt(i));
            if (text != null) {
                return text;
            }
        }
        // A dialog with no visible non-empty android.R.id.message view, such as one with a custom
        // layout, is told by its title alone.
        return null;
    }

    private void tellToasts() {
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            say("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void say(String line) {
        seen.add(line);
        out.println(line);
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Each message that the telephony provider holds: box, recipients, subject and parts. */
    public List<String> messages() {
        List<String> messages = new ArrayList<>();
        try (Cursor pdu = app.getContentResolver().query(Uri.parse("content://mms"),
                new String[] { "_id", "msg_box", "sub" }, null, null, "_id")) {
            while (pdu.moveToNext()) {
                StringBuilder text = new StringBuilder("message in ")
                        .append(BOXES[pdu.getInt(1)]).append(", to");
                String id = pdu.getString(0);
                try (Cursor addr = app.getContentResolver().query(
                        Uri.parse("content://mms/" + id + "/addr"), new String[] { "address" },
                        "type = " + PduHeaders.TO, null, "_id")) {
                    while (addr.moveToNext()) {
                        text.append(' ').append(addr.getString(0));
                    }
                }
                text.append(", subject \"").append(pdu.getString(2)).append('"');
                try (Cursor part = app.getContentResolver().query(
                        Uri.parse("content://mms/" + id + "/part"),
                        new String[] { "ct", "cl", "text", "_data" }, null, null, "_id")) {
                    while (part.moveToNext()) {
                        long bytes = part.isNull(3) ? part.getString(2).getBytes().length
                                : new File(part.getString(3)).length();
                        text.append("\n  part ").append(part.getString(0)).append(' ')
                                .append(part.getString(1)).append(", ").append(bytes).append(" bytes");
                    }
                }
                messages.add(text.toString());
            }
        }
        return messages;
    }
}
