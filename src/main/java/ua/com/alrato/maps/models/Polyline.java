/*
 * Holds a route line as a single points string.
 */
package ua.com.alrato.maps.models;

public class Polyline {
	public String points;
}
