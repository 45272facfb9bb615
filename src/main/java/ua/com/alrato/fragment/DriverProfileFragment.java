/*
 * Lets a customer enter a car's model, number and color and save them, which also sets the
 * customer's state to driver. When the fragment is built with arguments, it takes the customer and
 * car from the BibiManager instance and stays registered as that manager's observer until
 * onDestroy. The views are filled in onViewCreated, while the activity reference and the progress
 * dialog are set later, in onActivityCreated. A save click validates the fields, shows the dialog
 * and sends the car. On REQUEST_PUT_CUSTOMER_CAR, notify dismisses the dialog and either returns
 * to the previous screen or shows an error.
 */
package ua.com.alrato.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;

import ua.com.bebeep.R;
import ua.com.alrato.adapter.ColorListAdapter;
import ua.com.alrato.datamanagement.BibiManager;
import ua.com.alrato.interfaces.Observer;
import ua.com.alrato.models.Car;
import ua.com.alrato.models.Customer;

public class DriverProfileFragment extends Fragment implements View.OnClickListener, Observer {

    public static final String TAG = DriverProfileFragment.class.getCanonicalName();

    private static final String CUSTOMER_ID_ARG_KEY = "customer_id";

    /**
     * Set in onActivityCreated. notify and the color listener use it, so they depend on that
     * callback having run.
     */
    private Activity mActivity;
    private ProgressDialog mProgressDialog;
    private BibiManager mBibiManager;

    private Customer mCustomer;
    /**
     * The customer's car. It stays null for a customer without one until saveProfile creates it.
     */
    private Car mCar;

    private EditText mCarModelEditText;
    private EditText mCarNumberEditText;
    private TextView mFirstCarNumberTextView;
    private TextView mSecondCarNumberTextView;
    private ImageView mCarColorPickerImageView;
    private EditText mCarColorPickerEditText;
    private View mCarColorPalette;
    private RecyclerView mCarColorPickerRecyclerView;
    private Button mSaveAndExitButton;

    /**
     * Only an instance made here has arguments, and onCreate loads the customer and registers the
     * observer only when arguments exist. Retaining the instance keeps the fields and the
     * registration across activity recreation.
     */
    public static DriverProfileFragment newInstance(String customerId) {
        DriverProfileFragment fragment = new DriverProfileFragment();
        Bundle args = new Bundle();
        args.putString(CUSTOMER_ID_ARG_KEY, customerId);
        fragment.setArguments(args);
        fragment.setRetainInstance(true);
        return fragment;
    }

    public DriverProfileFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mBibiManager = BibiManager.getInstance(getActivity());
            mBibiManager.registerObserver(this);

            String customerId = getArguments().getString(CUSTOMER_ID_ARG_KEY);

            // The customer comes from the manager's current state, not from the id argument, and
            // must not be null, because the next line dereferences it.
            mCustomer = mBibiManager.getCustomer();

            mCar = mCustomer.getCar();

