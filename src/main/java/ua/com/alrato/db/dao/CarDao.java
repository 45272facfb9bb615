package ua.com.alrato.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import ua.com.alrato.models.Car;

/**
 * OrmLite DAO for Car with an Integer id, adding nothing to BaseDaoImpl.
 */
public class CarDao extends BaseDaoImpl<Car, Integer> {
    public CarDao(ConnectionSource connectionSource, Class<Car> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
