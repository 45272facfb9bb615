package ua.com.alrato.maps.models;

/**
 * Place details reply: the status and the place's geometry.
 */
public class DetailsResponse {
	private String status;
	private Result result;

	public String getStatus() {
		return status;
	}

	public Result getResult() {
		return result;
	}

	public static class Result {
		private Geometry geometry;

		public Geometry getGeometry() {
			return geometry;
		}
	}
}
