package ua.com.alrato.maps.models;

/**
 * One route with its bounds, legs, overview polyline and any warnings.
 */
public class Routes{

	  public Bounds bounds;
	  public String copyrights;
	  public Leg[] legs;
	  public Polyline overview_polyline;
	  public String summary;
	  public String[] warnings;
	  public String[] waypoint_order;
	}