            Log.e(TAG, mCustomer.toString());
        }
    }

    @Override
    public void onDestroy() {
        // The manager is set only when the fragment was made through newInstance.
        if (mBibiManager != null) {
            mBibiManager.unregisterObserver(this);
        }
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_driver_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Views are bound first, because the next three steps use them. setFields runs after the
        // text watcher is attached, so filling the number also triggers the watcher.
        initViews(view);
        setOnListener();
        initColorPickerList();
        setFields();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = getActivity();
        // The dialog is built here, after the view callbacks, so mProgressDialog is null until the
        // activity is created.
        initProgressDialog();
    }

    private void initColorPickerList() {
        // A single horizontal row of colors. ColorSelectOnClickListener receives the taps.
        mCarColorPickerRecyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mCarColorPickerRecyclerView.setLayoutManager(linearLayoutManager);
        mCarColorPickerRecyclerView.setAdapter(new ColorListAdapter(new ColorSelectOnClickListener()));
    }

    private void initViews(View view) {
        mCarModelEditText = (EditText) view.findViewById(R.id.car_model_edit_text);
        mCarNumberEditText = (EditText) view.findViewById(R.id.car_number_edit_text);
        mFirstCarNumberTextView = (TextView) view.findViewById(R.id.first_car_number_text_view);
        mSecondCarNumberTextView = (TextView) view.findViewById(R.id.second_car_number_text_view);
        mCarColorPickerImageView = (ImageView) view.findViewById(R.id.color_picker_image_view);
        mCarColorPickerEditText = (EditText) view.findViewById(R.id.color_picker_edit_text);
        // The color field only opens the palette on click, and its text is set only by a palette
        // choice or by setFields.
        mCarColorPickerEditText.setFocusable(false);
        mCarColorPalette = view.findViewById(R.id.color_palette);
        // The palette starts hidden. onClick and the color listener toggle it.
        mCarColorPalette.setVisibility(View.INVISIBLE);
        mCarColorPickerRecyclerView = (RecyclerView) view.findViewById(R.id.car_color_list);
        mSaveAndExitButton = (Button) view.findViewById(R.id.save_and_exit_button);
    }

    private void setOnListener() {
        mCarColorPickerImageView.setOnClickListener(this);
        mCarColorPickerEditText.setOnClickListener(this);
        mSaveAndExitButton.setOnClickListener(this);
        mCarNumberEditText.addTextChangedListener(mTextWatcher);
        mCarNumberEditText.setOnClickListener(this);
        mCarModelEditText.setOnClickListener(this);
    }

    private void initProgressDialog() {
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setMessage(getActivity().getString(R.string.profile_progress_dialog_loading));
        mProgressDialog.setCancelable(true);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Mirrors the first two typed characters into the two number views. Typing "A" then "AB" shows
     * "A" and "B", but a third character, or an empty field, clears both views.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            int amount = s.length();
            if (amount == 1) {
                mFirstCarNumberTextView.setText(String.valueOf(s.charAt(0)));
                mSecondCarNumberTextView.setText("");
            } else if (amount == 2) {
                // The first view keeps the value set when the length was 1.
                mSecondCarNumberTextView.setText(String.valueOf(s.charAt(1)));
            } else {
                mFirstCarNumberTextView.setText("");
                mSecondCarNumberTextView.setText("");
            }
        }
    };

    private void setFields() {
        // The whole number is put in the field for editing. The catch covers null values and a
        // number shorter than the two characters that the two views show.
        if (mCar != null) {
            try {
                mCarModelEditText.setText(mCar.getModel());
                mCarColorPickerEditText.setText(mCar.getColor());
                mCarNumberEditText.setText(mCar.getNumber());
                // Setting the number above ran the watcher first. For "AB12" it cleared both
                // views, because the length was 4, so these lines put back "A" and "B".
                mFirstCarNumberTextView.setText(String.valueOf(mCar.getNumber().charAt(0)));
                mSecondCarNumberTextView.setText(String.valueOf(mCar.getNumber().charAt(1)));

            } catch (NullPointerException | IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Callers must run verifyFields first. The car's seats are left as they were, and the outcome
     * arrives later through notify.
     */
    private void saveProfile() {
        mCustomer.setState(Customer.State.driver.toString());

        if (mCar == null) {
            mCar = new Car();
            // A new car is linked to the customer by id before it is sent.
            mCar.setCustomer_id(mCustomer.get_id());
        }

        mCar.setModel(mCarModelEditText.getText().toString());
        mCar.setColor(mCarColorPickerEditText.getText().toString());
        mCar.setNumber(mCarNumberEditText.getText().toString());
        // The customer object now holds the edited car even if the save later fails.
        mCustomer.setCar(mCar);

        mBibiManager.saveCustomerCar(mCar);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.color_picker_image_view:
            case R.id.color_picker_edit_text:
                // Either part of the color picker opens the palette.
                mCarColorPalette.setVisibility(View.VISIBLE);
                break;
            case R.id.car_model_edit_text:
            case R.id.car_number_edit_text:
                // Focusing a text field hides an open palette.
                if (mCarColorPalette.getVisibility() == View.VISIBLE) mCarColorPalette.setVisibility(View.INVISIBLE);
                break;
            case R.id.save_and_exit_button:
                if (verifyFields()) {
                    // The dialog is shown before the request, and notify dismisses it.
                    mProgressDialog.show();
                    saveProfile();
                }
                break;
            default:
                break;
        }
    }

    private boolean verifyFields() {

        boolean result = false;

        // The model is trimmed, but the number is not. It needs at least two characters, so "A"
        // fails while "AB" passes, matching the two characters that setFields reads. An empty
        // color fails, and at most one toast is shown.
        if (!mCarModelEditText.getText().toString().trim().isEmpty() &&
                mCarNumberEditText.getText().toString().length() >= 2 &&
                !mCarColorPickerEditText.getText().toString().isEmpty()) {
            result = true;
        } else {
            Toast.makeText(getActivity(), R.string.fill_all_fields, Toast.LENGTH_SHORT).show();
        }

        return result;
    }

    @Override
    public void notify(int status, Map<String, Object> params) {
        switch (status) {
            // Only the car save is handled; every other status leaves the dialog open. params must
            // contain "responseStatus", because a missing key makes the equals call throw.
            case BibiManager.REQUEST_PUT_CUSTOMER_CAR:
                mProgressDialog.dismiss();
                if (params.get("responseStatus").equals("success")) {
                    Toast.makeText(mActivity, mActivity.getString(R.string.profile_save_success), Toast.LENGTH_SHORT).show();
                    // Success leaves the screen.
                    mActivity.onBackPressed();
                } else {
                    Toast.makeText(mActivity, "Виникла помилка, спробуйте ще раз!", Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    public Customer getCustomer() {
        return mCustomer;
    }

    /**
     * The tapped view must be an ImageView whose tag is an Integer index into the
     * profile_car_colors array. Its icon is copied into the picker, the color name is stored in
     * upper case and the palette closes.
     */
    private class ColorSelectOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String[] colors = mActivity.getResources().getStringArray(R.array.profile_car_colors);
            final Drawable drawable = ((ImageView) v).getDrawable();
            mCarColorPickerImageView.setImageDrawable(drawable);
            mCarColorPickerEditText.setText(colors[(Integer) v.getTag()].toUpperCase());
            mCarColorPalette.setVisibility(View.INVISIBLE);
        }
    }
}
