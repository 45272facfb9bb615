/*
 * Describes a route offer with car number, seats, pickup, destination, passengers, route, luggage,
 * price, state, position and owner id, each held as a string. Every field is a non-null ORMLite
 * column and a JSON value, and the class has no accessors.
 */
package ua.com.alrato.models;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

public class Routes {

    /**
     * Each constant is both the JSON key and the column name of one field, so changing a value
     * renames both at once.
     */
    public static final String ID = "_id";
    public static final String CAR_NUMBER = "car_number";
    public static final String SEATS = "seats";
    public static final String DESTINATION = "destination";
    public static final String PASSENGERS = "passengers";
    public static final String PICKUP = "pickup";
    public static final String ROUTE = "route";
    public static final String LUGGAGE = "luggage";
    public static final String PRICE = "price";
    public static final String STATE = "state";
    public static final String POSITION = "position";
    public static final String CUSTOMER_ID = "customer_id";

    @SerializedName(ID)
    @DatabaseField(columnName = ID, dataType = DataType.STRING, canBeNull = false)
    private String _id;

    @SerializedName(CAR_NUMBER)
    @DatabaseField(columnName = CAR_NUMBER, dataType = DataType.STRING, canBeNull = false)
    private String car_number;


    /**
     * Seats, luggage and price are strings here, so callers must parse them before doing
     * arithmetic or logic with them.
     */
    @SerializedName(SEATS)
    @DatabaseField(columnName = SEATS, dataType = DataType.STRING, canBeNull = false)
    private String seats;


    @SerializedName(DESTINATION)
    @DatabaseField(columnName = DESTINATION, dataType = DataType.STRING, canBeNull = false)
    private String destination;

    @SerializedName(PASSENGERS)
    @DatabaseField(columnName = PASSENGERS, dataType = DataType.STRING, canBeNull = false)
    private String passengers;

    @SerializedName(PICKUP)
    @DatabaseField(columnName = PICKUP, dataType = DataType.STRING, canBeNull = false)
    private String pickup;

    @SerializedName(ROUTE)
    @DatabaseField(columnName = ROUTE, dataType = DataType.STRING, canBeNull = false)
    private String route;

    @SerializedName(LUGGAGE)
    @DatabaseField(columnName = LUGGAGE, dataType = DataType.STRING, canBeNull = false)
    private String luggage;

    @SerializedName(PRICE)
    @DatabaseField(columnName = PRICE, dataType = DataType.STRING, canBeNull = false)
    private String price;


    @SerializedName(STATE)
    @DatabaseField(columnName = STATE, dataType = DataType.STRING, canBeNull = false)
    private String state;

    /**
     * DataType.UNKNOWN leaves ORMLite to pick the persister from the field's String type, unlike
     * the explicit STRING used on every other field.
     */
    @SerializedName(POSITION)
    @DatabaseField(columnName = POSITION, dataType = DataType.UNKNOWN, canBeNull = false)
    private String position;

    @SerializedName(CUSTOMER_ID)
    @DatabaseField(columnName = CUSTOMER_ID, dataType = DataType.STRING, canBeNull = false)
    private String customer_id;

}
