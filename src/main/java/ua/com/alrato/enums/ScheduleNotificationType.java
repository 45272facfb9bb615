/*
 * Two plain constants, DRIVER and PASSENGER, with no stored value.
 */
package ua.com.alrato.enums;

public enum ScheduleNotificationType {
    DRIVER,
    PASSENGER
}
