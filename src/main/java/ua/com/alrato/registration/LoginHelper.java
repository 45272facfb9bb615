/*
 * Static helpers for the registration flow. They read the user id and token out of server JSON,
 * store the returned customer through its DAO, start customer requests tagged with fixed request
 * codes, and show or hide one shared progress dialog. Each request helper builds a new BibiRequest
 * around the caller's callback. The callback can use the code to tell which request a response
 * belongs to. showProgressDialog and hideProgressDialog share the static dialog field, so only the
 * dialog shown most recently can be dismissed.
 */
package ua.com.alrato.registration;

import android.app.ProgressDialog;
import android.content.Context;

import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

import ua.com.alrato.datamanagement.BibiRequest;
import ua.com.alrato.db.DBHelper;
import ua.com.alrato.db.dao.CustomerDao;
import ua.com.alrato.models.Customer;
import ua.com.alrato.models.Result;

public class LoginHelper {

    /**
     * These codes go to BibiRequest with each call, so one callback can handle several request
     * kinds. The codes must stay distinct.
     */
    public static final int REQUEST_POST_CUSTOMER = 1;
    public static final int REQUEST_GET_CUSTOMER = 2;
    public static final int REQUEST_GET_VALID_MOBILE = 3;
    public static final int REQUEST_GET_VALID_SOCIAL= 4;
    public static final int REQUEST_GET_VALID_PASSWORD= 5;
    public static final int REQUEST_PUT_CUSTOMER_STATE= 6;

    /**
     * Holds only the last shown dialog. A second show without a hide replaces the reference, and
     * the earlier dialog can no longer be dismissed from here.
     */
    private static ProgressDialog sProgressDialog;

    /**
     * Get user id from json response
     */
    public static String getUserIdFromResponse(String responseMsg) {
        JSONObject jsonObject;
        String userId = null;
        try {
            jsonObject = new JSONObject(responseMsg);
            // The id sits under the nested "result" object. If "result" or "_id" is missing,
            // JSONException is caught and the method returns null.
            JSONObject result = (JSONObject) jsonObject.get("result");
            userId = result.getString("_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userId;
    }

    /**
     * Get access token json response
     */
    public static String getUserAccessTokenFromResponse(String responseMsg) {
        JSONObject jsonObject;
        String token = null;
        try {
            jsonObject = new JSONObject(responseMsg);
            // Unlike the user id, the token is read from the top level of the response. On a parse
            // failure the method returns null.
            token = jsonObject.getString("token");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return token;
    }

    public static void saveCurrentCustomerToDatabase(Context context, String responseMsg) {
        Gson gson = new Gson();

        Result mJsonResult = gson.fromJson(responseMsg, Result.class);
        // The inner result is turned back into a string and parsed a second time, this time as a
        // Customer.
        Customer mCustomer = gson.fromJson(mJsonResult.getResult().toString(), Customer.class);
        // The car record gets the customer's id before syncing, so the stored car refers to its
        // owner.
        mCustomer.getCar().setCustomer_id(mCustomer.get_id());

        try {
            // A SQLException from getting the DAO or syncing is only printed, and the caller gets
            // no signal of it.
            CustomerDao customerDao = OpenHelperManager.getHelper(context, DBHelper.class).getCustomerDao();
            customerDao.syncCustomer(mCustomer);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void doPOSTCustomer(BibiRequest.RequestCallback requestCallback, String params) {
        // A new BibiRequest is built per call, and the result is delivered to requestCallback with
        // REQUEST_POST_CUSTOMER.
        new BibiRequest(requestCallback).postCustomer(REQUEST_POST_CUSTOMER, params);
    }

    public static void doGETCustomer(BibiRequest.RequestCallback requestCallback, String customerId) {
        new BibiRequest(requestCallback).getCustomer(REQUEST_GET_CUSTOMER, customerId);
    }

    public static void doGETValidationCustomerByMobile(BibiRequest.RequestCallback requestCallback, String mobileDevice, String mobile, String password) {
        new BibiRequest(requestCallback).getValidationMobile(REQUEST_GET_VALID_MOBILE, mobileDevice, mobile, password);
    }

    public static void doGETValidationCustomerBySocial(BibiRequest.RequestCallback requestCallback, String accessToken, String mobileDevice) {
        new BibiRequest(requestCallback).getValidationSocial(REQUEST_GET_VALID_SOCIAL, accessToken, mobileDevice);
    }

    public static void doGETValidationCustomerByPassword(BibiRequest.RequestCallback requestCallback, String mobileDevice, String password) {
        new BibiRequest(requestCallback).getValidationPassword(REQUEST_GET_VALID_PASSWORD, mobileDevice, password);
    }

    public static void doPUTCustomerState(BibiRequest.RequestCallback requestCallback, String mobileDevice, String params) {
        new BibiRequest(requestCallback).putCustomerState(REQUEST_PUT_CUSTOMER_STATE, mobileDevice, params);
    }

    /**
     * Show progressDialog
     */
    public static void showProgressDialog(String title, Context currentActivity) {
        sProgressDialog = new ProgressDialog(currentActivity);
        sProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        sProgressDialog.setMessage(title);
        // With both cancel options off, back and outside taps do not close the dialog, so
        // hideProgressDialog is the only way to close it.
        sProgressDialog.setCancelable(false);
        sProgressDialog.setCanceledOnTouchOutside(false);
        sProgressDialog.show();
    }

    /**
     * hide progressDialog
     */
    public static void hideProgressDialog() {
        // If no dialog was shown, or it was already dismissed, this only clears the field.
        if (sProgressDialog != null && sProgressDialog.isShowing()) {
            sProgressDialog.dismiss();
        }
        // Clearing the field drops the reference to the Context passed to showProgressDialog.
        sProgressDialog = null;
    }

}
