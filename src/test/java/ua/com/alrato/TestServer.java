package ua.com.alrato;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;

import bibi.stub.BibiStubServer;
import bibi.stub.MapsServices;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ComponentController;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;

import ua.com.bebeep.R;
import ua.com.alrato.activity.HomeActivity;
import ua.com.alrato.activity.LogInActivity;
import ua.com.alrato.activity.MainActivity;
import ua.com.alrato.datamanagement.BibiManager;
import ua.com.alrato.maps.GoogleMapHelper;
import ua.com.alrato.services.LocationUpdateService;
import ua.com.alrato.utils.BiBiPreferencesHelper;

/** The stub server in-process for the tests, and the customers they start from. */
public final class TestServer {
    public static final String URL = "http://localhost:8080/api/";
    private static BibiStubServer sServer;
    private static int sCustomers;
    private static final Deque<ActivityController<?>> sScreens = new ArrayDeque<>();
    private static final Deque<ComponentController<?, ?>> sServices = new ArrayDeque<>();

    public static synchronized BibiStubServer get() throws IOException {
        if (sServer == null) {
            sServer = new BibiStubServer(600, MapsServices.load("stubs/data/lviv-places.json"));
            sServer.start(8080);
        }
        return sServer;
    }

    /**
     * Runs the main looper until the condition holds, its clock keeping step with the real one:
     * replies come from the server's threads, and the app also reads the wall clock.
     */
    public static void await(BooleanSupplier condition) {
        long start = System.currentTimeMillis();
        long last = start;
        while (System.currentTimeMillis() - start < 40000) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not met in time");
    }

    /** Runs the main looper for the given real time, so that replies under way arrive. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        await(() -> System.currentTimeMillis() >= end);
    }

    /** An activity that the host starts and shows: it closes when its test ends. */
    public static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        sScreens.push(screen);
        return screen;
    }

    /** A service that the host runs: it ends when the app stops it or when its test ends. */
    public static <T extends ComponentController<?, ?>> T run(T service) {
        sServices.push(service);
        return service;
    }

    public static void end(ComponentController<?, ?> service) {
        if (sServices.remove(service)) {
            service.destroy();
        }
    }

    /**
     * The host's part when a test ends: the screens it opened close, the newest first, through
     * pause, stop and destroy, and then the services it runs end. So nothing that a test started
     * answers in the next one.
     */
    public static void endAll() {
        while (!sScreens.isEmpty()) {
            sScreens.pop().close();
        }
        while (!sServices.isEmpty()) {
            end(sServices.peek());
        }
    }

    /**
     * Robolectric keeps static fields from test to test, while each test has a new application:
     * the app's singletons are dropped so that they are made anew with this test's application.
     */
    public static void resetSingletons() {
        try {
            setStatic(BibiManager.class, "instance", null);
            setStatic(GoogleMapHelper.class, "sInstance", null);
            setStatic(GoogleMapHelper.class, "sApiClient", null);
            setStatic(GoogleMapHelper.class, "sReferenceCount", 0);
            OpenHelperManager.setHelper(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Another customer, a driver on a trip along the polyline, made through the server's calls;
     * the signed-in customer stays as it is. Returns the route's id.
     */
    public static String driverOnTrip(String polyline, int seats) throws IOException {
        BibiStubServer server = get();
        String[] customer = verifiedCustomer("063", "Богдан", "Водій");
        String id = customer[0];
        String token = customer[2];
        JsonObject car = server.customers.get(id).getAsJsonObject("car");
        car.addProperty("model", "Ланос");
        car.addProperty("number", "BC1234AA");
        car.addProperty("color", "RED");
        car.addProperty("seats", String.valueOf(seats));
        car.addProperty("trip_price", 15);
        server.customers.get(id).addProperty("state", "driver");
        JsonObject route = new JsonObject();
        route.addProperty("customer_id", id);
        route.addProperty("pickup", "Старт");
        route.addProperty("destination", "Фініш");
        route.addProperty("polyline", polyline);
        route.addProperty("price", 15);
        route.addProperty("seats", seats);
        return call("POST", "routes", route.toString(), token).getAsJsonObject("result").get("_id").getAsString();
    }

    /** A new customer with a verified mobile and the password secret1: its id, mobile and token. */
    private static String[] verifiedCustomer(String operator, String firstName, String lastName) throws IOException {
        BibiStubServer server = get();
        String mobile = String.format(operator + "%07d", ++sCustomers);
        JsonObject body = new JsonObject();
        body.addProperty("first_name", firstName);
        body.addProperty("last_name", lastName);
        body.addProperty("email", "c" + mobile + "@example.com");
        body.addProperty("mobile", mobile);
        body.addProperty("password", "secret1");
        String id = call("POST", "customers", body.toString(), null).getAsJsonObject("result").get("_id").getAsString();
        String token = call("GET", "validation/mobile?pin=" + server.pins.get(mobile) + "&mobile=" + mobile
                + "&password=secret1", null, null).get("token").getAsString();
        return new String[]{id, mobile, token};
    }

    /** A verified customer with a mobile and password, signed in: its id and token are stored. */
    public static String signedIn(String state) throws IOException {
        resetSingletons();
        String[] customer = verifiedCustomer("067", "Taras", "Shevchuk");
        String id = customer[0];
        get().customers.get(id).addProperty("state", state);
        BiBiPreferencesHelper.saveValidCustomerCredentials(id, customer[2], "mobile_number");
        BiBiPreferencesHelper.saveCustomerPhoneNumber(customer[1]);
        BiBiPreferencesHelper.saveCustomerPassword("secret1");
        return id;
    }

    /**
     * The host's part in binding: Robolectric does not create bound services, so the location
     * service is created here and its binder handed to whoever binds it.
     */
    public static LocationUpdateService hostLocationService() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationUpdateService.class);
        ServiceController<LocationUpdateService> controller = run(Robolectric.buildService(LocationUpdateService.class, intent).create());
        IBinder binder = controller.get().onBind(intent);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(RuntimeEnvironment.getApplication(), LocationUpdateService.class), binder);
        return controller.get();
    }

    /** The host's part: the device's position, as its location provider reports it. */
    public static void placeDevice(double lat, double lng) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
    }

    /** The signed-in customer, loaded into BibiManager as the app does after signing in. */
    public static BibiManager loadCustomer() {
        BibiManager manager = BibiManager.getInstance(RuntimeEnvironment.getApplication());
        manager.setCustomer(null);
        manager.loadCustomer(BiBiPreferencesHelper.getCustomerId());
        await(() -> manager.getCustomer() != null);
        return manager;
    }

    /** MainActivity of a signed-in customer in the given state, once it shows its first screen. */
    public static MainActivity startMain(String state) throws IOException {
        signedIn(state);
        return openMain();
    }

    /** MainActivity of the customer signed in already, once it shows its first screen. */
    public static MainActivity openMain() {
        if ("driver".equals(sServer.customers.get(BiBiPreferencesHelper.getCustomerId()).get("state").getAsString())) {
            hostLocationService();
        }
        MainActivity activity = open(MainActivity.class, null).get();
        await(() -> content(activity) != null);
        return activity;
    }

    /** The form that a start screen button opens, the start screen stopped beneath it as the host leaves it. */
    public static LogInActivity openForm(ActivityController<HomeActivity> home, int button) {
        home.get().findViewById(button).performClick();
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        home.pause().stop();
        return open(LogInActivity.class, intent).get();
    }

    public static Fragment content(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    public static JsonObject call(String method, String path, String body, String token) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(URL + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("X-Access-Token", token);
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        String reply = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new JsonParser().parse(reply).getAsJsonObject();
    }
}
