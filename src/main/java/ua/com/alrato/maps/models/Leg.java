package ua.com.alrato.maps.models;

/**
 * One leg of a route, between two of the given points.
 */
public class Leg {
	public DDValue distance;
	public DDValue duration;
	public Location end_location;
	public Location start_location;
	public Step[] steps;
}
