/*
 * Gives database access to stored Location rows keyed by an Integer id, using only OrmLite's base
 * DAO operations.
 */
package ua.com.alrato.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import ua.com.alrato.models.Location;

public class LocationDao extends BaseDaoImpl<Location, Integer> {
    public LocationDao(ConnectionSource connectionSource, Class<Location> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
