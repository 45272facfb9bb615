/*
 * Maps a car's details both to JSON keys through Gson and to database columns through ORMLite,
 * with one set of name constants shared by both. Most values, seats and luggage included, are kept
 * as strings; the trip price is a float. A generated integer id is the database key, and it has no
 * @SerializedName, no getter and no setter. Instances start empty and are filled by setters or
 * field mapping.
 */
package ua.com.alrato.models;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

/**
 * This class describe a car for driver, which is linked to {@link Customer}.
 * Each object of this class is a new row into car table in local database.
 */
public class Car {
    public static final String CUSTOMER_ID = "customer_id";
    public static final String SEATS = "seats";
    public static final String NUMBER = "number";
    public static final String MODEL = "model";
    public static final String COLOR = "color";
    public static final String LUGGAGE = "luggage";
    public static final String TRIP_PRICE = "trip_price";
    /**
     * The defaults are a float and an int, but seats itself is stored as a string, so the int has
     * to be converted before it is passed to setSeats.
     */
    public static final float DEFAULT_PRICE = 10f;
    public static final int DEFAULT_SEATS_AMOUNT = 2;

    //Object PrimaryKey
    @DatabaseField(canBeNull = false, generatedId = true)
    private int id;

    /**
     * The customer link is a plain string column rather than an ORMLite foreign field, so loading
     * a Car does not load a Customer.
     */
    @SerializedName(CUSTOMER_ID)
    @DatabaseField(canBeNull = true, columnName = CUSTOMER_ID, dataType = DataType.STRING)
    private String customer_id;

    /**
     * Seats is a string in both JSON and the database, for example "2", so any arithmetic on it
     * needs parsing first.
     */
    @SerializedName(SEATS)
    @DatabaseField(canBeNull = true, columnName = SEATS, dataType = DataType.STRING)
    private String seats;

    @SerializedName(NUMBER)
    @DatabaseField(canBeNull = true, columnName = NUMBER, dataType = DataType.STRING)
    private String number;

    @SerializedName(MODEL)
    @DatabaseField(canBeNull = true, columnName = MODEL, dataType = DataType.STRING)
    private String model;

    @SerializedName(COLOR)
    @DatabaseField(canBeNull = true, columnName = COLOR, dataType = DataType.STRING)
    private String color;

    /**
     * Luggage is a string here, whereas ApiRoutes stores luggage as a boolean column.
     */
    @SerializedName(LUGGAGE)
    @DatabaseField(canBeNull = true, columnName = LUGGAGE, dataType = DataType.STRING)
    private String luggage;

    /**
     * trip_price is a primitive float, so even though the column accepts null, a new Car holds 0.0
     * until setPrice is called.
     */
    @SerializedName(TRIP_PRICE)
    @DatabaseField(canBeNull = true, columnName = TRIP_PRICE, dataType = DataType.FLOAT)
    private float trip_price;

    /**
     * No-argument constructor for ORMLite and Gson
     */
    public Car() {
    }


    public String getCustomer_id() {
        return customer_id;
    }

    public String getSeats() {
        return seats;
    }

    public String getColor() {
        return color;
    }

    public String getModel() {
        return model;
    }

    public String getNumber() {
        return number;
    }

    public String getLuggage() {
        return luggage;
    }

    /**
     * Exposes trip_price under the shorter name price; the JSON key and column name stay
     * trip_price.
     */
    public float getPrice() { return trip_price; }


    public void setCustomer_id(String customer_id) {
        this.customer_id = customer_id;
    }

    public void setSeats(String seats) {
        this.seats = seats;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setLuggage(String luggage) {
        this.luggage = luggage;
    }

    public void setPrice(float price) { trip_price = price; }


    /**
     * The labels differ from the JSON keys (car_model instead of model) and the price is quoted
     * like a string, so this output does not match the JSON form.
     */
    @Override
    public String toString(){
        return "Car{"
                + "id="+id
                + ", customer_id='"+customer_id+'\''
                + ", car_model='"+model+'\''
                + ", car_color='"+color+'\''
                + ", car_number='"+number+'\''
                + ", seats='"+seats+'\''
                + ", luggage='"+luggage+'\''
                + ", trip_price='"+trip_price+'\''
                + '}';
    }

}
