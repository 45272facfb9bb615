/*
 * Robolectric tests of the favorites list screen. Favorites are posted to the stub server for a
 * signed-in customer and loaded into BibiManager. The list's rows are then clicked to delete, pick
 * or open an entry. tearDown closes every screen the test opened, the second list screen included.
 */
package ua.com.alrato.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import bibi.stub.BibiStubServer;
import ua.com.bebeep.R;
import ua.com.alrato.TestServer;
import ua.com.alrato.datamanagement.BibiManager;
import ua.com.alrato.utils.BiBiPreferencesHelper;

@RunWith(RobolectricTestRunner.class)
public class RouteActivityTest {

    /**
     * Posts one body holding the fields of both a favorite place and a favorite route to the
     * customer's list at path, with the stored access token, and returns the id the server gives
     * the new entry.
     */
    private String favorite(String path, String name) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("location", name);
        body.addProperty("lat", 49.84);
        body.addProperty("lng", 24.03);
        body.addProperty("pickup", name);
        body.addProperty("destination", "Стрийський парк");
        body.addProperty("polyline", "_p~iF~ps|U_ulLnnqC");
        return TestServer.call("POST", "customers/" + BiBiPreferencesHelper.getCustomerId() + "/" + path, body.toString(),
                BiBiPreferencesHelper.getAccessToken()).getAsJsonObject("result").get("_id").getAsString();
    }

    private static ListView list(Activity activity) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The list is measured and laid out at 480 by 800 pixels before its rows are read with
        // getChildAt.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    @After
    public void tearDown() {
        TestServer.endAll();
    }

    @Test
    public void aDriverDeletesAFavoriteRouteAndPicksAnother() throws Exception {
        BibiStubServer server = TestServer.get();
        String id = TestServer.signedIn("driver");
        String deleted = favorite("favorite_routes", "Ринок");
        String picked = favorite("favorite_routes", "Вокзал");
        // The customer is loaded only after both favorites exist on the server, so the screen
        // lists them.
        TestServer.loadCustomer();
        // With EXTRA_PICK_ITEM, clicking a row sets the screen's result, as checked at the end of
        // the test.
        Intent pick = new Intent().putExtra(RouteActivity.EXTRA_PICK_ITEM, true);
        RouteActivity activity = TestServer.open(RouteActivity.class, pick).get();

        list(activity).getChildAt(0).findViewById(R.id.delete_route).performClick();
        // The delete reaches the server first; the test then checks the adapter, the server record
        // and the manager's copy.
        TestServer.await(() -> server.customers.get(id).getAsJsonArray("favorite_routes").size() == 1);
        assertEquals(1, list(activity).getAdapter().getCount());
        assertFalse(server.customers.get(id).toString().contains(deleted));
        TestServer.await(() -> BibiManager.getInstance(activity).getCustomer().getFavoriteRoutes().size() == 1);
        // A second list screen, opened fresh, also shows one route.
        assertEquals(1, list(TestServer.open(RouteActivity.class, null).get()).getAdapter().getCount());

        list(activity).getChildAt(0).findViewById(R.id.route_content).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The remaining row is the one posted as Вокзал, and its id comes back in EXTRA_RESULT_ID.
        assertEquals(picked, shadowOf(activity).getResultIntent().getStringExtra(RouteActivity.EXTRA_RESULT_ID));
    }

    @Test
    public void aPassengerOpensAPlaceOrAddsOne() throws Exception {
        TestServer.get();
        TestServer.signedIn("passenger");
        String place = favorite("favorite_locations", "Дім");
        TestServer.loadCustomer();
        RouteActivity activity = TestServer.open(RouteActivity.class, null).get();

        ListView list = list(activity);
        View row = list.getChildAt(0);
        // Without the pick extra, clicking a place starts AddLocationActivity with that place's id
        // in EXTRA_ITEM_ID.
        list.performItemClick(row, 0, 0);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddLocationActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(place, edit.getStringExtra(AddLocationActivity.EXTRA_ITEM_ID));

        activity.findViewById(R.id.btn_add).performClick();
        // The add button starts the same screen; no item id is checked here.
        assertEquals(AddLocationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
