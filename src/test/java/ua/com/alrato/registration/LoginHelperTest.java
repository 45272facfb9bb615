/*
 * Tests how LoginHelper.saveCurrentCustomerToDatabase fills the ORMLite cache in DBHelper. The
 * first test gives a signed-in driver a favorite route and a car on the stub server. It saves the
 * customer reply three times and checks that rows are replaced rather than added, and that a reply
 * without favorite lists still updates the customer. The second test checks that the route and
 * passenger-request tables accept rows in the server's JSON shape.
 */
package ua.com.alrato.registration;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import bibi.stub.BibiStubServer;
import ua.com.alrato.TestServer;
import ua.com.alrato.db.DBHelper;
import ua.com.alrato.models.Car;
import ua.com.alrato.models.Customer;
import ua.com.alrato.models.PassengerRequest;
import ua.com.alrato.models.Route;
import ua.com.alrato.models.Routes;
import ua.com.alrato.utils.BiBiPreferencesHelper;

@RunWith(RobolectricTestRunner.class)
public class LoginHelperTest {

    @Test
    public void theSignedInCustomerIsCachedWithItsFavoritesAndCar() throws Exception {
        BibiStubServer server = TestServer.get();
        String id = TestServer.signedIn("driver");
        String token = BiBiPreferencesHelper.getAccessToken();
        JsonObject route = new JsonObject();
        route.addProperty("pickup", "площа Ринок");
        route.addProperty("destination", "Стрийський парк");
        route.addProperty("polyline", "_p~iF~ps|U_ulLnnqC");
        // Posts a favorite through the stub API and keeps the id the server assigns, so the cached
        // row can be looked up by it.
        String routeId = TestServer.call("POST", "customers/" + id + "/favorite_routes", route.toString(), token)
                .getAsJsonObject("result").get("_id").getAsString();
        // The car model is changed on the server directly, so the GET reply carries it.
        server.customers.get(id).getAsJsonObject("car").addProperty("model", "Ланос");
        String reply = TestServer.call("GET", "customers/" + id, null, token).toString();

        LoginHelper.saveCurrentCustomerToDatabase(RuntimeEnvironment.getApplication(), reply);

        // Reads the same database the save wrote to.
        DBHelper helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DBHelper.class);
        List<Customer> customers = helper.getCustomerDao().queryForEq(Customer.ID, id);
        assertEquals(1, customers.size());
        List<Car> cars = helper.getCarDao().queryForEq(Car.CUSTOMER_ID, id);
        assertEquals("Ланос", cars.get(0).getModel());
        Route favorite = helper.getRouteDao().getById(routeId);
        assertEquals("Стрийський парк", favorite.getDestination());
        assertEquals("_p~iF~ps|U_ulLnnqC", favorite.getPolyline());
        assertEquals(id, favorite.getCustomer().get_id());

        // Loaded again, with the favorite deleted on the server: one row each, up to date.
        TestServer.call("DELETE", "favorite_routes/" + routeId, null, token);
        server.customers.get(id).getAsJsonObject("car").addProperty("model", "Сенс");
        reply = TestServer.call("GET", "customers/" + id, null, token).toString();
        LoginHelper.saveCurrentCustomerToDatabase(RuntimeEnvironment.getApplication(), reply);

        assertEquals(1, helper.getCustomerDao().countOf());
        assertEquals("Сенс", helper.getCarDao().queryForAll().get(0).getModel());
        assertEquals(1, helper.getCarDao().countOf());
        assertEquals(0, helper.getRouteDao().countOf());

        // A reply without favorite lists still updates the stored customer.
        JsonObject bare = TestServer.call("GET", "customers/" + id, null, token);
        // Both favorite lists are removed from the result, so this save is tested on the customer
        // fields alone.
        bare.getAsJsonObject("result").remove(Customer.LOCATIONS);
        bare.getAsJsonObject("result").remove(Customer.ROUTES);
        bare.getAsJsonObject("result").addProperty("first_name", "Іван");
        LoginHelper.saveCurrentCustomerToDatabase(RuntimeEnvironment.getApplication(), bare.toString());
        assertEquals("Іван", helper.getCustomerDao().queryForAll().get(0).getFirst_name());
    }

    @Test
    public void theCacheHasTablesForRoutesAndPassengerRequestsAsTheServerSendsThem() throws Exception {
        DBHelper helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DBHelper.class);
        Gson gson = new Gson();

        // JSON with the server's field names is parsed by Gson straight into entities, so the
        // column mapping is tested without any request.
        helper.getRoutesrDao().create(gson.fromJson("{\"_id\":\"r1\",\"car_number\":\"BC0001AA\",\"seats\":3,"
                + "\"destination\":\"Вокзал\",\"passengers\":1,\"pickup\":\"площа Ринок\",\"route\":\"_p~iF~ps|U\","
                + "\"luggage\":false,\"price\":15.5,\"state\":\"new\",\"position\":\"49.84,24.03\",\"customer_id\":\"c1\"}", Routes.class));
        helper.getPassengerRequestDao().create(gson.fromJson("{\"_id\":\"p1\",\"customer_id\":\"c2\",\"route_id\":\"r1\","
                + "\"lat\":49.84,\"lng\":24.03,\"seats\":1,\"luggage\":true}", PassengerRequest.class));

        assertEquals(1, helper.getRoutesrDao().countOf());
        assertEquals(1, helper.getPassengerRequestDao().countOf());
    }
}
