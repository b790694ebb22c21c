/*
 * Replacement for the publisher's SDK: the rating prompt, a plain dialog (rate / later / no thanks)
 * on the game's activity. The store page that rating opens is not rebuilt: the answer is recorded
 * in bfgSettings and logged.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

public class bfgRating {
    public static void mainMenuRateApp() {
        show(bfgManager.getActivity());
    }

    public static void immediateTrigger(Activity activity) {
        show(activity);
    }

    private static void show(Activity activity) {
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Log.d("bfgRating", "Rated");
                    bfgSettings.set("kbfgRatingRatedCurrentVersion", true);
                } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                    bfgSettings.set("kbfgRatingReminderRequestDate", System.currentTimeMillis());
                } else {
                    bfgSettings.set("kbfgRatingDeclinedToRate", true);
                }
            }
        };
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage("Enjoying the game? Please rate it.")
                .setPositiveButton("Rate", answer)
                .setNeutralButton("Later", answer)
                .setNegativeButton("No thanks", answer)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        bfgManager.post("BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED", null);
                    }
                })
                .show();
        bfgManager.post("BFGRATING_NOTIFICATION_RATING_ALERT_OPENED", dialog);
    }
}
