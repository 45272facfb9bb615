/*
 * Maps each server call to an HTTP method and a path under bibi_server_url. Writes carry a JSON
 * body; validation, token and route search use query parameters. send builds the URL and reads the
 * access token on the caller's thread, then does the exchange on AsyncTask's shared pool. deliver
 * hands the outcome to the main thread, where a 2xx status goes to bibiResponse and anything else,
 * including a failed connection, goes to bibiResponseFailure. GoogleMapHelper also uses the static
 * read to drain a reply stream.
 */
package ua.com.alrato.datamanagement;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ua.com.bebeep.R;
import ua.com.alrato.app.BibiApplication;
import ua.com.alrato.utils.BiBiPreferencesHelper;

/**
 * HTTP client of the BiBi server. Each call runs off the main thread; its reply comes back to the
 * callback on the main thread, tagged with the code the caller passed as first argument.
 */
public class BibiRequest {

    private static final String LOG_TAG = BibiRequest.class.getSimpleName();
    private static final String HEADER_TOKEN = "X-Access-Token";
    /**
     * Milliseconds, applied separately to connecting and to each read.
     */
    private static final int TIMEOUT = 15000;

    /**
     * who is the code the caller passed, so one callback can tell its calls apart. On failure,
     * responseCode is the HTTP status, or 0 when no status came, and responseMsg is the error body
     * or the exception's message.
     */
    public interface RequestCallback {
        void bibiResponse(int who, String responseMsg);

        void bibiResponseFailure(int who, int responseCode, String responseMsg);
    }

    private final RequestCallback mCallback;
    /**
     * Bound to the main looper, so callbacks run on the main thread whatever thread built this
     * client.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public BibiRequest(RequestCallback callback) {
        mCallback = callback;
    }

    /**
     * Paths are appended to the server URL as they are, with no separator added; params is JSON
     * text sent as the body.
     */
    public void postCustomer(int who, String params) {
        send(who, "POST", "customers", params);
    }

    public void getCustomer(int who, String customerId) {
        send(who, "GET", "customers/" + customerId, null);
    }

    public void putCustomer(int who, String customerId, String params) {
        send(who, "PUT", "customers/" + customerId, params);
    }

    public void putCustomerState(int who, String customerId, String params) {
        send(who, "PUT", "customers/" + customerId + "/state", params);
    }

    public void putCustomerCar(int who, String customerId, String params) {
        send(who, "PUT", "customers/" + customerId + "/car", params);
    }

    public void postCustomerFavLocation(int who, String customerId, String params) {
        send(who, "POST", "customers/" + customerId + "/favorite_locations", params);
    }

    public void postCustomerFavRoutes(int who, String customerId, String params) {
        send(who, "POST", "customers/" + customerId + "/favorite_routes", params);
    }

    public void deleteFavoriteRoute(int who, String routeId) {
        send(who, "DELETE", "favorite_routes/" + routeId, null);
    }

    public void putCustomerPosition(int who, String customerId, String params) {
        send(who, "PUT", "customers/" + customerId + "/position", params);
    }

    public void getCustomerPosition(int who, String customerId) {
        send(who, "GET", "customers/" + customerId + "/position", null);
    }

    public void putPushRegistration(int who, String customerId, String params) {
        send(who, "PUT", "customers/" + customerId + "/push_registration", params);
    }

    public void getOrders(int who, String customerId) {
        send(who, "GET", "customers/" + customerId + "/orders", null);
    }

    /**
     * Uri.Builder percent-encodes each value, so for example a leading + in the mobile goes out as
     * %2B. The relative path and query are then appended to the server URL.
     */
    public void getValidationMobile(int who, String pin, String mobile, String password) {
        send(who, "GET", Uri.parse("validation/mobile").buildUpon()
                .appendQueryParameter("pin", pin)
                .appendQueryParameter("mobile", mobile)
                .appendQueryParameter("password", password).build().toString(), null);
    }

    public void getValidationPassword(int who, String mobile, String password) {
        send(who, "GET", Uri.parse("validation/password").buildUpon()
                .appendQueryParameter("mobile", mobile)
                .appendQueryParameter("password", password).build().toString(), null);
    }

    public void getValidationSocial(int who, String socialToken, String id) {
        send(who, "GET", Uri.parse("validation/social").buildUpon()
                .appendQueryParameter("token", socialToken)
                .appendQueryParameter("id", id).build().toString(), null);
    }

    public void getValidToken(int who, String token) {
        send(who, "GET", Uri.parse("token").buildUpon()
                .appendQueryParameter("token", token).build().toString(), null);
    }

