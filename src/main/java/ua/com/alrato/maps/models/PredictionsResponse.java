/*
 * Gives callers the reply's list of predictions; the status field is filled but not exposed.
 */
package ua.com.alrato.maps.models;

import java.util.List;

/**
 * Place autocomplete reply.
 */
public class PredictionsResponse {
	private List<Prediction> predictions;
	private String status;

	public List<Prediction> getPredictions() {
		return predictions;
	}
}
