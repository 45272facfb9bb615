/*
 * Pairs a passenger schedule id with a driver schedule id, both given to the constructor; setters
 * let either be replaced and getters read them back.
 */
package ua.com.alrato.models;

public class SubscribeSchedules {

    /**
     * Either id may be null, since nothing here checks them.
     */
    private String passenger_schedule_id;
    private String driver_schedule_id;

    public SubscribeSchedules(String passenger_schedule_id, String driver_schedule_id) {
        this.passenger_schedule_id = passenger_schedule_id;
        this.driver_schedule_id = driver_schedule_id;
    }

    public String getPassenger_schedule_id() {
        return passenger_schedule_id;
    }

    public void setPassenger_schedule_id(String passenger_schedule_id) {
        this.passenger_schedule_id = passenger_schedule_id;
    }

    public String getDriver_schedule_id() {
        return driver_schedule_id;
    }

    public void setDriver_schedule_id(String driver_schedule_id) {
        this.driver_schedule_id = driver_schedule_id;
    }
}
