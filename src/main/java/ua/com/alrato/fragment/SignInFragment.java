/*
 * Signs a customer in, either with a phone number and password or through a social network login,
 * and starts MainActivity once the customer profile is loaded. The manual path validates the form
 * and asks LoginHelper to check the credentials. On reply it stores the customer id, token and
 * registration type, then loads the customer. The social path runs login, then a current-person
 * request for the email, then an access-token request; only with both values does it ask
 * LoginHelper to validate them. Customer data can return through bibiResponse for LoginHelper
 * requests or through notify as a BibiManager observer, and both paths save the remember-me state
 * and move on. A LogInActivity progress dialog is shown around each server step and hidden on
 * reply or failure.
 */
package ua.com.alrato.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.github.gorbin.asne.core.AccessToken;
import com.github.gorbin.asne.core.SocialNetwork;
import com.github.gorbin.asne.core.SocialNetworkManager;
import com.github.gorbin.asne.core.listener.OnLoginCompleteListener;
import com.github.gorbin.asne.core.listener.OnRequestAccessTokenCompleteListener;
import com.github.gorbin.asne.core.listener.OnRequestSocialPersonCompleteListener;
import com.github.gorbin.asne.core.persons.SocialPerson;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ua.com.bebeep.R;
import ua.com.alrato.activity.LogInActivity;
import ua.com.alrato.activity.MainActivity;
import ua.com.alrato.datamanagement.BibiManager;
import ua.com.alrato.datamanagement.BibiRequest;
import ua.com.alrato.dialogs.PinDialog;
import ua.com.alrato.interfaces.Observer;
import ua.com.alrato.models.SendPinPhoneNumberRequest;
import ua.com.alrato.registration.BibiSocialNetworkManager;
import ua.com.alrato.registration.LoginHelper;
import ua.com.alrato.utils.BiBiPreferencesHelper;
import ua.com.alrato.utils.ValidationUtil;

/**
 * SignInFragment class is a Fragment that handles with authentication user.
 */
