/*
 * Keeps the stored access token valid by asking the server to validate it every nine minutes and
 * saving the token and registration type it returns. onStartCommand queues a TokenValidator, and
 * each successful reply schedules the next one. The chain therefore continues only while replies
 * succeed or failures reschedule it. A 401 on validation falls back to signing in again with the
 * credentials stored in BiBiPreferencesHelper, chosen by registration type.
 */
package ua.com.alrato.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.Gson;

import ua.com.alrato.datamanagement.BibiRequest;
import ua.com.alrato.models.GetTokenResponse;
import ua.com.alrato.utils.BiBiPreferencesHelper;

public class TokenService extends Service {

    private final static String LOG_TAG = TokenService.class.getCanonicalName();
    /**
     * Request codes handed to BibiRequest and returned as who; the success path treats both the
     * same way.
     */
    private static final int REQUEST_GET_TOKEN = 1;
    private static final int REQUEST_SIGN_IN_AGAIN = 2;
    /**
     * 9 * 60 * 1000 = 540000 ms, so validations are nine minutes apart.
     */
    public static final int REFRESH_TIME = 9 * 60 * 1000;

    private Handler mHandler;
    private BibiRequest mBibiRequest;
    private Gson mGson;

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler();
        mBibiRequest = new BibiRequest(new BibiRequestCallback());
        mGson = new Gson();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mHandler.post(new TokenValidator());
        // After killing the service, the system recreates it and calls onStartCommand again, which
        // restarts the chain.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops queued validators and sign-in runnables; nulling the fields also makes late
        // callbacks skip rescheduling.
        mHandler.removeCallbacksAndMessages(null);
        mBibiRequest = null;
        mHandler = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private class TokenValidator implements Runnable {
        @Override
        public void run() {
            if (mBibiRequest != null) {
                String token = BiBiPreferencesHelper.getAccessToken();
                mBibiRequest.getValidToken(REQUEST_GET_TOKEN, token);
            }
        }
    }

    private class BibiRequestCallback implements BibiRequest.RequestCallback {
        @Override
        public void bibiResponse(int who, String responseMsg) {
            Log.e(LOG_TAG, "Response received for request " + who);
            switch (who) {
                case REQUEST_GET_TOKEN:
                case REQUEST_SIGN_IN_AGAIN:
                    // A sign-in reply is parsed the same way as a validation reply, so both store
                    // the new token and registration type and restart the nine-minute schedule.
                    GetTokenResponse tokenResponse = mGson.fromJson(responseMsg, GetTokenResponse.class);
                    BiBiPreferencesHelper.saveAccessToken(tokenResponse.getToken());
                    BiBiPreferencesHelper.saveRegistrationType(tokenResponse.getRegistrationType());
                    if (mHandler != null) {
                        mHandler.postDelayed(new TokenValidator(), REFRESH_TIME);
                    }
                    Log.e(LOG_TAG, tokenResponse.toString());
                    break;
            }
        }

        @Override
        public void bibiResponseFailure(int who, int responseCode, String responseMsg) {
            Log.e(LOG_TAG, "ERROR: " + responseMsg + " response code " + responseCode);
            // Nothing follows once the service is destroyed. A refused token signs in again, a
            // refused sign-in is not repeated, and any other failure tries again at the next refresh.
            if (mHandler == null) {
                return;
            }
            switch (responseCode) {
                case 401:
                    if (who == REQUEST_GET_TOKEN) {
                        // The sign-in reply comes back as REQUEST_SIGN_IN_AGAIN, and its success
                        // path restarts the schedule.
                        getTokenByRegistrationType();
                    }
                    break;
                default:
                    mHandler.postDelayed(new TokenValidator(), REFRESH_TIME);
                    break;
            }
        }
    }

    /**
     * Posts a sign-in request with the stored credentials that match the saved registration type:
     * email and social token for "social", phone number and password for "mobile_number". Any
     * other type posts nothing, which ends the refresh chain, and a null type makes the string
     * switch throw NullPointerException.
     */
    private void getTokenByRegistrationType() {
        final String registrationType = BiBiPreferencesHelper.getRegistrationType();
        switch (registrationType) {
            case "social":
                // Credentials are read when the 401 arrives and captured by the posted runnable.
                final String email = BiBiPreferencesHelper.getEmail();
                final String socialAccessToken = BiBiPreferencesHelper.getSocialNetworkAccessToken();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mBibiRequest.getValidationSocial(REQUEST_SIGN_IN_AGAIN, socialAccessToken, email);
                    }
                });
                break;
            case "mobile_number":
                final String mobile = BiBiPreferencesHelper.getMobileNumber();
                final String password = BiBiPreferencesHelper.getPassword();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mBibiRequest.getValidationPassword(REQUEST_SIGN_IN_AGAIN, mobile, password);
                    }
                });
                break;
        }
    }
}
