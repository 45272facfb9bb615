/*
 * Tests the driver's map screen: tapping the map or choosing an address plans a route, and reset
 * clears it. Its open helpers, also used by the order and trip tests, wait for the map to be
 * ready. They then wait for the start field to show the expected text, or for a restored trip, and
 * finally give the start field the focus. Positions are compared exactly with marker positions, so
 * a marker must sit on the very point that was tapped.
 */
package ua.com.alrato.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import bibi.stub.BibiStubServer;
import ua.com.bebeep.R;
import ua.com.alrato.TestServer;
import ua.com.alrato.activity.MainActivity;
import ua.com.alrato.datamanagement.BibiManager;
import ua.com.alrato.maps.MapColors;
import ua.com.alrato.utils.BiBiPreferencesHelper;

@RunWith(RobolectricTestRunner.class)
public class DriverMapFragmentTest {

    /**
     * Shared with the order and trip tests as the device's starting position, while STATION is the
     * tap target for the route's end.
     */
    static final LatLng RYNOK = new LatLng(49.8419, 24.0316);
    static final LatLng STATION = new LatLng(49.8396, 23.9944);

    private BibiStubServer server;
    private MainActivity activity;
    private GoogleMap map;

    @Before
    public void setUp() throws Exception {
        server = TestServer.get();
        TestServer.placeDevice(RYNOK.latitude, RYNOK.longitude);
    }

    /** The driver's map screen, once the start field names the device's position. */
    public static GoogleMap[] open(MainActivity activity) {
        return open(activity, activity.getString(R.string.my_position));
    }

    /** The driver's map screen, once the start field shows the given text (null: a restored trip). */
    static GoogleMap[] open(MainActivity activity, String start) {
        // A one-element array lets the callback hand the map out of the anonymous class, which can
        // only capture effectively final locals.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container))
                .getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map[0] = googleMap;
                    }
                });
        // With a null start, the wait ends when the manager reports an active route instead of
        // when a start text appears.
        TestServer.await(() -> map[0] != null
                && (start == null ? BibiManager.getInstance(activity).isHasActiveRoute()
                        : start.equals(text(activity, R.id.location_start))));
        // The device gives the first field the focus when the window opens.
        shadowOf(activity).setCurrentFocus(activity.findViewById(R.id.location_start));
        return map;
    }

    static String text(MainActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private void start() throws Exception {
        activity = TestServer.startMain("driver");
        // Starts the main screen for a driver and keeps the ready map for the assertions.
        map = open(activity)[0];
    }

    private boolean hasMarkerAt(LatLng position) {
        for (Marker marker : map.getMarkers()) {
            // LatLng.equals compares coordinates exactly, so a marker found here sits on the very
            // point given.
            if (marker.getPosition().equals(position)) {
                return true;
            }
        }
        return false;
    }

    @After
    public void tearDown() {
        TestServer.endAll();
    }

    @Test
    public void aTapSetsTheEndAndTracesTheRouteWithItsAlternativeAndResetClearsThem() throws Exception {
        start();
        assertTrue(hasMarkerAt(RYNOK));

        map.click(STATION);

        // Two polylines appear: the route and its alternative.
        TestServer.await(() -> map.getPolylines().size() == 2);
        assertEquals("площа Двірцева, 1", text(activity, R.id.location_end));
        assertTrue(hasMarkerAt(STATION));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_start).getVisibility());

        activity.findViewById(R.id.clear_route).performClick();
        // These are checked right after the click with no wait, so reset must clear the lines, the
        // end text and the end marker at once; the start text comes back later.
        assertTrue(map.getPolylines().isEmpty());
        assertEquals("", text(activity, R.id.location_end));
        assertFalse(hasMarkerAt(STATION));
        TestServer.await(() -> activity.getString(R.string.my_position).equals(text(activity, R.id.location_start)));

        // The cleared fields have let go of the focus, and no view holds it.
        shadowOf(activity).setCurrentFocus(null);
        // After the reset, a second tap must set the end again and add its marker.
        map.click(STATION);
        TestServer.await(() -> hasMarkerAt(STATION));
    }

    @Test
    public void aTypedAddressOrAFavoriteRouteSetsTheWay() throws Exception {
        TestServer.signedIn("driver");
        JsonObject favorite = new JsonObject();
        favorite.addProperty("pickup", "площа Ринок");
        favorite.addProperty("destination", "Високий Замок");
        favorite.addProperty("polyline", "_p~iF~ps|U_ulLnnqC");
        // The favorite route is posted to the stub before the screen opens, so it is already there
        // when the list of favorites is shown.
        TestServer.call("POST", "customers/" + BiBiPreferencesHelper.getCustomerId() + "/favorite_routes",
                favorite.toString(), BiBiPreferencesHelper.getAccessToken());
        TestServer.hostLocationService();
        activity = TestServer.open(MainActivity.class, null).get();
        TestServer.await(() -> TestServer.content(activity) instanceof DriverMapFragment);
        map = open(activity)[0];

        EditText end = (EditText) activity.findViewById(R.id.location_end);
        end.requestFocus();
        end.setText("Високий");
        // Waits until the suggestions list has an item starting with the typed text, then fires
        // the item listener for the first one directly, with null views.
        TestServer.await(() -> ((android.widget.AutoCompleteTextView) end).getAdapter().getCount() > 0
                && ((android.widget.AutoCompleteTextView) end).getAdapter().getItem(0).toString().startsWith("Високий"));
        ((android.widget.AutoCompleteTextView) end).getOnItemClickListener().onItemClick(null, null, 0, 0);
        TestServer.await(() -> map.getPolylines().size() == 2);
        assertTrue(hasMarkerAt(new LatLng(49.8483, 24.0392)));

        activity.findViewById(R.id.location_start).requestFocus();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.list_card).getVisibility());
        ListView favorites = (ListView) activity.findViewById(android.R.id.list);
        // A ListView creates its rows only during layout, so it is measured and laid out before
        // getChildAt is used.
        favorites.measure(0, 0);
        favorites.layout(0, 0, 480, 400);
        favorites.getChildAt(0).findViewById(R.id.route_content).performClick();
        // Choosing a favorite replaces the two planned lines with one green line and shows the
        // favorite's destination.
        assertEquals(1, map.getPolylines().size());
        assertEquals(MapColors.GREEN.getColor(), map.getPolylines().get(0).getColor());
        assertEquals("Високий Замок", text(activity, R.id.location_end));
    }
}
