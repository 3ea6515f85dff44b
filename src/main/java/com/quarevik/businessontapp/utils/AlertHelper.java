package com.quarevik.businessontapp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

/**
 * Shows simple one-button alerts. A dialog needs an activity window: when the given context has
 * no activity behind it (for example the application context), or showing fails, the message is
 * shown as a toast instead, as ServiceErrorDialog does.
 */
public class AlertHelper {

    public static void generalAlertDialog(Context ctx, String title, String message) {
        if (!hasActivity(ctx)) {
            Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            new AlertDialog.Builder(ctx)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } catch (Exception e) {
            Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean hasActivity(Context ctx) {
        while (ctx instanceof ContextWrapper) {
            if (ctx instanceof Activity) {
                return true;
            }
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        return false;
    }
}
