/*
 * Shows the customer's favorites in one list: saved locations for a passenger, or saved routes for
 * a driver, chosen by customer.isDriver() each time the list is built. onCreate registers with the
 * shared manager and wires the views before filling the list, because the driver adapter copies
 * the list's item click listener. A row tap does one of two things: if the starting intent has
 * EXTRA_PICK_ITEM set, it returns the item's id to the caller; otherwise it opens
 * AddLocationActivity to edit that item. The add button opens that activity with no id. A notify
 * with status 1 rebuilds the list from the manager's current customer.
 */
package ua.com.alrato.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ua.com.bebeep.R;
import ua.com.alrato.adapter.DriverRouteAdapter;
import ua.com.alrato.adapter.PassangerLocationsAdapter;
import ua.com.alrato.datamanagement.BibiManager;
import ua.com.alrato.interfaces.Observer;
import ua.com.alrato.models.Customer;
import ua.com.alrato.models.Location;
import ua.com.alrato.models.Route;

public class RouteActivity extends AppCompatActivity implements Observer {
    public static final int REQUEST_GET_ROUTE = 1;
    /**
     * Boolean extra a caller sets to use this screen as a picker; it is read from getIntent() on
     * each row tap.
     */
    public static final String EXTRA_PICK_ITEM = "pickItem";
    /**
     * Key for the id string placed in the result intent in picker mode.
     */
    public static final String EXTRA_RESULT_ID = "resultId";

    private View add;
    private ListView listView;

    private BibiManager dataManager;
    private ArrayAdapter adapter;
    private Customer customer;
    private FrameLayout addRouteContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route);

        dataManager = BibiManager.getInstance(this);
        // Paired with unregisterObserver in onDestroy so the manager stops calling notify once the
        // activity is gone.
        dataManager.registerObserver(this);

        // Must come before initCustomer, because initDriverList reads listView and its item click
        // listener, and both are set in initViews.
        initViews();
        initCustomer();
    }

    private void initCustomer() {
        // The customer is read fresh on every call, so a rebuild from notify picks up the
        // manager's latest role and favorites.
        customer = dataManager.getCustomer();

        if (!customer.isDriver()) {
            initPassengerList();
        } else {
            initDriverList();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dataManager.unregisterObserver(this);
    }

    private void initViews() {
        add = findViewById(R.id.btn_add);
        addRouteContainer = (FrameLayout) findViewById(R.id.add_route_container);

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startAddLocationActivity(false, null);
            }
        });

        listView = (ListView) findViewById(android.R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // In picker mode the tapped item's id is returned with RESULT_OK and the screen
                // closes; otherwise the tap opens the item for editing.
                if (getIntent().getBooleanExtra(EXTRA_PICK_ITEM, false)) {
                    Intent intent = new Intent();
                    // The cast follows the current role: the adapter holds Route rows for a driver
                    // and Location rows for a passenger, as chosen in initCustomer.
                    Object item = adapter.getItem(position);
                    if (customer.isDriver()) {
                        intent.putExtra(EXTRA_RESULT_ID, ((Route) item).get_id());
                    } else {
                        intent.putExtra(EXTRA_RESULT_ID, ((Location) item).get_id());
                    }

                    setResult(RESULT_OK, intent);
                    finish();
                    return;
                } else {
                    Object item = adapter.getItem(position);
                    if (customer.isDriver()) {
                        startAddLocationActivity(true, ((Route) item).get_id());
                    } else {
                        startAddLocationActivity(true, ((Location) item).get_id());
                    }
                }
            }

        });
    }

    /**
     * editMode true with an item id edits that item; the add button passes false and null.
     */
    private void startAddLocationActivity(boolean editMode, String id) {
        Intent intent = new Intent(this, AddLocationActivity.class);
        intent.putExtra("editLocation", editMode);
        intent.putExtra("itemId", id);
        startActivity(intent);
    }

    private void initPassengerList() {
        List<Location> locations = new ArrayList<>();
        // Copied into a new list so the adapter works on its own backing list rather than the
        // customer's.
        locations.addAll(customer.getFavoriteLocations());

        adapter = new PassangerLocationsAdapter(this, R.layout.row_passanger_location, locations);

        listView.setAdapter(adapter);
    }

    private void initDriverList() {
        List<Route> routes = new ArrayList<>();
        // Copied as in initPassengerList; DriverRouteAdapter deletes routes from this copy after
        // removing them through the manager.
        routes.addAll(customer.getFavoriteRoutes());

        adapter = new DriverRouteAdapter(this, R.layout.row_driver_route, routes);
        ((DriverRouteAdapter) adapter).setOnItemClickListener(listView.getOnItemClickListener());
        listView.setAdapter(adapter);
    }

    @Override
    public void notify(int status, Map<String, Object> params) {
        // Any other status is ignored.
        if (status == 1) {
            initCustomer();
        }
    }
}
