/*
 * Describes a passenger's request for a route: customer and route ids, pickup coordinates, seat
 * count and luggage flag. Every field is kept as a non-null string, both as an ORMLite column and
 * as a JSON value, and the class offers no accessors.
 */
package ua.com.alrato.models;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

public class PassengerRequest {
    public static final String ID = "_id";
    public static final String CUSTOMER_ID = "customer_id";
    public static final String ROUTE_ID = "route_id";
    public static final String LAT = "lat";
    public static final String LNG = "lng";
    public static final String SEATS = "seats";
    public static final String LUGGAGE = "luggage";

    /**
     * JSON keys are written as literals equal to the column constants above, so renaming one
     * without the other makes the JSON key and the column name differ.
     */
    @SerializedName("_id")
    @DatabaseField(columnName = ID, dataType = DataType.STRING, canBeNull = false)
    private String _id;

    @SerializedName("customer_id")
    @DatabaseField(columnName = CUSTOMER_ID, dataType = DataType.STRING, canBeNull = false)
    private String customer_id;

    @SerializedName("route_id")
    @DatabaseField(columnName = ROUTE_ID, dataType = DataType.STRING, canBeNull = false)
    private String route_id;


    @SerializedName("lat")
    @DatabaseField(columnName = LAT, dataType = DataType.STRING, canBeNull = false)
    private String lat;


    @SerializedName("lng")
    @DatabaseField(columnName = LNG, dataType = DataType.STRING, canBeNull = false)
    private String lng;


    @SerializedName("seats")
    @DatabaseField(columnName = SEATS, dataType = DataType.STRING, canBeNull = false)
    private String seats;


    @SerializedName("luggage")
    @DatabaseField(columnName = LUGGAGE, dataType = DataType.STRING, canBeNull = false)
    private String luggage;

}
