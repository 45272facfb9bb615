package ua.com.alrato.maps.models;

/**
 * One place of a nearby search reply.
 */
public class NearbyResult {
	private Geometry geometry;
	private String name;

	public Geometry getGeometry() {
		return geometry;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return "NearbyResult{name='" + name + "', geometry=" + geometry + "}";
	}
}
