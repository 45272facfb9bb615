package ua.com.alrato.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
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
     * Makes the stored favorites match the given customer. A customer read from JSON has no local
     * id, so the stored one is found by its server id. Its stored locations and routes are
     * deleted, since the loaded ones carry no local ids either. Then it saves the customer, every
     * loaded favorite linked to it, and the car in place of the stored one. At sign-in, two
     * threads sync the same customer, one after the other.
     */
    public synchronized void syncCustomer(Customer customer) throws SQLException {
        Collection<Location> locations = customer.getFavoriteLocations();
        Collection<Route> routes = customer.getFavoriteRoutes();
        Car car = customer.getCar();

        Customer currentCustomer = null;
        try {
            currentCustomer = queryBuilder().where().eq(Customer.ID, new SelectArg(customer.get_id())).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (currentCustomer != null) {
            customer.setId(currentCustomer.getId());
            locationDao.delete(currentCustomer.getFavoriteLocations());
            routeDao.delete(currentCustomer.getFavoriteRoutes());
        }
        createOrUpdate(customer);
        if(locations != null) {
            for (Location l : locations) {
                l.setCustomer(customer);
                locationDao.createOrUpdate(l);
            }
        }
        if(routes != null) {
            for (Route l : routes) {
                l.setCustomer(customer);
                routeDao.createOrUpdate(l);
            }
        }
        DeleteBuilder<Car, Integer> storedCar = carDao.deleteBuilder();
        storedCar.where().eq(Car.CUSTOMER_ID, new SelectArg(customer.get_id()));
        storedCar.delete();
        carDao.createOrUpdate(car);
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
