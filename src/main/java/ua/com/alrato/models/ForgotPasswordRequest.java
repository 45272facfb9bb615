/*
 * Bundles a username, a pin code and a new password into one object whose JSON keys are username,
 * pin_code and new_password. It has no getters, so the values are only read through field mapping.
 */
package ua.com.alrato.models;

import com.google.gson.annotations.SerializedName;

public class ForgotPasswordRequest {
    private String username;

    @SerializedName("pin_code")
    private int pinCode;

    @SerializedName("new_password")
    private String newPassword;

    public ForgotPasswordRequest(String username, int code, String password) {
        this.username = username;
        this.pinCode = code;
        this.newPassword = password;
    }
}
