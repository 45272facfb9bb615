package ua.com.alrato.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import bibi.stub.BibiStubServer;
import ua.com.alrato.TestServer;
import ua.com.alrato.utils.BiBiPreferencesHelper;

@RunWith(RobolectricTestRunner.class)
public class TokenServiceTest {

    @After
    public void tearDown() {
        TestServer.endAll();
    }

    @Test
    public void theTokenIsRefreshedAtStartAndAgainAfterTheRefreshTime() throws Exception {
        BibiStubServer server = TestServer.get();
        TestServer.signedIn("driver");
        String first = BiBiPreferencesHelper.getAccessToken();

        TestServer.run(Robolectric.buildService(TokenService.class).create()).startCommand(0, 1);
        TestServer.await(() -> !first.equals(BiBiPreferencesHelper.getAccessToken()));
        String second = BiBiPreferencesHelper.getAccessToken();
        assertTrue(server.tokens.containsKey(second));
        assertFalse(server.tokens.containsKey(first));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TokenService.REFRESH_TIME));
        TestServer.await(() -> !second.equals(BiBiPreferencesHelper.getAccessToken()));
        assertEquals("mobile_number", BiBiPreferencesHelper.getRegistrationType());
    }

    @Test
    public void anExpiredTokenSignsInAgainWithTheStoredCredentials() throws Exception {
        BibiStubServer server = TestServer.get();
        TestServer.signedIn("driver");
        BiBiPreferencesHelper.saveAccessToken("expired-token");

        TestServer.run(Robolectric.buildService(TokenService.class).create()).startCommand(0, 1);

        TestServer.await(() -> !"expired-token".equals(BiBiPreferencesHelper.getAccessToken()));
        assertNotEquals("expired-token", BiBiPreferencesHelper.getAccessToken());
        assertTrue(server.tokens.containsKey(BiBiPreferencesHelper.getAccessToken()));
    }

    @Test
    public void aRefusedSignInIsNotRepeatedAndAServiceEndedMeanwhileIgnoresIt() throws Exception {
        TestServer.get();
        TestServer.signedIn("driver");
        BiBiPreferencesHelper.saveAccessToken("expired-token");
        BiBiPreferencesHelper.saveCustomerPassword("changed-elsewhere");

        TestServer.run(Robolectric.buildService(TokenService.class).create()).startCommand(0, 1);
        TestServer.settle(1000);
        assertEquals(2, refusals());

        ServiceController<TokenService> ended = TestServer.run(Robolectric.buildService(TokenService.class).create()).startCommand(0, 1);
        TestServer.end(ended);
        TestServer.settle(1000);
        assertEquals(3, refusals());
    }

    private static long refusals() {
        return ShadowLog.getLogsForTag(TokenService.class.getCanonicalName()).stream()
                .filter(log -> log.msg.endsWith("response code 401")).count();
    }

    @Test
    public void aRefreshThatFailsIsTriedAgainAtTheNextRefresh() throws Exception {
        BibiStubServer server = TestServer.get();
        TestServer.signedIn("driver");
        String first = BiBiPreferencesHelper.getAccessToken();
        server.stop();
        try {
            TestServer.run(Robolectric.buildService(TokenService.class).create()).startCommand(0, 1);
            TestServer.await(() -> ShadowLog.getLogsForTag(TokenService.class.getCanonicalName()).stream()
                    .anyMatch(log -> log.msg.endsWith("response code 0")));
        } finally {
            server.start(8080);
        }

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TokenService.REFRESH_TIME));
        TestServer.await(() -> !first.equals(BiBiPreferencesHelper.getAccessToken()));
    }
}
