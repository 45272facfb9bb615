/*
 * Maps one route record both to JSON, through Gson's @SerializedName, and to a database column,
 * through ORMLite's @DatabaseField. The same string constants feed both, so each field's JSON key
 * and column name stay identical. Every mapped column is declared non-null. Instances start empty
 * from the no-argument constructor and are filled by setters. _id has no setter and gets a value
 * only through the libraries' field mapping. Equality and hashing use _id alone.
 */
package ua.com.alrato.models;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

public class ApiRoutes {
	/**
	 * _id is the key that equals and hashCode rely on, but its column annotation carries no id or
	 * unique flag.
	 */
	@SerializedName(ROUTE_ID)
	@DatabaseField(canBeNull = false, columnName = ROUTE_ID, dataType = DataType.STRING)
	private String _id;
	@SerializedName(CUSTOMER_ID)
	@DatabaseField(canBeNull = false, columnName = CUSTOMER_ID, dataType = DataType.STRING)
	private String customer_id;
	@SerializedName(DESTINATION)
	@DatabaseField(canBeNull = false, columnName = DESTINATION, dataType = DataType.STRING)
	private String destination;
	/**
	 * Luggage is a boolean column here, while Car keeps luggage as a string, so moving the value
	 * between the two needs explicit conversion.
	 */
	@SerializedName(LUGGAGE)
	@DatabaseField(canBeNull = false, columnName = LUGGAGE, dataType = DataType.BOOLEAN)
	private boolean luggage;
	@SerializedName(PICKUP)
	@DatabaseField(canBeNull = false, columnName = PICKUP, dataType = DataType.STRING)
	private String pickup;
	@SerializedName(POLYLINE)
	@DatabaseField(canBeNull = false, columnName = POLYLINE, dataType = DataType.STRING)
	private String polyline;
	/**
	 * The position is split into two double columns instead of one location value.
	 */
	@SerializedName(POSITION_LAT)
	@DatabaseField(canBeNull = false, columnName = POSITION_LAT, dataType = DataType.DOUBLE)
	private double position_lat;
	@SerializedName(POSITION_LNG)
	@DatabaseField(canBeNull = false, columnName = POSITION_LNG, dataType = DataType.DOUBLE)
	private double position_lng;
	/**
	 * A float price stores amounts such as 10.1 only approximately.
	 */
	@SerializedName(PRICE)
	@DatabaseField(canBeNull = false, columnName = PRICE, dataType = DataType.FLOAT)
	private float price;
	@SerializedName(SEATS)
	@DatabaseField(canBeNull = false, columnName = SEATS, dataType = DataType.INTEGER)
	private int seats;
	@SerializedName(STATE)
	@DatabaseField(canBeNull = false, columnName = STATE, dataType = DataType.STRING)
	private String state;

	/**
	 * These are compile-time constants, which is why the annotations above can refer to them
	 * before they are declared.
	 */
	public static final String	ROUTE_ID		= "_id";
	public static final String	CUSTOMER_ID		= "customer_id";
	public static final String	DESTINATION		= "destination";
	public static final String	LUGGAGE			= "luggage";
	public static final String	PICKUP			= "pickup";
	public static final String	POLYLINE		= "polyline";
	public static final String	POSITION_LAT	= "position_lat";
	public static final String	POSITION_LNG	= "position_lng";
	public static final String	PRICE			= "price";
	public static final String	SEATS			= "seats";
	public static final String	STATE			= "state";

	/**
	 * ORMLite needs a no-argument constructor to create rows as objects, and Gson also uses one
	 * when it is present.
	 */
	public ApiRoutes(){}

	public void setCustomer_id(String customer_id) {
		this.customer_id = customer_id;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public void setLuggage(boolean luggage) {
		this.luggage = luggage;
	}

	public void setPickup(String pickup) {
		this.pickup = pickup;
	}

	public void setPolyline(String polyline) {
		this.polyline = polyline;
	}

	public void setPosition_lat(double position_lat) {
		this.position_lat = position_lat;
	}

	public void setPosition_lng(double position_lng) {
		this.position_lng = position_lng;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public void setSeats(int seats) {
		this.seats = seats;
	}

	public void setState(String state) {
		this.state = state;
	}

	/**
	 * Prints every field. A null string shows inside quotes, so a missing _id appears as
	 * _id='null'.
	 */
	@Override
	public String toString() {
		return "ApiRoutes{" +
				"  _id='" + _id + '\'' +
				", customer_id='" + customer_id + '\'' +
				", destination='" + destination + '\'' +
				", luggage=" + luggage +
				", pickup='" + pickup + '\'' +
				", polyline='" + polyline + '\'' +
				", position_lat=" + position_lat +
				", position_lng=" + position_lng +
				", price=" + price +
				", seats=" + seats +
				", state='" + state + '\'' +
				'}';
	}

	/**
	 * Returns the string _id; unlike Customer, this class has no numeric id.
	 */
	public String getId() {
		return _id;
	}

	public String getCustomer_id() {
		return customer_id;
	}

	public String getDestination() {
		return destination;
	}

	public boolean getLuggage() {
		return luggage;
	}

	public String getPickup() {
		return pickup;
	}

	public String getPolyline() {
		return polyline;
	}

	public double getPosition_lat() {
		return position_lat;
	}

	public double getPosition_lng() {
		return position_lng;
	}

	public float getPrice() {
		return price;
	}

	public int getSeats() {
		return seats;
	}

	public String getState() {
		return state;
	}

	/**
	 * Two routes are equal when their _id values match, including both being null. Other fields
	 * are ignored, so objects with different prices but the same _id are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Comparing getClass rather than using instanceof means a subclass instance never equals
		// an ApiRoutes.
		if (o == null || getClass() != o.getClass()) return false;

		ApiRoutes routes = (ApiRoutes) o;

		return _id != null ? _id.equals(routes._id) : routes._id == null;
	}

	/**
	 * Agrees with equals by hashing only _id, with 0 when it is null.
	 */
	@Override
	public int hashCode() {
		return _id != null ? _id.hashCode() : 0;
	}
}
