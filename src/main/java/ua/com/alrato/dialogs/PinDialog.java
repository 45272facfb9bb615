/*
 * A dialog fragment that asks for a PIN and passes it, with the mobile number and password given
 * to newInstance, to LoginHelper for validation. The number and password travel as fragment
 * arguments and are read back in onCreate. setRetainInstance keeps the fragment object across
 * configuration changes, so the callback from setCallback, which is not in the arguments, is kept
 * too. The dialog is not cancelable, so back press and outside touches don't close it. The confirm
 * button is its way out.
 */
package ua.com.alrato.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import ua.com.bebeep.R;
import ua.com.alrato.datamanagement.BibiRequest;
import ua.com.alrato.registration.LoginHelper;
import ua.com.alrato.utils.ValidationUtil;

public class PinDialog extends DialogFragment implements View.OnClickListener {
    public static final String TAG = PinDialog.class.getCanonicalName();
    private final static String MOBILE_NUMBER_ARG_ID = "mobile_number";
    private final static String PASSWORD_ARG_ID = "password";
    private BibiRequest.RequestCallback mCallback;

    private String mMobileNumber;
    private String mPassword;

    private EditText mPinEditText;
    private Button mConfirmButton;

    public static PinDialog newInstance(String mobileNumber, String password) {
        PinDialog dialogFragment = new PinDialog();
        Bundle args = new Bundle();
        args.putString(MOBILE_NUMBER_ARG_ID, mobileNumber);
        args.putString(PASSWORD_ARG_ID, password);
        dialogFragment.setArguments(args);
        dialogFragment.setRetainInstance(true);

        return dialogFragment;
    }

    public void setCallback(BibiRequest.RequestCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent only when the fragment is built without newInstance, and then the
        // number and password stay null.
        if (getArguments() != null) {
            mMobileNumber = getArguments().getString(MOBILE_NUMBER_ARG_ID);
            mPassword = getArguments().getString(PASSWORD_ARG_ID);
        }
        setStyle(STYLE_NORMAL, R.style.PinDialogStyle);
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_fragment_pin, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mPinEditText = (EditText) view.findViewById(R.id.pin_edit_text);
        mConfirmButton = (Button) view.findViewById(R.id.confirm_button);
        mConfirmButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirm_button:
                confirmNumber();
                break;
        }
    }

    /**
     * Does nothing while ValidationUtil rejects the PIN field. Otherwise it starts validation with
     * the stored callback and dismisses at once, without waiting for the answer.
     */
    private void confirmNumber() {
        if (ValidationUtil.isMinLengthOfPIN(mPinEditText)) {
            String pin = mPinEditText.getText().toString();
            LoginHelper.doGETValidationCustomerByMobile(mCallback, pin, mMobileNumber, mPassword);
            dismiss();
        }
    }
}
