package ua.com.alrato.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import bibi.stub.BibiStubServer;
import ua.com.bebeep.R;
import ua.com.alrato.TestServer;
import ua.com.alrato.activity.MainActivity;
import ua.com.alrato.services.PassengerService;
import ua.com.alrato.utils.BiBiPreferencesHelper;

/** A passenger follows an order booked for them on a driver's route. */
@RunWith(RobolectricTestRunner.class)
public class PassengerOrderTest {

    private BibiStubServer server;
    private MainActivity activity;
    private String routeId;
    private String orderId;
    private ServiceController<PassengerService> tracking;

    @Before
    public void setUp() throws Exception {
        server = TestServer.get();
        TestServer.placeDevice(DriverOrdersTest.PASSENGER.latitude, DriverOrdersTest.PASSENGER.longitude);
        routeId = TestServer.driverOnTrip(DriverOrdersTest.road(), 3);
        String passenger = TestServer.signedIn("passenger");
        JsonObject order = new JsonObject();
        order.addProperty("customer_id", passenger);
        order.addProperty("route_id", routeId);
        order.addProperty("lat", DriverOrdersTest.PASSENGER.latitude);
        order.addProperty("lng", DriverOrdersTest.PASSENGER.longitude);
        order.addProperty("seats", 1);
        orderId = TestServer.call("POST", "orders", order.toString(), BiBiPreferencesHelper.getAccessToken())
                .getAsJsonObject("result").get("_id").getAsString();
        activity = TestServer.openMain();
        // The host's part: the tracking service the screen starts is created and started.
        Intent[] service = new Intent[1];
        TestServer.await(() -> {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (started != null && PassengerService.class.getName().equals(started.getComponent().getClassName())) {
                service[0] = started;
            }
            return service[0] != null;
        });
        tracking = Robolectric.buildService(PassengerService.class, service[0]).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        // The tracking service ends with its test, and its last replies land here: broadcasts go
        // through one LocalBroadcastManager for every test.
        tracking.destroy();
        TestServer.settle(1000);
    }

    private String title() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
    }

    private String notified() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification last = shadowOf(manager).getNotification(1);
        return last == null ? null : shadowOf(last).getContentText().toString();
    }

    @Test
    public void theOrderIsFollowedUntilThePassengerIsInTheCar() {
        TestServer.await(() -> activity.getString(R.string.order_state_new).equals(title()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cancel_order_button).getVisibility());
        assertEquals(activity.getString(R.string.wait_for_order_confirm), notified());

        JsonObject route = server.routes.get(routeId);
        route.addProperty("position_lat", 49.8410);
        route.addProperty("position_lng", 24.0160);
        server.orders.get(orderId).addProperty("state", "confirmed");

        TestServer.await(() -> activity.getString(R.string.order_state_confirmed).equals(title()));
        TestServer.await(() -> TestServer.content(activity) instanceof DriverApproachingFragment);
        assertEquals(activity.getString(R.string.request_confirmed), notified());
        assertEquals("Ланос", ((android.widget.TextView) activity.findViewById(R.id.driver_approaching_car)).getText().toString());

        activity.findViewById(R.id.entered_car).performClick();
        TestServer.await(() -> "on_route".equals(server.orders.get(orderId).get("state").getAsString()));
        TestServer.await(() -> TestServer.content(activity) instanceof PassengerFragment);
    }

    @Test
    public void theCancelButtonCancelsTheOrderAndClearsTheMap() {
        View cancel = activity.findViewById(R.id.cancel_order_button);
        TestServer.await(() -> cancel.getVisibility() == View.VISIBLE);

        cancel.performClick();

        TestServer.await(() -> "cancelled".equals(server.orders.get(orderId).get("state").getAsString())
                && cancel.getVisibility() == View.GONE);
        assertNotNull(server.routes.get(routeId));
        assertEquals(3, server.routes.get(routeId).get("seats").getAsInt());
    }
}
