/*
 * Runs the signed-in screen around the customer that BibiManager loads. onCreate registers as
 * observer and asks for the customer; the first customer notification sets up the state spinner,
 * registers for pushes and shows the first screen: either a route a schedule push found, or the
 * map for the customer's state. Picking another state in the spinner saves it and re-arms the
 * first-screen step for the next customer notification. For drivers it binds
 * LocationUpdateService, which reports orders back here, and a posting request made before the
 * service connects is replayed when it does.
 */
package ua.com.alrato.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.util.List;
import java.util.Map;

import ua.com.bebeep.R;
import ua.com.alrato.adapter.CustomerStateSpinnerAdapter;
import ua.com.alrato.datamanagement.BibiManager;
import ua.com.alrato.dialogs.FeedbackDialog;
import ua.com.alrato.enums.CustomerState;
import ua.com.alrato.fragment.DriverMapFragment;
import ua.com.alrato.fragment.DriverProfileFragment;
import ua.com.alrato.fragment.MyProfileFragment;
import ua.com.alrato.fragment.PassengerFragment;
import ua.com.alrato.fragment.ScheduleFoundFragment;
import ua.com.alrato.fragment.VolunteerFragment;
import ua.com.alrato.interfaces.Observer;
import ua.com.alrato.interfaces.OnActiveRouteStateChangeListener;
import ua.com.alrato.models.Customer;
import ua.com.alrato.models.Order;
import ua.com.alrato.services.LocationUpdateService;
import ua.com.alrato.services.TokenService;
import ua.com.alrato.utils.BiBiPreferencesHelper;
import ua.com.alrato.utils.GcmHelper;
import ua.com.alrato.utils.NotificationUtils;

/**
 * The signed-in hub: a toolbar with the customer state spinner and the menu over the content frame,
 * where the screens are shown, and the map container under it.
 */
