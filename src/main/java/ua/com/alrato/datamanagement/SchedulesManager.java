/*
 * Stores the driver's latest schedule push in the preferences as Gson JSON, next to a flag for
 * showing it at start. MainActivity reads the stored text back for the found-route screen; the
 * getter returns it exactly as saved.
 */
package ua.com.alrato.datamanagement;

import com.google.gson.Gson;

import ua.com.alrato.models.ScheduleNotification;
import ua.com.alrato.utils.BiBiPreferencesHelper;

/**
 * Keeps the driver's last schedule push until it is answered, in the preferences.
 */
public class SchedulesManager {

    private final Gson mGson = new Gson();

    public void setActiveDriverScheduleNotification(boolean active) {
        BiBiPreferencesHelper.setDriverShowScheduleOnStart(active);
    }

    public void setLastDriverScheduleNotificationValue(ScheduleNotification notification) {
        BiBiPreferencesHelper.setDriverScheduleNotificationValue(mGson.toJson(notification));
    }

    public String getLastDriverScheduleNotificationValue() {
        return BiBiPreferencesHelper.getDriverScheduleNotificationValue();
    }
}
