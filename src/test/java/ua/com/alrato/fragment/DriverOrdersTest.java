/*
 * Tests how orders reach a driver on a trip under way. onTrip builds the whole state on the stub
 * server first: a route along a generated road and one order per location. It then sets the
 * auto-confirm preferences and only after that opens the main screen, which must restore the trip
 * before the test acts. Rows of the orders list are read after forcing a layout, and orders are
 * looked up on the server by the route's id to check their state.
 */
package ua.com.alrato.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import bibi.stub.BibiStubServer;
import bibi.stub.Polylines;
import ua.com.bebeep.R;
import ua.com.alrato.TestServer;
import ua.com.alrato.activity.MainActivity;
import ua.com.alrato.utils.BiBiPreferencesHelper;

/** Orders reach a driver whose trip is under way. */
@RunWith(RobolectricTestRunner.class)
public class DriverOrdersTest {

    /**
     * A point near the start of the road, used as an order's location and as the expected camera
     * target and marker position.
     */
    static final LatLng PASSENGER = new LatLng(49.84075, 24.0130);

    private BibiStubServer server;
    private MainActivity activity;
    private GoogleMap map;
    private String routeId;

    @Before
    public void setUp() throws Exception {
        server = TestServer.get();
        TestServer.placeDevice(DriverMapFragmentTest.RYNOK.latitude, DriverMapFragmentTest.RYNOK.longitude);
    }

    /** A straight road from the market square to the station, a point every few metres. */
    static String road() {
        // Builds 61 points by linear interpolation from the first pair of coordinates to the
        // second: t = i / 60, so i = 30 gives t = 0.5, the midpoint of both latitude and
        // longitude.
        List<double[]> points = new ArrayList<>();
        for (int i = 0; i <= 60; i++) {
            double t = i / 60.0;
            points.add(new double[]{49.8419 + (49.8396 - 49.8419) * t, 24.0316 + (23.9944 - 24.0316) * t});
        }
        return Polylines.encode(points);
    }

    /** The driver's trip on the server, restored by the map screen as the app reopens. */
    private void order(String location) throws Exception {
        JsonObject order = new JsonObject();
        // The customer id is built from the location, so each location gives its own passenger.
        order.addProperty("customer_id", "passenger-" + location);
        order.addProperty("route_id", routeId);
        // The location is a "lat,lng" string; each part is parsed on its own, so a string without
        // a comma or with a non-numeric part throws here.
        order.addProperty("lat", Double.parseDouble(location.split(",")[0]));
        order.addProperty("lng", Double.parseDouble(location.split(",")[1]));
        order.addProperty("seats", 1);
        TestServer.call("POST", "orders", order.toString(), BiBiPreferencesHelper.getAccessToken());
    }

    private void onTrip(boolean autoConfirm, String... orderLocations) throws Exception {
        String driver = TestServer.signedIn("driver");
        String token = BiBiPreferencesHelper.getAccessToken();
        JsonObject body = new JsonObject();
        body.addProperty("customer_id", driver);
        body.addProperty("pickup", "площа Ринок");
        body.addProperty("destination", "Вокзал");
        body.addProperty("polyline", road());
        body.addProperty("price", 15);
        body.addProperty("seats", 3);
        // The new route's id is taken from result._id in the reply and kept for the order posts
        // and the server lookups below.
        routeId = TestServer.call("POST", "routes", body.toString(), token).getAsJsonObject("result").get("_id").getAsString();
        for (String location : orderLocations) {
            order(location);
        }
        // Preferences are set before the screen opens, so the restored trip sees them.
        BiBiPreferencesHelper.setAutoConfirm(autoConfirm);
        BiBiPreferencesHelper.setAutoConfirmTimeout(5);
        TestServer.hostLocationService();
        activity = TestServer.open(MainActivity.class, null).get();
        TestServer.await(() -> TestServer.content(activity) instanceof DriverMapFragment);
        // A null start makes the wait end only once the trip has been restored as the active
        // route.
        map = DriverMapFragmentTest.open(activity, null)[0];
    }

    private ListView orders() {
        ListView list = (ListView) activity.findViewById(R.id.orders_list);
        list.measure(0, 0);
        // Forcing measure and layout into a 480 by 400 area makes the rows exist, so getChildAt
        // returns them.
        list.layout(0, 0, 480, 400);
        return list;
    }

