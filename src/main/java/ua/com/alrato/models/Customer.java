/*
 * Holds a user record that Gson fills from JSON keys and ORMLite stores as columns, with the same
 * name constants serving both. Role and gender are free strings that are compared
 * case-insensitively with the State and Gender enum names. Two identifiers coexist: the string _id
 * from JSON, which equality and hashing use, and a generated integer id that is the database key.
 * car and schedules have no database annotation, and the two favorites fields are ORMLite foreign
 * collections rather than columns.
 */
package ua.com.alrato.models;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

/**
 * This class describes a customer, who is either a driver or a passenger.
 * Each object of this class is a new row into customer table in local database.
 */
@DatabaseTable
public class Customer {
    public static final String ID = "_id";
    public static final String FIRST_NAME = "first_name";
    public static final String LAST_NAME = "last_name";
    public static final String GENDER = "gender";
    public static final String MOBILE = "mobile";
    public static final String BIRTH_DATE = "birth_date";
    public static final String CAR = "car";
    public static final String EMAIL = "email";
    public static final String STATE = "state";
    public static final String LAST_ROUTE = "last_route";
    public static final String POSITION = "position";
    public static final String ROUTES = "favorite_routes";
    public static final String LOCATIONS = "favorite_locations";

    @SerializedName(ID)
    @DatabaseField(canBeNull = false, columnName = ID, dataType = DataType.STRING)
    private String _id;

    @SerializedName(FIRST_NAME)
    @DatabaseField(canBeNull = true, columnName = FIRST_NAME, dataType = DataType.STRING)
    private String first_name;

    @SerializedName(LAST_NAME)
    @DatabaseField(canBeNull = true, columnName = LAST_NAME, dataType = DataType.STRING)
    private String last_name;

    @SerializedName(GENDER)
    @DatabaseField(canBeNull = true, columnName = GENDER, dataType = DataType.STRING)
    private String gender;

    @SerializedName(MOBILE)
    @DatabaseField(canBeNull = true, columnName = MOBILE, dataType = DataType.STRING)
    private String mobile;

    @SerializedName(BIRTH_DATE)
    @DatabaseField(canBeNull = true, columnName = BIRTH_DATE, dataType = DataType.STRING)
    private String birth_date;

    @SerializedName(CAR)
    private Car car;

    @SerializedName(EMAIL)
    @DatabaseField(canBeNull = true, columnName = EMAIL, dataType = DataType.STRING)
    private String email;

    @SerializedName(STATE)
    @DatabaseField(canBeNull = true, columnName = STATE, dataType = DataType.STRING)
    private String state;

    @SerializedName(LAST_ROUTE)
    @DatabaseField(canBeNull = true, columnName = LAST_ROUTE, dataType = DataType.STRING)
    private String last_route;

    /**
     * DataType.UNKNOWN is ORMLite's default, which leaves the persister to be chosen from the
     * field's Java type, String here.
     */
    @SerializedName(POSITION)
    @DatabaseField(canBeNull = true, columnName = POSITION, dataType = DataType.UNKNOWN)
    private String position;

    /**
     * ORMLite fills a foreign collection from rows of the other table that refer back to this
     * customer, which requires Route to declare a foreign field of type Customer. Gson can also
     * fill it from the favorite_routes array.
     */
    @SerializedName(ROUTES)
    @ForeignCollectionField
    private Collection<Route> favoriteRoutes;

    @SerializedName(LOCATIONS)
    @ForeignCollectionField
    private Collection<Location> favoriteLocations;
    /**
     * schedules has no annotation from either library. ORMLite skips it, Gson maps it under its
     * field name, and getShedules returns whatever was set that way, possibly null.
     */
    private Collection<Schedule> schedules;

    //Object PrimaryKey
    @DatabaseField(generatedId = true, canBeNull = false)
    private int id;

    /**
     * No-argument constructor for ORMLite and Gson
     */
    public Customer() {
    }

    /**
     * Returns the generated integer database key; get_id returns the string identifier.
     */
    public int getId() {
        return id;
    }

    /**
     * Changing this id changes which row ORMLite treats as this object on update or delete.
     */
    public void setId(int id) {
        this.id = id;
    }

    public String get_id() {
        return _id;
    }

    public String getFirst_name() {
        return first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    /**
     * Null parts print literally, so with first_name "A" and last_name null the result is "A
     * null".
     */
    public String getFullName() {
        return first_name + " " + last_name;
    }

    public String getMobile() {
        return mobile;
    }

    public String getBirth_date() {
        return birth_date;
    }

    public String getEmail() {
        return email;
    }

    public Car getCar() {
        return car;
    }

    public String getGender() {
        return gender;
    }

    public String getState() {
        return state;
    }

    public String getLast_route() {
        return last_route;
    }

    public String getPosition() {
        return position;
    }

    public Collection<Route> getFavoriteRoutes() {
        return favoriteRoutes;
    }

    public Collection<Location> getFavoriteLocations() {
        return favoriteLocations;
    }


    /**
     * Compares case-insensitively with the enum name, so a state of "DRIVER" counts as driver. A
     * null state gives false, because equalsIgnoreCase returns false for null.
     */
    public boolean isDriver() {
        return State.driver.toString().equalsIgnoreCase(getState());
    }

    /**
     * Follows the same rule as isDriver: "Male" gives true, while null or any other value gives
     * false.
     */
    public boolean isMale() {
        return Gender.male.toString().equalsIgnoreCase(getGender());
    }

    public Collection<Schedule> getShedules() {
        return schedules;
    }

    /**
     * The car is printed through its own toString, or as {} when it is null, and the collections
     * through theirs; schedules is not printed.
     */
    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder("Customer{");
        sb.append("id=").append(id);
        sb.append(", _id='").append(_id).append('\'');
        sb.append(", first_name='").append(first_name).append('\'');
        sb.append(", last_name='").append(last_name).append('\'');
        sb.append(", gender='").append(gender).append('\'');
        sb.append(", mobile='").append(mobile).append('\'');
        sb.append(", birth_date='").append(birth_date).append('\'');
        sb.append(", email='").append(email).append('\'');
        sb.append(", car='").append(car == null ? "{}" : car.toString()).append('\'');
        sb.append(", state='").append(state).append('\'');
        sb.append(", last_route='").append(last_route).append('\'');
        sb.append(", position='").append(position).append('\'');
        sb.append(", favoriteRoutes=").append(favoriteRoutes);
        sb.append(", favoriteLocations=").append(favoriteLocations);
        sb.append('}');
        return sb.toString();
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setBirth_date(String birth_date) {
        this.birth_date = birth_date;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCar(Car car) {
        this.car = car;
    }

    public enum Gender{
        male,
        female
    }
    /**
     * The constant names are the role strings that are accepted, so renaming a constant changes
     * which stored states isDriver recognises; the same holds for Gender and isMale.
     */
    public enum State{
        passenger,
        driver
    }

    /**
     * Equality uses only the string _id. Two copies with different generated ids but the same _id
     * are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Customer customer = (Customer) o;

        return _id != null ? _id.equals(customer._id) : customer._id == null;
    }

    /**
     * Agrees with equals by hashing _id, with 0 when it is null.
     */
    @Override
    public int hashCode() {
        return _id != null ? _id.hashCode() : 0;
    }
}
