package ua.com.alrato.models;

import java.util.List;

/**
 * Reply for one order. The order itself has the fields of an order in a list; isNew and the
 * address name are kept on the device only.
 */
public class Order {
    private List<String> error;
    private Result result;
    private transient boolean isNew;
    private transient String locationName;

    public Result getResult() {
        return result;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public static class Result extends OrderList.Result {
    }
}
