/*
 * The setup plays out a whole booking. Two drivers share one road, the passenger signs in, checks
 * that cancelling the search hides the route list, picks the route returned by the second seeding
 * and presses go, after which the stub server holds the order. Robolectric's shadow application
 * only records service start and stop intents, so the test catches the start intent, creates and
 * starts PassengerService itself, and ends it once a matching stop intent is seen. Tests then edit
 * the order and route in the server's maps and watch the toolbar title, the notification with id
 * 1, the cancel button and the fragment in the content frame.
 */
package ua.com.alrato.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import bibi.stub.BibiStubServer;
import ua.com.bebeep.R;
import ua.com.alrato.TestServer;
import ua.com.alrato.activity.MainActivity;
import ua.com.alrato.models.ApiRoutes;
import ua.com.alrato.services.PassengerService;

/** A passenger orders a seat on a driver's route and follows the order. */
@RunWith(RobolectricTestRunner.class)
public class PassengerOrderTest {

    private BibiStubServer server;
    private MainActivity activity;
    /**
     * The id of the second driver's route, the one the passenger orders.
     */
    private String routeId;
    private String orderId;
    /**
     * The service built from the caught intent; endTrackingOnStop ends it.
     */
    private ServiceController<PassengerService> tracking;
    /**
     * The last start intent for PassengerService seen by trackingStarts; setUp builds the service
     * from it.
     */
    private Intent mTrackingIntent;

