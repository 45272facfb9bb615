/*
 * Drives the sign-up form of LogInActivity, opened from HomeActivity, against the stub server that
 * TestServer provides. fill types all six fields and taps next, and each tap is one submission
 * attempt. The tests then check the PIN dialog, the customer the server created, the stored
 * preferences and the toasts. One test follows the full path from form to PIN to MainActivity, and
 * then a fresh sign-in after the token is dropped. Another submits one bad field at a time and
 * proves nothing reached the server, and a third reuses the email of a signed-in customer.
 */
package ua.com.alrato.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
public class SignUpFragmentTest {

    /**
     * Static, so it keeps counting across the tests in one run; each sign-up takes the next value,
     * giving a mobile number and email the server does not already hold.
     */
    private static int sSignUps;
    private BibiStubServer server;
    private ActivityController<HomeActivity> home;
    private LogInActivity activity;

    /**
     * The server is fetched before the singletons are reset; activity is the form opened by
     * tapping the sign-up button on the home screen.
     */
    @Before
    public void setUp() throws Exception {
        server = TestServer.get();
        TestServer.resetSingletons();
        home = TestServer.open(HomeActivity.class, null);
        activity = TestServer.openForm(home, R.id.firstactivity_signup_button);
    }

    /**
     * The last name is fixed for every call, so only the other five fields vary between attempts.
     */
    private void fill(String first, String email, String mobile, String password, String confirmation) {
        type(R.id.et_first_name, first);
        type(R.id.et_last_name, "Франко");
        type(R.id.et_email, email);
        type(R.id.phone_number_editText, mobile);
        type(R.id.password_editText, password);
        type(R.id.et_confirm_password, confirmation);
        activity.findViewById(R.id.btn_next).performClick();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Null until a submission passes the form checks and the dialog is added under PinDialog.TAG;
     * the tests use this to tell whether a submission got through.
     */
    private PinDialog pinDialog() {
        return (PinDialog) activity.getFragmentManager().findFragmentByTag(PinDialog.TAG);
    }

    @After
    public void tearDown() {
        TestServer.endAll();
    }

    @Test
    public void aNewCustomerConfirmsThePinAndOpensTheMainScreenAsADriver() {
        // With sSignUps at 1 this gives "0500000001": the prefix plus the counter padded to seven
        // digits, ten characters in all.
        String mobile = String.format("050%07d", ++sSignUps);
        fill("Іван", "ivan" + sSignUps + "@example.com", mobile, "secret1", "secret1");
        TestServer.await(() -> pinDialog() != null);

        EditText pin = (EditText) pinDialog().getView().findViewById(R.id.pin_edit_text);
        // A wrong PIN comes first and must leave the dialog open; only then is the PIN the server
        // recorded for this mobile entered.
        pin.setText("123");
        pinDialog().getView().findViewById(R.id.confirm_button).performClick();
        assertTrue(pinDialog().getDialog().isShowing());
        pin.setText(server.pins.get(mobile));
        pinDialog().getView().findViewById(R.id.confirm_button).performClick();

        // Confirmation finishes asynchronously, so the test waits until some activity start is
        // queued.
        TestServer.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        String id = BiBiPreferencesHelper.getCustomerId();
        assertEquals("driver", server.customers.get(id).get("state").getAsString());
        assertEquals(id, BibiManager.getInstance(activity).getCustomer().get_id());
        assertEquals("mobile_number", BiBiPreferencesHelper.getRegistrationType());
        // After a further second no other activity has started and the home screen is finishing,
        // so the one start seen was the only navigation.
        TestServer.settle(1000);
        assertNull(shadowOf(activity).peekNextStartedActivity());
        assertTrue(home.get().isFinishing());

        // The token expires: the refused request signs in again with the phone and password.
        server.tokens.remove(BiBiPreferencesHelper.getAccessToken());
        // The request made with the removed token is refused; the wait ends once the stored token
        // is again one the server knows, which means a new sign-in took place.
        BibiManager.getInstance(activity).loadCustomer(id);
        TestServer.await(() -> server.tokens.containsKey(BiBiPreferencesHelper.getAccessToken()));
        assertEquals(id, TestServer.loadCustomer().getCustomer().get_id());
    }

    @Test
    public void eachBadFieldStopsTheFormAndSendsNothing() {
        // Counted before any attempt, so the end check proves that none of the five submissions
        // created a customer.
        int customers = server.customers.size();
        fill("", "nobody@example.com", "0501234567", "secret1", "secret1");
        assertEquals(activity.getString(R.string.enter_info), ShadowToast.getTextOfLatestToast());
        // The email has no top-level part, and the error shows on the field rather than in a
        // toast.
        fill("Іван", "nobody@example", "0501234567", "secret1", "secret1");
        assertNotNull(((EditText) activity.findViewById(R.id.et_email)).getError());
        // Nine digits instead of ten.
        fill("Іван", "nobody@example.com", "050123456", "secret1", "secret1");
        assertNotNull(((EditText) activity.findViewById(R.id.phone_number_editText)).getError());
        // Five characters with both fields matching, so only the length rule can fail.
        fill("Іван", "nobody@example.com", "0501234567", "secre", "secre");
        assertNotNull(((EditText) activity.findViewById(R.id.password_editText)).getError());
        fill("Іван", "nobody@example.com", "0501234567", "secret1", "secret2");
        assertEquals(activity.getString(R.string.confirm_password), ShadowToast.getTextOfLatestToast());

        // An always-true wait that lets pending background work run before the server is checked.
        TestServer.await(() -> true);
        assertEquals(customers, server.customers.size());
        assertNull(pinDialog());
    }

    @Test
    public void aTakenEmailIsRefused() throws Exception {
        // Signs in a passenger so that the server holds an email this form can reuse.
        TestServer.signedIn("passenger");
        String taken = server.customers.get(BiBiPreferencesHelper.getCustomerId()).get("email").getAsString();

        fill("Іван", taken, String.format("050%07d", ++sSignUps), "secret1", "secret1");

        TestServer.await(() -> activity.getString(R.string.customer_email_exists_massage).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(pinDialog());
    }
}
