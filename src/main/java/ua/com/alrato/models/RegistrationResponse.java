/*
 * Reads a registration reply whose result holds one _id, returned by getId.
 */
package ua.com.alrato.models;

public class RegistrationResponse {
    private Result result;

    public Result getResult() {
        return result;
    }

    public class Result {
        private String _id;

        public String getId() {
            return _id;
        }
    }
}
