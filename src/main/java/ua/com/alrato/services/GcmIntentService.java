/*
 * Turns incoming push extras into a schedule notification. The extras feed either a driver or a
 * passenger record, which is stored and then announced by a system notification that opens
 * HomeActivity. onHandleIntent runs on the IntentService worker thread and ignores intents without
 * extras. For any other intent it sets the launch-found-route preference, then branches on the
 * action extra. A driver record keeps parsed pickup and destination coordinates and goes to the
 * schedules manager with an active flag. A passenger record needs both times, is serialized with
 * Gson into preferences, and is marked as the last notification.
 */
package ua.com.alrato.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import ua.com.bebeep.R;
import ua.com.alrato.activity.HomeActivity;
import ua.com.alrato.datamanagement.BibiManager;
import ua.com.alrato.enums.ScheduleAction;
import ua.com.alrato.enums.ScheduleNotificationType;
import ua.com.alrato.models.ScheduleNotification;
import ua.com.alrato.utils.BiBiPreferencesHelper;
import ua.com.alrato.utils.LocationUtil;
import ua.com.alrato.utils.NotificationUtils;

/**
 * Handles incoming schedule push messages for drivers and passengers.
 */
public class GcmIntentService extends IntentService {

    /**
     * All extras are read with getString, so the sender must send coordinates and times as
     * strings.
     */
    public static final String EXTRA_DESTINATION_LAT = "destination_lat";
    public static final String EXTRA_DESTINATION_LNG = "destination_lng";

    public static final String EXTRA_PICKUP_LAT = "pickup_lat";
    public static final String EXTRA_PICKUP_LNG = "pickup_lng";

    public static final String EXTRA_ROUTE_START_TIME = "route_start_time";
    public static final String EXTRA_ARRIVAL_TIME = "arrival_time";
    public static final String EXTRA_POLYLINE = "polyline";

    public static final String EXTRA_DAYS = "days";

    public static final String EXTRA_PASSENGER_SCHEDULE_ID = "passenger_schedule_id";
    public static final String EXTRA_DRIVER_SCHEDULE_ID = "driver_schedule_id";
    public static final String EXTRA_SCHEDULE_ID = "schedule_id";

    /**
     * Only the passenger branch uses this to turn the record into JSON for preferences.
     */
    private Gson gson = new Gson();

    public GcmIntentService() {
        // The name becomes the name of the worker thread.
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null && !extras.isEmpty()) {
                // This flag is set before parsing, so it is set even when the passenger branch
                // later posts nothing.
                BiBiPreferencesHelper.setLaunchFoundRoute(true);
                parseNotificationIntent(extras);
            }
        }
    }

    private void parseNotificationIntent(Bundle extras) {
        Log.d("debug", "extras: " + extras);

        String action = extras.getString(ScheduleAction.ACTION.getName());
        // Only an exact match goes to the driver branch. Any other value, including a missing
        // action, is treated as a passenger message.
        if (ScheduleAction.DRIVER_NOTIFICATION.getName().equals(action)) {
            parseDriverNotification(extras);
        } else {
            parsePassengerNotification(extras);
        }

    }

    private void parseDriverNotification(Bundle extras) {
        String destinationLat = extras.getString(EXTRA_DESTINATION_LAT);
        String destinationLng = extras.getString(EXTRA_DESTINATION_LNG);

        String pickupLat = extras.getString(EXTRA_PICKUP_LAT);
        String pickupLng = extras.getString(EXTRA_PICKUP_LNG);

        String days = extras.getString(EXTRA_DAYS);

        String passengerScheduleId = extras.getString(EXTRA_PASSENGER_SCHEDULE_ID);
        String driverScheduleId = extras.getString(EXTRA_DRIVER_SCHEDULE_ID);

        // All four coordinate extras must be present and numeric. Otherwise Double.valueOf throws,
        // and no record is stored and no notification is sent.
        double pickupLatitude = Double.valueOf(pickupLat);
        double pickupLongitude = Double.valueOf(pickupLng);

        double destinationlatitude = Double.valueOf(destinationLat);
        double destinationlongitude = Double.valueOf(destinationLng);


        ScheduleNotification scheduleNotification = new ScheduleNotification();

        scheduleNotification.setType(ScheduleNotificationType.DRIVER);

        scheduleNotification.setDays(days);

        scheduleNotification.setPassengerId(passengerScheduleId);
        scheduleNotification.setDriverId(driverScheduleId);

        scheduleNotification.setPickupLatlng(LocationUtil.wrapLatLng(new LatLng(pickupLatitude, pickupLongitude)));
        scheduleNotification.setDestinationLatlng(LocationUtil.wrapLatLng(new LatLng(destinationlatitude, destinationlongitude)));

        // The active flag is set before the record is stored, and both are set before the user is
        // notified.
        BibiManager.getInstance(this).getSchedulesManager().setActiveDriverScheduleNotification(true);
        BibiManager.getInstance(this).getSchedulesManager().setLastDriverScheduleNotificationValue(scheduleNotification);

        Intent intent = new Intent(this, HomeActivity.class);
        // The notification's intent opens HomeActivity. The record itself is not put in the
        // intent, so it has to be read from the schedules manager.
        NotificationUtils.sendNotification(this, intent, getString(R.string.notification_driver_message));
    }

    private void parsePassengerNotification(Bundle extras) {
        String routeStartTime = extras.getString(EXTRA_ROUTE_START_TIME);
        String polylineValue = extras.getString(EXTRA_POLYLINE);

        String days = extras.getString(EXTRA_DAYS);
        String routeArrivalTime = extras.getString(EXTRA_ARRIVAL_TIME);

        String scheduleId = extras.getString(EXTRA_SCHEDULE_ID);

        String passengerScheduleId = extras.getString(EXTRA_PASSENGER_SCHEDULE_ID);
        String driverScheduleId = extras.getString(EXTRA_DRIVER_SCHEDULE_ID);

        // Without both times, nothing is stored and no notification is posted. The schedule and id
        // extras may still be null.
        if (routeStartTime != null && routeArrivalTime != null) {
            ScheduleNotification scheduleNotification = new ScheduleNotification();

            scheduleNotification.setType(ScheduleNotificationType.PASSENGER);
            scheduleNotification.setScheduleId(scheduleId);

            // Times must be integer strings; for example "480" becomes 480. A non-integer value
            // throws NumberFormatException.
            scheduleNotification.setStartTime(Integer.valueOf(routeStartTime));
            scheduleNotification.setArrivalTime(Integer.valueOf(routeArrivalTime));
            scheduleNotification.setPolyline(polylineValue);
            scheduleNotification.setDays(days);

            scheduleNotification.setPassengerId(passengerScheduleId);
            scheduleNotification.setDriverId(driverScheduleId);

            // The record is stored as a JSON string, because the preferences helper takes a String
            // value.
            String lastSchedule = gson.toJson(scheduleNotification);

            BiBiPreferencesHelper.setScheduleNotificationValue(lastSchedule);
            // The JSON and this flag are both written before the notification is posted.
            BiBiPreferencesHelper.setLastTimeNotification(true);

            Intent intent = new Intent(this, HomeActivity.class);

            NotificationUtils.sendNotification(this, intent, getString(R.string.notification_passenger_message));
        }
    }
}
