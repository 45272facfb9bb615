/*
 * Generic reply envelope holding error strings and a raw JsonObject result; ERROR and RESULT equal
 * the field names Gson uses as keys.
 */
package ua.com.alrato.models;

import com.google.gson.JsonObject;

import java.util.List;

public class Result {
    public static final String ERROR = "error";
    public static final String RESULT = "result";
    private List<String> error;
    private JsonObject result;

    public Result(List<String> error) {
    }
    public List<String> getError() {
        return error;
    }
    public JsonObject getResult() {
        return result;
    }
}
