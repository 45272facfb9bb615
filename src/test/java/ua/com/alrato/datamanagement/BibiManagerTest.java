package ua.com.alrato.datamanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import bibi.stub.BibiStubServer;
import ua.com.alrato.TestServer;
import ua.com.alrato.interfaces.Observer;
import ua.com.alrato.models.Car;
import ua.com.alrato.models.Customer;
import ua.com.alrato.models.Location;
import ua.com.alrato.utils.BiBiPreferencesHelper;

@RunWith(RobolectricTestRunner.class)
public class BibiManagerTest {

    private final List<Integer> events = new ArrayList<>();
    private final List<Map<String, Object>> params = new ArrayList<>();
    private final Observer observer = new Observer() {
        @Override
        public void notify(int event, Map<String, Object> data) {
            events.add(event);
            params.add(data);
        }
    };
    private BibiStubServer server;
    private BibiManager manager;
    private String customerId;

    @Before
    public void setUp() throws Exception {
        server = TestServer.get();
        customerId = TestServer.signedIn("driver");
        manager = BibiManager.getInstance(RuntimeEnvironment.getApplication());
        manager.registerObserver(observer);
        manager.loadCustomer(customerId);
        TestServer.await(() -> events.contains(BibiManager.REQUEST_GET_CUSTOMER));
        events.clear();
        params.clear();
    }

    @Test
    public void savingADriverPutsTheCarAndThenReloadsTheCustomer() {
        Customer customer = manager.getCustomer();
        customer.setFirst_name("Ostap");
        Car car = customer.getCar();
        car.setModel("Skoda Octavia");
        car.setNumber("BC1234AA");

        manager.saveCustomer(customer);
        TestServer.await(() -> events.contains(BibiManager.REQUEST_GET_CUSTOMER));

        assertEquals(BibiManager.REQUEST_PUT_CUSTOMER_CAR, (int) events.get(0));
        assertEquals(BibiManager.RESPONSE_STATUS_SUCCESS, params.get(0).get(BibiManager.RESPONSE_STATUS));
        JsonObject stored = server.customers.get(customerId);
        assertEquals("Ostap", stored.get("first_name").getAsString());
        assertEquals("Skoda Octavia", stored.getAsJsonObject("car").get("model").getAsString());
        assertEquals("BC1234AA", manager.getCustomer().getCar().getNumber());
    }

    @Test
    public void postingAFavoritePlaceReloadsTheCustomer() {
        Location location = new Location();
        location.setName("Дім");
        location.setLatitude(49.84);
        location.setLongitude(24.03);

        manager.addLocation(location);
        TestServer.await(() -> events.contains(BibiManager.REQUEST_GET_CUSTOMER));

        Location favorite = manager.getCustomer().getFavoriteLocations().iterator().next();
        assertEquals("Дім", favorite.getName());
        assertEquals(49.84, favorite.getLatitude(), 1e-9);
    }

    @Test
    public void anUnauthorizedReplySignsInAgainAndStoresTheNewToken() {
        BiBiPreferencesHelper.saveAccessToken("expired-token");

        manager.loadCustomer(customerId);
        TestServer.await(() -> events.contains(BibiManager.REQUEST_GET_TOKEN));

        assertEquals(401, params.get(0).get(BibiManager.RESPONSE_CODE));
        String token = BiBiPreferencesHelper.getAccessToken();
        assertNotEquals("expired-token", token);
        assertTrue(server.tokens.containsKey(token));
    }
}
