/*
 * Lets a user set a new password by giving a phone number, a PIN and the new password, then
 * reports the server's answer. The fragment registers itself as an observer of the BibiManager
 * instance in onCreate and unregisters in onDestroy. Replies therefore reach notify for the whole
 * fragment lifetime, not only while its view exists. A submit click validates the three fields,
 * builds a ForgotPasswordRequest and posts it. The reply arrives as a JSON string that notify
 * parses into a DefaultResponse, showing either its first error or its result, and closing the
 * activity on success.
 */
package ua.com.alrato.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.Map;

import ua.com.bebeep.R;
import ua.com.alrato.datamanagement.BibiManager;
import ua.com.alrato.interfaces.Observer;
import ua.com.alrato.models.DefaultResponse;
import ua.com.alrato.models.ForgotPasswordRequest;
import ua.com.alrato.utils.ValidationUtil;

public class RestorePasswordFragment extends Fragment implements Observer {


    private EditText phoneNumber;
    private EditText pinCode;
    private EditText password;
    private Button submit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BibiManager.getInstance(getActivity()).registerObserver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_restore_password, container, false);
        initViews(view);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BibiManager.getInstance(getActivity()).unregisterObserver(this);
    }

    private void initViews(View view) {

        phoneNumber = (EditText) view.findViewById(R.id.phone_number_editText);
        pinCode = (EditText) view.findViewById(R.id.pin_code_editText);
        password = (EditText) view.findViewById(R.id.password_editText);

        submit = (Button) view.findViewById(R.id.change_password);
        // Submit is the only control wired here; the three text fields are read only when it is
        // clicked.
        submit.setOnClickListener(onSubmitClickListener);

    }

    private View.OnClickListener onSubmitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Nothing is sent unless all three fields pass; on failure only the offending field
            // gets the validation animation.
            if (verifyFields()) {
                ForgotPasswordRequest request = new ForgotPasswordRequest(
                        phoneNumber.getText().toString(),
                        Integer.valueOf(pinCode.getText().toString()),
                        password.getText().toString()
                );
                BibiManager.getInstance(getActivity()).postForgotPassword(request);
            }
        }
    };

    /**
     * Checks the phone, then the password, then the PIN, and stops at the first failure, so each
     * click animates at most one field. For example, a valid phone with both a short password and
     * a short PIN animates only the password field. Returns true only when all three pass.
     */
    private boolean verifyFields() {

        boolean isValid = false;

        if (!ValidationUtil.isPhoneNumber(phoneNumber)) {
            ValidationUtil.playAnimationOnEditText(phoneNumber);
        } else if (!ValidationUtil.isMinLengthOfPassword(password)) {
            ValidationUtil.playAnimationOnEditText(password);
        } else if (!ValidationUtil.isMinLengthOfPIN(pinCode)) {
            ValidationUtil.playAnimationOnEditText(pinCode);
        } else {
            isValid = true;
        }

        return isValid;
    }

    @Override
    public void notify(int status, Map<String, Object> params) {

        // Only the forgot-password reply is handled; any other status delivered to this observer
        // is ignored.
        switch (status) {
            // forgot password response
            case BibiManager.REQUEST_POST_FORGOT_PASSWORD: {
                //get result
                Gson gson = new Gson();
                // The reply body arrives under the "result" key as raw JSON text, which Gson maps
                // onto DefaultResponse.
                String res = (String) params.get("result");
                DefaultResponse response = gson.fromJson(res, DefaultResponse.class);
                // A non-empty error list wins over the result: only its first entry is shown and
                // the activity stays open for another try. A null or empty list counts as success.
                if (response.getError() != null && !response.getError().isEmpty()) {
                    Toast.makeText(getActivity(), response.getError().get(0), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), response.getResult(), Toast.LENGTH_SHORT).show();
                    //show result and finish activity
                    getActivity().finish();
                }
            }
            break;
        }
    }



}
