/*
 * Static wrapper around the app's default SharedPreferences, giving typed save and read methods
 * for sign-in data, tokens, settings and one-time UI flags. The preferences object is fetched once
 * when the class loads, so BibiApplication.getContext() must already return a context by the first
 * call. The older save methods write with commit and return whether the write succeeded, while the
 * later setters use apply and return nothing. Getters fall back to null, false, true, 15 or an
 * empty string when a key was never written.
 */
package ua.com.alrato.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ua.com.alrato.app.BibiApplication;

public class BiBiPreferencesHelper {
    /**
     * Preference keys; each getter and setter pair must use the same key, and renaming one leaves
     * data already stored under the old name unread.
     */
    public static final String CUSTOMER_ID = "customer_id";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String SOCIAL_NETWORK_ACCESS_TOKEN = "social_network_access_token";
    public static final String PHONE_NUMBER = "phone_number";
    public static final String REGISTRATION_TYPE = "registration_type";
    public static final String EMAIL = "email";
    public static final String PASSWORD = "password";
    public static final String RADIUS = "radius";
    public static final String ORDER_ID = "order_id";
    public static final String GCM_REGISTRATION_ID = "registration_id";
    public static final String TOOLTIP_SET1_SHOWN = "tooltips1Shown";
    public static final String TOOLTIP_SET2_SHOWN = "tooltips2Shown";
    public static final String TOOLTIP_SET3_SHOWN = "tooltips3Shown";
    public static final String SHOW_SCHEDULE_ON_START = "showScheduleOnStart";
    public static final String SCHEDULE_NOTIFICATION_VALUE = "scheduleNotificationValue";
    public static final String LAST_TIME_NOTIFICATION = "lastTimeNotification";
    public static final String LAUNCH_FOUND_ROUTE = "launchFoundRoute";
    public static final String DRIVER_SHOW_SCHEDULE_ON_START = "showDriverScheduleOnStart";
    public static final String DRIVER_SCHEDULE_NOTIFICATION_VALUE = "driverScheduleNotificationValue";
    public static final String SAVE_SIGN_IN = "save_sign_in";
    public static final String VOLUNTEER_CONFIRMED = "volunteerConfirmed";

    /**
     * Loaded once at class initialisation from the application context and shared by every method.
     */
    private static SharedPreferences sSharedPreferences = PreferenceManager
            .getDefaultSharedPreferences(BibiApplication.getContext());


    /**
     * commit writes synchronously and returns false if the write failed, so a caller waits for the
     * disk.
     */
    public static boolean saveCustomerId(String userId) {
        SharedPreferences.Editor editor = sSharedPreferences.edit();
        editor.putString(CUSTOMER_ID, userId);
        return editor.commit();
    }

    public static boolean saveAccessToken(String token) {
        SharedPreferences.Editor editor = sSharedPreferences.edit();
        editor.putString(ACCESS_TOKEN, token);
        return editor.commit();
    }

    public static boolean saveRegistrationType(String validType) {
        SharedPreferences.Editor editor = sSharedPreferences.edit();
        editor.putString(REGISTRATION_TYPE, validType);
        return editor.commit();
    }

    /**
     * Writes nothing unless all three values are non-null, so a partial set never replaces stored
     * credentials; each value is still committed separately.
     */
    public static void saveValidCustomerCredentials(String userId, String userAccessToken, String validType) {
        if (userId != null && userAccessToken != null && validType != null) {
            saveCustomerId(userId);
            saveAccessToken(userAccessToken);
            saveRegistrationType(validType);
        }
    }

    public static boolean saveSocialNetworkAccessToken(String token) {
        SharedPreferences.Editor editor = sSharedPreferences.edit();
        editor.putString(SOCIAL_NETWORK_ACCESS_TOKEN, token);
        return editor.commit();
    }

    /**
     * Read back by isSaveSignIn, which returns false until this is first saved.
     */
    public static boolean saveSignInState(boolean isSave) {
        SharedPreferences.Editor editor = sSharedPreferences.edit();
        editor.putBoolean(SAVE_SIGN_IN, isSave);
        return editor.commit();
    }

