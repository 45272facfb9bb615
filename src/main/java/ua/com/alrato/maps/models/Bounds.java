/*
 * Holds a box given by its northeast and southwest corner locations.
 */
package ua.com.alrato.maps.models;

public class Bounds {
	  public Location northeast;
	  public Location southwest;
	}