    public void postRoutes(int who, String params) {
        send(who, "POST", "routes", params);
    }

    public void getRoute(int who, String routeId) {
        send(who, "GET", "routes/" + routeId, null);
    }

    /**
     * Numbers go through String.valueOf, so a latitude of 50.45 becomes 50.45 and luggage becomes
     * true or false. radius is sent as the caller gives it.
     */
    public void getRoutes(int who, String customerId, double pickupLat, double pickupLng, int radius,
                          boolean luggage, double destinationLat, double destinationLng) {
        send(who, "GET", Uri.parse("routes").buildUpon()
                .appendQueryParameter("customer_id", customerId)
                .appendQueryParameter("pickup_lat", String.valueOf(pickupLat))
                .appendQueryParameter("pickup_lng", String.valueOf(pickupLng))
                .appendQueryParameter("radius", String.valueOf(radius))
                .appendQueryParameter("luggage", String.valueOf(luggage))
                .appendQueryParameter("destination_lat", String.valueOf(destinationLat))
                .appendQueryParameter("destination_lng", String.valueOf(destinationLng))
                .build().toString(), null);
    }

    public void putRouteState(int who, String routeId, String params) {
        send(who, "PUT", "routes/" + routeId + "/state", params);
    }

    public void getRoutePassengers(int who, String routeId) {
        send(who, "GET", "routes/" + routeId + "/passengers", null);
    }

    public void postOrder(int who, String params) {
        send(who, "POST", "orders", params);
    }

    public void getOrder(int who, String orderId) {
        send(who, "GET", "orders/" + orderId, null);
    }

    public void getOrderState(int who, String orderId) {
        send(who, "GET", "orders/" + orderId + "/state", null);
    }

    public void putOrderState(int who, String orderId, String params) {
        send(who, "PUT", "orders/" + orderId + "/state", params);
    }

    public void putGetToCar(int who, String orderId, String params) {
        send(who, "PUT", "orders/" + orderId + "/get_to_car", params);
    }

    public void postSchedule(int who, String params) {
        send(who, "POST", "schedules", params);
    }

    public void postSubscribeSchedule(int who, String params) {
        send(who, "POST", "schedules/subscribe", params);
    }

    public void postSendPinCode(int who, String params) {
        send(who, "POST", "pin_code", params);
    }

    public void postForgotPassowrd(int who, String params) {
        send(who, "POST", "forgot_password", params);
    }

    public void postFeedback(int who, String params) {
        send(who, "POST", "feedback", params);
    }

    private void send(final int who, final String method, final String path, final String body) {
        // The URL and token are read here on the caller's thread, so a token stored after this
        // call does not affect it.
        final String url = BibiApplication.getContext().getString(R.string.bibi_server_url) + path;
        final String token = BiBiPreferencesHelper.getAccessToken();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Stays 0 when no status was read, which deliver reports as a failure with code 0.
                int code = 0;
                String reply = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT);
                    connection.setReadTimeout(TIMEOUT);
                    connection.setRequestMethod(method);
                    // With no stored token, the call goes out without the header.
                    if (token != null) {
                        connection.setRequestProperty(HEADER_TOKEN, token);
                    }
                    // Only calls with a body write one; the GET and DELETE calls here pass null.
                    if (body != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        OutputStream out = connection.getOutputStream();
                        // UTF-8 bytes, matching the charset named in Content-Type.
                        out.write(body.getBytes("UTF-8"));
                        out.close();
                    }
                    code = connection.getResponseCode();
                    // For a status of 400 or more, getInputStream throws, so the body is read from
                    // the error stream. That stream can be null, which read turns into empty text.
                    reply = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
                    connection.disconnect();
                } catch (IOException e) {
                    Log.e(LOG_TAG, method + " " + url + " failed", e);
                    // The exception's message stands in for the reply text and can be null.
                    reply = e.getMessage();
                }
                // A reply of any status and an IOException both end here, with one delivery.
                deliver(who, code, reply);
            }
        });
    }

    private void deliver(final int who, final int code, final String reply) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only 200 to 299 count as success. A 201 after a POST succeeds, while a 304, a
                // 404 or a 0 goes to the failure callback.
                if (code >= 200 && code < 300) {
                    mCallback.bibiResponse(who, reply);
                } else {
                    mCallback.bibiResponseFailure(who, code, reply);
                }
            }
        });
    }

    /** The whole body of a reply, as UTF-8 text; an absent body reads as empty. */
    public static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Bytes are collected first and decoded once at the end, so a multi-byte character split
        // across two reads stays whole.
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
