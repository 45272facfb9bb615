/*
 * Follows a driver's trip from the map screen through the server. The first test plans a route by
 * tapping, confirms seats and price in a dialog, then checks the posted route, its live position
 * and its finish. The second posts a trip before the app opens and checks that it is restored and
 * ignores taps, and that its location-posting thread stops with the service. Routes are read from
 * the stub through the customer's last_route field.
 */
package ua.com.alrato.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import bibi.stub.BibiStubServer;
import ua.com.bebeep.R;
import ua.com.alrato.TestServer;
import ua.com.alrato.activity.MainActivity;
import ua.com.alrato.datamanagement.BibiManager;
import ua.com.alrato.maps.GoogleMapHelper;
import ua.com.alrato.utils.BiBiPreferencesHelper;

@RunWith(RobolectricTestRunner.class)
public class DriverTripTest {

    private BibiStubServer server;
    private MainActivity activity;
    private GoogleMap map;

    @Before
    public void setUp() throws Exception {
        server = TestServer.get();
        TestServer.placeDevice(DriverMapFragmentTest.RYNOK.latitude, DriverMapFragmentTest.RYNOK.longitude);
    }

    private String title() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
    }

    private JsonObject lastRoute() {
        JsonObject customer = server.customers.get(BiBiPreferencesHelper.getCustomerId());
        // Null until the customer has a last_route, which lets the wait below tell when the trip
        // has been posted.
        return customer.has("last_route") ? server.routes.get(customer.get("last_route").getAsString()) : null;
    }

    @After
    public void tearDown() {
        TestServer.endAll();
    }

    @Test
    public void aConfirmedTripIsPostedFollowedAndFinished() throws Exception {
        TestServer.signedIn("driver");
        TestServer.hostLocationService();
        // The controller is kept so the test can pause and resume the activity later.
        ActivityController<MainActivity> controller = TestServer.open(MainActivity.class, null);
        activity = controller.get();
        TestServer.await(() -> TestServer.content(activity) instanceof DriverMapFragment);
        map = DriverMapFragmentTest.open(activity)[0];
        map.click(DriverMapFragmentTest.STATION);
        TestServer.await(() -> map.getPolylines().size() == 2);
        // The planned polyline is saved here to compare with the one the server receives.
        String polyline = GoogleMapHelper.getInstance(activity, null, false).getCurrentPolyline();

        activity.findViewById(R.id.btn_start).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        EditText seats = (EditText) confirm.findViewById(R.id.number_of_seats);
        seats.setText("12");
        // Seats goes from 12 to empty, and an empty field must stop the confirm with the
        // fill-all-fields toast.
        seats.setText("");
        confirm.findViewById(R.id.confirm).performClick();
        assertEquals(activity.getString(R.string.fill_all_fields), ShadowToast.getTextOfLatestToast());
        seats.setText("3");
        ((EditText) confirm.findViewById(R.id.price)).setText("20");
        confirm.findViewById(R.id.confirm).performClick();

        TestServer.await(() -> lastRoute() != null && BibiManager.getInstance(activity).isHasActiveRoute());
        // route is the stub's stored JsonObject, so later waits on its fields see the server's
        // updates.
        JsonObject route = lastRoute();
        assertEquals(polyline, route.get("polyline").getAsString());
        assertEquals(3, route.get("seats").getAsInt());
        assertEquals(20, route.get("price").getAsInt());
        assertEquals("new", route.get("state").getAsString());
        assertEquals(activity.getString(R.string.on_route), title());
        // Back from the settings opened from the menu, the trip keeps its title.
        controller.pause().resume();
        assertEquals(activity.getString(R.string.on_route), title());
        // Posting the trip also adds exactly one favorite route to the customer.
        TestServer.await(() -> server.customers.get(BiBiPreferencesHelper.getCustomerId())
                .getAsJsonArray("favorite_routes").size() == 1);

        TestServer.placeDevice(49.8400, 24.0200);
        // Waits until the posted position carries exactly the new longitude.
        TestServer.await(() -> route.get("position_lng").getAsDouble() == 24.0200);

        // Finishing asks for confirmation; after the positive button the route is done, the title
        // resets and the map is cleared.
        activity.findViewById(R.id.btn_finish).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.await(() -> "done".equals(route.get("state").getAsString()));
        assertFalse(BibiManager.getInstance(activity).isHasActiveRoute());
        assertEquals(activity.getString(R.string.enter_route), title());
        assertTrue(map.getPolylines().isEmpty());
    }

    @Test
    public void anActiveTripIsRestoredWhenTheScreenReopens() throws Exception {
        String id = TestServer.signedIn("driver");
        JsonObject body = new JsonObject();
        body.addProperty("customer_id", id);
        body.addProperty("pickup", "Оперний театр");
        body.addProperty("destination", "Вокзал");
        body.addProperty("polyline", "_p~iF~ps|U_ulLnnqC");
        body.addProperty("price", 15);
        body.addProperty("seats", 2);
        // The route is posted with the signed-in driver's token before the activity exists, so
        // opening the screen must restore this trip.
        String routeId = TestServer.call("POST", "routes", body.toString(), BiBiPreferencesHelper.getAccessToken())
                .getAsJsonObject("result").get("_id").getAsString();
        TestServer.hostLocationService();

        activity = TestServer.open(MainActivity.class, null).get();
        TestServer.await(() -> TestServer.content(activity) instanceof DriverMapFragment);
        map = DriverMapFragmentTest.open(activity, null)[0];
        assertEquals(routeId, BibiManager.getInstance(activity).getCurrentRouteId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_finish).getVisibility());
        assertEquals(activity.getString(R.string.on_route), title());

        // As on a trip started on the screen, a tap plans nothing.
        map.click(DriverMapFragmentTest.STATION);
        // Settling for a second and a half leaves time for any planning before both fields and the
        // single line are checked.
        TestServer.settle(1500);
        assertEquals("Оперний театр", DriverMapFragmentTest.text(activity, R.id.location_start));
        assertEquals("Вокзал", DriverMapFragmentTest.text(activity, R.id.location_end));
        assertEquals(1, map.getPolylines().size());

        // The host ends the service while it posts the position: its posting thread ends with it.
        Thread posting = ReflectionHelpers.getField(activity.getLocationUpdateService(), "workerThread");
        // workerThread is read from the location service through reflection, and it must be
        // running before the teardown.
        assertTrue(posting.isAlive());
        TestServer.endAll();
        // join waits at most two seconds; the thread must have ended by then.
        posting.join(2000);
        assertFalse(posting.isAlive());
    }
}
