/*
 * The customer id from preferences drives a load request through BibiManager, and notify fills the
 * form and the tabs once the customer arrives. The passenger tab is added first each time the tabs
 * are rebuilt, and a driver tab follows it whenever the customer is a driver. Ticking the driver
 * box saves the new state at once. The save button validates the fields, writes them into the
 * customer and its car, and sends the whole customer. A flag set by that save makes the next
 * customer notification leave the screen instead of refilling the form.
 */
package ua.com.alrato.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.Toast;

import java.util.Map;

import ua.com.bebeep.R;
import ua.com.alrato.activity.MainActivity;
import ua.com.alrato.adapter.ColorListAdapter;
import ua.com.alrato.datamanagement.BibiManager;
import ua.com.alrato.interfaces.Observer;
import ua.com.alrato.models.Car;
import ua.com.alrato.models.Customer;
import ua.com.alrato.utils.BiBiPreferencesHelper;

/**
 * Edits personal data and, for drivers, the car. The customer is loaded in onCreate, and only
 * REQUEST_GET_CUSTOMER is acted on in notify.
 */
public class MyProfileFragment extends Fragment implements View.OnClickListener, Observer, CompoundButton.OnCheckedChangeListener {



    private static final String TAB_DRIVER = "TabDriver";
    private static final String TAB_PASSENGER = "TabPassenger";

    private static final String LOG_TAG = MyProfileFragment.class.getSimpleName();

    /**
     * Replaced by the customer's own car, or by a new one, in setDriverFields, so saveProfile
     * writes into that object.
     */
    private Car car;
    private String customerId;
    private Customer customer;
    private BibiManager bibiManager;
    private TabHost tabHost;
    private CheckBox isDriver;
    private Button saveButton;

    /**
     * Set only by a sent save. While true, a REQUEST_GET_CUSTOMER notification closes the screen.
     */
    private boolean logicalCrutchForExitFromFragment = false;

    private EditText first_name;
    private EditText last_name;
    private EditText email;
    private EditText mobile;
    private RadioGroup gender;

    private EditText carModel;
    private EditText carColor;
    private EditText carNumber;
    private EditText carSeats;

    private RecyclerView recyclerView;
    private TabHost.TabSpec specDriver;
    private TabHost.TabSpec specPassenger;
    private ProgressDialog progressDialog;
    /**
     * Becomes true after the first fill, so later notifications do not overwrite what the user has
     * typed.
     */
    private boolean mIsFieldSet;


    public MyProfileFragment() {
        car = new Car();
        customerId = "";
        mIsFieldSet = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here, before any view exists, so that the load below can show it at once.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getActivity().getString(R.string.profile_progress_dialog_loading));
        progressDialog.setCancelable(true);
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        customerId = BiBiPreferencesHelper.getCustomerId();

        if (!customerId.isEmpty()) {
            progressDialog.show();
            bibiManager = BibiManager.getInstance(getActivity());
            bibiManager.registerObserver(this);
            bibiManager.loadCustomer(customerId);
        } else {
            Toast.makeText(getActivity(), "Customer ID is empty", Toast.LENGTH_SHORT).show();
            // With no id, bibiManager stays null and no load is requested.
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        // The manager is only set when a customer id was available
        if (bibiManager != null) {
            bibiManager.unregisterObserver(this);
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);

        tabHost = (TabHost) rootView.findViewById(R.id.profile_tabhost);
        tabHost.setup();

        // The specs are only built here. setFields and onCheckedChanged add them to the tab host.
        specDriver = tabHost.newTabSpec(TAB_DRIVER)
                .setContent(R.id.tab_driver)
                .setIndicator(getString(R.string.driver),
                        getResources().getDrawable(R.drawable.ic_action_shape_3));

        specPassenger = tabHost.newTabSpec(TAB_PASSENGER)
                .setContent(R.id.tab_passenger)
                .setIndicator(getString(R.string.passenger),
                        getResources().getDrawable(R.drawable.ic_action_shape_4));

        first_name = (EditText) rootView.findViewById(R.id.profile_first_name);
        last_name = (EditText) rootView.findViewById(R.id.profile_last_name);
        email = (EditText) rootView.findViewById(R.id.profile_email);
        mobile = (EditText) rootView.findViewById(R.id.profile_mobile);
        gender = (RadioGroup) rootView.findViewById(R.id.profile_gender);
        // onClick ignores this id, so the listener takes no action.
        gender.setOnClickListener(this);
        // No check listener is attached here. setFields attaches one after the customer is loaded,
        // because onCheckedChanged uses customer.
        isDriver = (CheckBox) rootView.findViewById(R.id.profile_is_driver);


        carModel = (EditText) rootView.findViewById(R.id.profile_driver_model);
        carColor = (EditText) rootView.findViewById(R.id.profile_driver_color);
        carNumber = (EditText) rootView.findViewById(R.id.profile_driver_number);
        carSeats = (EditText) rootView.findViewById(R.id.profile_driver_free_seats);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.profile_color_recycler);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(new ColorListAdapter(new ColorSelectOnClickListener()));