    public static boolean saveCustomerPhoneNumber(String phoneNumber) {
        SharedPreferences.Editor editor = sSharedPreferences.edit();
        editor.putString(PHONE_NUMBER, phoneNumber);
        return editor.commit();
    }

    /**
     * TokenService reads this back through getPassword to sign in again.
     */
    public static boolean saveCustomerPassword(String password) {
        SharedPreferences.Editor editor = sSharedPreferences.edit();
        editor.putString(PASSWORD, password);
        return editor.commit();
    }

    public static boolean saveCustomerEmail(String email) {
        SharedPreferences.Editor editor = sSharedPreferences.edit();
        editor.putString(EMAIL, email);
        return editor.commit();
    }

    public static boolean isSaveSignIn() {
        return sSharedPreferences.getBoolean(SAVE_SIGN_IN, false);
    }

    /**
     * Returns null when nothing was saved, as do the other string getters below that pass null as
     * the default.
     */
    public static String getCustomerId() {
        return sSharedPreferences.getString(CUSTOMER_ID, null);
    }

    public static String getAccessToken() {
        return sSharedPreferences.getString(ACCESS_TOKEN, null);
    }

    public static String getSocialNetworkAccessToken() {
        return sSharedPreferences.getString(SOCIAL_NETWORK_ACCESS_TOKEN, null);
    }

    /**
     * Reads PHONE_NUMBER, the key that saveCustomerPhoneNumber writes.
     */
    public static String getMobileNumber() {
        return sSharedPreferences.getString(PHONE_NUMBER, null);
    }

    public static String getPassword() {
        return sSharedPreferences.getString(PASSWORD, null);
    }

    public static String getEmail() {
        return sSharedPreferences.getString(EMAIL, null);
    }

    /**
     * TokenService switches on this value, so it must be non-null there.
     */
    public static String getRegistrationType() {
        return sSharedPreferences.getString(REGISTRATION_TYPE, null);
    }

    /** RadiusPreferenceDialog stores the chosen radius as text. */
    public static int getRadius(int defaultRadius) {
        // The default is turned into text and parsed back, e.g. 5 becomes "5" and then 5; stored
        // text that is not an integer throws NumberFormatException.
        return Integer.parseInt(sSharedPreferences.getString(RADIUS, String.valueOf(defaultRadius)));
    }

    /**
     * The order id methods use apply: the write is queued and its result not reported, but reads
     * see the new value at once.
     */
    @Deprecated
    public static String getOrderId() {
        return sSharedPreferences.getString(ORDER_ID, null);
    }

    @Deprecated
    public static void eraseOrderId() {
        // Removing the key makes getOrderId return null again.
        sSharedPreferences.edit().remove(ORDER_ID).apply();
    }

    @Deprecated
    public static void saveOrderId(String orderID) {
        sSharedPreferences.edit().putString(ORDER_ID, orderID).apply();
    }

    /**
     * Private keys, so only the accessors below touch these values.
     */
    private static final String AUTO_CONFIRM = "driverAutoConfirm";
    private static final String AUTO_CONFIRM_TIMEOUT = "driverAutoConfirmTimeout";

    public static void setAutoConfirm(boolean autoConfirm) {
        sSharedPreferences.edit().putBoolean(AUTO_CONFIRM, autoConfirm).apply();
    }

    public static boolean getAutoConfirm() {
        // Defaults to true, so auto-confirm is on until it is explicitly turned off.
        return sSharedPreferences.getBoolean(AUTO_CONFIRM, true);
    }

    public static void setAutoConfirmTimeout(int value) {
        sSharedPreferences.edit().putInt(AUTO_CONFIRM_TIMEOUT, value).apply();
    }

    public static int getAutoConfirmTimeout() {
        // Returns 15 until setAutoConfirmTimeout stores a value.
        return sSharedPreferences.getInt(AUTO_CONFIRM_TIMEOUT, 15);
    }

