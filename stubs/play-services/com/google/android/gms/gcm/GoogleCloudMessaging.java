/*
 * Stand-in for Google Play services, the phone's own host app, which is absent here: only the
 * members this app calls, doing the plain work that lets its code run.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /** The registration id is made from the app's package and the sender ids it registers with. */
    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) {
            throw new IOException("no sender id");
        }
        String source = context.getPackageName() + "/" + Arrays.toString(senderIds);
        return UUID.nameUUIDFromBytes(source.getBytes("UTF-8")).toString();
    }
}
