/*
 * Lists the four kinds of map marker: start, end, intermediate point and passenger.
 */
package ua.com.alrato.maps;

public enum MarkerTypes {
	START_POINT_MARKER,
	END_POINT_MARKER,
	INTERMEDIATE_POINT_MARKER,
	PASSENGER_MARKER
}
