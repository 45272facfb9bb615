package ua.com.alrato;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import bibi.stub.BibiStubServer;
import bibi.stub.MapsServices;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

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

    /** A verified customer with a mobile and password, signed in: its id and token are stored. */
    public static String signedIn(String state) throws IOException {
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
