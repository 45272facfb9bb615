/*
 * Top-level geocoding reply, holding an array of results and a status string.
 */
package ua.com.alrato.maps.models;

public class GeocodingResponse {
	public GeocodingResult[] results;
	public String status;
}
