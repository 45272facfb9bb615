/*
 * Tests GoogleMapHelper on a bare SupportMapFragment: tracing a route with an alternative that a
 * tap makes current, decoding polylines, and GeoHelper snapping a point onto a path. setUp adds
 * the map fragment, waits for the map, and builds the helper with that map. Its callbacks are
 * recorded in replies, keyed by request code, with state messages under -1, and the tests wait on
 * that map.
 */
package ua.com.alrato.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ua.com.alrato.TestServer;

@RunWith(RobolectricTestRunner.class)
public class GoogleMapHelperTest {

    private static final LatLng RYNOK = new LatLng(49.8419, 24.0316);
    private static final LatLng STATION = new LatLng(49.8396, 23.9944);

    /**
     * Linked, so entries keep arrival order; a repeated code overwrites the earlier reply.
     */
    private final Map<Integer, String> replies = new LinkedHashMap<>();
    private GoogleMap map;
    private GoogleMapHelper helper;

    @Before
    public void setUp() throws Exception {
        TestServer.get();
        TestServer.resetSingletons();
        FragmentActivity activity = TestServer.open(FragmentActivity.class, null).get();
        SupportMapFragment fragment = new SupportMapFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
            }
        });
        TestServer.await(() -> map != null);
        // Built only after the map is ready, since the helper is handed the map itself.
        helper = GoogleMapHelper.getInstance(activity, map, true);
        helper.setCallback(new GoogleMapHelper.CallbackMapHelper() {
            @Override
            public void state(String message) {
                replies.put(-1, message);
            }

            @Override
            public void onComplete(int requestCode, String json) {
                replies.put(requestCode, json);
            }
        });
    }

    @After
    public void tearDown() {
        // The helper is destroyed before the server ends, so none of its work outlives the test.
        helper.onDestroy();
        TestServer.endAll();
    }

    @Test
    public void aTracedRouteHasAnAlternativeThatATapMakesCurrent() {
        helper.traceRoute(RYNOK, "Старт", "Початок", STATION, "Фініш", "Кінець");
        TestServer.await(() -> replies.containsKey(GoogleMapHelper.REQUEST_DIRECTIONS));

        List<Polyline> lines = map.getPolylines();
        // The current route is drawn first, in blue, and the alternative second.
        assertEquals(2, lines.size());
        List<LatLng> direct = GoogleMapHelper.decodePolyline(helper.getCurrentPolyline());
        assertEquals(lines.get(0).getPoints(), direct);
        assertEquals(MapColors.BLUE.getColor(), lines.get(0).getColor());

        // A point a third of the way along the alternative's own points lies on that line; tapping
        // it makes that route current and turns the first line gray.
        LatLng onAlternative = lines.get(1).getPoints().get(lines.get(1).getPoints().size() / 3);
        assertTrue(helper.onMapClicked(onAlternative));
        assertEquals(lines.get(1).getPoints(), GoogleMapHelper.decodePolyline(helper.getRoutePolyline()));
        assertEquals(MapColors.GRAY.getColor(), lines.get(0).getColor());
        // A point far from both lines is not taken as a route tap.
        assertFalse(helper.onMapClicked(new LatLng(49.80, 24.10)));

        helper.clearRoutes();
        assertTrue(map.getPolylines().isEmpty());
        // After clearRoutes, getRoutePolyline throws NullPointerException instead of returning
        // null, and the test pins that behaviour.
        try {
            helper.getRoutePolyline();
            fail("no route is traced");
        } catch (NullPointerException expected) {
            // AddLocationActivity takes this for "no route"
        }
    }

    @Test
    public void decodePolylineReadsGooglesFormatAndThrowsOnABrokenString() {
        List<LatLng> points = GoogleMapHelper.decodePolyline("_p~iF~ps|U_ulLnnqC_mqNvxq`@");
        // Decodes to three points; the first and last are checked exactly.
        assertEquals(3, points.size());
        assertEquals(new LatLng(38.5, -120.2), points.get(0));
        assertEquals(new LatLng(43.252, -126.453), points.get(2));
        try {
            // A string cut off mid-value runs past its end while decoding.
            GoogleMapHelper.decodePolyline("_p~iF~ps|U_");
            fail("a broken polyline decodes");
        } catch (StringIndexOutOfBoundsException expected) {
            // PassengerFragment catches this for a bad route
        }
    }

    @Test
    public void aPositionIsSnappedOntoTheNearestSegmentWhateverItsIndex() {
        // An L-shaped path: east along lat 0, north along lon 10, then east along lat 10.
        List<LatLng> road = new ArrayList<>();
        road.add(new LatLng(0, 0));
        road.add(new LatLng(0, 10));
        road.add(new LatLng(10, 10));
        road.add(new LatLng(10, 20));

        // (4, 11) is nearest the second segment, the one at lon 10 from lat 0 to 10, whose
        // perpendicular foot is (4, 10); the nearest segment here is not the first.
        LatLng snapped = new GeoHelper().getFixedPosition(road, new LatLng(4, 11));

        assertEquals(4, snapped.latitude, 1e-9);
        assertEquals(10, snapped.longitude, 1e-9);
    }
}
