/*
 * Takes a signed-in passenger into the volunteer screen of MainActivity and drives it against the
 * stub server. The device is placed at STOP, a driver trip is set along a line through it, and the
 * state spinner is switched to the volunteer position. The test then checks, in order, the
 * password gate, the stop markers, the polled list of new routes, seat booking and the
 * approaching-driver card. It ends by switching back to the passenger screen. The helpers find a
 * marker by title or position, read a view's text, and lay out the new-routes list so that its
 * rows exist.
 */
package ua.com.alrato.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import bibi.stub.BibiStubServer;
import ua.com.bebeep.R;
import ua.com.alrato.TestServer;
import ua.com.alrato.activity.MainActivity;
import ua.com.alrato.utils.BiBiPreferencesHelper;

@RunWith(RobolectricTestRunner.class)
public class VolunteerFragmentTest {

    /**
     * The device position and the stop the volunteer picks; the booked order's location must equal
     * it.
     */
    private static final LatLng STOP = new LatLng(49.8405, 24.0310);

    private MainActivity activity;
    private GoogleMap map;

    /**
     * A null title or position matches any marker, so marker(title, null) finds by title and
     * marker("", position) finds by position; the first match in map order is returned, otherwise
     * null.
     */
    private Marker marker(String title, LatLng position) {
        for (Marker marker : map.getMarkers()) {
            if ((title == null || title.equals(marker.getTitle())) && (position == null || position.equals(marker.getPosition()))) {
                return marker;
            }
        }
        return null;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Robolectric does not lay out views by itself, so without this measure and layout the
     * ListView holds adapter items but no child rows to count or click.
     */
    private ListView newRoutes() {
        ListView list = (ListView) activity.findViewById(R.id.new_routes_list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 300);
        return list;
    }

    @After
    public void tearDown() {
        TestServer.endAll();
    }

    @Test
    public void aVolunteerBooksSeatsOnARouteThroughTheStop() throws Exception {
        BibiStubServer server = TestServer.get();
        TestServer.placeDevice(STOP.latitude, STOP.longitude);
        // Cleared so that this run shows the password gate.
        BiBiPreferencesHelper.setVolunteerConfirmed(false);
        // The trip runs east-west along the stop's latitude, through STOP; its 3 seats are the cap
        // the seat counter later reaches.
        String routeId = TestServer.driverOnTrip(PassengerFragmentTest.line(49.8405, 24.0200, 49.8405, 24.0450), 3);
        activity = TestServer.startMain("passenger");
        // The passenger's map first loads the routes near the device; the volunteer then takes over.
        GoogleMap passengerMap = PassengerFragmentTest.map(activity);
        TestServer.await(() -> !passengerMap.getPolylines().isEmpty());
        Spinner spinner = (Spinner) activity.findViewById(R.id.customer_state_spinner);
        // The listener is called directly, as a user pick would call it; position 2 selects the
        // volunteer screen.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 2, 2);
        TestServer.await(() -> TestServer.content(activity) instanceof VolunteerFragment);

        View gate = activity.findViewById(R.id.password_layout);
        ((EditText) activity.findViewById(R.id.volunteer_password)).setText("guess");
        activity.findViewById(R.id.submit).performClick();
        // A wrong password shows the refusal toast and keeps the gate visible.
        assertEquals("неправильний пароль", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, gate.getVisibility());
        ((EditText) activity.findViewById(R.id.volunteer_password)).setText("<VOLUNTEER_PASSWORD>");
        activity.findViewById(R.id.submit).performClick();
        assertEquals(View.GONE, gate.getVisibility());

        // A one-slot array lets the async callback hand the map back to the test.
        GoogleMap[] found = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_container))
                .getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        found[0] = googleMap;
                    }
                });
        TestServer.await(() -> found[0] != null);
        map = found[0];
        // At zoom 16 next to the stop, the chosen stop's marker appears and the other named stop's
        // marker is absent.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(49.8410, 24.0300), 16));
        TestServer.await(() -> marker("Зупинка Площа Міцкевича", null) != null);
        assertNull(marker("Зупинка Сихів", null));
        map.clickMarker(marker("Зупинка Площа Міцкевича", null));
        // Taken at the first tap, to bound how long the first reply takes to arrive.
        long chosen = System.currentTimeMillis();
        // A second tap before the routes have come.
        map.clickMarker(marker("Зупинка Площа Міцкевича", null));

        // The first reply already shows the route; the next comes 5 s later.
        TestServer.await(() -> newRoutes().getAdapter().getCount() == 1 && newRoutes().getChildCount() == 1);
        // Under 4 s shows the row came from the first reply and not from the poll 5 s later, and
        // that the second tap caused no wait.
        assertTrue(System.currentTimeMillis() - chosen < 4000);
        // A route missing from one reply is drawn again when it comes back.
        int drawn = map.getPolylines().size();
        // With the route removed, the next poll drops one polyline; once it is put back, the count
        // returns to drawn.
        JsonObject away = server.routes.remove(routeId);
        TestServer.await(() -> map.getPolylines().size() == drawn - 1);
        server.routes.put(routeId, away);
        TestServer.await(() -> map.getPolylines().size() == drawn);
        newRoutes().getChildAt(0).findViewById(R.id.new_route_view).performClick();
        TestServer.await(() -> activity.findViewById(R.id.book_seats_card).getVisibility() == View.VISIBLE);
        assertEquals("Водій: Богдан", text(R.id.driver_name));

        // Done with no seats chosen gives the booking warning toast.
        activity.findViewById(R.id.minus).performClick();
        activity.findViewById(R.id.done).performClick();
        assertEquals(activity.getString(R.string.book_seats_warning), ShadowToast.getTextOfLatestToast());
        // Five taps on plus stop at 3, the seats the trip offered.
        for (int i = 0; i < 5; i++) {
            activity.findViewById(R.id.plus).performClick();
        }
        assertEquals("Забронювати місць: 3", text(R.id.book_seats));
        // 3 minus 1 books 2 seats, so the server's free seats go from 3 to 1.
        activity.findViewById(R.id.minus).performClick();
        activity.findViewById(R.id.done).performClick();
        TestServer.await(() -> "order posted".equals(ShadowToast.getTextOfLatestToast()));
        JsonObject order = server.orders.values().stream()
                .filter(o -> routeId.equals(o.get("route_id").getAsString())).findFirst().get();
        assertEquals(2, order.get("seats").getAsInt());
        assertEquals(STOP.latitude, order.getAsJsonArray("location").get(0).getAsDouble(), 1e-9);
        assertEquals(1, server.routes.get(routeId).get("seats").getAsInt());

        JsonObject route = server.routes.get(routeId);
        // Moving the driver onto the stop's latitude, just beside it, brings up the approaching
        // card showing the 2 reserved seats.
        route.addProperty("position_lat", 49.8405);
        route.addProperty("position_lng", 24.0300);
        TestServer.await(() -> activity.findViewById(R.id.driver_approaching_notification_card).getVisibility() == View.VISIBLE);
        assertEquals("Заброньовано місць: 2", text(R.id.driver_approaching_places_reserved));

        // The driver's marker has an empty title, so it is found by its position.
        map.clickMarker(marker("", new LatLng(49.8405, 24.0300)));
        TestServer.await(() -> activity.findViewById(R.id.driver_info_card).getVisibility() == View.VISIBLE);
        int lines = map.getPolylines().size();
        // Closing the driver card removes exactly one polyline and hides the card.
        activity.findViewById(R.id.close).performClick();
        assertEquals(lines - 1, map.getPolylines().size());
        assertEquals(View.GONE, activity.findViewById(R.id.driver_info_card).getVisibility());

        // Back to the passenger's map: the volunteer screen stops its polling.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 0, 0);
        TestServer.await(() -> TestServer.content(activity) instanceof PassengerFragment);
        assertTrue(BiBiPreferencesHelper.isVolunteerConfirmed());
    }
}
