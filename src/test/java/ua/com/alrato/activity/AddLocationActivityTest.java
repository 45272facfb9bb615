/*
 * Robolectric tests of the add-location screen, opened over a signed-in customer's main screen and
 * driven against the in-process stub server. The open helper places the device, starts the main
 * screen and its map, then waits for the add screen's own map. Each test types or long-clicks on
 * that map, checks the names that come back and the favorites the server stores, and ends by
 * tapping the main map. tearDown closes every screen and service the test started.
 */
package ua.com.alrato.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import bibi.stub.BibiStubServer;
import ua.com.bebeep.R;
import ua.com.alrato.TestServer;
import ua.com.alrato.fragment.DriverMapFragmentTest;
import ua.com.alrato.fragment.PassengerFragmentTest;
import ua.com.alrato.maps.GoogleMapHelper;
import ua.com.alrato.utils.BiBiPreferencesHelper;

@RunWith(RobolectricTestRunner.class)
public class AddLocationActivityTest {

    private BibiStubServer server;
    private MainActivity main;
    private GoogleMap mainMap;
    /**
     * Kept so that a test can close the add screen itself before it goes back to the main map.
     */
    private ActivityController<AddLocationActivity> controller;
    private AddLocationActivity activity;
    private GoogleMap map;

    /** The add screen, opened over the main screen of a customer in the given state. */
    private void open(String state) throws Exception {
        // The device is placed before the main screen opens.
        server = TestServer.get();
        TestServer.placeDevice(49.8419, 24.0316);
        main = TestServer.startMain(state);
        if (state.equals("driver")) {
            // A driver's main map is the first element of what DriverMapFragmentTest.open returns.
            mainMap = DriverMapFragmentTest.open(main)[0];
        } else {
            mainMap = PassengerFragmentTest.map(main);
            // Waits until the passenger screen has filled its from field, so the main screen has
            // settled before the add screen covers it.
            TestServer.await(() -> !mainText(R.id.from_text).isEmpty());
        }
        controller = TestServer.open(AddLocationActivity.class, null);
        activity = controller.get();
        SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // The map arrives through a callback on the main looper, so map stays null until await
        // runs the looper.
        fragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
            }
        });
        TestServer.await(() -> map != null);
        // The device gives the first field the focus when the window opens.
        shadowOf(activity).setCurrentFocus(activity.findViewById(state.equals("driver") ? R.id.start_point : R.id.location_name));
    }

    private String text(int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private String mainText(int id) {
        return ((EditText) main.findViewById(id)).getText().toString();
    }

    /**
     * Reads the favorites straight from the stub server's record of the signed-in customer, not
     * from the app.
     */
    private JsonArray favorites(String kind) {
        return server.customers.get(BiBiPreferencesHelper.getCustomerId()).getAsJsonArray(kind);
    }

    @After
    public void tearDown() {
        TestServer.endAll();
    }

    @Test
    public void aPassengerNamesAPointAndSavesItAsAFavoritePlace() throws Exception {
        open("passenger");
        ((EditText) activity.findViewById(R.id.location_name)).setText("Високий");
        View card = activity.findViewById(R.id.list_card);
        // The suggestion card shows only once the typed name has brought back suggestions.
        TestServer.await(() -> card.getVisibility() == View.VISIBLE);
        ListView suggestions = (ListView) activity.findViewById(android.R.id.list);
        suggestions.performItemClick(null, 0, 0);
        // Picking the first suggestion moves the camera to its place; the test waits for latitude
        // 49.8483 within 1e-6.
        TestServer.await(() -> Math.abs(map.getCameraPosition().target.latitude - 49.8483) < 1e-6);
        assertEquals("Високий Замок", text(R.id.location_name));

        activity.findViewById(R.id.done).performClick();
        // The test expects done to be refused here with the fill_location_data toast, even with a
        // suggestion picked.
        assertEquals(activity.getString(R.string.fill_location_data), ShadowToast.getTextOfLatestToast());

        map.longClick(new LatLng(49.8404, 24.0309));
        // A long click sets the point, and its name arrives later, so the test waits for it rather
        // than reading the field at once.
        TestServer.await(() -> "площа Міцкевича".equals(text(R.id.location_name)));
        activity.findViewById(R.id.done).performClick();

        TestServer.await(() -> favorites("favorite_locations").size() == 1);
        JsonObject place = favorites("favorite_locations").get(0).getAsJsonObject();
        assertEquals("площа Міцкевича", place.get("location").getAsString());
        // The stored latitude matches the long-clicked point, 49.8404, within 1e-9.
        assertEquals(49.8404, place.get("lat").getAsDouble(), 1e-9);
        assertTrue(activity.isFinishing());

        // Back on the main screen, the add screen gone: a tap on its map.
        controller.close();
        // The main screen's where field fills with the tapped place's name once that name comes
        // back.
        mainMap.click(new LatLng(49.8483, 24.0392));
        TestServer.await(() -> "вулиця Замкова".equals(mainText(R.id.where_text)));
    }

    @Test
    public void aDriverTracesARouteThroughAWaypointAndSavesIt() throws Exception {
        open("driver");
        activity.findViewById(R.id.done2).performClick();
        // Done with no start and end point yet shows the fill_route_data toast.
        assertEquals(activity.getString(R.string.fill_route_data), ShadowToast.getTextOfLatestToast());

        map.longClick(new LatLng(49.8419, 24.0316));
        TestServer.await(() -> "площа Ринок".equals(text(R.id.start_point)));
        map.longClick(new LatLng(49.8396, 23.9944));
        // After the start and end points, the test waits for both the end name and two polylines
        // on the map.
        TestServer.await(() -> "площа Двірцева".equals(text(R.id.end_point)) && map.getPolylines().size() == 2);
        map.longClick(new LatLng(49.8353, 24.0144));
        // A third long click is taken as a waypoint between start and end, after which the map
        // shows one polyline.
        TestServer.await(() -> map.getPolylines().size() == 1);
        String polyline = GoogleMapHelper.getInstance(activity, null, true).getRoutePolyline();
        // The route polyline that the helper holds, once decoded, passes through the waypoint.
        assertTrue(GoogleMapHelper.decodePolyline(polyline).contains(new LatLng(49.8353, 24.0144)));

        activity.findViewById(R.id.done2).performClick();
        TestServer.await(() -> favorites("favorite_routes").size() == 1);
        JsonObject route = favorites("favorite_routes").get(0).getAsJsonObject();
        // The server stores exactly the polyline that the helper produced.
        assertEquals(polyline, route.get("polyline").getAsString());
        assertEquals("площа Ринок", route.get("pickup").getAsString());

        controller.close();
        mainMap.click(new LatLng(49.8396, 23.9944));
        // Back on the driver's main map, a tap at the end point fills location_end with its name.
        TestServer.await(() -> mainText(R.id.location_end).startsWith("площа Двірцева"));
    }
}
