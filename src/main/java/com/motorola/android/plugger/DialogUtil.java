package com.motorola.android.plugger;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;

public class DialogUtil {
    public static AlertDialog showDialog(Context context, int title, int message, String msgObj,
            int icon, int posTextResId, int negTextResId, DialogInterface.OnClickListener positiveListener,
            final Runnable cancelAction) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setIcon(icon)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(posTextResId, positiveListener);

        // A non-null msgObj replaces the message resource set above, since the later setMessage
        // call wins.
        if (msgObj != null) {
            builder.setMessage(msgObj);
        }

        // With a null cancelAction no negative button is added, even when negTextResId is given.
        if (cancelAction != null) {
            /* cancel listener when user press button "cancel" */
            DialogInterface.OnClickListener clickCancel = new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    cancelAction.run();
                }
            };
            /* cancel listener when user press back key to shut down dialog */
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dialog) {
                    cancelAction.run();
                }

            };
            // Passing -1 leaves out the negative button; the back key still runs cancelAction
            // through the cancel listener.
            if (negTextResId != -1) {
                builder.setNegativeButton(negTextResId, clickCancel);
            }
            builder.setOnCancelListener(cancelListener);
        }

        AlertDialog d = builder.create();
        // Gravity is set after create and before show.
        d.getWindow().setGravity(Gravity.CENTER);
        d.show();
        return d;
    }

}
