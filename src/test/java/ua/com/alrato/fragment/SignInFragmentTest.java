/*
 * Tests the sign-in form reached from the home screen. setUp creates a passenger on the stub
 * server, keeps its id and mobile number, blanks the saved credentials and password, and opens the
 * login form from the home activity's button. signIn types a phone number and a password and
 * presses the button. Success is judged by a started MainActivity intent and by what the
 * preferences helper and the data manager hold afterwards.
 */
package ua.com.alrato.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import bibi.stub.BibiStubServer;
import ua.com.bebeep.R;
import ua.com.alrato.TestServer;
import ua.com.alrato.activity.HomeActivity;
import ua.com.alrato.activity.LogInActivity;
import ua.com.alrato.activity.MainActivity;
import ua.com.alrato.datamanagement.BibiManager;
import ua.com.alrato.dialogs.PinDialog;
import ua.com.alrato.utils.BiBiPreferencesHelper;

@RunWith(RobolectricTestRunner.class)
public class SignInFragmentTest {

    private BibiStubServer server;
    private ActivityController<HomeActivity> home;
    private LogInActivity activity;
    private String customerId;
    private String mobile;

    @Before
    public void setUp() throws Exception {
        server = TestServer.get();
        customerId = TestServer.signedIn("passenger");
        mobile = BiBiPreferencesHelper.getMobileNumber();
        BiBiPreferencesHelper.saveValidCustomerCredentials("", "", "");
        BiBiPreferencesHelper.saveCustomerPassword("");
        home = TestServer.open(HomeActivity.class, null);
        activity = TestServer.openForm(home, R.id.firstactivity_login_button);
    }

    private void signIn(String phone, String password) {
        ((EditText) activity.findViewById(R.id.phone_number_editText)).setText(phone);
        ((EditText) activity.findViewById(R.id.password_editText)).setText(password);
        activity.findViewById(R.id.sign_in_button).performClick();
    }

    /**
     * Peeks without removing, so it can be polled and the same intent then read by
     * getNextStartedActivity.
     */
    private boolean mainStarted() {
        return shadowOf(activity).peekNextStartedActivity() != null;
    }

    @After
    public void tearDown() {
        TestServer.endAll();
    }

    @Test
    public void theRightPasswordStoresTheCredentialsAndOpensTheMainScreen() {
        ((CheckBox) activity.findViewById(R.id.remember_me_checkBox)).setChecked(true);
        signIn(mobile, "secret1");

        // A remembered sign-in stores the id, a token the server knows, the registration type and
        // the password, and puts the customer into the manager.
        TestServer.await(this::mainStarted);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(customerId, BiBiPreferencesHelper.getCustomerId());
        assertTrue(server.tokens.containsKey(BiBiPreferencesHelper.getAccessToken()));
        assertEquals("mobile_number", BiBiPreferencesHelper.getRegistrationType());
        assertEquals("secret1", BiBiPreferencesHelper.getPassword());
        assertTrue(BiBiPreferencesHelper.isSaveSignIn());
        assertEquals(customerId, BibiManager.getInstance(activity).getCustomer().get_id());
        // A second later no further activity has started, since the peeked intent was consumed
        // above, and the home screen is finishing.
        TestServer.settle(1000);
        assertFalse(mainStarted());
        assertTrue(home.get().isFinishing());
    }

    @Test
    public void aSignInNotRememberedLeavesTheNextFormEmpty() {
        signIn(mobile, "secret1");
        TestServer.await(this::mainStarted);
        assertFalse(BiBiPreferencesHelper.isSaveSignIn());

        // A new home screen and login form, opened after a sign-in that was not remembered, show
        // an empty password field.
        LogInActivity next = TestServer.openForm(TestServer.open(HomeActivity.class, null), R.id.firstactivity_login_button);
        assertEquals("", ((EditText) next.findViewById(R.id.password_editText)).getText().toString());
    }

    @Test
    public void aBadPhoneOrAWrongPasswordStopsTheSignIn() {
        // A six-digit number is rejected on the form itself with a field error.
        signIn("067123", "secret1");
        assertNotNull(((EditText) activity.findViewById(R.id.phone_number_editText)).getError());

        // A wrong password shows the retry toast, and neither the main screen nor the PIN dialog
        // opens.
        signIn(mobile, "wrong-password");
        TestServer.await(() -> activity.getString(R.string.please_retry).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(mainStarted());
        assertNull(activity.getFragmentManager().findFragmentByTag(PinDialog.TAG));
    }

    @Test
    public void anUnverifiedMobileOpensThePinDialog() {
        // Marking the mobile unverified on the stub makes a correct sign-in open the PIN dialog
        // instead of the main screen.
        server.verified.put(customerId, false);

        signIn(mobile, "secret1");

        TestServer.await(() -> activity.getFragmentManager().findFragmentByTag(PinDialog.TAG) != null);
        assertFalse(mainStarted());
    }
}
