package ua.com.alrato.models;

import java.util.List;

/**
 * Envelope whose result is a plain message.
 */
public class DefaultResponse {
    private List<String> error;
    private String result;

    public List<String> getError() {
        return error;
    }

    public String getResult() {
        return result;
    }
}
