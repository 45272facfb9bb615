/*
 * Reads one stored schedule from JSON: its _id, creation date, pickup and destination as
 * coordinate arrays, mode as an int, days as a string array, start and end times, and the
 * iterative flag. Gson fills the fields by reflection, and the class offers only getters.
 */
package ua.com.alrato.models;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class Schedule {

    @SerializedName("_id")
    private String scheduleId;
    @SerializedName("created_date")
    private String createdDate;
    private double[] destination;
    private double[] pickup;
    private int mode;
    private String[] days;
    @SerializedName("start_time")
    private int startTime;
    @SerializedName("end_time")
    private int endTime;
    private boolean iterative;

    public String getScheduleId() {
        return scheduleId;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    /**
     * Returns the array itself, not a copy, as getDestination and getPickup also do, so edits made
     * by the caller change this object.
     */
    public String[] getDays() {
        return days;
    }

    public double[] getDestination() {
        return destination;
    }

    public double[] getPickup() {
        return pickup;
    }

    public int getMode() {
        return mode;
    }


    public int getStartTime() {
        return startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public boolean isIterative() {
        return iterative;
    }

    /**
     * Arrays.toString prints the array contents rather than their identities.
     */
    @Override
    public String toString() {
        return "Schedule {" +
                "scheduleId='" + scheduleId + '\'' +
                ", createdDate='" + createdDate + '\'' +
                ", days=" + Arrays.toString(days) +
                ", destination=" + Arrays.toString(destination) +
                ", pickup=" + Arrays.toString(pickup) +
                ", mode=" + mode +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", iterative=" + iterative +
                '}';
    }
}
