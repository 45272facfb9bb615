/*
 * Stores a saved place for a customer, mapped both to a local ORMLite table and to JSON through
 * Gson. Two identifiers coexist: the string _id carried in JSON and used for equality, and an int
 * id that the database generates on insert. The customer link is stored as a foreign column and
 * loaded back automatically when a row is read. The favorite flag has a column but no JSON
 * annotation.
 */
package ua.com.alrato.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class Location {
    /**
     * Each constant names a column, and ID, LOCATION_NAME, LATITUDE and LONGITUDE also serve as
     * the JSON keys of their fields.
     */
    public static final String ID = "_id";
    public static final String CUSTOMER = "customerId";
    public static final String LOCATION_NAME = "location";
    public static final String LATITUDE = "lat";
    public static final String LONGITUDE = "lng";
    public static final String FAVORITE = "isFavorite";

    @DatabaseField(columnName = ID, dataType = DataType.STRING, canBeNull = true)
    @SerializedName(ID)
    private String _id;

    /**
     * Local primary key filled in by ORMLite on insert; it stays 0 on an object never created in
     * the database and takes no part in equals or hashCode.
     */
    @DatabaseField(generatedId = true, canBeNull = false)
    private int id;

    /**
     * Only the Customer's id is stored in the customerId column; foreignAutoRefresh loads the rest
     * of the Customer when this row is queried.
     */
    @DatabaseField(columnName = CUSTOMER, foreign = true, foreignAutoRefresh = true)
    private Customer customer;

    @DatabaseField(columnName = LOCATION_NAME, canBeNull = true)
    @SerializedName(LOCATION_NAME)
    @Expose
    private String name;

    @DatabaseField(columnName = LATITUDE, canBeNull = true)
    @SerializedName(LATITUDE)
    @Expose
    private double latitude;

    @DatabaseField(columnName = LONGITUDE, canBeNull = true)
    @SerializedName(LONGITUDE)
    @Expose
    private double longitude;

    @DatabaseField(columnName = FAVORITE, canBeNull = true)
    private boolean favorite;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean isFavourite) {
        this.favorite = isFavourite;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    /**
     * Equality rests only on _id: two locations with _id "a" are equal whatever their names or
     * coordinates, and two with a null _id are equal too.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Location location = (Location) o;
        return (_id != null ? _id.equals(location._id) : location._id == null);
    }

    /**
     * Matches equals by hashing _id, or giving 0 when it is null, so equal locations always share
     * a hash.
     */
    @Override
    public int hashCode() {
        return _id != null ? _id.hashCode() : 0;
    }
}
