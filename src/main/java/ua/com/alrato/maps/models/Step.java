/*
 * One route step: distance, duration, start and end locations, instruction text, polyline and
 * travel mode.
 */
package ua.com.alrato.maps.models;

public class Step {
	public DDValue distance;
	public DDValue duration;
	public Location end_location;
	public String html_instructions;
	public Polyline polyline;
	public Location start_location;
	public String travel_mode;
}
