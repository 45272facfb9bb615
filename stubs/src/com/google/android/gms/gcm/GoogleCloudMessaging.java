// Stand-in for Google Play services' push client (com.google.android.gms.gcm.GoogleCloudMessaging).
// The push service is a host the machine lacks: register hands out a new random registration id,
// which the app keeps.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
