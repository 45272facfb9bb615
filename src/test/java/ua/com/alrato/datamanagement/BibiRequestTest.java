/*
 * Checks that the request layer reports both an error status and an unreachable server through
 * bibiResponseFailure, and that it does so on the main thread. The callback packs each failure as
 * who × 1000 + code, so one integer carries both the caller's tag and the status.
 */
package ua.com.alrato.datamanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ua.com.alrato.TestServer;

@RunWith(RobolectricTestRunner.class)
public class BibiRequestTest {

    private final List<String> replies = new ArrayList<>();
    private final List<Integer> failures = new ArrayList<>();
    private final List<Boolean> onMainThread = new ArrayList<>();
    private final BibiRequest request = new BibiRequest(new BibiRequest.RequestCallback() {
        @Override
        public void bibiResponse(int who, String responseMsg) {
            onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
            replies.add(who + ":" + responseMsg);
        }

        @Override
        public void bibiResponseFailure(int who, int responseCode, String responseMsg) {
            onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
            // For example, who 3 with status 400 gives 3400, and who 4 with no status at all gives
            // 4000.
            failures.add(who * 1000 + responseCode);
        }
    });
    private String customerId;

    @Before
    public void setUp() throws Exception {
        customerId = TestServer.signedIn("passenger");
    }

    @Test
    public void errorStatusAndNoServerGoToBibiResponseFailureWithTheCode() throws Exception {
        request.getCustomer(3, "no-such-customer");
        TestServer.await(() -> !failures.isEmpty());
        assertEquals(Integer.valueOf(3400), failures.get(0));

        // Stopping the server makes the request fail without a reply; the finally block restarts
        // it on port 8080 so later tests still find it.
        TestServer.get().stop();
        try {
            request.getCustomer(4, customerId);
            TestServer.await(() -> failures.size() == 2);
        } finally {
            TestServer.get().start(8080);
        }
        assertEquals(Integer.valueOf(4000), failures.get(1));
        assertTrue(replies.isEmpty());
        // Index 1 is the no-server failure, so this checks that even that callback ran on the main
        // looper.
        assertEquals(true, onMainThread.get(1));
    }
}
