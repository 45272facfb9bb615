/*
 * Feeds push messages to GcmIntentService and follows them to the notification, the preferences
 * the service sets, and the screen a tap opens. push broadcasts the receive intent, idles the main
 * looper so the receiver runs, and then runs the service it started by hand. openFromNotification
 * replays the notification's content intent through HomeActivity into MainActivity and waits for
 * the found-schedule screen. setUp places the device and clears four notification preferences, so
 * each test starts with no pending flags. The tests cover push registration, a passenger schedule
 * push with accept and decline, and a driver push with pickup and destination markers.
 */
package ua.com.alrato.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bibi.stub.BibiStubServer;
import ua.com.bebeep.R;
import ua.com.alrato.TestServer;
import ua.com.alrato.activity.HomeActivity;
import ua.com.alrato.activity.MainActivity;
import ua.com.alrato.enums.ScheduleAction;
import ua.com.alrato.fragment.ScheduleFoundFragment;
import ua.com.alrato.maps.GoogleMapHelper;
import ua.com.alrato.utils.BiBiPreferencesHelper;

/** The push service's host is missing here: each test broadcasts what a push brings. */
@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

    private BibiStubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.get();
        TestServer.placeDevice(49.8419, 24.0316);
        BiBiPreferencesHelper.setLastTimeNotification(false);
        BiBiPreferencesHelper.setLaunchFoundRoute(false);
        BiBiPreferencesHelper.setScheduleNotificationValue("");
        BiBiPreferencesHelper.setDriverShowScheduleOnStart(false);
    }

    /**
     * Play services' part: the push comes as a broadcast. The host's part: the service that the
     * receiver starts is run.
     */
    private static void push(Intent extras) {
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(context.getPackageName())
                .putExtras(extras));
        // The receiver runs on the main looper, so the looper is idled before looking for the
        // service it started.
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the queued service start off the queue; if the receiver started nothing, started
        // is null and the test fails on getComponent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // An IntentService ends once it has handled its intent.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent().destroy();
    }

    /**
     * With start null the push carries no start or arrival time, and the first passenger test
     * shows that such a push posts no notification.
     */
    private static Intent passengerPush(String start, String arrival) {
        Intent intent = new Intent().putExtra(ScheduleAction.ACTION.getName(), ScheduleAction.PASSENGER_NOTIFICATION.getName())
                .putExtra(GcmIntentService.EXTRA_POLYLINE, "_p~iF~ps|U_ulLnnqC")
                .putExtra(GcmIntentService.EXTRA_DAYS, "1,2,3")
                .putExtra(GcmIntentService.EXTRA_SCHEDULE_ID, "s1")
                .putExtra(GcmIntentService.EXTRA_PASSENGER_SCHEDULE_ID, "p1")
                .putExtra(GcmIntentService.EXTRA_DRIVER_SCHEDULE_ID, "d1");
        if (start != null) {
            intent.putExtra(GcmIntentService.EXTRA_ROUTE_START_TIME, start).putExtra(GcmIntentService.EXTRA_ARRIVAL_TIME, arrival);
        }
        return intent;
    }

    /**
     * Reads the notification posted under id 1, or null when none was posted.
     */
    private static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(1);
    }

    /** The user taps the notification: the start screen signs in again and opens the main screen. */
    private MainActivity openFromNotification() {
        // The intent saved inside the notification's PendingIntent, which must target
        // HomeActivity.
        Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), tap.getComponent().getClassName());
        // Marked signed in, so HomeActivity forwards to the main screen instead of the sign-up
        // form.
        BiBiPreferencesHelper.saveSignInState(true);
        HomeActivity home = TestServer.open(HomeActivity.class, tap).get();
        TestServer.await(() -> shadowOf(home).peekNextStartedActivity() != null);
        // A driver's main screen needs the location service hosted before it is opened.
        if ("driver".equals(server.customers.get(BiBiPreferencesHelper.getCustomerId()).get("state").getAsString())) {
            TestServer.hostLocationService();
        }
        // Opened with the intent HomeActivity queued, so the push's extras reach MainActivity.
        MainActivity activity = TestServer.open(MainActivity.class, shadowOf(home).getNextStartedActivity()).get();
        TestServer.await(() -> TestServer.content(activity) instanceof ScheduleFoundFragment);
        return activity;
    }

    /**
     * The same one-slot array lets the async map callback hand its result back.
     */
    private static GoogleMap map(MainActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_container))
                .getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map[0] = googleMap;
                    }
                });
        TestServer.await(() -> map[0] != null);
        return map[0];
    }

    @After
    public void tearDown() {
        TestServer.endAll();
    }

    @Test
    public void theMainScreenRegistersForPushesWithTheStoredId() throws Exception {
        // The passenger's registration id reaches the server; after starting as a driver, the same
        // id is sent for the new customer, so it is taken from storage.
        TestServer.startMain("passenger");
        String id = BiBiPreferencesHelper.getCustomerId();
        TestServer.await(() -> server.pushIds.containsKey(id));
        String registration = server.pushIds.get(id);
        assertEquals(BiBiPreferencesHelper.getGcmRegistrationId(), registration);

        TestServer.startMain("driver");
        TestServer.await(() -> server.pushIds.containsKey(BiBiPreferencesHelper.getCustomerId()));
        assertEquals(registration, server.pushIds.get(BiBiPreferencesHelper.getCustomerId()));
    }

    @Test
    public void aPassengerPushShowsTheFoundRouteAndAcceptSubscribes() throws Exception {
        TestServer.signedIn("passenger");
        // Without times no notification is posted and the last-time flag stays false.
        push(passengerPush(null, null));
        assertNull(notification());
        assertFalse(BiBiPreferencesHelper.getLastTimeNotification());

        // With start and arrival times the notification shows the passenger message and the flag
        // is set.
        push(passengerPush("480", "510"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.notification_passenger_message),
                shadowOf(notification()).getContentText().toString());
        assertTrue(BiBiPreferencesHelper.getLastTimeNotification());

        MainActivity activity = openFromNotification();
        GoogleMap map = map(activity);
        TestServer.await(() -> !map.getPolylines().isEmpty());
        // The drawn line is the push's polyline decoded, and opening the screen clears the launch
        // flag.
        assertEquals(GoogleMapHelper.decodePolyline("_p~iF~ps|U_ulLnnqC"), map.getPolylines().get(0).getPoints());
        assertFalse(BiBiPreferencesHelper.getLaunchFoundRoute());

        // Accept posts a subscription pairing the passenger and driver schedule ids from the push;
        // decline then clears the last-time flag.
        activity.findViewById(R.id.btn_accept).performClick();
        TestServer.await(() -> server.subscriptions.values().stream()
                .anyMatch(s -> "p1".equals(s.get("passenger_schedule_id").getAsString())
                        && "d1".equals(s.get("driver_schedule_id").getAsString())));
        activity.findViewById(R.id.btn_decline).performClick();
        assertFalse(BiBiPreferencesHelper.getLastTimeNotification());
    }

    @Test
    public void aDriverPushShowsThePassengersPickupAndDestination() throws Exception {
        TestServer.signedIn("driver");
        // Coordinates arrive as strings; the markers must land exactly on their parsed values.
        push(new Intent().putExtra(ScheduleAction.ACTION.getName(), ScheduleAction.DRIVER_NOTIFICATION.getName())
                .putExtra(GcmIntentService.EXTRA_PICKUP_LAT, "49.8396")
                .putExtra(GcmIntentService.EXTRA_PICKUP_LNG, "23.9944")
                .putExtra(GcmIntentService.EXTRA_DESTINATION_LAT, "49.8483")
                .putExtra(GcmIntentService.EXTRA_DESTINATION_LNG, "24.0392")
                .putExtra(GcmIntentService.EXTRA_PASSENGER_SCHEDULE_ID, "p2")
                .putExtra(GcmIntentService.EXTRA_DRIVER_SCHEDULE_ID, "d2"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.notification_driver_message),
                shadowOf(notification()).getContentText().toString());
        // Set so the driver sees the schedule when the app starts.
        assertTrue(BiBiPreferencesHelper.isDriverShowScheduleOnStart());

        MainActivity activity = openFromNotification();
        GoogleMap map = map(activity);
        TestServer.await(() -> map.getMarkers().size() == 2);
        assertTrue(hasMarker(map, new LatLng(49.8396, 23.9944)));
        assertTrue(hasMarker(map, new LatLng(49.8483, 24.0392)));
    }

    /**
     * Compares LatLng values exactly, with no tolerance.
     */
    private static boolean hasMarker(GoogleMap map, LatLng position) {
        for (Marker marker : map.getMarkers()) {
            if (marker.getPosition().equals(position)) {
                return true;
            }
        }
        return false;
    }
}