public class MainActivity extends AppCompatActivity implements Observer,
        LocationUpdateService.OnOrdersChangeListener, OnActiveRouteStateChangeListener {

    /**
     * When the launching intent carries true, the orders the service holds are passed to the
     * driver map as soon as the service connects.
     */
    public static final String EXTRA_NOTIFY_SUBSCRIBERS = "notifySubscribers";

    /**
     * True between onStart and onStop. It is static, so it answers for whichever instance moved
     * last, and isStarted can read it without an instance.
     */
    private static boolean sStarted;

    private BibiManager mBibiManager;
    private Toolbar mToolbar;
    private Spinner mStateSpinner;
    private ProgressDialog mProgressDialog;
    private LocationUpdateService mLocationUpdateService;
    /**
     * The last start or stop request for position posting, kept so that onServiceConnected can
     * replay it.
     */
    private boolean mPostingRequested;
    /**
     * True until a first screen is shown for the loaded customer; a saved state change sets it
     * again so that the new state's screen follows.
     */
    private boolean mShowFirstScreen = true;
    /**
     * Guards the one-time spinner setup and push registration of this instance.
     */
    private boolean mRegisteredForPushes;
    /**
     * What bindService returned. Unbinding a connection that was never bound throws
     * IllegalArgumentException, so onDestroy checks this first.
     */
    private boolean mLocationServiceBound;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds because the service returns its own local binder, which gives the
            // service object directly.
            mLocationUpdateService = ((LocationUpdateService.LocationUpdateBinder) service).getService();
            mLocationUpdateService.setOnOrdersChangeListener(MainActivity.this);
            // Replays a posting request made while no service was connected.
            if (mPostingRequested) {
                mLocationUpdateService.startPostingLocation();
            }
            // Only an intent that set the extra makes the held orders reach the map without
            // waiting for a change.
            if (getIntent().getBooleanExtra(EXTRA_NOTIFY_SUBSCRIBERS, false)) {
                onOrdersChanged(mLocationUpdateService.getPassengerOrders());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect, getLocationUpdateService returns null and posting requests are
            // only remembered until the next connection.
            mLocationUpdateService = null;
        }
    };

    public static boolean isStarted() {
        return sStarted;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mStateSpinner = (Spinner) findViewById(R.id.customer_state_spinner);

        mBibiManager = BibiManager.getInstance(this);
        // The observer is registered before loadCustomer so that the reply to it reaches notify.
        mBibiManager.registerObserver(this);
        mBibiManager.setOnActiveRouteStateChangeListener(this);
        mBibiManager.loadCustomer(BiBiPreferencesHelper.getCustomerId());

        startService(new Intent(this, TokenService.class));
    }

    @Override
    protected void onStart() {
        super.onStart();
        sStarted = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        sStarted = false;
    }

    @Override
    protected void onDestroy() {
        // Detaching both listeners keeps the manager from calling into a destroyed activity.
        mBibiManager.unregisterObserver(this);
        mBibiManager.setOnActiveRouteStateChangeListener(null);
        if (mLocationServiceBound) {
            unbindService(mServiceConnection);
        }
        // Dismissed before super.onDestroy, since a dialog still showing when its activity is gone
        // leaks its window.
        dismissProgress();
        super.onDestroy();
    }

    @Override
    public void notify(int event, Map<String, Object> data) {
        // Only a customer load with a customer present passes, so everything below may use
        // getCustomer without a null check.
        if (event != BibiManager.REQUEST_GET_CUSTOMER || mBibiManager.getCustomer() == null) {
            return;
        }
        if (!mRegisteredForPushes) {
            // Set before the calls, so a later notification never repeats them.
            mRegisteredForPushes = true;
            setUpStateSpinner();
            registerForPushes();
        }
        // For example, a launch with the found-route flag set shows ScheduleFoundFragment once.
        // Later notifications leave the screen alone until a state change re-arms the flag.
        if (mShowFirstScreen) {
            mShowFirstScreen = false;
            if (BiBiPreferencesHelper.getLaunchFoundRoute()) {
                showScheduleFound();
            } else {
                initContentWithFirstFragment();
            }
        }
    }

    private void registerForPushes() {
        new GcmHelper(this).register(new GcmHelper.OnGcmRegistrationListener() {
            @Override
            public void onCompleted(String registrationId) {
                mBibiManager.setGcmRegistrationId(registrationId);
            }

            @Override
            public void onFailed() {
            }
        });
    }

    /** Shows the route a schedule push found, from the stored push of the customer's kind. */
    private void showScheduleFound() {
        // Drivers read the push that SchedulesManager saved; passengers read the one kept in the
        // preferences.
        String data = mBibiManager.getCustomer().isDriver()
                ? mBibiManager.getSchedulesManager().getLastDriverScheduleNotificationValue()
                : BiBiPreferencesHelper.getScheduleNotificationValue();
        ScheduleFoundFragment fragment = new ScheduleFoundFragment();
        Bundle args = new Bundle();
        args.putString(ScheduleFoundFragment.EXTRA_SCHEDULE_DATA, data);
        fragment.setArguments(args);
        // The back stack is cleared and this screen is not stacked, so Back from it finds nothing
        // to pop and leaves the activity.
        changeFragment(fragment, true, false, ScheduleFoundFragment.class.getSimpleName());
        // Cleared so that the next launch opens the map instead.
        BiBiPreferencesHelper.setLaunchFoundRoute(false);
    }

    private void setUpStateSpinner() {
        // The spinner position indexes CustomerState.values(), so these two arrays must keep the
        // enum's declaration order.
        String[] states = {getString(R.string.passenger), getString(R.string.driver), getString(R.string.volunteer)};
        int[] icons = {R.drawable.ic_state_passenger, R.drawable.ic_state_driver, R.drawable.ic_state_volunteer};
        mStateSpinner.setAdapter(new CustomerStateSpinnerAdapter(this, R.layout.spiner_customer_state, states, icons));
        // Position 1 for a driver, 0 otherwise; a volunteer is never preselected. The selection is
        // set before the listener is attached below.
        mStateSpinner.setSelection(mBibiManager.getCustomer().isDriver() ? 1 : 0, false);
        // A customer on an active route cannot switch state; onStateChanged keeps this in step
        // later.
        mStateSpinner.setEnabled(!mBibiManager.isHasActiveRoute());
        mStateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onStateSelected(CustomerState.values()[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Volunteer only shows its screen and saves nothing. Picking the state the customer already
     * has brings back the map when the volunteer screen is shown, and otherwise does nothing. Any
     * other state, for example passenger picked by a driver, is stored on the customer and saved,
     * and the next customer notification then shows that state's first screen.
     */
    private void onStateSelected(CustomerState state) {
        if (state == CustomerState.VOLUNTEER) {
            changeFragment(new VolunteerFragment(), true, false, VolunteerFragment.class.getSimpleName());
            return;
        }
        Customer customer = mBibiManager.getCustomer();
        if (state.getValue().equals(customer.getState())) {
            if (getFragmentManager().findFragmentById(R.id.content_frame) instanceof VolunteerFragment) {
                initContentWithFirstFragment();
            }
        } else {
            customer.setState(state.getValue());
            mShowFirstScreen = true;
            mBibiManager.saveCustomerState(customer);
        }
    }

    @Override
    public void onStateChanged(boolean hasActiveRoute) {
        mStateSpinner.setEnabled(!hasActiveRoute);
    }

    /**
     * Shows the map of the customer's state. A screen shown over the map, such as the profile that
     * calls this after a save, stays until it closes itself, and the map beneath goes with it.
     */
    public void initContentWithFirstFragment() {
        if (mBibiManager.getCustomer().isDriver()) {
            // Only a driver posts its position and takes orders through the location service.
            if (!mLocationServiceBound) {
                // bindService returns false when the binding could not be made; the flag then
                // stays false and the next call tries again.
                mLocationServiceBound = bindService(new Intent(this, LocationUpdateService.class), mServiceConnection,
                        Context.BIND_AUTO_CREATE);
            }
            changeFragment(new DriverMapFragment(), false, false, DriverMapFragment.class.getSimpleName());
        } else {
            changeFragment(new PassengerFragment(), false, false, PassengerFragment.class.getSimpleName());
        }
    }

    /**
     * Shows the fragment in the content frame. clearBackStack drops the screens stacked before;
     * addToBackStack lets Back return to the screen shown now.
     */
    public void changeFragment(Fragment fragment, boolean clearBackStack, boolean addToBackStack, String tag) {
        FragmentManager manager = getFragmentManager();
        // A screen shown already, such as the driver-approaching one at each position update, is
        // not stacked again.
        Fragment current = manager.findFragmentById(R.id.content_frame);
        // The new fragment is dropped when a screen with its tag is current, so its arguments are
        // not applied either.
        if (current != null && tag.equals(current.getTag())) {
            return;
        }
        if (clearBackStack) {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry at once, so the replace
            // below acts on the base screen.
            manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        FragmentTransaction transaction = manager.beginTransaction().replace(R.id.content_frame, fragment, tag);
        if (addToBackStack) {
            // The tag doubles as the back stack entry's name.
            transaction.addToBackStack(tag);
        }
        // commitAllowingStateLoss does not throw when a change comes after the state was saved,
        // for instance from a server reply. Such a change can be lost if the activity is
        // recreated.
        transaction.commitAllowingStateLoss();
    }

    /** Shows the screen over the content, which stays beneath, hidden, until Back. */
    private void showOverContent(Fragment fragment, String tag) {
        FragmentManager manager = getFragmentManager();
        // Needs a screen already in the frame to hide. Hiding keeps it alive, so it keeps its
        // state and is shown again when Back pops this entry.
        manager.beginTransaction().hide(manager.findFragmentById(R.id.content_frame))
                .add(R.id.content_frame, fragment, tag).addToBackStack(tag).commitAllowingStateLoss();
    }

    /** Back returns to the screen under the one on top, when there is one. */
    @Override
    public void onBackPressed() {
        if (!getFragmentManager().popBackStackImmediate()) {
            super.onBackPressed();
        }
    }

    public void setTitleText(String title) {
        mToolbar.setTitle(title);
    }

    public void showProgress(String message) {
        // Any earlier dialog is closed first, so at most one shows. This one is indeterminate, and
        // the user can cancel it.
        dismissProgress();
        mProgressDialog = ProgressDialog.show(this, null, message, true, true);
    }

    public void dismissProgress() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    public void playNotificationSound() {
        NotificationUtils.playNotificationSound(this);
    }

    /**
     * Null until the service connects and after it disconnects. Only drivers bind it, so for
     * passengers it stays null.
     */
    public LocationUpdateService getLocationUpdateService() {
        return mLocationUpdateService;
    }

    public void startPostingPosition() {
        // The flag is set even while no service is connected, so the request is replayed on
        // connection.
        mPostingRequested = true;
        if (mLocationUpdateService != null) {
            mLocationUpdateService.startPostingLocation();
        }
    }

    public void stopPostingPosition() {
        mPostingRequested = false;
        if (mLocationUpdateService != null) {
            mLocationUpdateService.stopPostingLocation();
        }
    }

    @Override
    public void onOrdersChanged(List<Order> orders) {
        // Orders reach only a driver map that is current in the frame; with any other screen
        // there, they are dropped.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment instanceof DriverMapFragment) {
            ((DriverMapFragment) fragment).toggleOrdersList(true, orders);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_profile:
                // Shown over the content, so the map stays beneath and Back returns to it.
                showOverContent(new MyProfileFragment(), MyProfileFragment.class.getSimpleName());
                return true;
            case R.id.menu_car:
                // The car profile of the signed-in customer, whose id the preferences keep.
                showOverContent(DriverProfileFragment.newInstance(BiBiPreferencesHelper.getCustomerId()),
                        DriverProfileFragment.class.getSimpleName());
                return true;
            case R.id.menu_favorites:
                startActivity(new Intent(this, RouteActivity.class));
                return true;
            case R.id.menu_feedback:
                // The dialog's result is not used here.
                FeedbackDialog.newInstance(this, new FeedbackDialog.FeedbackCallback() {
                    @Override
                    public void onClose(Boolean success) {
                    }
                }).show();
                return true;
            case R.id.menu_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            default:
                // Other items, such as Home, go to the default handling.
                return super.onOptionsItemSelected(item);
        }
    }
}
