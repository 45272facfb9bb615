/*
 * Request body carrying a mobile phone number, set once in the constructor.
 */
package ua.com.alrato.models;

public class SendPinPhoneNumberRequest {
    private String mobile;

    public SendPinPhoneNumberRequest(String mobile) {
        this.mobile = mobile;
    }
}
