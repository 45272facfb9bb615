/*
 * Read-only holder for a token reply: customer id, registration type, token and an int duration.
 * The field names match the snake_case keys directly, without @SerializedName, and camelCase
 * getters expose them.
 */
package ua.com.alrato.models;

public class GetTokenResponse {
    private String customer_id;
    private String registration_type;
    private String token;
    /**
     * A missing duration reads as 0, because the field is a primitive int.
     */
    private int duration;

    public String getCustomerId() {
        return customer_id;
    }

    public String getRegistrationType() {
        return registration_type;
    }

    public String getToken() {
        return token;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Prints all four fields, quoting the three strings, so a null one appears as 'null'.
     */
    @Override
    public String toString() {
        return "GetTokenResponse{" +
                "customer_id='" + customer_id + '\'' +
                ", registration_type='" + registration_type + '\'' +
                ", token='" + token + '\'' +
                ", duration=" + duration +
                '}';
    }
}
