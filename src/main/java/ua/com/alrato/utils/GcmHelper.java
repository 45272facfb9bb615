/*
 * Obtains a Google Cloud Messaging registration id off the main thread and hands it to a listener.
 * A previously stored id is reused without contacting GCM; otherwise a new registration is made
 * and saved through BiBiPreferencesHelper.
 */
package ua.com.alrato.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GcmHelper {

    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    public interface OnGcmRegistrationListener {
        void onCompleted(String registrationId);
        void onFailed();
    }

    private String registrationId;
    private GoogleCloudMessaging gcm;
    private Context context;

    public GcmHelper(Context context) {
        this.context = context;
    }

    public void register(final OnGcmRegistrationListener listener) {
        // Runs on the shared thread pool, so it does not wait behind other serial AsyncTasks.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {

                // The stored id defaults to empty, so a non-empty value means an earlier
                // registration succeeded.
                if (!BiBiPreferencesHelper.getGcmRegistrationId().isEmpty()) {
                    registrationId = BiBiPreferencesHelper.getGcmRegistrationId();
                    return registrationId;
                }

                gcm = GoogleCloudMessaging.getInstance(context);

                try {
                    registrationId = gcm.register(SENDER_ID);
                    BiBiPreferencesHelper.setGcmRegistrationId(registrationId);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Null signals failure to onPostExecute, and nothing is stored.
                    return null;
                }

                return registrationId;
            }

            @Override
            protected void onPostExecute(String result) {

                if (result == null) {
                    listener.onFailed();
                    return;
                }

                listener.onCompleted(registrationId);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
