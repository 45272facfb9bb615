/*
 * Gives database access to stored Route rows keyed by an Integer id, and adds a lookup by the
 * "_id" column.
 */
package ua.com.alrato.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import ua.com.alrato.models.Route;

public class RouteDao extends BaseDaoImpl<Route, Integer> {
    public RouteDao(ConnectionSource connectionSource, Class<Route> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Returns the first row whose "_id" column equals id. It returns null when nothing matches or
     * when the query throws, and in that case the exception is only printed.
     */
    public Route getById(String id) {
        Route r = null;
        List<Route> rs = null;
        try {
            rs = queryForEq("_id", id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (rs == null || rs.size() == 0) {
            return r;
        } else {
            return rs.get(0);
        }
    }
}
