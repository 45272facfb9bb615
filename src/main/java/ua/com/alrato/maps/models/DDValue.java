/*
 * Pairs a display text with an integer value; Step uses it for distance and duration.
 */
package ua.com.alrato.maps.models;

public class DDValue {
	public String text;
	public int value;
}
