/*
 * Shows the start screen with a swipeable manual pager and log-in and sign-up buttons. When a
 * connection is available and a sign-in was saved, it revalidates the stored credentials
 * automatically. Validation goes through LoginHelper, with this activity passed as the request
 * callback, so bibiResponse receives the result. It stores the returned customer id, token and
 * registration type, then asks BibiManager to load the customer. BibiManager reports back through
 * notify, which hides the progress dialog and either opens MainActivity or just finishes.
 */
package ua.com.alrato.activity;

import android.arch.lifecycle.Lifecycle;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONException;
import org.json.JSONObject;

import ua.com.bebeep.R;
import ua.com.alrato.adapter.ManualAdapter;
import ua.com.alrato.app.BibiApplication;
import ua.com.alrato.datamanagement.BibiManager;
import ua.com.alrato.datamanagement.BibiRequest;
import ua.com.alrato.interfaces.Observer;
import ua.com.alrato.registration.LoginHelper;
import ua.com.alrato.utils.BiBiPreferencesHelper;

public class HomeActivity extends AppCompatActivity implements View.OnClickListener,
        BibiRequest.RequestCallback, Observer {

    /**
     * Intent extra key whose int value is one of LogInActivity's fragment tags;
     * LogInActivity.onCreate reads it to pick the form.
     */
    public static final String EXTRA_FRAGMENT = "com.ua.bibi.FRAGMENT";
    private static final String LOG_TAG = HomeActivity.class.getSimpleName();

    Button login_button,signup_button;
    ViewPager viewPager;
    CircleIndicator circleIndicator;
    ManualAdapter adapter;
    private BibiManager mBibiManager;

    @Override
    public void onClick(View v) {
        Intent intent;

        // Both buttons open the same LogInActivity and differ only in the extra,
        // SIGN_IN_FRAGMENT_TAG (2) or SIGN_UP_FRAGMENT_TAG (1).
        switch (v.getId()){
            case R.id.firstactivity_login_button:
                Log.d(LOG_TAG,"Click log in");

                intent = new Intent(HomeActivity.this, LogInActivity.class);
                intent.putExtra(EXTRA_FRAGMENT, LogInActivity.SIGN_IN_FRAGMENT_TAG);
                startActivity(intent);
                break;

            case R.id.firstactivity_signup_button:
                Log.d(LOG_TAG,"Click sign up");

                intent = new Intent(HomeActivity.this, LogInActivity.class);
                intent.putExtra(EXTRA_FRAGMENT, LogInActivity.SIGN_UP_FRAGMENT_TAG);
                startActivity(intent);

                break;
            default:
                break;

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        mBibiManager = BibiManager.getInstance(this);
        // Paired with unregisterObserver in onDestroy, so notify is received only between these
        // two lifecycle calls.
        mBibiManager.registerObserver(this);

        // Check Internet connection
        if (BibiApplication.checkConnection(this)) {

            // Check is customer authorized
            checkSignInState();
        }

        login_button = (Button) findViewById(R.id.firstactivity_login_button);
        login_button.setOnClickListener(this);

        signup_button = (Button) findViewById(R.id.firstactivity_signup_button);
        signup_button.setOnClickListener(this);

        viewPager = (ViewPager) findViewById(R.id.firstactivity_viewpager);
        adapter = new ManualAdapter(this);
        viewPager.setAdapter(adapter);

        circleIndicator = (CircleIndicator) findViewById(R.id.firstactivity_titlepageindicator);
        circleIndicator.setViewPager(viewPager);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mBibiManager.unregisterObserver(this);
    }

    /**
     * Get registration details from Preferences and validate the saved customer
     */
    private void checkSignInState() {
        // A request starts only when a sign-in was saved and the stored registration type is
        // non-empty; otherwise no dialog is shown and the screen waits for a button press.
        if (BiBiPreferencesHelper.isSaveSignIn()) {
            String registrationType = BiBiPreferencesHelper.getRegistrationType();
            Log.e(LOG_TAG, "Registration type: " + registrationType);
            if (!TextUtils.isEmpty(registrationType)) {
                // The dialog is dismissed from notify with REQUEST_GET_CUSTOMER or by a refusal.
                LoginHelper.showProgressDialog("Wait...", this);
                confirmCustomerValidation(registrationType);
            }
        }
    }

    private void confirmCustomerValidation(String registrationType) {
        // Only "mobile_number" and "social" send a validation request; any other type sends none.
        switch (registrationType) {
            case "mobile_number":
                String mobileNumberMail = BiBiPreferencesHelper.getMobileNumber();
                String password = BiBiPreferencesHelper.getPassword();
                // bibiResponse handles the result of this call under REQUEST_GET_VALID_PASSWORD,
                // and the social call's under REQUEST_GET_VALID_SOCIAL.
                LoginHelper.doGETValidationCustomerByPassword(this, mobileNumberMail, password);
                break;
            case "social":
                String email = BiBiPreferencesHelper.getEmail();
                String socialAccessToken = BiBiPreferencesHelper.getSocialNetworkAccessToken();
                LoginHelper.doGETValidationCustomerBySocial(this, socialAccessToken, email);
                break;
        }
    }

    /**
     * Start new activity and finish current
     */
    private void startMainActivity() {
        // Calling finish first still lets the new activity launch, because finish only schedules
        // this activity's destruction.
        finish();
        startActivity(new Intent(this, MainActivity.class));
    }

    @Override
    public void notify(int status, Map<String, Object> param) {
        switch (status) {
            // Only REQUEST_GET_CUSTOMER is handled. Every other status is ignored.
            case BibiManager.REQUEST_GET_CUSTOMER:
                LoginHelper.hideProgressDialog();
                // Under the sign-in and sign-up forms the form opens the main screen; this one
                // only closes.
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    startMainActivity();
                } else {
                    finish();
                }
                break;
        }
    }

    @Override
    public void bibiResponse(int who, String responseMsg) {
        // The response carries the access token, so it is not logged
        Log.e(LOG_TAG, "RESPONSE for request: " + who);
        switch (who) {
            case LoginHelper.REQUEST_GET_VALID_SOCIAL:
            case LoginHelper.REQUEST_GET_VALID_PASSWORD:
                // Credentials are saved before loadCustomer so that getCustomerId returns the id
                // just received; in the other order the load would use the previously stored id.
                saveCustomerValidCredentialsToPreferences(responseMsg);
                BibiManager.getInstance(this).loadCustomer(BiBiPreferencesHelper.getCustomerId());
                break;
        }
    }

    @Override
    public void bibiResponseFailure(int who, int code, String response) {
        Log.e(LOG_TAG, "ERROR: " + response);
        // On failure only the dialog is hidden, and the screen stays so the user can log in with
        // the buttons.
        LoginHelper.hideProgressDialog();
    }

    private void saveCustomerValidCredentialsToPreferences(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // getString throws JSONException if the response is not valid JSON or lacks any of the
            // three keys. The save call comes after all three reads, so in that case nothing is
            // saved, and loadCustomer then runs with whatever id was stored before.
            String customerId = jsonObject.getString("customer_id");
            String accessToken = jsonObject.getString("token");
            String registrationType = jsonObject.getString("registration_type");
            BiBiPreferencesHelper.saveValidCustomerCredentials(customerId, accessToken, registrationType);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
