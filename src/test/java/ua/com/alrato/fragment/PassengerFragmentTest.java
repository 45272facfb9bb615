/*
 * Tests the passenger's main map against a stub server. Tests seed drivers on trips given as
 * encoded polylines, start the main screen as a passenger, and then inspect the Google map's
 * polylines and markers and the from and to address fields. A route counts as drawn only when a
 * polyline's points equal the decoded string point for point, using the app's own decoder. map is
 * public and is also used by the order test to wait for drawn routes.
 */
package ua.com.alrato.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.AutoCompleteTextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import bibi.stub.BibiStubServer;
import bibi.stub.Polylines;
import ua.com.bebeep.R;
import ua.com.alrato.TestServer;
import ua.com.alrato.activity.MainActivity;
import ua.com.alrato.maps.GoogleMapHelper;
import ua.com.alrato.utils.BiBiPreferencesHelper;

@RunWith(RobolectricTestRunner.class)
public class PassengerFragmentTest {

    /**
     * A destination tapped on the map; it is also the end point of the toTheCastle route in the
     * first test.
     */
    static final LatLng CASTLE = new LatLng(49.8483, 24.0392);

    private BibiStubServer server;
    private MainActivity activity;
    private GoogleMap map;

    @Before
    public void setUp() throws Exception {
        server = TestServer.get();
        // The device stands at the position DriverMapFragmentTest defines, for every test here.
        TestServer.placeDevice(DriverMapFragmentTest.RYNOK.latitude, DriverMapFragmentTest.RYNOK.longitude);
    }

    /**
     * Builds an encoded polyline of 41 evenly spaced points on the straight segment between the
     * two coordinates. i runs from 0 to 40 inclusive, so both ends are included. For example, i =
     * 20 on the first route gives latitude 49.8419 + (49.8396 − 49.8419) · 20/40 = 49.84075.
     */
    static String line(double lat1, double lng1, double lat2, double lng2) {
        List<double[]> points = new ArrayList<>();
        for (int i = 0; i <= 40; i++) {
            points.add(new double[]{lat1 + (lat2 - lat1) * i / 40.0, lng1 + (lng2 - lng1) * i / 40.0});
        }
        return Polylines.encode(points);
    }

    /** The passenger's map, as the main screen shows it. */
    public static GoogleMap map(MainActivity activity) {
        // A one-element array lets the anonymous callback hand the map back, since a local
        // captured by it must be effectively final.
        GoogleMap[] map = new GoogleMap[1];
        // The fragment is looked up by its tag only after the wait sees it added; the second wait
        // then covers the asynchronous callback.
        TestServer.await(() -> activity.getFragmentManager().findFragmentByTag("passenger_map") != null);
        ((MapFragment) activity.getFragmentManager().findFragmentByTag("passenger_map")).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        TestServer.await(() -> map[0] != null);
        return map[0];
    }

