/*
 * Opens the SQLite file bibi.db through OrmLite at version 1 and creates one table for each of the
 * six model classes when the file is first made. It also hands out one DAO per model. Each DAO is
 * built on its first request, kept in its field, and returned again on later calls. getCustomerDao
 * also fetches the location, route and car DAOs through their getters, so calling it builds those
 * too if they don't exist yet.
 */
package ua.com.alrato.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.turbomanage.storm.DatabaseHelper;

import java.sql.SQLException;

import ua.com.alrato.db.dao.CarDao;
import ua.com.alrato.db.dao.CustomerDao;
import ua.com.alrato.db.dao.LocationDao;
import ua.com.alrato.db.dao.PassengerRequestDao;
import ua.com.alrato.db.dao.RouteDao;
import ua.com.alrato.db.dao.RoutesDao;
import ua.com.alrato.models.Car;
import ua.com.alrato.models.Customer;
import ua.com.alrato.models.Location;
import ua.com.alrato.models.PassengerRequest;
import ua.com.alrato.models.Route;
import ua.com.alrato.models.Routes;

public class DBHelper extends OrmLiteSqliteOpenHelper {
    private static final String TAG = DatabaseHelper.class.getSimpleName();
    /**
     * Name of the database file on the device; a different name makes the app open a new, empty
     * database.
     */
    private static final String DATABASE_NAME = "bibi.db";
    // any time you make changes to your database objects, you may have to increase the database version
    private static final int DATABASE_VERSION = 1;
    // the DAO object we use to access the Customer table
    private CustomerDao customerDao = null;
    /**
     * Each DAO field below stays null until its getter first runs, and the getter reuses that
     * object from then on.
     */
    private CarDao carDao = null;
    private RouteDao routeDao = null;
    private LocationDao locationDao = null;
    private RoutesDao routesDao = null;
    private PassengerRequestDao passengerRequestDao = null;

    public DBHelper(Context context) {
        // No cursor factory is passed. If the version given here is higher than the one stored in
        // the file, onUpgrade runs when the database is opened.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file does not exist yet. It creates a table for each DAO that the
     * helper gives out.
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, Customer.class);
            TableUtils.createTable(connectionSource, Location.class);
            TableUtils.createTable(connectionSource, Route.class);
            TableUtils.createTable(connectionSource, Car.class);
            TableUtils.createTable(connectionSource, Routes.class);
            TableUtils.createTable(connectionSource, PassengerRequest.class);
        } catch (SQLException e) {
            // OrmLite's onCreate cannot throw the checked SQLException, so a failed table creation
            // is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Called when DATABASE_VERSION is raised above the version stored in the file. The body is
     * empty, so existing tables are left as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVer, int newVer) {
    }

    /**
     * Right after building the customer DAO, gives it the cached location, route and car DAOs,
     * because its sync method uses all three. Because the getters cache their DAOs, the helper and
     * the customer DAO share the same three objects.
     */
    public CustomerDao getCustomerDao() throws SQLException {
        if (customerDao == null) {
            customerDao = new CustomerDao(getConnectionSource(), Customer.class);
            customerDao.setLocationDao(getLocationDao());
            customerDao.setRouteDao(getRouteDao());
            customerDao.setCarDao(getCarDao());
        }
        return customerDao;
    }

    public CarDao getCarDao() throws SQLException {
        if (carDao == null) {
            carDao = new CarDao(getConnectionSource(), Car.class);
        }
        return carDao;
    }

    public RouteDao getRouteDao() throws SQLException {
        if (routeDao == null) {
            routeDao = new RouteDao(getConnectionSource(), Route.class);
        }
        return routeDao;
    }

    public LocationDao getLocationDao() throws SQLException {
        if (locationDao == null) {
            locationDao = new LocationDao(getConnectionSource(), Location.class);
        }
        return locationDao;
    }

    /**
     * Same lazy, cached creation as the other getters, for the Routes model.
     */
    public RoutesDao getRoutesrDao() throws SQLException {
        if (routesDao == null) {
            routesDao = new RoutesDao(getConnectionSource(), Routes.class);
        }
        return routesDao;
    }

    public PassengerRequestDao getPassengerRequestDao() throws SQLException {
        if (passengerRequestDao == null) {
            passengerRequestDao = new PassengerRequestDao(getConnectionSource(), PassengerRequest.class);
        }
        return passengerRequestDao;
    }
}
