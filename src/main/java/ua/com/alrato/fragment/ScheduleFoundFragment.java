/*
 * Shows a schedule match found for the current customer on a map and lets the user accept or
 * decline it. onCreate reads the match as JSON from the fragment arguments and prepares the
 * subscription request from its passenger and driver IDs, so the arguments must carry
 * EXTRA_SCHEDULE_DATA before the fragment is created. onCreateView wires the two buttons and adds
 * a SupportMapFragment through MainActivity's support fragment manager. Once the map is ready and
 * has finished loading, a GoogleMapHelper is built. A driver then sees pickup and destination
 * markers, while a passenger sees the route polyline. Accept posts the subscription; decline only
 * updates a preference.
 */
package ua.com.alrato.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.material.widget.CircleButton;

import ua.com.bebeep.R;
import ua.com.alrato.activity.MainActivity;
import ua.com.alrato.datamanagement.BibiManager;
import ua.com.alrato.maps.GoogleMapHelper;
import ua.com.alrato.maps.MapColors;
import ua.com.alrato.maps.MarkerTypes;
import ua.com.alrato.models.Customer;
import ua.com.alrato.models.ScheduleNotification;
import ua.com.alrato.models.SubscribeSchedules;
import ua.com.alrato.utils.BiBiPreferencesHelper;
import ua.com.alrato.utils.LocationUtil;

public class ScheduleFoundFragment extends Fragment implements GoogleMapHelper.CallbackMapHelper, View.OnClickListener {


    /**
     * Argument key under which the caller stores the JSON form of a ScheduleNotification; initData
     * reads it back.
     */
    public static final String EXTRA_SCHEDULE_DATA = "scheduleData";
    private CircleButton acceptButton;
    private CircleButton declineButton;
    /**
     * Null until the map has finished loading; only the route builders use it, and they run after
     * that point.
     */
    private GoogleMapHelper helper;
    private SupportMapFragment mapFragment;
    private ScheduleNotification scheduleNotification;
    private BibiManager dataManager;
    private Customer customer;
    private SubscribeSchedules subscribeSchedules;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The customer is read once here; its driver flag later decides which kind of route is
        // drawn.
        dataManager = BibiManager.getInstance(getActivity());
        customer = dataManager.getCustomer();
        initData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_schedule_found, container, false);

        acceptButton = (CircleButton) view.findViewById(R.id.btn_accept);
        declineButton = (CircleButton) view.findViewById(R.id.btn_decline);

        acceptButton.setOnClickListener(this);
        declineButton.setOnClickListener(this);

        initMapFragment();
        return view;
    }


    @Override
    public void onDestroyView() {
        // The map was added to the activity, so it leaves with this view.
        ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction()
                .remove(mapFragment).commitAllowingStateLoss();
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_accept:
                // Sends the SubscribeSchedules built in initData from the notification's passenger
                // and driver IDs.
                dataManager.postSubscribeSchedule(subscribeSchedules);
                break;

            case R.id.btn_decline:
                // Declining sends nothing to the server; it only sets the last-notification flag
                // in preferences to false.
                BiBiPreferencesHelper.setLastTimeNotification(false);
                break;
        }
    }


    private void initData() {
        // getArguments() must be non-null and hold the JSON under EXTRA_SCHEDULE_DATA. The parsed
        // notification feeds both the map drawing and the accept request.
        String scheduleNotificationJson = getArguments().getString(EXTRA_SCHEDULE_DATA);
        Gson gson = new Gson();
        scheduleNotification = gson.fromJson(scheduleNotificationJson, ScheduleNotification.class);
        subscribeSchedules = new SubscribeSchedules(scheduleNotification.getPassengerId(), scheduleNotification.getDriverId());

    }

    private void initMapFragment(){
        // The add below uses commitAllowingStateLoss, so the transaction goes through even if the
        // activity's state has already been saved.
        mapFragment = new SupportMapFragment();
        ((MainActivity)getActivity()).getSupportFragmentManager().beginTransaction().add(R.id.map_container, mapFragment).commitAllowingStateLoss();
        // The map is requested right after the add is committed. The inner load callback waits
        // until the map has finished loading before the helper is built, so all drawing happens on
        // a loaded map.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        helper = GoogleMapHelper.getInstance(getActivity(), googleMap, true);
                        helper.setDraggableAnchor(true);
                        helper.setCallback(ScheduleFoundFragment.this);
                        // Drivers get start and end markers plus the pickup address; everyone else
                        // gets the polyline.
                        if(customer.isDriver()){
                            buildDriverRoute();
                        }else{
                            buildPassengerRoute();
                        }
                    }
                });
            }
        });
    }

    private void buildDriverRoute() {
        LatLng pickup = LocationUtil.unwrapLatLng(scheduleNotification.getPickupLatlng());
        LatLng destination = LocationUtil.unwrapLatLng(scheduleNotification.getDestinationLatlng());
        // Pickup becomes the start marker and destination the end marker, both labelled from
        // string resources; only the pickup address is shown.
        helper.setupMarker(pickup, false, helper.getMarkerIcon(MarkerTypes.START_POINT_MARKER), getString(R.string.start));
        helper.setupMarker(destination, false, helper.getMarkerIcon(MarkerTypes.END_POINT_MARKER), getString(R.string.end));
        helper.showAddress(pickup);
    }
    private void buildPassengerRoute() {
        // A notification without a polyline leaves the passenger's map without a route.
        if(scheduleNotification.getPolyline() != null){
            helper.buildPolyline(scheduleNotification.getPolyline(), null, MapColors.PURPLE.getColor(), false);
        }
    }

    /**
     * Both CallbackMapHelper methods are required by the interface and do nothing here.
     */
    @Override
    public void state(String message) {

    }

    @Override
    public void onComplete(int requestId, String response) {

    }
}
