/*
 * Registers a new customer either from a form or from a social network profile, then drives the
 * server calls that validate the account, set its state and load it before opening the main
 * screen. The form path reads the fields, validates them and posts the customer. The social path
 * logs in through the social network manager, requests the profile, copies it into the same fields
 * and posts once an access token arrives. Both paths share the member fields filled by the two
 * fetch methods, and whether the social key and token are set decides in bibiResponse whether
 * validation goes by social token or by PIN dialog. Server replies reach bibiResponse keyed by
 * request code, each step starting the next: post, validation, state update, then loading the
 * customer, whose result comes back through notify.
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
import android.widget.EditText;
import android.widget.Toast;

import com.github.gorbin.asne.core.AccessToken;
import com.github.gorbin.asne.core.SocialNetwork;
import com.github.gorbin.asne.core.SocialNetworkManager;
import com.github.gorbin.asne.core.listener.OnLoginCompleteListener;
import com.github.gorbin.asne.core.listener.OnRequestAccessTokenCompleteListener;
import com.github.gorbin.asne.core.listener.OnRequestSocialPersonCompleteListener;
import com.github.gorbin.asne.core.persons.SocialPerson;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
import ua.com.alrato.models.Result;
import ua.com.alrato.registration.BibiSocialNetworkManager;
import ua.com.alrato.registration.LoginHelper;
import ua.com.alrato.utils.BiBiPreferencesHelper;
import ua.com.alrato.utils.ValidationUtil;

/**
 * Sign up fragment using for registration a new users  and for getting their access
 * tokens.
 * Registration can be with social networks: Facebook, Vkontakte, Google Plus and
 * with manual processing.
 */

