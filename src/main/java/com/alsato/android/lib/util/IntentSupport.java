/*
 * Static factories that return ready-to-start intents for mail and phone; nothing is started here,
 * because the caller passes the result to startActivity.
 */
package com.alsato.android.lib.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Builders for intents that hand the user over to another app.
 */
public class IntentSupport {

    /**
     * An email to the address with the subject and, when not null, the body. When no mail app is
     * installed the intent is wrapped in a chooser, which says so instead of failing to start.
     */
    public static Intent newEmailIntent(Context ctx, String address, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
        // The mailto URI already names the recipient; the address also goes into EXTRA_EMAIL as a
        // one-element array, the form that extra takes.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (body != null) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        if (intent.resolveActivity(ctx.getPackageManager()) == null) {
            return Intent.createChooser(intent, subject);
        }
        return intent;
    }

    /** Opens the dialler with the number filled in (nothing is dialled without the user). */
    public static Intent newDialNumberIntent(String number) {
        // Uri.fromParts encodes the number, so characters such as # stay part of it instead of
        // starting a fragment.
        return new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
    }
}