    private JsonObject order(int index) {
        List<JsonObject> onRoute = new ArrayList<>();
        // Orders on the server are filtered by route id, and the index follows the iteration order
        // of server.orders.
        for (JsonObject order : server.orders.values()) {
            if (routeId.equals(order.get("route_id").getAsString())) {
                onRoute.add(order);
            }
        }
        return onRoute.get(index);
    }

    private boolean markerAt(LatLng position) {
        for (Marker marker : map.getMarkers()) {
            if (marker.getPosition().equals(position)) {
                return true;
            }
        }
        return false;
    }

    private boolean named(int row) {
        View view = orders().getChildAt(row);
        // A row counts as named once its address text is no longer the loading string.
        return view != null && !activity.getString(R.string.loading).equals(
                ((TextView) view.findViewById(R.id.order_address)).getText().toString());
    }

    @After
    public void tearDown() {
        TestServer.endAll();
    }

    @Test
    public void ordersMadeAtOnceAreListedWithTheirAddressAndAcceptedOrCancelled() throws Exception {
        onTrip(false, PASSENGER.latitude + "," + PASSENGER.longitude, "49.8405,23.9985");

        TestServer.await(() -> orders().getAdapter() != null && orders().getAdapter().getCount() == 2 && named(0) && named(1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.order_card).getVisibility());
        TextView address = (TextView) orders().getChildAt(0).findViewById(R.id.order_address);
        assertEquals("площа Святого Юра, 5, Львів, Львівська область, Україна", address.getText().toString());

        address.performClick();
        // Tapping the address centres the camera exactly on the order's location.
        assertEquals(PASSENGER, map.getCameraPosition().target);

        orders().getChildAt(0).findViewById(R.id.order_accept).performClick();
        TestServer.await(() -> "confirmed".equals(order(0).get("state").getAsString()));
        assertTrue(markerAt(PASSENGER));

        // An accepted order leaves the list, so the only row left, index 0, is the remaining
        // order, which is then cancelled.
        TestServer.await(() -> orders().getAdapter().getCount() == 1);
        orders().getChildAt(0).findViewById(R.id.order_cancel).performClick();
        TestServer.await(() -> "cancelled".equals(order(1).get("state").getAsString()));
    }

    @Test
    public void theCountdownConfirmsAnOrderByItself() throws Exception {
        onTrip(true, PASSENGER.latitude + "," + PASSENGER.longitude);

        // The timer pattern matches 00:00 to 00:09; the order is still new while the countdown
        // runs, and it must become confirmed afterwards without any tap.
        TestServer.await(() -> orders().getAdapter() != null && orders().getAdapter().getCount() == 1
                && orders().getChildCount() == 1
                && ((TextView) orders().getChildAt(0).findViewById(R.id.autoconfirm_timer)).getText().toString().matches("00:0\\d"));
        assertEquals("new", order(0).get("state").getAsString());
        TestServer.await(() -> "confirmed".equals(order(0).get("state").getAsString()));
    }

    /** A trip with one order, which the driver accepts. */
    private void onTripWithTheOrderAccepted() throws Exception {
        onTrip(false, PASSENGER.latitude + "," + PASSENGER.longitude);
        TestServer.await(() -> orders().getAdapter() != null && orders().getAdapter().getCount() == 1);
        // The accept is clicked without waiting for the server to confirm it.
        orders().getChildAt(0).findViewById(R.id.order_accept).performClick();
    }

    /** The driver comes near the end of the road, and the screen tells him. */
    private void nearTheEnd() {
        // A position close to the road's last point.
        TestServer.placeDevice(49.8397, 23.9950);
        TestServer.await(() -> activity.getString(R.string.approaching_destination).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void nearThePassengerAndNearTheEndTheDriverIsTold() throws Exception {
        onTripWithTheOrderAccepted();

        TestServer.placeDevice(49.8409, 24.0140);
        View approaching = activity.findViewById(R.id.approaching_passenger_card);
        TestServer.await(() -> approaching.getVisibility() == View.VISIBLE);

        nearTheEnd();
        // Advancing the main looper's clock by 30 seconds lets delayed main-thread work run; after
        // that the route must reach done on the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        TestServer.await(() -> "done".equals(server.routes.get(routeId).get("state").getAsString()));
    }

    @Test
    public void leavingBeforeTheTripEndsByItselfLeavesNothingToRunLater() throws Exception {
        onTripWithTheOrderAccepted();
        nearTheEnd();

        // Everything is torn down before the delayed work is due; the test has no assertion and
        // passes only if advancing the clock afterwards raises no error.
        TestServer.endAll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    }
}
