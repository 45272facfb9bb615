/*
 * Converts a LatLng to and from "lat,lng" text, e.g. "49.8,24.0".
 */
package ua.com.alrato.utils;

import com.google.android.gms.maps.model.LatLng;

public class LocationUtil {

    public static String wrapLatLng(LatLng latLng) {
        return latLng.latitude + "," + latLng.longitude;
    }

    public static LatLng unwrapLatLng(String wrappedLatlng) {
        String[] values = wrappedLatlng.split(",");

        // Text without a comma, including an empty string, is refused here; parts after the second
        // are ignored, and non-numeric parts throw NumberFormatException.
        if(values.length == 1) {
            throw new IllegalArgumentException("lat and lng values should be separated by comma");
        }

        double lat = Double.valueOf(values[0]);
        double lng = Double.valueOf(values[1]);

        return new LatLng(lat, lng);
    }
}