        saveButton = (Button) rootView.findViewById(R.id.save_button);
        saveButton.setOnClickListener(this);


        return rootView;
    }

    @Override
    public void notify(int status, Map<String, Object> params) {
        // The dialog is dismissed on every status, which also closes the one shown by
        // onCheckedChanged.
        progressDialog.dismiss();
        switch (status) {
            case BibiManager.REQUEST_GET_CUSTOMER:
                // The customer may arrive after loading and after saves. The two flags choose
                // between leaving the screen and a single fill.
                customer = bibiManager.getCustomer();
                if (logicalCrutchForExitFromFragment) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.profile_save_success), Toast.LENGTH_SHORT).show();
                        getActivity().onBackPressed();
                    }
                } else if (!mIsFieldSet) {
                    setFields(customer);
                    // The passenger tab was added first, so a driver is switched to the driver tab
                    // explicitly.
                    if(customer.isDriver()){
                        tabHost.setCurrentTabByTag(TAB_DRIVER);
                    }
                }
                break;
            default:
                break;
        }
    }


    private void setFields(Customer c) {
        // The tab host is rebuilt from scratch, passenger tab first and then the driver tab when
        // it applies, so that repeated calls add no duplicate tabs.
        tabHost.clearAllTabs();
        tabHost.addTab(specPassenger);
        if (c.isDriver()) {
            setDriverFields(c);
        }
        setCustomerFields(c);
        // The listener is removed while the box is set from data, so the change neither shows the
        // dialog nor sends a state save.
        isDriver.setOnCheckedChangeListener(null);
        isDriver.setChecked(c.isDriver());
        isDriver.setOnCheckedChangeListener(this);

        mIsFieldSet = true;
    }

    private void setDriverFields(Customer c) {
        // Non-null values replace the field text, while null values leave the field text as it is.
        car = (c.getCar() == null) ? new Car() : c.getCar();
        if (car.getModel() != null) {
            carModel.setText(car.getModel());
        }

        if (car.getColor() != null) {
            carColor.setText(car.getColor());
        }

        if (car.getNumber() != null) {
            carNumber.setText(car.getNumber());
        }

        if (car.getSeats() != null) {
            // String.valueOf keeps the call valid whatever type getSeats returns.
            carSeats.setText(String.valueOf(car.getSeats()));
        }

        tabHost.addTab(specDriver);
    }

    private void setCustomerFields(Customer c) {
        // Null values leave the current text in place.
        if (c.getFirst_name() != null) {
            first_name.setText(c.getFirst_name());
        }
        if (c.getLast_name() != null) {
            last_name.setText(c.getLast_name());
        }
        if (c.getMobile() != null) {
            mobile.setText(c.getMobile());
        }
        if (c.getEmail() != null) {
            email.setText(c.getEmail());
        }
        // Any customer who is not male is shown as female.
        if (c.isMale()) {
            gender.check(R.id.profile_male);
        } else {
            gender.check(R.id.profile_female);
        }
        // These lines repeat setFields' silent update, so the box matches the customer even when
        // this method is called on its own.
        isDriver.setOnCheckedChangeListener(null);
        isDriver.setChecked(c.isDriver());
        isDriver.setOnCheckedChangeListener(this);

        mIsFieldSet = true;
    }

    private boolean verifyFields() {

        boolean result = false;

        // Personal fields must be non-blank after trimming. Car fields are checked only when
        // customer.isDriver() is true, which onCheckedChanged keeps in step with the box. The
        // color is never required.
        if (!first_name.getText().toString().trim().isEmpty() &&
                !last_name.getText().toString().trim().isEmpty() &&
                !email.getText().toString().trim().isEmpty() &&
                !mobile.getText().toString().trim().isEmpty()) {
            if (customer.isDriver()) {

                if (carModel.getText().toString().trim().isEmpty() ||
                        carNumber.getText().toString().trim().isEmpty() ||
                        carSeats.getText().toString().trim().isEmpty()) {

                    Toast.makeText(getActivity(), R.string.fill_all_fields, Toast.LENGTH_SHORT).show();

                } else {
                    result = true;
                }

            } else {
                result = true;
            }
        } else {
            Toast.makeText(getActivity(), R.string.fill_all_fields, Toast.LENGTH_SHORT).show();
        }


        return result;
    }

    /**
     * The views must exist and customer must be loaded, since every step reads one or the other.
     * The result comes back through notify.
     */
    public void saveProfile() {
        customer.setFirst_name(first_name.getText().toString());
        customer.setLast_name(last_name.getText().toString());

        if (gender.getCheckedRadioButtonId() == R.id.profile_male) {
            customer.setGender(Customer.Gender.male.toString());
        } else {
            customer.setGender(Customer.Gender.female.toString());
        }

        customer.setEmail(email.getText().toString());
        customer.setMobile(mobile.getText().toString());

        // The state follows the box at save time, whatever was stored before.
        customer.setState(isDriver.isChecked() ? Customer.State.driver.toString() : Customer.State.passenger.toString());

        // A passenger's car is left untouched and is not attached.
        if (isDriver.isChecked()) {
            car.setColor(carColor.getText().toString());
            car.setModel(carModel.getText().toString());
            car.setNumber(carNumber.getText().toString());
            car.setSeats(carSeats.getText().toString());
            // Links the car to its owner by id before the customer is sent.
            car.setCustomer_id(customer.get_id());
            customer.setCar(car);
        }

        bibiManager.saveCustomer(customer);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the driver box is handled. Each toggle rebuilds the tabs, passenger tab first, and
        // saves the state at once, separately from the save button.
        switch (buttonView.getId()) {
            case R.id.profile_is_driver:
                if (isChecked) {
                    customer.setState(Customer.State.driver.toString());
                    tabHost.clearAllTabs();
                    tabHost.addTab(specPassenger);
                    // Fills the car fields and adds the driver tab after the passenger tab.
                    setDriverFields(customer);
                } else {
                    customer.setState(Customer.State.passenger.toString());
                    tabHost.clearAllTabs();
                    tabHost.addTab(specPassenger);
                }
                progressDialog.show();
                bibiManager.saveCustomerState(customer);
                break;
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_button:
                // Set only for a save that is sent, so that a refused one leaves the screen as it
                // was.
                // Nothing is checked or sent before the customer has loaded.
                if (customer != null && verifyFields()) {
                    logicalCrutchForExitFromFragment = true;
                    // saveProfile only sends the request. The success toast and the exit come from
                    // notify when the flag is set. The next line casts the host to MainActivity,
                    // so the fragment must run inside it.
                    saveProfile();
                    ((MainActivity) getActivity()).initContentWithFirstFragment();
                }
                break;
            default:
                break;
        }

    }

    /**
     * The tapped view's tag must be an Integer index into profile_car_colors. Only the color text
     * is set, and the palette stays visible.
     */
    class ColorSelectOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            String[] colors =  getActivity().getResources().getStringArray(R.array.profile_car_colors);
            carColor.setText(colors[(Integer) v.getTag()].toUpperCase());
        }
    }

    /**
     * Null until the first REQUEST_GET_CUSTOMER notification.
     */
    public Customer getCustomer() {
        return customer;
    }
}
