/*
 * Holds one schedule push's type, schedule id, start and arrival times, days, polyline, passenger
 * and driver ids, and pickup and destination points. Every field is set one at a time through its
 * setter. Only the polyline, the two ids and the two points can be read back here; type, schedule
 * id, times and days have setters but no getters in this class.
 */
package ua.com.alrato.models;

import ua.com.alrato.enums.ScheduleNotificationType;

/**
 * A schedule push as kept on the device until the user answers it.
 */
public class ScheduleNotification {
    /**
     * Stays null until setType is called; nothing here sets a default.
     */
    private ScheduleNotificationType type;
    private String scheduleId;
    /**
     * Both times are plain ints; this class neither converts nor checks them, so any value passed
     * is stored as is.
     */
    private int startTime;
    private int arrivalTime;
    private String polyline;
    private String days;
    private String passengerId;
    private String driverId;
    /**
     * Points are held as strings, not numbers, so callers that need coordinates must parse them.
     */
    private String pickupLatlng;
    private String destinationLatlng;

    public void setType(ScheduleNotificationType type) {
        this.type = type;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public void setArrivalTime(int arrivalTime) {
        this.arrivalTime = arrivalTime;
    }

    public String getPolyline() {
        return polyline;
    }

    public void setPolyline(String polyline) {
        this.polyline = polyline;
    }

    public void setDays(String days) {
        this.days = days;
    }

    public String getPassengerId() {
        return passengerId;
    }

    public void setPassengerId(String passengerId) {
        this.passengerId = passengerId;
    }

    public String getDriverId() {
        return driverId;
    }

    public void setDriverId(String driverId) {
        this.driverId = driverId;
    }

    public String getPickupLatlng() {
        return pickupLatlng;
    }

    public void setPickupLatlng(String pickupLatlng) {
        this.pickupLatlng = pickupLatlng;
    }

    public String getDestinationLatlng() {
        return destinationLatlng;
    }

    public void setDestinationLatlng(String destinationLatlng) {
        this.destinationLatlng = destinationLatlng;
    }
}
