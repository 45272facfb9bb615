package ua.com.alrato.maps.models;

/**
 * A point of Google's web services replies, in degrees.
 */
public class Location {
	public double lat;
	public double lng;

	@Override
	public String toString() {
		return "Location{lat=" + lat + ", lng=" + lng + "}";
	}
}
