/*
 * Checks that Route equality and hashing ignore a backslash before the pipe in the polyline, so a
 * route stored escaped matches the same route loaded unescaped.
 */
package ua.com.alrato.models;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

public class RouteTest {

    @Test
    public void aRouteIsFoundInAHashSetWhateverItsPolylinesEscaping() {
        Route stored = new Route();
        stored.setPolyline("_p~iF~ps\\|U_ulLnnqC");
        Route loaded = new Route();
        loaded.setPolyline("_p~iF~ps|U_ulLnnqC");

        Set<Route> favorites = new HashSet<>();
        favorites.add(stored);
        assertTrue(favorites.contains(loaded));
    }
}
