/*
 * Names three schedule actions, each holding a string that getName returns; the string need not
 * match the constant's name.
 */
package ua.com.alrato.enums;

public enum ScheduleAction {
    ACTION("action"),
    DRIVER_NOTIFICATION("subscribed_passenger"),
    PASSENGER_NOTIFICATION("route_found");

    private String name;

    ScheduleAction(String action) {
        this.name = action;
    }

    public String getName() {
        return name;
    }
}
