package ua.com.alrato.maps.models;

/**
 * One place autocomplete prediction: its text and the reference that asks for its details.
 */
public class Prediction {
	private String description;
	private String reference;

	public String getDescription() {
		return description;
	}

	public String getReference() {
		return reference;
	}

	@Override
	public String toString() {
		return description;
	}
}
