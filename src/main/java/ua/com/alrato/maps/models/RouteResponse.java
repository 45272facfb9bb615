/*
 * Top-level route reply, holding an array of routes and a status string.
 */
package ua.com.alrato.maps.models;

public class RouteResponse{
	  public Routes[] routes;
	  public String status;
	}
