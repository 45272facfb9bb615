/*
 * Walks the forgotten-password path against the stub server. A signed-in passenger's mobile number
 * is typed on the sign-in form, and the forgot button makes the server issue a PIN and brings up
 * the restore fragment. A password change is tried first with a wrong PIN and then with the issued
 * one. The server's pins and passwords maps show what the app sent, and toasts and the activity's
 * finishing state show how the screen answered.
 */
package ua.com.alrato.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import bibi.stub.BibiStubServer;
import ua.com.bebeep.R;
import ua.com.alrato.TestServer;
import ua.com.alrato.activity.HomeActivity;
import ua.com.alrato.activity.LogInActivity;
import ua.com.alrato.utils.BiBiPreferencesHelper;

@RunWith(RobolectricTestRunner.class)
public class RestorePasswordFragmentTest {

    @After
    public void tearDown() {
        TestServer.endAll();
    }

    @Test
    public void aPinBySmsLetsTheCustomerSetANewPassword() throws Exception {
        BibiStubServer server = TestServer.get();
        String id = TestServer.signedIn("passenger");
        String mobile = BiBiPreferencesHelper.getMobileNumber();
        // The extra opens LogInActivity straight on its sign-in fragment.
        Intent intent = new Intent().putExtra(HomeActivity.EXTRA_FRAGMENT, LogInActivity.SIGN_IN_FRAGMENT_TAG);
        LogInActivity activity = TestServer.open(LogInActivity.class, intent).get();

        ((EditText) activity.findViewById(R.id.phone_number_editText)).setText(mobile);
        activity.findViewById(R.id.forgot_password_button).performClick();
        TestServer.await(() -> server.pins.containsKey(mobile)
                && activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof RestorePasswordFragment);

        ((EditText) activity.findViewById(R.id.phone_number_editText)).setText(mobile);
        ((EditText) activity.findViewById(R.id.password_editText)).setText("newsecret");
        // The issued PIN is read from the stub so the test can type both a wrong one and the right
        // one.
        String pin = server.pins.get(mobile);
        ((EditText) activity.findViewById(R.id.pin_code_editText)).setText(pin.equals("9999") ? "1111" : "9999");
        // Any value but the issued PIN is wrong: an issued 9999 gets 1111, and any other, say
        // 4321, gets 9999.
        activity.findViewById(R.id.change_password).performClick();
        TestServer.await(() -> "Wrong PIN code".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong PIN keeps the activity open.
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.pin_code_editText)).setText(pin);
        activity.findViewById(R.id.change_password).performClick();
        // The right PIN finishes the activity, shows the changed toast and stores the new password
        // under this customer's id.
        TestServer.await(activity::isFinishing);
        assertEquals("Password has been changed", ShadowToast.getTextOfLatestToast());
        assertEquals("newsecret", server.passwords.get(id));
    }
}
