/*
 * Read-only holder for a nearby-search reply. It carries attribution strings, a list of results
 * and a status, exposes them through getters and prints them all in toString.
 */
package ua.com.alrato.maps.models;

import java.util.Arrays;
import java.util.List;

public class NearbySearchResponse {

	/**
	 * html_attributions : []
	 */

	private String[] html_attributions;
	/**
	 * Places found near the requested location.
	 */

	private List<NearbyResult> results;
	private String status;

	public String[] getHtml_attributions() {
		return html_attributions;
	}

	public List<NearbyResult> getResults() {
		return results;
	}

	public String getStatus() {
		return status;
	}

	@Override
	public String toString() {
		// Arrays.toString makes the attribution array print its elements instead of an identity
		// hash, while the results list prints through its own toString.
		return "NearbySearchResponse{" +
				"html_attributions=" + Arrays.toString(html_attributions) +
				", results=" + results +
				", status='" + status + '\'' +
				'}';
	}
}
