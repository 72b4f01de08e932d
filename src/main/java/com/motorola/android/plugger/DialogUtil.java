package com.motorola.android.plugger;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;

public class DialogUtil {
    public static AlertDialog showDialog(Context context, int title, int message, String msgObj,
            int icon, int posTextResId, int negTextResId, DialogInterface.OnClickListener resizeListener,
            final Runnable cancelResize) {
        AlertDialog.Builder resizeDialog = new AlertDialog.Builder(context);

        resizeDialog.setIcon(icon)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(posTextResId, resizeListener);

        // A non-null msgObj replaces the message resource set above, since the later setMessage
        // call wins.
        if (msgObj != null) {
            resizeDialog.setMessage(msgObj);
        }

        // With a null cancelResize no negative button is added, even when negTextResId is given.
        if (cancelResize != null) {
            /* cancel listener when user press button "cancel" */
            DialogInterface.OnClickListener clickCancel = new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    cancelResize.run();
                }
            };
            /* cancel listener when user press back key to shut down dialog */
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dialog) {
                    cancelResize.run();
                }

            };
            // Passing -1 leaves out the negative button; the back key still runs cancelResize
            // through the cancel listener.
            if (negTextResId != -1) {
                resizeDialog.setNegativeButton(negTextResId, clickCancel);
            }
            resizeDialog.setOnCancelListener(cancelListener);
        }

        AlertDialog d = resizeDialog.create();
        // Gravity is set after create and before show.
        d.getWindow().setGravity(Gravity.CENTER);
        d.show();
        return d;
    }

}
