/*
 * Lists three customer roles, each holding a lowercase string that getValue returns.
 */
package ua.com.alrato.enums;

public enum CustomerState {
    PASSENGER("passenger"),
    DRIVER("driver"),
    VOLUNTEER("volunteer");

    private String value;

    CustomerState(String val) { this.value = val; }

    public String getValue() { return this.value; }

}
