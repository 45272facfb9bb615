/*
 * Holds a location, its location type and a viewport; toString prints only the location.
 */
package ua.com.alrato.maps.models;

public class Geometry{
	  public Location location;
	  public String location_type;
	  public Bounds viewport;
	  @Override
	public String toString() {
		return "Geometry{location="+location+"}";
	}
	}
