/*
 * One geocoding result: address parts, formatted address, geometry and type strings.
 */
package ua.com.alrato.maps.models;

public class GeocodingResult {
	public AddressComponent[] address_components;
	public String formatted_address;
	public Geometry geometry;
	public String[] types;
}
