/*
 * Gives database access to stored PassengerRequest rows keyed by an Integer id; every operation
 * comes from the OrmLite base DAO.
 */
package ua.com.alrato.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import ua.com.alrato.models.PassengerRequest;

public class PassengerRequestDao extends BaseDaoImpl<PassengerRequest, Integer> {
    public PassengerRequestDao(ConnectionSource connectionSource, Class<PassengerRequest> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
