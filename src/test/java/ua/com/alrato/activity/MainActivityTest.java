/*
 * Robolectric tests of the main screen for signed-in customers. They check which screen it shows
 * first for each state, and how the state spinner switches between the passenger, driver and
 * volunteer screens and is disabled while a route is active. They also check what each menu entry
 * opens. Each test signs in a new customer through TestServer.startMain, and tearDown closes all
 * screens and services.
 */
package ua.com.alrato.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import ua.com.bebeep.R;
import ua.com.alrato.TestServer;
import ua.com.alrato.datamanagement.BibiManager;
import ua.com.alrato.dialogs.FeedbackDialog;
import ua.com.alrato.fragment.DriverMapFragment;
import ua.com.alrato.fragment.DriverProfileFragment;
import ua.com.alrato.fragment.MyProfileFragment;
import ua.com.alrato.fragment.PassengerFragment;
import ua.com.alrato.fragment.VolunteerFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        // The device position is placed before each test, before any main screen opens.
        TestServer.placeDevice(49.8419, 24.0316);
    }

    private static MainActivity start(String state) throws Exception {
        return TestServer.startMain(state);
    }

    private static Fragment content(MainActivity activity) {
        return TestServer.content(activity);
    }

    @After
    public void tearDown() {
        TestServer.endAll();
    }

    @Test
    public void aDriverStartsOnTheDriverMapAndAPassengerOnThePassengerMap() throws Exception {
        // Two customers are signed in within one test, each with its own MainActivity; the second
        // starts after resetSingletons runs inside startMain.
        assertTrue(content(start("driver")) instanceof DriverMapFragment);
        assertTrue(content(start("passenger")) instanceof PassengerFragment);
    }

    @Test
    public void theStateSpinnerShowsTheVolunteerScreenAndIsDisabledDuringARoute() throws Exception {
        MainActivity activity = start("passenger");
        // Spinner positions used in these tests: 0 is the passenger screen, 1 the driver map and 2
        // the volunteer screen.
        Spinner spinner = (Spinner) activity.findViewById(R.id.customer_state_spinner);

        // As the dropdown does: Robolectric's setSelection would report the pick twice.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 2, 2);
        TestServer.await(() -> content(activity) instanceof VolunteerFragment);
        // Each screen's map leaves with it.
        assertNull(activity.getFragmentManager().findFragmentByTag("passenger_map"));

        // The spinner follows the manager's active-route flag at once, with no looper step in
        // between.
        BibiManager.getInstance(activity).setHasActiveRoute(true);
        assertFalse(spinner.isEnabled());
        BibiManager.getInstance(activity).setHasActiveRoute(false);
        assertTrue(spinner.isEnabled());

        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 0, 0);
        TestServer.await(() -> content(activity) instanceof PassengerFragment);
        // One more looper step lets pending fragment removals run before the check that no support
        // fragment is left.
        TestServer.await(() -> true);
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void eachMenuEntryOpensItsScreen() throws Exception {
        MainActivity activity = start("driver");

        // Menu entries are fed to onOptionsItemSelected directly as RoboMenuItem objects.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_profile));
        TestServer.await(() -> content(activity) instanceof MyProfileFragment);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_car));
        TestServer.await(() -> content(activity) instanceof DriverProfileFragment);
        // The profile and car screens are on the back stack, so two back presses return to the
        // driver map.
        activity.onBackPressed();
        assertTrue(content(activity) instanceof MyProfileFragment);
        activity.onBackPressed();
        assertTrue(content(activity) instanceof DriverMapFragment);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_favorites));
        // Favorites and settings start other activities, which the shadow records; feedback shows
        // a dialog instead.
        assertEquals(RouteActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_feedback));
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof FeedbackDialog);

        // Back on the driver's map from the volunteer's screen, one map is there.
        Spinner spinner = (Spinner) activity.findViewById(R.id.customer_state_spinner);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 2, 2);
        TestServer.await(() -> content(activity) instanceof VolunteerFragment);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 1, 1);
        TestServer.await(() -> content(activity) instanceof DriverMapFragment);
        TestServer.await(() -> true);
        // Exactly one support fragment remains after switching from the volunteer screen back to
        // the driver map.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
    }
}
