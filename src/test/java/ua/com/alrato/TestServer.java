package ua.com.alrato;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import bibi.stub.BibiStubServer;
import bibi.stub.MapsServices;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import ua.com.alrato.datamanagement.BibiManager;
import ua.com.alrato.maps.GoogleMapHelper;
import ua.com.alrato.services.LocationUpdateService;
import ua.com.alrato.utils.BiBiPreferencesHelper;

/** The stub server in-process for the tests, and the customers they start from. */
public final class TestServer {
    public static final String URL = "http://localhost:8080/api/";
    private static BibiStubServer sServer;
    private static int sCustomers;

    public static synchronized BibiStubServer get() throws IOException {
        if (sServer == null) {
            sServer = new BibiStubServer(600, MapsServices.load("stubs/data/lviv-places.json"));
            sServer.start(8080);
        }
        return sServer;
    }

    /**
     * Runs the main looper, its clock going 100 ms a round, until the condition holds; replies
     * come from the server's threads.
     */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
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
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A verified customer with a mobile and password, signed in: its id and token are stored. */
    public static String signedIn(String state) throws IOException {
        resetSingletons();
        BibiStubServer server = get();
        String mobile = String.format("067%07d", ++sCustomers);
        JsonObject body = new JsonObject();
        body.addProperty("first_name", "Taras");
        body.addProperty("last_name", "Shevchuk");
        body.addProperty("email", "t" + mobile + "@example.com");
        body.addProperty("mobile", mobile);
        body.addProperty("password", "secret1");
        String id = call("POST", "customers", body.toString(), null)
                .getAsJsonObject("result").get("_id").getAsString();
        JsonObject token = call("GET", "validation/mobile?pin=" + server.pins.get(mobile)
                + "&mobile=" + mobile + "&password=secret1", null, null);
        server.customers.get(id).addProperty("state", state);
        BiBiPreferencesHelper.saveValidCustomerCredentials(id, token.get("token").getAsString(), "mobile_number");
        BiBiPreferencesHelper.saveCustomerPhoneNumber(mobile);
        BiBiPreferencesHelper.saveCustomerPassword("secret1");
        return id;
    }

    /**
     * The host's part in binding: Robolectric does not create bound services, so the location
     * service is created here and its binder handed to whoever binds it.
     */
    public static LocationUpdateService hostLocationService() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationUpdateService.class);
        ServiceController<LocationUpdateService> controller = Robolectric.buildService(LocationUpdateService.class, intent).create();
        IBinder binder = controller.get().onBind(intent);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(RuntimeEnvironment.getApplication(), LocationUpdateService.class), binder);
        return controller.get();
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