public class SignUpFragment extends Fragment implements OnLoginCompleteListener,
        OnRequestSocialPersonCompleteListener, BibiRequest.RequestCallback, Observer{

    private static final String LOG_TAG = "SingUpFragment";

    private static final int RC_SIGN_IN = 0;

    /**
     * Static, so it holds the manager from the most recently created view of any instance; both
     * social request helpers look networks up through it by id.
     */
    public static SocialNetworkManager sSocialNetworkManager;
    private GoogleApiClient mGoogleApiClient;

    /**
     * Profile values shared by both sign-up paths and read by getCustomerDataParametersForRequest;
     * each fetch method overwrites them, and a null value keeps its key out of the request body.
     */
    private String mFirstName;
    private String mLastName;
    private String mPassword;
    private String mPasswordConfirm;
    private String mPhoneNumber;
    private String mEmail;
    private String mPersonSocialNetworkId;
    private String mPersonSocialAvatarUrl;
    /**
     * Request key naming the social id, such as "facebook_id"; null marks a form sign-up, which
     * makes bibiResponse show the PIN dialog instead of validating by social token.
     */
    private String mSocialIdParameterForRequest;
    private String mSocialNetworkAccessToken;
    private String mCustomerId;
    private String mUserAccessToken;
    private String mPin;

    private EditText mFirstNameEditText;
    private EditText mLastNameEditText;
    private EditText mEmailEditText;
    private EditText mPhoneNumberEditText;
    private EditText mPasswordEditText;
    private EditText mPasswordConfirmEditText;
    /**
     * Holds all six form fields so the emptiness check and its animation receive them together; a
     * field left out of this list is not checked for emptiness.
     */
    private List<EditText> mEditFieldsContainer = new ArrayList<>();

    private Button mNextButton;
    private Button mCancelButton;
    private BibiManager mBibiManager;

    public static SignUpFragment newInstance() {
        SignUpFragment fragment = new SignUpFragment();
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sign_up, container, false);

        // Views are bound first because initViews wires the buttons whose clicks start the form
        // sign-up; the observer registration made in initDataManager is undone in onDestroy.
        initViews(rootView);
        initDataManager();
        initSocialNetworkManager();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerObserver in initDataManager, so notify stops reaching this fragment
        // once it is destroyed.
        mBibiManager.unregisterObserver(this);
    }

    private void initDataManager(){
        mBibiManager = BibiManager.getInstance(getActivity());
        mBibiManager.registerObserver(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RC_SIGN_IN results are acted on, and only once a Google API client is set; all
        // other request codes are ignored.
        if (requestCode == RC_SIGN_IN && mGoogleApiClient != null) {
            if (!mGoogleApiClient.isConnected()) {
                mGoogleApiClient.reconnect();
            }
        }
    }

    private void initViews(View rootView) {

        mFirstNameEditText = (EditText) rootView.findViewById(R.id.et_first_name);
        mLastNameEditText = (EditText) rootView.findViewById(R.id.et_last_name);
        mEmailEditText = (EditText) rootView.findViewById(R.id.et_email);
        mPhoneNumberEditText = (EditText) rootView.findViewById(R.id.phone_number_editText);
        mPasswordEditText = (EditText) rootView.findViewById(R.id.password_editText);
        mPasswordConfirmEditText = (EditText) rootView.findViewById(R.id.et_confirm_password);

        mEditFieldsContainer.add(mFirstNameEditText);
        mEditFieldsContainer.add(mLastNameEditText);
        mEditFieldsContainer.add(mEmailEditText);
        mEditFieldsContainer.add(mPhoneNumberEditText);
        mEditFieldsContainer.add(mPasswordEditText);
        mEditFieldsContainer.add(mPasswordConfirmEditText);


        mNextButton = (Button) rootView.findViewById(R.id.btn_next);
        // Both buttons share one listener that branches on the view id; that listener is a field
        // initialised at construction, so it is already set when this runs.
        mNextButton.setOnClickListener(mManualLoginClick);

        mCancelButton = (Button) rootView.findViewById(R.id.cancel_button);
        mCancelButton.setOnClickListener(mManualLoginClick);
    }

    private void initSocialNetworkManager() {
        // The fragment is passed for both arguments, and the returned manager replaces the static
        // one shared by all instances.
        sSocialNetworkManager = new BibiSocialNetworkManager().initSocialNetworkManager(this, this);
    }

    /**
     * Setters focus to email, phone number and password edit texts fields for receiving
     * their text after focus changing and and doing their validation.
     */
    private void setUpOnFocusChangeListenerOnEditText() {

        mEmailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    ValidationUtil.isEmailAddress((EditText) v);
                }
            }
        });

        mPhoneNumberEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    ValidationUtil.isPhoneNumber(mPhoneNumberEditText);
                }
            }
        });

        mPasswordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                ValidationUtil.isMinLengthOfPassword(mPasswordEditText);
            }
        });

    }

    /**
     * Login success calls when login with one of selected social network(Facebook, Vkontakte,
     * Google Plus) is success
     *  @param networkId social network id
     */
    @Override
    public void onLoginSuccess(int networkId) {
        // Progress is hidden before the profile request starts, and hidden again when that request
        // succeeds.
        LogInActivity.hideProgress();
        doRequestSocialCurrentPerson(networkId);
    }

    /**
     * Error callback for the social listeners this fragment implements; the network's own message
     * is shown as a long toast and the flow stops.
     */
    @Override
    public void onError(int networkId, String requestID, String errorMessage, Object data) {
        LogInActivity.hideProgress();
        showToast(errorMessage);
    }

    /**
     * Doing request for getting social network user profile
     *
     * @param networkId id of social networks(Facebook, Vkontakte, Google Plus)
     */
    private void doRequestSocialCurrentPerson(int networkId) {
        SocialNetwork socialNetwork = sSocialNetworkManager.getSocialNetwork(networkId);
        // The listener is set before the request so the completed profile arrives in
        // onRequestSocialPersonSuccess.
        socialNetwork.setOnRequestCurrentPersonCompleteListener(this);
        socialNetwork.requestCurrentPerson();
    }

    private void doRequestSocialNetworkAccessToken(int networkId) {
        SocialNetwork socialNetwork = sSocialNetworkManager.getSocialNetwork(networkId);
        // Only success continues the flow: it stores the token and posts the customer built from
        // the profile already fetched. An error is only logged, so the sign-up stops there without
        // a toast.
        socialNetwork.setOnRequestAccessTokenCompleteListener(new OnRequestAccessTokenCompleteListener() {
            @Override
            public void onError(int networkId, String requestID, String errorMessage, Object data) {
                Log.e(LOG_TAG, "Access token ERROR: " + errorMessage);
            }

            @Override
            public void onRequestAccessTokenComplete(int networkId, AccessToken accessToken) {
                mSocialNetworkAccessToken = accessToken.token;
                Log.d(LOG_TAG, "Access token received");
                String requestParams = getCustomerDataParametersForRequest();
                LoginHelper.doPOSTCustomer(SignUpFragment.this, requestParams);
            }
        });
        socialNetwork.requestAccessToken();
    }


    /**
     * Sets parameters of users social network profile
     *
     * @param socialPerson  consist users social network profile
     * @param networkId id of social networks
     */
    private void fetchPersonSocialProfile(SocialPerson socialPerson, int networkId) {
        // Splits on runs of whitespace and keeps at most two words. Example: "Ann Lee Smith" gives
        // first name "Ann" and last name "Lee", and a single word "Ann" gives an empty last name.
        String[] names = socialPerson.name.split("\\s+");
        mFirstName = names[0];
        mLastName = names.length > 1 ? names[1] : "";
        mEmail = socialPerson.email;
        mPersonSocialNetworkId = socialPerson.id;
        mPersonSocialAvatarUrl = socialPerson.avatarURL;
        mSocialIdParameterForRequest = getSocialIdParameterForRequest(networkId);
        // Phone and password are cleared so a social request body has no mobile or password keys.
        mPhoneNumber = null;
        mPassword = null;
    }

    private void fetchPersonManualProfile() {
        mFirstName = mFirstNameEditText.getText().toString();
        mLastName = mLastNameEditText.getText().toString();
        mEmail = mEmailEditText.getText().toString();
        mPhoneNumber = mPhoneNumberEditText.getText().toString();
        mPassword = mPasswordEditText.getText().toString();
        mPasswordConfirm = mPasswordConfirmEditText.getText().toString();
        // Clearing the social key and token sends the post reply down the PIN branch in
        // bibiResponse, even if an earlier social attempt had set them.
        mSocialIdParameterForRequest = null;
        mSocialNetworkAccessToken = null;
    }

    /**
     * Does after success request for social network user profile
     * Decided how it response will process.
     *
     * @param networkId    Social network network id
     * @param socialPerson Social network user profile
     */
    @Override
    public void onRequestSocialPersonSuccess(int networkId, SocialPerson socialPerson) {
        LogInActivity.hideProgress();
        Log.e(LOG_TAG, socialPerson.toString());
        doSocialNetworkSignUp(socialPerson, networkId);
    }

    private boolean isAllEditFieldsValid() {
        // Checks run in a fixed order and stop at the first failure, so each press animates only
        // that field; valid becomes true only when all five pass. Example: with a good email,
        // phone and password length but a mismatched confirmation, the first four pass and both
        // password fields are animated with the confirm-password toast.
        boolean valid = false;
        if (!ValidationUtil.isEmailAddress(mEmailEditText)) {
            ValidationUtil.playAnimationOnEditText(mEmailEditText);
        } else if (!ValidationUtil.isPhoneNumber(mPhoneNumberEditText)) {
            ValidationUtil.playAnimationOnEditText(mPhoneNumberEditText);
        } else if (!ValidationUtil.isMinLengthOfPassword(mPasswordEditText)) {
            ValidationUtil.playAnimationOnEditText(mPasswordEditText);
        } else if (!ValidationUtil.isEditFieldsHasText(mEditFieldsContainer)) {
            ValidationUtil.playAnimationOnEmptyEditText(mEditFieldsContainer);
            showToast(getString(R.string.enter_info));
        } else if (!ValidationUtil.isPasswordConfirm(mPassword, mPasswordConfirm)) {
            ValidationUtil.playAnimationOnEditText(mPasswordEditText);
            ValidationUtil.playAnimationOnEditText(mPasswordConfirmEditText);
            showToast(getString(R.string.confirm_password));
        }else{
            valid = true;
        }
        return valid;
    }

    private void doManualSignUp() {
        // Fields must be fetched first because the confirmation check compares the mPassword and
        // mPasswordConfirm fields, not the edit texts.
        fetchPersonManualProfile();
        if (isAllEditFieldsValid()) {
            String requestParams = getCustomerDataParametersForRequest();
            // The fragment is passed as the request callback, and bibiResponse handles the
            // post-customer reply.
            LoginHelper.doPOSTCustomer(SignUpFragment.this, requestParams);
        }
    }

    private void doSocialNetworkSignUp(SocialPerson socialPerson, int networkId) {
        // The profile is fetched before the token is requested because the token callback builds
        // the request body from these fields.
        fetchPersonSocialProfile(socialPerson, networkId);
        doRequestSocialNetworkAccessToken(networkId);
    }

    /**
     * Maps a social network id (3 - Google Plus, 4 - Facebook, 5 - Vkontakte)
     * to the request parameter name.
     */
    private String getSocialIdParameterForRequest(int socialId) {

        // Any other id leaves null, which drops the social key from the request body and sends the
        // post reply down the PIN branch.
        String parameter = null;
        switch (socialId) {
            case 5:
                parameter = "vkontakte_id";
                break;
            case 4:
                parameter = "facebook_id";
                break;
            case 3:
                parameter = "google_id";
                break;
        }
        return parameter;
    }

    /**
     * Parameters which pass to request
     * @return customer data as a JSON string
     */
    private String getCustomerDataParametersForRequest() {

        // Keys are added only for non-null values. Example: a form sign-up yields first_name,
        // last_name, password, mobile and email, while a Facebook one yields first_name,
        // last_name, facebook_id and, when the profile has one, email.
        Map<String, Object> params = new HashMap<>();
        params.put("first_name", mFirstName);
        params.put("last_name", mLastName);

        if (mPassword != null) {
            params.put("password", mPassword);
        }

        if (mPhoneNumber != null) {
            params.put("mobile", mPhoneNumber);
        }

        if (mSocialIdParameterForRequest != null) {
            params.put(mSocialIdParameterForRequest, mPersonSocialNetworkId);
        }

        if (mEmail != null) {
            params.put("email", mEmail);
        }

        JSONObject jsonObject = new JSONObject(params);
        return jsonObject.toString();
    }

    private String getCustomerStateParameterForRequest(String state) {
        JSONObject jsonObject = new JSONObject();
        // Example: "driver" becomes {"state":"driver"}; if put throws, the object stays empty and
        // "{}" is returned.
        try {
            jsonObject.put("state", state);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }


    @Override
    public void bibiResponse(int who, String responseMsg) {
        switch (who) {
            case LoginHelper.REQUEST_POST_CUSTOMER:
                Log.e(LOG_TAG, "Response: " + responseMsg);
                // This customer id is reused by the later steps: the social validation request and
                // the credentials saved for the mobile and social validations.
                mCustomerId = LoginHelper.getUserIdFromResponse(responseMsg);

                // Both the social key and the token must be set; a form sign-up clears both, so it
                // always takes the PIN dialog branch.
                if (mSocialIdParameterForRequest != null && mSocialNetworkAccessToken != null) {
                    LoginHelper.doGETValidationCustomerBySocial(SignUpFragment.this,
                            mSocialNetworkAccessToken, mCustomerId);
                } else {
                    showPinDialog(mPhoneNumber, mPassword);
                }

                break;

            case LoginHelper.REQUEST_GET_CUSTOMER:
                Log.e(LOG_TAG, "Response GET Customer: " + responseMsg);
                // The customer reply is stored locally and the progress is hidden before the main
                // screen opens.
                BiBiPreferencesHelper.saveSignInState(false);
                LoginHelper.saveCurrentCustomerToDatabase(getActivity(), responseMsg);
                LogInActivity.hideProgress();
                startMainActivity();
                break;

            case LoginHelper.REQUEST_GET_VALID_MOBILE:
                Log.e(LOG_TAG, "Response Valid by Mobile received");
                mUserAccessToken = LoginHelper.getUserAccessTokenFromResponse(responseMsg);
                // The third argument records how the customer was validated: "mobile_number" here,
                // "social" in the next case.
                BiBiPreferencesHelper.saveValidCustomerCredentials(mCustomerId, mUserAccessToken, "mobile_number");
                // BibiManager and TokenService sign in again with these after the token expires.
                BiBiPreferencesHelper.saveCustomerPhoneNumber(mPhoneNumber);
                BiBiPreferencesHelper.saveCustomerPassword(mPassword);
                Log.e(LOG_TAG, BiBiPreferencesHelper.getCustomerId());
                showCustomerStateDialog();
                break;

            case LoginHelper.REQUEST_GET_VALID_SOCIAL:
                Log.e(LOG_TAG, "Response Valid by Social received");
                mUserAccessToken = LoginHelper.getUserAccessTokenFromResponse(responseMsg);
                BiBiPreferencesHelper.saveValidCustomerCredentials(mCustomerId, mUserAccessToken, "social");
                Log.e(LOG_TAG, BiBiPreferencesHelper.getCustomerId());
                showCustomerStateDialog();
                break;

            case LoginHelper.REQUEST_PUT_CUSTOMER_STATE:
                Log.e(LOG_TAG, "Response Customer State: " + responseMsg);

                // The progress shown below stays up until notify with REQUEST_GET_CUSTOMER hides it
                // and opens the main screen.
                mBibiManager.loadCustomer(mCustomerId);
                BiBiPreferencesHelper.saveSignInState(false);

                LogInActivity.showProgress("Wait...", getActivity());
                break;
        }
    }

    private void startMainActivity() {
        // Finishing the host activity removes the sign-up screen from the back stack, so Back from
        // the main screen does not return here.
        Intent intent = new Intent(getActivity(), MainActivity.class);
        startActivity(intent);
        getActivity().finish();
    }

    @Override
    public void bibiResponseFailure(int who, int responseCode, String responseMsg) {

        Log.e(LOG_TAG, responseMsg);

        String error;

        // Takes the first entry of the reply's error list; any exception, such as a reply that is
        // not that JSON or an empty list, falls back to the raw message.
        try {
            Result result = new Gson().fromJson(responseMsg, Result.class);
            error = (String) result.getError().get(0);
        } catch (Exception e) {
            e.printStackTrace();
            error = responseMsg;
        }

        // Only an exact match of this server text is swapped for a localized message; any other
        // text is shown as received.
        if (error.equals("Customer with provided email already exists")) {
            showToast(getString(R.string.customer_email_exists_massage));
        } else {
            showToast(error);
        }
        Log.e(LOG_TAG, "Bibi Response Failure: " + responseMsg);
    }

    private void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    private void showPinDialog(String mobile, String password) {
        PinDialog dialog = PinDialog.newInstance(mobile, password);
        // The fragment becomes the dialog's callback, the same request-callback role it plays for
        // LoginHelper.
        dialog.setCallback(this);
        dialog.show(getActivity().getFragmentManager(), PinDialog.TAG);
    }

    /**
     * Reads the customer id back from preferences, so it must run after
     * saveValidCustomerCredentials (the mobile and social validations). It sends a PUT that sets
     * the state to "driver".
     */
    private void showCustomerStateDialog(){
        String parameter = getCustomerStateParameterForRequest("driver");
        String customerId = BiBiPreferencesHelper.getCustomerId();
        LoginHelper.doPUTCustomerState(SignUpFragment.this, customerId, parameter);
    }

    @Override
    public void notify(int status, Map<String, Object> params) {

        // Both map values are cast to String; status alone selects which request the result
        // belongs to.
        String responseStatus = (String)params.get("responseStatus");
        final String response = (String) params.get("responseMessage");

        // Only REQUEST_GET_CUSTOMER with a non-null message is handled. Any status other than
        // "success" shows a retry toast.
        if (response!=null) {
            switch (status) {
                case BibiManager.REQUEST_GET_CUSTOMER:
                    if (responseStatus.equals("success")) {
                        Log.e(LOG_TAG,"REQUEST_GET_CUSTOMER - " +response);
                        LogInActivity.hideProgress();
                        startMainActivity();
                    } else {
                        showToast(getString(R.string.try_again));
                    }
                    break;
            }
        }

    }

    private View.OnClickListener mManualLoginClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Next starts the form sign-up; Cancel finishes the host activity without sending any
            // request.
            switch (view.getId()) {
                case R.id.btn_next:
                    doManualSignUp();
                    break;
                case R.id.cancel_button:
                    getActivity().finish();
                    break;
            }
        }
    };

}
