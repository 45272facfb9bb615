/*
 * Wraps a push registration id as a request body under the key registration_id; the id is fixed at
 * construction.
 */
package ua.com.alrato.models;

import com.google.gson.annotations.SerializedName;

public class PushRegistrationRequest {
    @SerializedName("registration_id")
    private String registrationId;

    public PushRegistrationRequest(String registrationId) {
        this.registrationId = registrationId;
    }
}
