package ua.com.alrato.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Collection;

import ua.com.alrato.models.Car;
import ua.com.alrato.models.Customer;
import ua.com.alrato.models.Location;
import ua.com.alrato.models.Route;

/**
 * Customer DAO that also saves a customer's favorite locations, routes and car. The three helper
 * DAOs must be set, as DBHelper.getCustomerDao does, before syncCustomer is called.
 */
public class CustomerDao extends BaseDaoImpl<Customer, Integer> {
    private CarDao carDao;
    private RouteDao routeDao;
    private LocationDao locationDao;

    public CustomerDao(ConnectionSource connectionSource, Class<Customer> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Makes the stored favorites match the given customer. First it deletes stored locations and
     * routes that are absent from the new collections. Then it saves every new one, the car, and
     * finally the customer.
     */
    public void syncCustomer(Customer customer) throws SQLException {
        Collection<Location> locations = customer.getFavoriteLocations();
        Collection<Route> routes = customer.getFavoriteRoutes();
        Car car = customer.getCar();

        Customer currentCustomer = null;
        try {
            currentCustomer = queryForId(customer.getId());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (currentCustomer != null) {
            for (Location l : currentCustomer.getFavoriteLocations()) {
                // contains compares by the models' equals.
                if (!locations.contains(l)) {
                    locationDao.delete(l);
                }
            }
            for (Route r : currentCustomer.getFavoriteRoutes()) {
                if (!routes.contains(r))
                    routeDao.delete(r);
            }
        }
        if(locations != null) {
            for (Location l : locations)
                locationDao.createOrUpdate(l);
        }
        if(routes != null) {
            for (Route l : routes)
                routeDao.createOrUpdate(l);
        }
        carDao.createOrUpdate(car);
        createOrUpdate(customer);
    }

    public void setCarDao(CarDao carDao) {
        this.carDao = carDao;
    }

    public void setRouteDao(RouteDao routeDao) {
        this.routeDao = routeDao;
    }

    public void setLocationDao(LocationDao locationDao) {
        this.locationDao = locationDao;
    }

    public RouteDao getRouteDao() {
        return routeDao;
    }

    public CarDao getCarDao() {
        return carDao;
    }

    public LocationDao getLocationDao() {
        return locationDao;
    }
}
