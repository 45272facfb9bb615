/*
 * Stores a route for a customer as an ORMLite row and as JSON through Gson, with pickup,
 * destination and an encoded polyline kept as strings. Like Location, it has a JSON _id and a
 * separate database-generated int id, and links its Customer through a foreign column that is
 * loaded on read. Equality and hashing depend on the polyline alone.
 */
package ua.com.alrato.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import ua.com.alrato.utils.StringUtil;

@DatabaseTable
public class Route {
    public static final String ID = "_id";
    public static final String CUSTOMER = "customerId";
    public static final String DESTINATION = "destination";
    public static final String PICKUP = "pickup";
    public static final String POLYLINE = "polyline";

    @DatabaseField(columnName = ID, dataType = DataType.STRING, canBeNull = true)
    @SerializedName(ID)
    @Expose
    private String _id;

    /**
     * Assigned by the database on insert and left out of equality.
     */
    @DatabaseField(generatedId = true, canBeNull = false)
    private int id;

    @DatabaseField(columnName = CUSTOMER, foreign = true, foreignAutoRefresh = true)
    private Customer customer;

    @DatabaseField(columnName = DESTINATION, canBeNull = true)
    @SerializedName(DESTINATION)
    @Expose
    private String destination;

    @DatabaseField(columnName = PICKUP, canBeNull = true)
    @SerializedName(PICKUP)
    @Expose
    private String pickup;

    @DatabaseField(columnName = POLYLINE, canBeNull = true)
    @SerializedName(POLYLINE)
    @Expose
    private String polyline;

    public Route() {

    }

    /**
     * Leaves customer and the generated id unset; customer is attached through setCustomer.
     */
    public Route(String _id, String destination, String pickup, String polyline) {
        this._id = _id;
        this.destination = destination;
        this.pickup = pickup;
        this.polyline = polyline;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getPickup() {
        return pickup;
    }

    public void setPickup(String pickup) {
        this.pickup = pickup;
    }

    public String getPolyline() {
        return polyline;
    }

    public void setPolyline(String polyline) {
        this.polyline = polyline;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    /**
     * Compares polylines after passing both through StringUtil.unescapeJS, so two routes whose raw
     * polyline strings differ but give the same unescaped text are equal, whatever their _id,
     * pickup or destination; two routes with null polylines are also equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Route route = (Route) o;
        return polyline != null ? StringUtil.unescapeJS(polyline).equals(StringUtil.unescapeJS(route.polyline)) : route.polyline == null;
    }

    /**
     * Hashes the same unescaped polyline that equals compares, so equal routes always get equal
     * hashes; a null polyline gives 0.
     */
    @Override
    public int hashCode() {
        return polyline != null ? StringUtil.unescapeJS(polyline).hashCode() : 0;
    }
}