    /** The passenger finds the routes, picks the second of two that pass by and orders a seat. */
    @Before
    public void setUp() throws Exception {
        server = TestServer.get();
        TestServer.placeDevice(DriverOrdersTest.PASSENGER.latitude, DriverOrdersTest.PASSENGER.longitude);
        // Both drivers use the same road, so two routes pass the passenger. The first seeding's id
        // is dropped, and only the second is looked for in the list.
        TestServer.driverOnTrip(DriverOrdersTest.road(), 3);
        routeId = TestServer.driverOnTrip(DriverOrdersTest.road(), 3);
        String passenger = TestServer.signedIn("passenger");
        activity = TestServer.openMain();
        // Two or more polylines mean both routes are on the map before the search starts.
        TestServer.await(() -> PassengerFragmentTest.map(activity).getPolylines().size() >= 2);

        ListView list = (ListView) activity.findViewById(R.id.routes_list);
        activity.findViewById(R.id.find_auto_button).performClick();
        activity.findViewById(R.id.cancel_search_button).performClick();
        assertEquals(View.GONE, list.getVisibility());
        activity.findViewById(R.id.find_auto_button).performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        // Finds the list position of the wanted route by its id instead of assuming the order the
        // adapter uses.
        int second = 0;
        while (!routeId.equals(((ApiRoutes) list.getAdapter().getItem(second)).getId())) {
            second++;
        }
        list.performItemClick(null, second, second);
        activity.findViewById(R.id.lets_go_button).performClick();
        // The order is found by its customer id, since the order's own id is made by the server;
        // that id is kept for the tests.
        TestServer.await(() -> server.orders.values().stream().anyMatch(o -> passenger.equals(o.get("customer_id").getAsString())));
        JsonObject order = server.orders.values().stream().filter(o -> passenger.equals(o.get("customer_id").getAsString())).findFirst().get();
        assertEquals(routeId, order.get("route_id").getAsString());
        orderId = order.get("_id").getAsString();

        // The host's part: the tracking service the screen starts is created and started.
        TestServer.await(() -> trackingStarts() == 1);
        tracking = TestServer.run(Robolectric.buildService(PassengerService.class, mTrackingIntent).create()).startCommand(0, 1);
        // A stop asked for before the order does not end its tracking.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null) {
        }
    }

    /** How many times the screen started the tracking service since the last call. */
    private int trackingStarts() {
        int starts = 0;
        Intent started;
        // Drains every started-service intent, so each one is counted at most once across calls;
        // intents for other services are consumed and dropped.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (PassengerService.class.getName().equals(started.getComponent().getClassName())) {
                mTrackingIntent = started;
                starts++;
            }
        }
        return starts;
    }

    @After
    public void tearDown() {
        TestServer.endAll();
    }

    /** The host's part: the tracking service ends once the screen stops it. */
    private void endTrackingOnStop() {
        // Consumes stop intents until one names PassengerService, then ends the controller as the
        // system would on a stop.
        TestServer.await(() -> {
            Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
            return stopped != null && PassengerService.class.getName().equals(stopped.getComponent().getClassName());
        });
        TestServer.end(tracking);
    }

    /** The main screen as without an order: no order title, and the state can be changed. */
    private void assertNoOrder() {
        assertEquals("", title());
        assertTrue(activity.findViewById(R.id.customer_state_spinner).isEnabled());
    }

    private String title() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
    }

    /**
     * Returns the text of the notification posted with id 1, or null when none is posted.
     */
    private String notified() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification last = shadowOf(manager).getNotification(1);
        return last == null ? null : shadowOf(last).getContentText().toString();
    }

    @Test
    public void theOrderIsFollowedUntilThePassengerIsInTheCar() {
        // A fresh order shows the new-order title, the cancel button and the waiting notification.
        TestServer.await(() -> activity.getString(R.string.order_state_new).equals(title()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cancel_order_button).getVisibility());
        assertEquals(activity.getString(R.string.wait_for_order_confirm), notified());

        // Giving the route a driver position and confirming the order in the stub's records plays
        // the driver's side.
        JsonObject route = server.routes.get(routeId);
        route.addProperty("position_lat", 49.8410);
        route.addProperty("position_lng", 24.0160);
        server.orders.get(orderId).addProperty("state", "confirmed");

        TestServer.await(() -> activity.getString(R.string.order_state_confirmed).equals(title()));
        TestServer.await(() -> TestServer.content(activity) instanceof DriverApproachingFragment);
        assertEquals(activity.getString(R.string.request_confirmed), notified());
        // The car model shown comes from the seeded route.
        assertEquals("Ланос", ((android.widget.TextView) activity.findViewById(R.id.driver_approaching_car)).getText().toString());
        // A tracking update comes every 8 s.
        TestServer.settle(PassengerService.REFRESH_TIME + 1000);
        // After a full refresh period the approaching screen is still the only back-stack entry
        // and no new tracking start was made, so updates neither stack fragments nor restart the
        // service.
        assertEquals(1, activity.getFragmentManager().getBackStackEntryCount());
        assertEquals(0, trackingStarts());

        // Entering the car stops tracking, moves the order to on_route and returns to the
        // passenger map with no order shown.
        activity.findViewById(R.id.entered_car).performClick();
        endTrackingOnStop();
        TestServer.await(() -> "on_route".equals(server.orders.get(orderId).get("state").getAsString()));
        TestServer.await(() -> TestServer.content(activity) instanceof PassengerFragment);
        assertNoOrder();
    }

    @Test
    public void anOrderThatTheDriverDeclinesIsToldAndLeavingThenLeavesNothingToRunLater() {
        TestServer.await(() -> activity.getString(R.string.order_state_new).equals(title()));
        // Setting the stub order to cancelled plays the driver declining it.
        server.orders.get(orderId).addProperty("state", "cancelled");

        TestServer.await(() -> activity.getString(R.string.order_state_cancelled).equals(title()));
        TestServer.endAll();
        // After everything is ended, idling the main looper for 8 s must raise nothing from
        // leftover callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
    }

    @Test
    public void theCancelButtonCancelsTheOrderAndClearsTheMap() {
        View cancel = activity.findViewById(R.id.cancel_order_button);
        TestServer.await(() -> cancel.getVisibility() == View.VISIBLE);

        cancel.performClick();
        endTrackingOnStop();

        TestServer.await(() -> "cancelled".equals(server.orders.get(orderId).get("state").getAsString())
                && cancel.getVisibility() == View.GONE);
        // Three seconds on, the button is still hidden and tracking has not been started again.
        TestServer.settle(3000);
        assertEquals(View.GONE, cancel.getVisibility());
        assertNoOrder();
        assertEquals(0, trackingStarts());
        // The route survives the cancellation and still has the 3 seats it was seeded with.
        assertNotNull(server.routes.get(routeId));
        assertEquals(3, server.routes.get(routeId).get("seats").getAsInt());
    }
}
