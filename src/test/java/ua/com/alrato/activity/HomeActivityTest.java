/*
 * Robolectric tests of the start screen. With no remembered sign-in it shows its manual and
 * buttons that start the sign-in and sign-up forms. With a remembered mobile or social sign-in it
 * validates against the stub server and starts MainActivity. Forms are opened through
 * TestServer.open, as the host would open the started intent, and tearDown closes them all.
 */
package ua.com.alrato.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ua.com.bebeep.R;
import ua.com.alrato.TestServer;
import ua.com.alrato.fragment.SignInFragment;
import ua.com.alrato.fragment.SignUpFragment;
import ua.com.alrato.utils.BiBiPreferencesHelper;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @After
    public void tearDown() {
        TestServer.endAll();
    }

    @Test
    public void theStartScreenShowsTheManualAndOpensTheSignInAndSignUpForms() throws Exception {
        // Stores that no sign-in is remembered, so the screen should stay on the manual.
        BiBiPreferencesHelper.saveSignInState(false);
        HomeActivity home = TestServer.open(HomeActivity.class, null).get();
        // A condition that holds at once runs the main looper one step, letting tasks posted while
        // opening run before the check.
        TestServer.await(() -> true);
        assertNull(shadowOf(home).peekNextStartedActivity());

        ViewPager manual = (ViewPager) home.findViewById(R.id.firstactivity_viewpager);
        // The manual pager has three pages.
        assertEquals(3, manual.getAdapter().getCount());

        home.findViewById(R.id.firstactivity_login_button).performClick();
        // The intent the button started is opened as a LogInActivity; the fragment in its
        // container tells which form it shows.
        LogInActivity signIn = open(shadowOf(home).getNextStartedActivity());
        assertTrue(signIn.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SignInFragment);
        assertNotNull(signIn.findViewById(R.id.sign_in_button));

        home.findViewById(R.id.firstactivity_signup_button).performClick();
        LogInActivity signUp = open(shadowOf(home).getNextStartedActivity());
        assertTrue(signUp.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SignUpFragment);
        assertEquals(signUp.getString(R.string.sign_up_action_bar_title), signUp.getSupportActionBar().getTitle());
    }

    @Test
    public void aRememberedSignInOpensTheMainScreenWithoutAForm() throws Exception {
        String id = TestServer.signedIn("passenger");
        // The stored token is replaced with one the server does not know, so the screen has to
        // sign in again with the remembered mobile and password.
        BiBiPreferencesHelper.saveValidCustomerCredentials(id, "stale-token", "mobile_number");
        BiBiPreferencesHelper.saveSignInState(true);

        HomeActivity home = TestServer.open(HomeActivity.class, null).get();

        TestServer.await(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The token saved after that is one the stub server issued.
        assertTrue(TestServer.get().tokens.containsKey(BiBiPreferencesHelper.getAccessToken()));
    }

    @Test
    public void aRefusedRememberedPasswordHidesTheProgressAndLeavesTheButtons() throws Exception {
        TestServer.signedIn("passenger");
        // The remembered password no longer matches the one the server holds, so the remembered
        // sign-in is refused.
        BiBiPreferencesHelper.saveCustomerPassword("changed-elsewhere");
        BiBiPreferencesHelper.saveSignInState(true);

        HomeActivity home = TestServer.open(HomeActivity.class, null).get();

        // The progress dialog is the latest dialog; the test waits for it to hide and then checks
        // that no screen was started.
        TestServer.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(home).peekNextStartedActivity());
    }

    @Test
    public void aRememberedSocialSignInIsValidatedThroughTheSocialToken() throws Exception {
        TestServer.get();
        TestServer.resetSingletons();
        JsonObject body = new JsonObject();
        body.addProperty("first_name", "Леся");
        body.addProperty("last_name", "Українка");
        body.addProperty("email", "lesia@example.com");
        body.addProperty("facebook_id", "100200300");
        // The customer is made through the server with a Facebook id and no mobile or password.
        String id = TestServer.call("POST", "customers", body.toString(), null)
                .getAsJsonObject("result").get("_id").getAsString();
        BiBiPreferencesHelper.saveRegistrationType("social");
        BiBiPreferencesHelper.saveCustomerEmail("lesia@example.com");
        BiBiPreferencesHelper.saveSocialNetworkAccessToken("facebook-token");
        // Only the registration type, email and social token are stored, and no customer id.
        BiBiPreferencesHelper.saveSignInState(true);

        HomeActivity home = TestServer.open(HomeActivity.class, null).get();

        TestServer.await(() -> shadowOf(home).peekNextStartedActivity() != null);
        // The customer id saved after validation is the one the server made.
        assertEquals(id, BiBiPreferencesHelper.getCustomerId());
        assertEquals("social", BiBiPreferencesHelper.getRegistrationType());
    }

    /**
     * Opens a form from a started intent and runs the looper one step, so that work it posts while
     * opening has run.
     */
    private static LogInActivity open(Intent intent) {
        ActivityController<LogInActivity> controller = TestServer.open(LogInActivity.class, intent);
        TestServer.await(() -> true);
        return controller.get();
    }
}
