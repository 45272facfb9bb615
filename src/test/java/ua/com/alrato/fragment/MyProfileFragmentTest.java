/*
 * Tests the profile screen of the main activity against a stub server. Each test starts the main
 * screen in a given customer state, opens the profile from the options menu, fills its fields
 * through reflection on the fragment and presses save. The stub server's customer record, looked
 * up by the id the preferences helper holds, shows what was sent. Toasts and the fragment in the
 * content frame show what the screen did in response. setUp places the device before each test,
 * and tearDown ends everything the test started.
 */
package ua.com.alrato.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import bibi.stub.BibiStubServer;
import ua.com.bebeep.R;
import ua.com.alrato.TestServer;
import ua.com.alrato.activity.MainActivity;
import ua.com.alrato.utils.BiBiPreferencesHelper;

/**
 * Robolectric's TabHost drops the tab views from the hierarchy when tabs are rebuilt, so the
 * fields are reached through the fragment that holds them.
 */
@RunWith(RobolectricTestRunner.class)
public class MyProfileFragmentTest {

    private BibiStubServer server;
    private MainActivity activity;
    /**
     * Set only by openProfile, after the form has loaded; the test that opens the screen by hand
     * leaves it unset.
     */
    private MyProfileFragment profile;

    @Before
    public void setUp() throws Exception {
        server = TestServer.get();
        // Every test starts with the device at this fixed position, set before any screen opens.
        TestServer.placeDevice(49.8419, 24.0316);
    }

    /**
     * Starts the main screen in the given state, opens the profile, and waits until the fragment
     * in the content frame is the profile and its first-name field shows the seeded value. A test
     * therefore edits a form already filled from the server.
     */
    private void openProfile(String state) throws Exception {
        activity = TestServer.startMain(state);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_profile));
        // The instanceof check comes first, and && short-circuits, so view() only reflects on a
        // profile fragment.
        TestServer.await(() -> TestServer.content(activity) instanceof MyProfileFragment
                && "Taras".equals(view("first_name").getText().toString()));
        profile = (MyProfileFragment) TestServer.content(activity);
    }

    /**
     * Reads the field from whatever fragment is in the content frame at the moment of the call,
     * not from profile. The TextView return type covers the EditText and CheckBox fields, which
     * callers cast where they need to.
     */
    private TextView view(String field) {
        return ReflectionHelpers.getField(TestServer.content(activity), field);
    }

    @After
    public void tearDown() {
        TestServer.endAll();
    }

    @Test
    public void savingADriverStoresTheProfileAndTheCarAndGoesBackToTheMap() throws Exception {
        openProfile("driver");
        // A driver's profile opens on the driver tab, whose car fields are filled next.
        assertEquals("TabDriver", ReflectionHelpers.<TabHost>getField(profile, "tabHost").getCurrentTabTag());

        view("first_name").setText("Остап");
        view("carModel").setText("Славута");
        view("carNumber").setText("BC0001AA");
        view("carSeats").setText("3");
        view("saveButton").performClick();

        // Success is first seen in the toast text; only after that is the stored record checked.
        TestServer.await(() -> activity.getString(R.string.profile_save_success).equals(ShadowToast.getTextOfLatestToast()));
        // The car is a nested object in the stored JSON, and seats arrive as the string that was
        // typed, "3".
        JsonObject stored = server.customers.get(BiBiPreferencesHelper.getCustomerId());
        assertEquals("Остап", stored.get("first_name").getAsString());
        assertEquals("Славута", stored.getAsJsonObject("car").get("model").getAsString());
        assertEquals("3", stored.getAsJsonObject("car").get("seats").getAsString());
        // After saving, the driver map takes the content frame. Half a second of settling lets
        // late transactions run, and a single child shows the map replaced the profile rather than
        // being added beside it.
        TestServer.await(() -> TestServer.content(activity) instanceof DriverMapFragment);
        TestServer.settle(500);
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.content_frame)).getChildCount());
    }

    /**
     * Every text field is filled here, so only the missing load, not an empty field, can be what
     * blocks the save.
     */
    @Test
    public void saveBeforeTheProfileHasLoadedSendsNothing() throws Exception {
        activity = TestServer.startMain("passenger");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_profile));
        // The screen opens and its loading dialog is cancelled before the customer comes.
        activity.getFragmentManager().executePendingTransactions();
        ShadowDialog.getLatestDialog().cancel();
        view("first_name").setText("Остап");
        view("last_name").setText("Вишня");
        view("email").setText("ostap@bibi.ua");
        view("mobile").setText("0671234567");
        view("saveButton").performClick();

        // Half a second later the screen is still the profile and the server still holds the
        // seeded first name, so nothing was sent.
        TestServer.settle(500);
        assertTrue(TestServer.content(activity) instanceof MyProfileFragment);
        assertEquals("Taras", server.customers.get(BiBiPreferencesHelper.getCustomerId()).get("first_name").getAsString());
    }

    @Test
    public void anEmptyFieldSendsNothingAndTickingDriverSavesTheStateAtOnce() throws Exception {
        openProfile("passenger");
        // This same object is read again below. The waits on it only succeed because the stub
        // updates this record in place.
        JsonObject stored = server.customers.get(BiBiPreferencesHelper.getCustomerId());

        TabHost tabs = ReflectionHelpers.getField(profile, "tabHost");
        // A passenger's profile has no driver tab.
        assertNull(shadowOf(tabs).getSpecByTag("TabDriver"));
        view("last_name").setText("");
        view("saveButton").performClick();
        // With the last name blank, save only shows the fill-all-fields toast, and the stored last
        // name keeps its seeded value.
        assertEquals(activity.getString(R.string.fill_all_fields), ShadowToast.getTextOfLatestToast());
        TestServer.await(() -> true);
        assertEquals("Shevchuk", stored.get("last_name").getAsString());

        ((CheckBox) view("isDriver")).setChecked(true);
        // Ticking the box alone, with no save press, changes the stored state to driver and adds
        // the driver tab; a second later the screen is still the profile.
        TestServer.await(() -> "driver".equals(stored.get("state").getAsString()));
        assertNotNull(shadowOf(tabs).getSpecByTag("TabDriver"));
        TestServer.settle(1000);
        assertTrue(TestServer.content(activity) instanceof MyProfileFragment);

        TestServer.hostLocationService();
        // A full save as a driver stores the new last name and moves to the driver map, leaving a
        // single view in the content frame as in the first test.
        view("last_name").setText("Франко");
        view("carModel").setText("Славута");
        view("carNumber").setText("BC0001AA");
        view("carSeats").setText("3");
        view("saveButton").performClick();
        TestServer.await(() -> TestServer.content(activity) instanceof DriverMapFragment);
        assertEquals("Франко", stored.get("last_name").getAsString());
        TestServer.settle(500);
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.content_frame)).getChildCount());
    }
}
