/*
 * Public-field holder for one address part: a long name, a short name and type strings.
 */
package ua.com.alrato.maps.models;

public class AddressComponent {
	public String long_name;
	public String short_name;
	public String[] types;
}
