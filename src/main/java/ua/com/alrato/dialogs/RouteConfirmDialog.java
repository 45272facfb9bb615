/*
 * A dialog that collects a seat count and a price for a trip, each from a radio group of preset
 * values or from a text field. It passes both as ints to the listener set with
 * setPositiveButtonListener. Each radio group and its field mirror each other: checking a button
 * copies its label into the field, and typing checks the button whose resource id name is a prefix
 * plus the typed text. The cancel listener must be set before the dialog is created, because
 * initViews hands it to the button only once; the positive listener is read each time confirm is
 * clicked.
 */
package ua.com.alrato.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import ua.com.bebeep.R;
import ua.com.alrato.datamanagement.BibiManager;
import ua.com.alrato.models.Customer;

public class RouteConfirmDialog extends Dialog {

    private EditText mPriceEditText;
    private EditText mSeatsEditText;
    private Button accept;
    private Button cancel;
    private RadioGroup seatsRadioGroup;
    private RadioGroup priceRadioGroup;

    private Customer customer;

    private View.OnClickListener cancelClickListener;
    private OnRouteOptionsSelectedListener onRouteOptionsSelectedListener;

    public interface OnRouteOptionsSelectedListener {
        void onRouteOptionsSelected(int numberOfSeats, int price);
    }

    public RouteConfirmDialog(Context context) {
        super(context);

        customer = BibiManager.getInstance(context).getCustomer();
    }


    public void setPositiveButtonListener(OnRouteOptionsSelectedListener callback) {
        onRouteOptionsSelectedListener = callback;
    }

    public void setNegativeButtonListener(View.OnClickListener callback) {
        cancelClickListener = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android needs window features requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.shape_white_rounded_rect));
        setContentView(R.layout.dialog_confirm_route);

        initViews();
    }

    private void initViews() {
        customer.getCar();

        mSeatsEditText = (EditText) findViewById(R.id.number_of_seats);
        accept = (Button) findViewById(R.id.confirm);
        cancel = (Button) findViewById(R.id.cancel);
        mPriceEditText = (EditText) findViewById(R.id.price);

        seatsRadioGroup = (RadioGroup) findViewById(R.id.places_amount_radiogroup);
        priceRadioGroup = (RadioGroup) findViewById(R.id.price_radiogroup);
        // a checked radio button copies its label into the matching text field
        seatsRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // clearCheck, used by the watchers below, fires this listener with -1; this check
                // skips that case and leaves the field's text alone.
                if(checkedId > 0){
                    RadioButton radioButton = (RadioButton) seatsRadioGroup.findViewById(checkedId);
                    if(radioButton.isChecked()){
                        String val = radioButton.getText().toString();
                        mSeatsEditText.setText(val);
                    }
                }
            }
        });
        priceRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId > 0){
                    RadioButton radioButton = (RadioButton) priceRadioGroup.findViewById(checkedId);
                    if(radioButton.isChecked()){
                        String val = radioButton.getText().toString();
                        mPriceEditText.setText(val);
                    }
                }
            }
        });
        // Presets: checking these fills both fields through the listeners above. The text watchers
        // are added only afterwards, so these first writes don't reach them.
        seatsRadioGroup.check(R.id.places_amount_3);
        priceRadioGroup.check(R.id.price_8);

        // typed text selects the radio button with the matching id, or clears the selection
        mSeatsEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing "3" looks up "places_amount_3" and checks it if that id exists. For text
                // with no matching id, including an empty field, which looks up "places_amount_",
                // getIdentifier returns 0 and any checked button is unchecked.
                int id = getViewId("places_amount_" + s.toString());
                if (id != 0) {
                    seatsRadioGroup.check(id);
                } else {
                    // Unchecking fires the checked listener with -1, which keeps the typed text.
                    int checkedID = seatsRadioGroup.getCheckedRadioButtonId();
                    if (checkedID > 0) {
                        seatsRadioGroup.clearCheck();
                    }
                }
            }
        });
        mPriceEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same as for seats: "8" looks up "price_8"; no match unchecks the price group.
                int id = getViewId("price_" + s.toString());
                if (id != 0) {
                    priceRadioGroup.check(id);
                } else {
                    int checkedID = priceRadioGroup.getCheckedRadioButtonId();
                    if (checkedID > 0) {
                        priceRadioGroup.clearCheck();
                    }
                }
            }
        });
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows a toast and refuses only when a field is empty and its group has nothing
                // checked. Otherwise a non-empty field wins, and the checked button's label is the
                // fallback. The dialog stays open; closing it is left to the listener.
                if ((mSeatsEditText.getText().toString().isEmpty()
                        && seatsRadioGroup.getCheckedRadioButtonId() == -1)
                        ||
                        (mPriceEditText.getText().toString().isEmpty()
                        && priceRadioGroup.getCheckedRadioButtonId() == -1)) {
                    Toast.makeText(getContext(), R.string.fill_all_fields, Toast.LENGTH_SHORT).show();
                } else {
                    onRouteOptionsSelectedListener.onRouteOptionsSelected(
                            mSeatsEditText.length() > 0 ? Integer.valueOf(mSeatsEditText.getText().toString())
                                                        : getAmountFromRadioButton(seatsRadioGroup.getCheckedRadioButtonId()),
                            mPriceEditText.length() > 0 ? Integer.valueOf(mPriceEditText.getText().toString())
                                                                : getAmountFromRadioButton(priceRadioGroup.getCheckedRadioButtonId()));
                }
            }
        });

        cancel.setOnClickListener(cancelClickListener);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.trip_details);
    }

    /**
     * Finds an id resource by name in the app package; getIdentifier returns 0 when there is none.
     */
    private int getViewId(String viewName) {
        return getContext().getResources().getIdentifier(viewName, "id", getContext().getPackageName());
    }

    /**
     * Parses the button's label as an int. The accept handler calls this only when the field is
     * empty, and the check above ensures a button is checked, so id is a checked button's id.
     */
    private int getAmountFromRadioButton(int id){
        RadioButton rb = (RadioButton) findViewById(id);
        return Integer.valueOf(rb.getText().toString());
    }
}