public class SignInFragment extends  Fragment
        implements OnLoginCompleteListener, OnRequestSocialPersonCompleteListener,
        BibiRequest.RequestCallback, Observer {


    private static final String LOG_TAG = "SignInFragment";

    private EditText mPhoneNumberEditText;
    private EditText mPasswordEditText;
    private Button mSignInButton;
    private Button mCancelButton;
    private Button mForgotPasswordButton;
    private CheckBox mRememberMeCheckBox;

    /**
     * Filled in turn by the person and token callbacks; social sign-in proceeds only once both
     * this and mEmail are set.
     */
    private String mSocialNetworkAccessToken;
    private String mEmail;
    /**
     * Kept from the last manual attempt so the success branch can store them and a failure can
     * pass them to the PIN dialog.
     */
    private String mPhoneNumber;
    private String mPassword;

    private BibiManager mBibiManager;
    /**
     * Public and static, so it is replaced each time a view is created and holds the manager from
     * the most recent one.
     */
    public static SocialNetworkManager sSocialNetworkManager;


    public SignInFragment() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_sign_in, container, false);
        // The manager must exist before the views are wired, since the forgot-password click posts
        // through it.
        initDataManager();
        initViews(rootView);
        initSocialNetworkManager();

        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        mBibiManager.unregisterObserver(this);
    }

    private void initDataManager() {
        mBibiManager = BibiManager.getInstance(getActivity());
        mBibiManager.registerObserver(this);
    }

    private void initViews(View rootView) {

        mPhoneNumberEditText = (EditText) rootView.findViewById(R.id.phone_number_editText);
        mPasswordEditText = (EditText) rootView.findViewById(R.id.password_editText);

        String mobileNumber = BiBiPreferencesHelper.getMobileNumber();
        String password = BiBiPreferencesHelper.getPassword();

        // The password is kept for the token upkeep of this sign-in; the form shows it only when
        // the sign-in was remembered.
        if (mobileNumber != null && password != null && BiBiPreferencesHelper.isSaveSignIn()) {
            mPhoneNumberEditText.setText(mobileNumber);
            mPasswordEditText.setText(password);
        }

        mCancelButton = (Button) rootView.findViewById(R.id.cancel_button);
        // Cancel and sign-in share one listener, which tells them apart by view id.
        mCancelButton.setOnClickListener(mManualLoginClick);

        mSignInButton = (Button) rootView.findViewById(R.id.sign_in_button);
        mSignInButton.setOnClickListener(mManualLoginClick);

        mForgotPasswordButton = (Button) rootView.findViewById(R.id.forgot_password_button);
        mForgotPasswordButton.setOnClickListener(mForgotPasswordClick);

        mRememberMeCheckBox = (CheckBox) rootView.findViewById(R.id.remember_me_checkBox);
    }

    private void initSocialNetworkManager() {
        sSocialNetworkManager =
                new BibiSocialNetworkManager().initSocialNetworkManager(this, this);
    }

    private View.OnClickListener mForgotPasswordClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Only the phone number is needed to ask for a PIN; the password field is not checked
            // on this path.
            if (!ValidationUtil.isPhoneNumber(mPhoneNumberEditText)) {
                ValidationUtil.playAnimationOnEditText(mPhoneNumberEditText);
            } else {

                SendPinPhoneNumberRequest request = new SendPinPhoneNumberRequest(
                                                mPhoneNumberEditText.getText().toString());
                // The PIN request is posted and the restore screen shown at once, without waiting
                // for a reply. The cast requires the host to be LogInActivity.
                mBibiManager.postGetPinCode(request);
                ((LogInActivity) getActivity()).showRestorePasswordFragment();
            }
        }
    };


    private View.OnClickListener mManualLoginClick = new View.OnClickListener(){

        @Override
        public void onClick(View view) {
            switch (view.getId()) {

                case R.id.cancel_button:
                    getActivity().finish();
                    break;

                case R.id.sign_in_button:
                    doManualSignIn();
                    break;

            }
        }
    };

    private void doManualSignIn() {

        // A validation failure only animates the field; no request is made and no progress is
        // shown.
        if(isAllValid()) {

            mPhoneNumber = mPhoneNumberEditText.getText().toString();
            mPassword = mPasswordEditText.getText().toString();

            if (mPhoneNumber != null && mPassword != null) {
                // The reply arrives in bibiResponse or bibiResponseFailure, both of which hide the
                // progress shown below.
                LoginHelper.doGETValidationCustomerByPassword(this, mPhoneNumber, mPassword);
            }

            LogInActivity.showProgress(getString(R.string.loading_profile), getActivity());
        }

    }

    private void doSocialNetworkSignIn() {
        // Both values are required. If the social profile gave no email, the flow stops here
        // without a message.
        if(mEmail != null && mSocialNetworkAccessToken != null) {
            LoginHelper.doGETValidationCustomerBySocial(this, mSocialNetworkAccessToken, mEmail);
        }
    }

    /**
     * The phone is checked before the password and only the first failing field is animated. For
     * example, a valid phone with a too-short password animates only the password field.
     */
    private boolean isAllValid() {

        boolean isValid = false;

        if (!ValidationUtil.isPhoneNumber(mPhoneNumberEditText)) {
            ValidationUtil.playAnimationOnEditText(mPhoneNumberEditText);
        } else if (!ValidationUtil.isMinLengthOfPassword(mPasswordEditText)) {
            ValidationUtil.playAnimationOnEditText(mPasswordEditText);
        } else {
            isValid = true;
        }

        return isValid;
    }

    @Override
    public void bibiResponse(int who, String responseMsg) {

        // who is the LoginHelper request id; ids not listed fall through to default and are
        // ignored.
        switch (who) {

            // validation by social network
            case LoginHelper.REQUEST_GET_VALID_SOCIAL:

                LogInActivity.hideProgress();

                // Credentials must be saved before loadCustomerFromServer, which reads the
                // customer id back from preferences. If parsing fails, it uses whatever id was
                // stored before, or sends nothing when there is none.
                saveCustomerCredentialsToPreferences(responseMsg);


                if (mEmail != null && mSocialNetworkAccessToken != null) {

                    BiBiPreferencesHelper.saveCustomerEmail(mEmail);
                    BiBiPreferencesHelper.saveSocialNetworkAccessToken(mSocialNetworkAccessToken);

                }

                loadCustomerFromServer();
                // Progress is shown again for the customer load just started; the customer
                // branches hide it.
                LogInActivity.showProgress(getString(R.string.please_wait), getActivity());
                break;

            // validation by phone number and password
            case LoginHelper.REQUEST_GET_VALID_MOBILE:
            // Mobile and password validation replies share one branch.
            case LoginHelper.REQUEST_GET_VALID_PASSWORD:

                LogInActivity.hideProgress();

                saveCustomerCredentialsToPreferences(responseMsg);

                if (mPhoneNumber != null && mPassword != null) {

                    BiBiPreferencesHelper.saveCustomerPhoneNumber(mPhoneNumber);
                }

                // The password is stored whenever it is set, while the phone number is stored only
                // when both are set.
                if (mPassword != null) {

                    BiBiPreferencesHelper.saveCustomerPassword(mPassword);
                }

                loadCustomerFromServer();
                LogInActivity.showProgress(getString(R.string.please_wait), getActivity());
                break;

            // customer loaded
            case LoginHelper.REQUEST_GET_CUSTOMER:

                Log.e(LOG_TAG, "Bibi REQUEST_GET_CUSTOMER - " + responseMsg);

                // The customer JSON is written to the local database before the sign-in state is
                // saved and MainActivity starts.
                LoginHelper.saveCurrentCustomerToDatabase(getActivity(), responseMsg);

                Log.e(LOG_TAG, "" + mRememberMeCheckBox.isChecked());
                // The remember-me checkbox decides here whether initViews will prefill the form
                // next time.
                BiBiPreferencesHelper.saveSignInState(mRememberMeCheckBox.isChecked());
                LogInActivity.hideProgress();
                startMainActivity();
                break;

            default:
                break;
        }

    }

    @Override
    public void bibiResponseFailure(int who, int responseCode, String responseMsg) {

        Log.e(LOG_TAG, "BiBi Response ERROR! - " + responseMsg);

        // Only this exact server message opens the PIN dialog. The retry toast is shown in every
        // case, including alongside the dialog.
        if (responseMsg.equals("Mobile number is not verified")) {

            showPinDialog(mPhoneNumber, mPassword);
        }

        showToast(getString(R.string.please_retry));

        LogInActivity.hideProgress();
    }

    private void loadCustomerFromServer() {
        // Reads the id saved by saveCustomerCredentialsToPreferences; a null id sends no request.
        String customerId = BiBiPreferencesHelper.getCustomerId();

        if (customerId != null) {
            mBibiManager.loadCustomer(customerId);
        }
    }

    private void showPinDialog(String mobile, String password) {

        PinDialog dialog = PinDialog.newInstance(mobile, password);
        dialog.setCallback(this);
        dialog.show(getActivity().getFragmentManager(), PinDialog.TAG);
    }

    @Override
    public void onLoginSuccess(int networkId) {
        // A successful social login starts the chain: first the current person for the email, then
        // the access token.
        doRequestSocialCurrentPerson(networkId);
    }

    private void doRequestSocialNetworkAccessToken(int networkId) {
        SocialNetwork socialNetwork = sSocialNetworkManager.getSocialNetwork(networkId);
        // The listener is attached before requestAccessToken is called, so the result has a
        // receiver when it arrives.
        socialNetwork.setOnRequestAccessTokenCompleteListener(new OnRequestAccessTokenCompleteListener() {
            @Override
            public void onError(int networkId, String requestID, String errorMessage, Object data) {
                LogInActivity.hideProgress();
                Log.e(LOG_TAG, "Access token ERROR: " + errorMessage);
            }

            @Override
            public void onRequestAccessTokenComplete(int networkId, AccessToken accessToken) {
                // Stored for doSocialNetworkSignIn, which also needs the email set earlier by
                // onRequestSocialPersonSuccess.
                mSocialNetworkAccessToken = accessToken.token;
                Log.e(LOG_TAG, "Access token received, email: " + mEmail);
                LogInActivity.hideProgress();
                doSocialNetworkSignIn();
            }
        });

        socialNetwork.requestAccessToken();
    }

    private void startMainActivity() {

        Intent intent = new Intent(getActivity(), MainActivity.class);
        startActivity(intent);
        // Finishing the host activity means going back from MainActivity does not return to this
        // sign-in screen.
        getActivity().finish();
    }

    private void doRequestSocialCurrentPerson(int networkId) {
        SocialNetwork socialNetwork = sSocialNetworkManager.getSocialNetwork(networkId);
        socialNetwork.setOnRequestCurrentPersonCompleteListener(this);
        socialNetwork.requestCurrentPerson();
    }

    private void saveCustomerCredentialsToPreferences(String responseMsg) {

        try {
            JSONObject jsonObject = new JSONObject(responseMsg);
            // getString throws JSONException for any missing key, and saving happens only after
            // all three are read. A reply lacking registration_type, for example, stores nothing,
            // and the exception is only printed.
            String customerId = jsonObject.getString("customer_id");
            String accessToken = jsonObject.getString("token");
            String registrationType = jsonObject.getString("registration_type");

            BiBiPreferencesHelper.saveValidCustomerCredentials(customerId, accessToken, registrationType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Error callback for the social network requests; it hides progress and asks the user to
     * retry.
     */
    @Override
    public void onError(int networkId, String errorMessage, String requestID, Object data) {
        LogInActivity.hideProgress();
        showToast(getString(R.string.please_retry));
        Log.e(LOG_TAG, "ERROR!: " + errorMessage);
    }

    private void showToast(String message) {

        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRequestSocialPersonSuccess(int networkId, SocialPerson socialPerson) {

        // The email may be null if the network provides none; doSocialNetworkSignIn then does
        // nothing.
        mEmail = socialPerson.email;
        doRequestSocialNetworkAccessToken(networkId);
    }


    @Override
    public void notify(int status, Map<String, Object> params) {
        // params must be non-null. responseStatus is used only when a message is present and the
        // status is REQUEST_GET_CUSTOMER.
        String responseStatus = (String) params.get("responseStatus");
        String response = (String) params.get("responseMessage");

        if (response != null) {

            switch (status) {

                // customer loaded
                case BibiManager.REQUEST_GET_CUSTOMER:

                    // Only a success status moves on. Unlike the bibiResponse branch, this path
                    // does not write the customer to the database.
                    if (responseStatus.equals("success")) {
                        Log.e(LOG_TAG,"REQUEST_GET_CUSTOMER - " + response);

                        BiBiPreferencesHelper.saveSignInState(mRememberMeCheckBox.isChecked());
                        LogInActivity.hideProgress();
                        startMainActivity();
                    }
                    break;
            }
        }

    }
}
