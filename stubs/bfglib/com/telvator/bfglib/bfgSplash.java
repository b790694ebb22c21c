/*
 * Replacement for the publisher's SDK: the newsletter sign-up, a plain dialog with an e-mail field.
 * The mailing-list server is not rebuilt: a non-empty address marks the newsletter sent.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

public class bfgSplash {
    private static boolean newsletterSent;

    public static void displayNewsletter(Activity activity) {
        final EditText address = new EditText(activity);
        address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        address.setHint("E-mail address");
        new AlertDialog.Builder(activity)
                .setMessage("Sign up for our newsletter")
                .setView(address)
                .setPositiveButton("Sign up", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = address.getText().toString().trim();
                        if (!text.isEmpty()) {
                            Log.d("bfgSplash", "Newsletter sign-up: " + text);
                            newsletterSent = true;
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    public static boolean getNewsletterSent() {
        return newsletterSent;
    }
}
