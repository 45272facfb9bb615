/*
 * Checks how the customer manager recovers from a rejected access token, recording every event and
 * payload it sends to an observer. Setup signs in a driver, loads the customer once and clears the
 * records, so each test sees only the events its own request causes.
 */
package ua.com.alrato.datamanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import bibi.stub.BibiStubServer;
import ua.com.alrato.TestServer;
import ua.com.alrato.interfaces.Observer;
import ua.com.alrato.utils.BiBiPreferencesHelper;

@RunWith(RobolectricTestRunner.class)
public class BibiManagerTest {

    /**
     * The observer fills events and params in step, so an index in one list matches the same index
     * in the other.
     */
    private final List<Integer> events = new ArrayList<>();
    private final List<Map<String, Object>> params = new ArrayList<>();
    private final Observer observer = new Observer() {
        @Override
        public void notify(int event, Map<String, Object> data) {
            events.add(event);
            params.add(data);
        }
    };
    private BibiStubServer server;
    private BibiManager manager;
    private String customerId;

    @Before
    public void setUp() throws Exception {
        server = TestServer.get();
        customerId = TestServer.signedIn("driver");
        manager = BibiManager.getInstance(RuntimeEnvironment.getApplication());
        manager.registerObserver(observer);
        manager.loadCustomer(customerId);
        TestServer.await(() -> events.contains(BibiManager.REQUEST_GET_CUSTOMER));
        // Cleared after the first load so that params.get(0) in a test is the reply to that test's
        // own request.
        events.clear();
        params.clear();
    }

    @Test
    public void anUnauthorizedReplySignsInAgainAndStoresTheNewToken() {
        BiBiPreferencesHelper.saveAccessToken("expired-token");

        manager.loadCustomer(customerId);
        TestServer.await(() -> events.contains(BibiManager.REQUEST_GET_TOKEN));

        // The first event after the stale token is its 401 reply; a fresh token that the stub
        // server knows must be stored after it.
        assertEquals(401, params.get(0).get(BibiManager.RESPONSE_CODE));
        String token = BiBiPreferencesHelper.getAccessToken();
        assertNotEquals("expired-token", token);
        assertTrue(server.tokens.containsKey(token));
    }

    @Test
    public void aRefusedSignInIsNotRepeated() {
        BiBiPreferencesHelper.saveAccessToken("expired-token");
        BiBiPreferencesHelper.saveCustomerPassword("changed-elsewhere");

        manager.loadCustomer(customerId);
        TestServer.await(() -> events.contains(BibiManager.REQUEST_GET_TOKEN));
        // Waits a further second so that a repeated sign-in, if any, has time to show; with the
        // wrong stored password sign-in keeps failing, and only one token request may be seen.
        TestServer.settle(1000);

        assertEquals(1, Collections.frequency(events, BibiManager.REQUEST_GET_TOKEN));
    }
}