    public static void setGcmRegistrationId(String registrationId) {
        sSharedPreferences.edit().putString(GCM_REGISTRATION_ID, registrationId).apply();
    }

    public static String getGcmRegistrationId() {
        // Empty string, not null, when absent; GcmHelper treats an empty value as not yet
        // registered.
        return sSharedPreferences.getString(GCM_REGISTRATION_ID, "");
    }

    /**
     * Each tooltip setter only writes true, and no method here clears these flags.
     */
    public static void setTooltipSet1Shown() {
        sSharedPreferences.edit().putBoolean(TOOLTIP_SET1_SHOWN, true).apply();
    }

    public static void setTooltipSet2Shown() {
        sSharedPreferences.edit().putBoolean(TOOLTIP_SET2_SHOWN, true).apply();
    }

    public static void setTooltipSet3Shown() {
        sSharedPreferences.edit().putBoolean(TOOLTIP_SET3_SHOWN, true).apply();
    }

    public static boolean isTooltipSet1Shown() {
        return sSharedPreferences.getBoolean(TOOLTIP_SET1_SHOWN, false);
    }

    public static boolean isTooltipSet2Shown() {
        return sSharedPreferences.getBoolean(TOOLTIP_SET2_SHOWN, false);
    }

    public static boolean isTooltipSet3Shown() {
        return sSharedPreferences.getBoolean(TOOLTIP_SET3_SHOWN, false);
    }

    public static boolean isFirstStartSchedule() {
        // Defaults to true, unlike the driver flag below, which defaults to false.
        return sSharedPreferences.getBoolean(SHOW_SCHEDULE_ON_START, true);
    }

    public static void putFirstStartSchedule(boolean start) {
        sSharedPreferences.edit().putBoolean(SHOW_SCHEDULE_ON_START, start).apply();
    }

    public static void setScheduleNotificationValue(String scheduleNotificationValue) {
        sSharedPreferences.edit().putString(SCHEDULE_NOTIFICATION_VALUE, scheduleNotificationValue).apply();
    }

    public static String getScheduleNotificationValue() {
        // Empty string when unset, like the driver value.
        return sSharedPreferences.getString(SCHEDULE_NOTIFICATION_VALUE, "");
    }

    public static void setLastTimeNotification(boolean notification) {
        sSharedPreferences.edit().putBoolean(LAST_TIME_NOTIFICATION, notification).apply();
    }

    public static boolean getLastTimeNotification() {
        return sSharedPreferences.getBoolean(LAST_TIME_NOTIFICATION, false);
    }

    public static void setLaunchFoundRoute(boolean launch) {
        sSharedPreferences.edit().putBoolean(LAUNCH_FOUND_ROUTE, launch).apply();
    }

    public static boolean getLaunchFoundRoute() {
        return sSharedPreferences.getBoolean(LAUNCH_FOUND_ROUTE, false);
    }

    public static void setDriverShowScheduleOnStart(boolean show) {
        sSharedPreferences.edit().putBoolean(DRIVER_SHOW_SCHEDULE_ON_START, show).apply();
    }

    public static boolean isDriverShowScheduleOnStart() {
        return sSharedPreferences.getBoolean(DRIVER_SHOW_SCHEDULE_ON_START, false);
    }

    public static void setDriverScheduleNotificationValue(String value) {
        sSharedPreferences.edit().putString(DRIVER_SCHEDULE_NOTIFICATION_VALUE, value).apply();
    }

    public static String getDriverScheduleNotificationValue() {
        return sSharedPreferences.getString(DRIVER_SCHEDULE_NOTIFICATION_VALUE, "");
    }

    public static boolean isVolunteerConfirmed() {
        // False until setVolunteerConfirmed(true) is called.
        return sSharedPreferences.getBoolean(VOLUNTEER_CONFIRMED, false);
    }

    public static void setVolunteerConfirmed(boolean confirmed) {
        sSharedPreferences.edit().putBoolean(VOLUNTEER_CONFIRMED, confirmed).apply();
    }
}