    private String text(int id) {
        return ((AutoCompleteTextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Counts the map polylines whose points equal the decoded route, so a route drawn twice counts
     * 2; the refresh check relies on this to see a route drawn exactly once.
     */
    private int lines(String polyline) {
        int lines = 0;
        for (Polyline line : map.getPolylines()) {
            if (line.getPoints().equals(GoogleMapHelper.decodePolyline(polyline))) {
                lines++;
            }
        }
        return lines;
    }

    private boolean drawn(String polyline) {
        return lines(polyline) > 0;
    }

    /**
     * Returns the first marker with this title, or null when none has it; title itself must not be
     * null.
     */
    private Marker marker(String title) {
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        return null;
    }

    @After
    public void tearDown() {
        TestServer.endAll();
    }

    @Test
    public void routesPassingFromAndToAreDrawnAndRefreshed() throws Exception {
        String throughRynok = line(49.8419, 24.0316, 49.8396, 23.9944);
        String farAway = line(49.7960, 24.0550, 49.7753, 24.0300);
        TestServer.driverOnTrip(throughRynok, 3);
        TestServer.driverOnTrip(farAway, 3);
        activity = TestServer.startMain("passenger");
        map = map(activity);

        // Once the from field shows the device's street, the route passing the device is drawn
        // while the route far to the south is not.
        TestServer.await(() -> "площа Ринок".equals(text(R.id.from_text)) && drawn(throughRynok));
        assertFalse(drawn(farAway));

        // A tap sets the destination marker and fills the to field; the to icon then centres the
        // camera on that point at zoom 13.
        map.click(CASTLE);
        TestServer.await(() -> "вулиця Замкова".equals(text(R.id.where_text)) && marker("Destination") != null);
        activity.findViewById(R.id.image_to).performClick();
        assertEquals(CASTLE, map.getCameraPosition().target);
        assertEquals(13f, map.getCameraPosition().zoom, 0);

        // A third driver heading to the destination is seeded. At the next refresh it appears
        // exactly once, and the route through the square is removed.
        String toTheCastle = line(49.8419, 24.0316, 49.8483, 24.0392);
        TestServer.driverOnTrip(toTheCastle, 2);
        TestServer.await(() -> drawn(toTheCastle) && !drawn(throughRynok));
        assertFalse(drawn(farAway));
        assertEquals(1, lines(toTheCastle));

        map.longClick(DriverMapFragmentTest.STATION);
        TestServer.await(() -> "площа Двірцева, 1".equals(text(R.id.from_text)));
        assertEquals(DriverMapFragmentTest.STATION, marker("I").getPosition());
    }

    /**
     * The test has no assertion: ending everything right after typing and then running 1.5 s of
     * clock passes only if nothing left queued throws.
     */
    @Test
    public void leavingRightAfterTypingLeavesNothingToRunLater() throws Exception {
        activity = TestServer.startMain("passenger");
        map = map(activity);
        ((AutoCompleteTextView) activity.findViewById(R.id.where_text)).setText("Стр");

        TestServer.endAll();
        TestServer.settle(1500);
    }

    @Test
    public void aTypedAddressSetsTheDestination() throws Exception {
        activity = TestServer.startMain("passenger");
        map = map(activity);
        TestServer.await(() -> "площа Ринок".equals(text(R.id.from_text)));

        AutoCompleteTextView to = (AutoCompleteTextView) activity.findViewById(R.id.where_text);
        shadowOf(activity).setCurrentFocus(to);
        to.setText("оперний");
        // Waits until the suggestion adapter holds an entry and the first one starts with the
        // expected name. Picking item 0 calls the listener directly with null views, so the
        // listener has to work from the position alone.
        TestServer.await(() -> to.getAdapter().getCount() > 0 && to.getAdapter().getItem(0).toString().startsWith("Львівський оперний"));
        to.getOnItemClickListener().onItemClick(null, null, 0, 0);

        TestServer.await(() -> marker("Destination") != null);
        // The choice places the destination marker at the place's coordinates and replaces the
        // typed fragment with the full name.
        assertEquals(new LatLng(49.8440, 24.0262), marker("Destination").getPosition());
        assertEquals("Львівський оперний театр", text(R.id.where_text));
    }

    @Test
    public void theSearchAsksForTheRadiusChosenInSettings() throws Exception {
        String throughRynok = line(49.8419, 24.0316, 49.8396, 23.9944);
        // A straight east-west line at latitude 49.8491. With the radius at 100 only throughRynok
        // is drawn; once the radius is 1000 this line appears too.
        String eightHundredMetresNorth = line(49.8491, 24.0200, 49.8491, 24.0450);
        TestServer.driverOnTrip(throughRynok, 3);
        TestServer.driverOnTrip(eightHundredMetresNorth, 3);

        // As RadiusPreferenceDialog stores it; the app's preferences are the ones its helper holds.
        SharedPreferences preferences = ReflectionHelpers.getStaticField(BiBiPreferencesHelper.class, "sSharedPreferences");
        preferences.edit().putString(BiBiPreferencesHelper.RADIUS, "100").commit();
        // Sign-in and the activity are set up by hand rather than through startMain, so the
        // controller is kept for the pause and resume below.
        TestServer.signedIn("passenger");
        ActivityController<MainActivity> controller = TestServer.open(MainActivity.class, null);
        activity = controller.get();
        map = map(activity);
        TestServer.await(() -> drawn(throughRynok));
        assertFalse(drawn(eightHundredMetresNorth));

        // Back from the settings, at the next refresh.
        preferences.edit().putString(BiBiPreferencesHelper.RADIUS, "1000").commit();
        controller.pause().resume();
        TestServer.await(() -> drawn(eightHundredMetresNorth));
        // The preferences object is static, so the radius is removed to keep it out of later
        // tests.
        preferences.edit().remove(BiBiPreferencesHelper.RADIUS).commit();
    }
}
