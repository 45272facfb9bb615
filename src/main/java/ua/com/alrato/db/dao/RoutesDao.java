package ua.com.alrato.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import ua.com.alrato.models.Routes;

/**
 * OrmLite DAO for Routes with an Integer id, adding nothing to BaseDaoImpl.
 */
public class RoutesDao extends BaseDaoImpl<Routes, Integer> {
    public RoutesDao(ConnectionSource connectionSource, Class<Routes> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
