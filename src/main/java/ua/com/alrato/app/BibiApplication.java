/*
 * Keeps the application context in a static field, set in onCreate, so that code without a context
 * of its own can reach resources and system services. It also offers static checks for a network
 * connection and for GPS that explain the problem to the user in a dialog.
 */
package ua.com.alrato.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import ua.com.bebeep.R;

public class BibiApplication extends Application {

    /**
     * Null until onCreate has run; isNetworkConnected and checkConnection rely on it.
     */
    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Tells the user when there is no connection; returns whether there is one.
     */
    public static boolean checkConnection(Activity activity) {
        if (isNetworkConnected()) {
            return true;
        }
        // The dialog is built on the activity, since a dialog needs an activity window to show.
        new AlertDialog.Builder(activity)
                .setMessage(R.string.internet_connection_dialog_message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        return false;
    }

    /**
     * Offers the location settings when GPS is off.
     */
    public static void checkGPS(final Activity activity) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider counts; with GPS off, the dialog shows even when network location
        // is on.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(R.string.gps_disabled_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK opens the system location settings; Cancel just closes the dialog.
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
