/*
 * Runs the passenger screen: a map with "from" and "to" address fields, a list of available
 * routes, and the follow-up of one order. Typing goes through debounced autocomplete in mapHelper,
 * and its replies come back to the map helper callback, which fills the suggestions, text fields,
 * markers and camera. Server work goes through bibiManager, and its replies arrive in notify,
 * which chains orders, then the last order, then its route, then PassengerService tracking, or
 * falls back to polling available routes through the UPDATE_MAP handler. The service reports back
 * through MyBroadcastReceiver, which moves the driver marker, sets the title and hands over to
 * DriverApproachingFragment when the driver is near. The shared fields myCurrentPosition,
 * myDestPosition, driverPosition, selectedRoute, orderId and updateLocationText tie these paths
 * together. onAttach must run before onCreate, and the map must be ready before anything touches
 * mapHelper or map.
 */
package ua.com.alrato.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.material.widget.CircleButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ua.com.bebeep.R;
import ua.com.alrato.activity.AddLocationActivity;
import ua.com.alrato.activity.MainActivity;
import ua.com.alrato.adapter.PassengerRouteAdapter;
import ua.com.alrato.adapter.SuggestionsAdapter;
import ua.com.alrato.datamanagement.BibiManager;
import ua.com.alrato.interfaces.Observer;
import ua.com.alrato.maps.Colors;
import ua.com.alrato.maps.GoogleMapHelper;
import ua.com.alrato.maps.MarkerTypes;
import ua.com.alrato.maps.models.AddressListWrapper;
import ua.com.alrato.maps.models.GeocodingResponse;
import ua.com.alrato.maps.models.Geometry;
import ua.com.alrato.maps.models.Prediction;
import ua.com.alrato.maps.models.PredictionsResponse;
import ua.com.alrato.models.ApiRoutes;
import ua.com.alrato.models.Car;
import ua.com.alrato.models.Customer;
import ua.com.alrato.models.Order;
import ua.com.alrato.models.OrderList;
import ua.com.alrato.models.OrderStatus;
import ua.com.alrato.models.PostOrder;
import ua.com.alrato.models.RouteState;
import ua.com.alrato.models.RoutesList;
import ua.com.alrato.services.PassengerService;
import ua.com.alrato.utils.BiBiPreferencesHelper;

/**
 * Acts as the bibiManager observer, the click listener for its buttons, and the map click,
 * long-click and marker listener. It also receives the "got to car" callback from
 * DriverApproachingFragment.
 */
public class PassengerFragment extends Fragment implements Observer, View.OnClickListener,
                                                           GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener,
                                                           GoogleMap.OnMarkerClickListener, DriverApproachingFragment.OnGotToCarListener {
  //constants
  public static final int DEFAULT_RADIUS = 500;
  /**
   * Time between the map becoming ready and the first read of the last known location, in
   * milliseconds.
   */
  private static final int LOAD_LOCATION_DELAY = 1000; //ms
  public static final String STATE = "state";
  /**
   * These are the two values of updateLocationText. Resetting that field to 0 elsewhere equals
   * UPDATE_FROM_TEXTVIEW, so after a "to" result the next replies are routed to the "from" field.
   */
  public static final int UPDATE_FROM_TEXTVIEW = 0;
  public static final int UPDATE_TO_TEXTVIEW = 1;

  //variables
  private Context context;
  private Logger mLogger;
  private BibiManager bibiManager;
  /**
   * These watchers are created in initListeners and attached to the two fields. Each records which
   * field changed and schedules its own debounced query.
   */
  private AddLocationActivity.DefaultTextWatcher beginTextWatcher, finishTextWatcher;
  /**
   * Assigned only inside onMapReady, so it is null until the map loads and again after onDetach.
   */
  private GoogleMapHelper mapHelper;
  private GoogleMap map;
  private ProgressDialog progressDialog;
  private Gson gson;
  /**
   * Each field has its own adapter. parseGooglePrediction picks the adapter by updateLocationText,
   * not by the field that sent the query.
   */
  private SuggestionsAdapter autoCompleteAdapterFrom, autoCompleteAdapterTo;
  /**
   * Created in onCreate on the main thread. They hold the delayed autocomplete runs that onDetach
   * cancels.
   */
  private Handler handlerFrom, handlerTo;
  /**
   * Marker references are kept so that redraws can move or remove the existing markers instead of
   * stacking new ones.
   */
  private Marker driver, destination, passenger;

  /**
   * One timestamp is shared by both fields. A keystroke in either field can therefore hold back a
   * pending query for the other.
   */
  private long autocompleteLastChangeTime;
  /**
   * Becomes true once a suggestion is picked, so late prediction replies are ignored. Any text
   * change sets it back to false.
   */
  private boolean predictionsLoaded;

  /**
   * These are the start, destination and driver points. They are sent with each routes request and
   * drawn by viewRoutes, and null means "not known yet".
   */
  private LatLng myCurrentPosition, myDestPosition, driverPosition;

  /**
   * A non-null value means a route was picked or is being followed. It blocks map click edits,
   * stops polling, hides the "to" layout and draws that route in red.
   */
  private ApiRoutes selectedRoute;

  /**
   * Read once from preferences when the fragment is constructed.
   */
  private String customerId;
  /**
   * Starts as "", is set from the last loaded order or from the post reply, and becomes null after
   * cancelOrder. onDestroy stops the service only in the null case.
   */
  private String orderId;

  /**
   * Search radius passed to loadAvailableRoutes. It is refreshed from preferences in onResume.
   */
  private int radius;

  //view
  private AutoCompleteTextView locationFrom, locationTo;
  private RelativeLayout layoutTo;
  /**
   * The order loaded by REQUEST_GET_ORDER. Its state gates verifyDriverApproaching.
   */
  private Order.Result order;
  private ImageView imageTo;
  private CircleButton asListBtn, cancelBtn;
  /**
   * Added to the activity's fragment manager in onCreateView and removed from it in onDestroyView.
   */
  private MapFragment mapFragment;

  //Auto's Button's
  private Button mFindAutoButton;
  private Button mCancelSearchButton;
  private Button mLetsGoButton;
  private ListView mRoutesListView;
  /**
   * Lines drawn by the last viewRoutes call. Each redraw removes all of them first, so lines from
   * old results never pile up.
   */
  private final List<Polyline> mRouteLines = new ArrayList<>();

  /**
   * Replaced as a whole by several notify cases. A failed parse sets it to an empty list rather
   * than null, so viewRoutes can iterate it safely.
   */
  private List<ApiRoutes> routes;
  private List<OrderList.Result> orders;

  /**
   * Registered in onAttach and unregistered in onDetach with the same instance.
   */
  private BroadcastReceiver broadcastReceiver;

  /**
   * Filled by REQUEST_GET_ANY_CUSTOMER and set to null when that reply cannot be parsed. The info
   * window and DriverApproachingFragment read it.
   */
  private Customer driverCustomer;

  /**
   * Chooses which field, marker and position a geocoding or prediction reply updates. Typing,
   * focus changes, map clicks and the helper's state callback all set it.
   */
  private int updateLocationText;
  /**
   * Starts true and is checked in handleMessage before each routes request.
   */
  private boolean updateFlag;

  /**
   * Controls whether viewRoutes shows the green "I" marker at myCurrentPosition. A long click and
   * a "from" geocoding result set it back to true.
   */
  private boolean showMyMarker;

  /**
   * Sets defaults only. Android state and views come later in onAttach, onCreate and onCreateView.
   */
  public PassengerFragment() {
    this.mLogger = LoggerFactory.getLogger(PassengerFragment.class);
    this.gson = BibiManager.GSON;
    this.predictionsLoaded = false;
    this.radius = DEFAULT_RADIUS;
    this.customerId = BiBiPreferencesHelper.getCustomerId();
    this.orderId = "";
    this.routes = new ArrayList<>();
    this.updateFlag = true;
    this.updateLocationText = 0;
    this.showMyMarker = true;
  }

  /**
   * Stores the activity as context, which onCreate needs for the progress dialog. It then
   * registers for bibiManager replies and for PassengerService broadcasts, matched by the action
   * equal to the service's canonical class name.
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    this.context = activity;
    this.bibiManager = BibiManager.getInstance(getActivity());
    this.bibiManager.registerObserver(this);

    this.broadcastReceiver = new MyBroadcastReceiver();
    // The application context is used so that registering and unregistering in onDetach hit the
    // same LocalBroadcastManager instance.
    LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(broadcastReceiver,
                                                                                              new IntentFilter(PassengerService.class.getCanonicalName()));
  }

  /**
   * Undoes onAttach in reverse. It also cancels queued autocomplete runs, which would otherwise
   * call a null mapHelper later. handlerFrom and handlerTo come from onCreate, so this assumes
   * onCreate ran.
   */
  @Override
  public void onDetach() {
    LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(broadcastReceiver);
    this.broadcastReceiver = null;
    this.handlerFrom.removeCallbacks(runnableFrom);
    this.handlerTo.removeCallbacks(runnableTo);
    this.bibiManager.unregisterObserver(this);
    // With bibiManager null, the UPDATE_MAP handler stops issuing routes requests.
    this.bibiManager = null;
    this.mapHelper = null;
    this.map = null;
    super.onDetach();
  }

  /**
   * Shows a fixed notice with a single OK button that does nothing else. onCreateView calls it, so
   * it appears each time the view is built.
   */
  private void showTestDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle("Увага");
    builder.setMessage("Ця функціональність наразі знаходиться в тестовому режимі, тому деякі речі можуть не працювати. Ми робимо все, щоб Ви якнайшвидше мали можливість повноцінно користуватись додатком. Дякуємо, що Ви з нами!");
    builder.setPositiveButton(android.R.string.ok, null);
    AlertDialog dialog = builder.create();
    dialog.show();
  }
  /**
   * The dialog is shown at once and stays until the first notify reply or onDestroy dismisses it.
   * Because the user can cancel it, a slow network does not lock the screen.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.progressDialog = new ProgressDialog(this.context);
    this.progressDialog.setCancelable(true);
    this.progressDialog.setIndeterminate(true);
    this.progressDialog.setMessage(this.context.getString(R.string.profile_progress_dialog_loading));
    this.progressDialog.show();

    // Handlers created here bind to the main looper, because lifecycle callbacks run on the main
    // thread.
    this.handlerFrom = new Handler();
    this.handlerTo = new Handler();
  }

  @Override
  public void onDestroy() {
    // Only a cancelled or reset order leaves orderId null here. With "" or a live order id,
    // PassengerService keeps running after the screen is gone.
    if (orderId == null) {
      stopService();
    }
    progressDialog.dismiss();
    if (mapHelper != null) {
      mapHelper.onDestroy();
    }
    super.onDestroy();
  }

  @Override
  public void onDestroyView() {
    // The map was added to the activity's manager, so it leaves with this view.
    getFragmentManager().beginTransaction().remove(mapFragment).commitAllowingStateLoss();
    super.onDestroyView();
  }

  /**
   * Re-reads the radius each time the screen resumes. A changed setting therefore applies from the
   * next routes request.
   */
  @Override
  public void onResume() {
    super.onResume();
    radius = BiBiPreferencesHelper.getRadius(DEFAULT_RADIUS);
  }


  /**
   * Builds the view, wires the fields and buttons, and adds the map fragment. The map setup then
   * continues asynchronously in onMapReady, and listeners are attached last, after the adapters
   * are in place.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    showTestDialog();
    final View view = inflater.inflate(R.layout.fragment_passenger, container, false);

    this.layoutTo = (RelativeLayout) view.findViewById(R.id.where_layout);
    this.layoutTo.setOnClickListener(this);
    this.locationFrom = (AutoCompleteTextView) view.findViewById(R.id.from_text);
    this.locationTo = (AutoCompleteTextView) view.findViewById(R.id.where_text);
    this.locationTo.setOnItemClickListener(new MyOnItemClickListener());
    this.locationFrom.setOnItemClickListener(new MyOnItemClickListener());
    // Both adapters start with no items and are filled later by parseGooglePrediction.
    this.autoCompleteAdapterFrom = new SuggestionsAdapter(getActivity(), android.R.layout.simple_list_item_1, null);
    this.autoCompleteAdapterTo = new SuggestionsAdapter(getActivity(), android.R.layout.simple_list_item_1, null);
    this.locationFrom.setAdapter(autoCompleteAdapterFrom);
    this.locationTo.setAdapter(autoCompleteAdapterTo);
    view.findViewById(R.id.image_from).setOnClickListener(this);
    view.findViewById(R.id.image_to).setOnClickListener(this);
    this.asListBtn = (CircleButton) view.findViewById(R.id.as_list_button);
    this.cancelBtn = (CircleButton) view.findViewById(R.id.cancel_order_button);
    this.cancelBtn.setOnClickListener(this);

    // A fresh MapFragment is made on every view creation, and onDestroyView removes the previous
    // one.
    mapFragment = new MapFragment();
    getFragmentManager().beginTransaction()
     .add(view.findViewById(R.id.passenger_google_mapview)
              .getId(), mapFragment, "passenger_map")
     .commit();
    mapFragment.getMapAsync(new OnMapReadyCallback() {
      @Override
      public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // Shows the device location dot but hides the built-in button. The image_from button
        // serves to recentre instead.
        map.setMyLocationEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.setOnMapClickListener(PassengerFragment.this);
        map.setOnMapLongClickListener(PassengerFragment.this);
        map.setOnMarkerClickListener(PassengerFragment.this);
        map.setInfoWindowAdapter(new MyInfoWindowAdapter());
        // Everything that calls mapHelper depends on this assignment. Before it, the debounced
        // runnables and click handlers would hit null.
        mapHelper = GoogleMapHelper.getInstance(getActivity(), googleMap, true);
        mapHelper.setCallback(new GoogleMapHelper.CallbackMapHelper() {

          @Override
          public void state(String message) {
            // A state message from the helper routes the next reply to the "from" field.
            updateLocationText = UPDATE_FROM_TEXTVIEW;
          }

          // Results from mapHelper are routed by request id. Predictions fill suggestions,
          // geocoding moves the camera, 8 and reverse geocoding fill the text fields, and 9 places
          // a marker from an address list.
          // Sending UPDATE_MAP twice (here and inside the handler) is harmless because
          // handleMessage coalesces them.
          @Override
          public void onComplete(int requestId, String response) {
            switch (requestId) {
              case GoogleMapHelper.REQUEST_PREDICTIONS: {
                // After a suggestion was picked, later prediction replies for the same text are
                // dropped instead of reopening the list.
                if (!predictionsLoaded) {
                  parseGooglePrediction(response);
                }
              }
              break;
              case GoogleMapHelper.REQUEST_GEOCODING:
                setMyDestPosition(response);
                handler.sendEmptyMessage(UPDATE_MAP);
                break;
              case 8:
                setTextFromAddressList(response);
                handler.sendEmptyMessage(UPDATE_MAP);
                break;
              case GoogleMapHelper.REQUEST_REVERSE_GEOCODING:
                setTextFromAddress(response);
                break;
              case 9: {
                AddressListWrapper wrapper = gson.fromJson(response, AddressListWrapper.class);
                // An empty or missing address list does nothing at all. No marker is placed and no
                // refresh is sent.
                if (wrapper.getAddresses() != null && wrapper.getAddresses().size() > 0) {
                  Address address = wrapper.getAddresses().get(0);
                  LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
                  mapHelper.showAddress(latLng);
                  setLocation(latLng);
                  handler.sendEmptyMessage(UPDATE_MAP);
                }
              }
              break;
              default:
                break;
            }
          }
        });
        // Waits LOAD_LOCATION_DELAY (1000 ms) after the map is ready before reading the last known
        // location. Loading the customer's orders then comes back as notify REQUEST_GET_ORDERS,
        // which starts the order -> route -> service chain.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            // Up to 1000 ms can pass after the map is ready. If the fragment has detached in that
            // time, bibiManager is null and the screen has no activity.
            if (!isAdded()) {
              return;
            }
            // If no location is known yet, the reverse lookup is skipped, but orders still load.
            // The routes request then goes out with a null start.
            myCurrentPosition = mapHelper.getLastKnownLocation();
            if (myCurrentPosition != null) {
              mapHelper.getLocationName(myCurrentPosition);
            }
            bibiManager.loadOrders(customerId);
          }
        }, LOAD_LOCATION_DELAY);
      }
    });

    initListeners();

    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    //Auto Buttons Initialize
    mFindAutoButton = (Button) view.findViewById(R.id.find_auto_button);
    // Starting layout is "find" visible, with "cancel search" and "let's go" hidden. The later
    // onClick cases toggle between these three.
    mFindAutoButton.setOnClickListener(this);
    mFindAutoButton.setVisibility(View.VISIBLE);

    mCancelSearchButton = (Button) view.findViewById(R.id.cancel_search_button);
    mCancelSearchButton.setOnClickListener(this);
    mCancelSearchButton.setVisibility(View.GONE);

    mLetsGoButton = (Button) view.findViewById(R.id.lets_go_button);
    mLetsGoButton.setOnClickListener(this);
    mLetsGoButton.setVisibility(View.GONE);

    // The route picked in the list is drawn in red, and the order can be sent.
    mRoutesListView = (ListView) view.findViewById(R.id.routes_list);
    // Setting selectedRoute here also stops the polling, because handleMessage checks it before
    // each request.
    mRoutesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedRoute = (ApiRoutes) parent.getItemAtPosition(position);
        mLetsGoButton.setVisibility(View.VISIBLE);
        viewRoutes();
      }
    });

  }

  /**
   * Places the start or end marker according to updateLocationText. Any other value leaves the map
   * unchanged.
   */
  private void setLocation(LatLng location) {
    switch (updateLocationText) {
      case UPDATE_FROM_TEXTVIEW:
        setupMarker(location, MarkerTypes.START_POINT_MARKER);
        break;
      case UPDATE_TO_TEXTVIEW:
        setupMarker(location, MarkerTypes.END_POINT_MARKER);
        break;
      default:
        break;
    }
  }

  /**
   * Removes the earlier marker of the same kind before adding the new one, and stores its position
   * in myCurrentPosition or myDestPosition.
   */
  private void setupMarker(LatLng position, MarkerTypes markerType) {
    switch (markerType) {
      case START_POINT_MARKER:
        myCurrentPosition = position;
        if (passenger != null) {
          passenger.remove();
        }
        passenger = mapHelper.setupMarker(position, false, mapHelper.getMarkerIcon(MarkerTypes.START_POINT_MARKER), getString(R.string.start), false);
        break;
      case END_POINT_MARKER:
        myDestPosition = position;
        if (destination != null) {
          destination.remove();
        }
        destination = mapHelper.setupMarker(position, false, mapHelper.getMarkerIcon(MarkerTypes.END_POINT_MARKER), getString(R.string.end), false);
        break;
      default:
        break;
    }
  }

  /**
   * Last seen lengths of each field. A query is scheduled only when the text grows, so deleting
   * characters never triggers one.
   */
  private int previousFromLength;
  private int previousToLength;

  /**
   * Debounced autocomplete. Each keystroke posts this 300 ms later, and it queries only if no
   * change came in the last 150 ms. With keys at t=0 and t=100, the run at 300 sees a 200 ms gap
   * and queries, and the run at 400 sees 300 ms and queries too. Posted runs are removed when the
   * fragment detaches, and the change time is shared with the "to" field. This one also skips the
   * query while the fragment is not resumed.
   */
  private final Runnable runnableFrom = new Runnable() {
    @Override
    public void run() {
      long length = System.currentTimeMillis() - autocompleteLastChangeTime;
      if (length > 150 && isResumed()) {
        mapHelper.getLocationPredictions(locationFrom.getText()
                                                     .toString());
      }
    }
  };
  /**
   * Same debounce as runnableFrom, for the destination field. It does not check whether the
   * fragment is resumed.
   */
  private final Runnable runnableTo = new Runnable() {
    @Override
    public void run() {
      long length = System.currentTimeMillis() - autocompleteLastChangeTime;
      if (length > 150) {
        mapHelper.getLocationPredictions(locationTo.getText()
                                                   .toString());
      }
    }
  };

  /**
   * Wires typing, the search key and focus so that updateLocationText always names the field the
   * user is working in. Prediction replies land in that field.
   */
  private void initListeners() {
    beginTextWatcher = new AddLocationActivity.DefaultTextWatcher() {
      @Override
      public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        predictionsLoaded = false;
        updateLocationText = UPDATE_FROM_TEXTVIEW;
        // For example, from 3 to 4 characters a query is posted, while from 4 to 3 it is not.
        // Either way, the length and the change time are recorded for the next comparison.
        if (locationFrom.length() > previousFromLength) {
          handlerFrom.postDelayed(runnableFrom, AddLocationActivity.AUTOCOMPLETE_TYPING_THRESHOLD);
        }
        previousFromLength = locationFrom.length();
        autocompleteLastChangeTime = System.currentTimeMillis();
      }
    };
    finishTextWatcher = new AddLocationActivity.DefaultTextWatcher() {
      @Override
      public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        predictionsLoaded = false;
        updateLocationText = UPDATE_TO_TEXTVIEW;
        if (locationTo.length() > previousToLength) {
          handlerTo.postDelayed(runnableTo, AddLocationActivity.AUTOCOMPLETE_TYPING_THRESHOLD);
        }
        previousToLength = locationTo.length();
        autocompleteLastChangeTime = System.currentTimeMillis();
      }
    };
    locationFrom.addTextChangedListener(beginTextWatcher);
    locationTo.addTextChangedListener(finishTextWatcher);
    locationFrom.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        switch (actionId) {
          case EditorInfo.IME_ACTION_SEARCH:
            // The search key posts the run right away. It still queries only if more than 150 ms
            // have passed since the last change.
            handlerFrom.post(runnableFrom);
            break;
        }
        // Returning false leaves the editor's default handling of the action in place.
        return false;
      }
    });
    locationTo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        switch (actionId) {
          case EditorInfo.IME_ACTION_SEARCH:
            handlerTo.post(runnableTo);
            break;
        }
        return false;
      }
    });
    locationFrom.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(final View v, final boolean hasFocus) {
        if (hasFocus) {
          updateLocationText = UPDATE_FROM_TEXTVIEW;
        }
      }
    });
    locationTo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(final View v, final boolean hasFocus) {
        if (hasFocus) {
          updateLocationText = UPDATE_TO_TEXTVIEW;
        }
      }
    });
  }

  /**
   * Shortens an address for display by keeping at most its first two comma-separated parts. With
   * three or more parts, it keeps two if either of the first two contains a digit, otherwise one.
   * For example, "Main St 5, Springfield, Country" becomes "Main St 5, Springfield", and "Main St,
   * Springfield, Country" becomes "Main St". With exactly two parts, "Main St, Springfield"
   * becomes "Main St". Text without a comma is returned unchanged.
   */
  private String formatAddress(String address) {
    if (address.contains(",")) {
      String[] splitted = address.split(",");
      if (splitted.length > 2) {
        boolean digitPresent = false;
        int i;
        // Only the first two parts are checked for digits. Once one digit is found, the same
        // result follows, because digitPresent never goes back to false.
        for (i = 0; i < splitted[0].length(); i++) {
          if (Character.isDigit(splitted[0].charAt(i))) {
            digitPresent = true;
            break;
          }
        }
        for (i = 0; i < splitted[1].length(); i++) {
          if (Character.isDigit(splitted[1].charAt(i))) {
            digitPresent = true;
            break;
          }
        }
        if (digitPresent) {
          address = splitted[0] + "," + splitted[1];
          return address;
        } else {
          address = splitted[0];
          return address;
        }
      } else {
        address = splitted[0];
        return address;
      }
    } else {
      return address;
    }
  }

  /**
   * Fills the active field from the first address of an address-list reply and stores its
   * coordinates as the start or destination. It then redraws and requests routes. An empty list
   * clears the active field instead.
   */
  private void setTextFromAddressList(String response) {
    String address;
    AddressListWrapper wrapper = gson.fromJson(response, AddressListWrapper.class);
    if (wrapper.getAddresses() != null && wrapper.getAddresses().size() > 0) {
      address = wrapper.getAddresses()
                       .get(0)
                       .getAddressLine(0);
    } else {
      //address not found
      switch (updateLocationText) {
        case UPDATE_FROM_TEXTVIEW:
          locationFrom.setText("");
          break;
        case UPDATE_TO_TEXTVIEW:
          locationTo.setText("");
          // Resetting to 0, which is the "from" value, after a destination result means the next
          // unlabeled reply updates the start field.
          updateLocationText = 0;
          break;
      }
      return;
    }

    switch (updateLocationText) {
      case UPDATE_FROM_TEXTVIEW:
        locationFrom.setText(formatAddress(address));
        myCurrentPosition = new LatLng(wrapper.getAddresses()
                                              .get(0)
                                              .getLatitude(),
                                       wrapper.getAddresses()
                                              .get(0)
                                              .getLongitude());
        viewRoutes();
        handler.sendEmptyMessage(UPDATE_MAP);
        break;
      case UPDATE_TO_TEXTVIEW:
        locationTo.setText(formatAddress(address));
        updateLocationText = 0;
        myDestPosition = new LatLng(wrapper.getAddresses()
                                           .get(0)
                                           .getLatitude(),
                                    wrapper.getAddresses()
                                           .get(0)
                                           .getLongitude());
        viewRoutes();
        handler.sendEmptyMessage(UPDATE_MAP);
        break;
      default:
        break;
    }
  }

  /**
   * Same as setTextFromAddressList but for a geocoding response, also showing the result's geometry
   * on the map.
   */
  private void setTextFromAddress(String response) {
    GeocodingResponse geocodingResponse = gson.fromJson(response, GeocodingResponse.class);
    // A reply with no results clears the active field. It does not touch positions or markers.
    if (geocodingResponse.results.length > 0) {
      switch (updateLocationText) {
        case UPDATE_FROM_TEXTVIEW:
          locationFrom.setText(formatAddress(geocodingResponse.results[0].formatted_address));
          myCurrentPosition = new LatLng(geocodingResponse.results[0].geometry.location.lat,
                                         geocodingResponse.results[0].geometry.location.lng);
          viewRoutes();
          mapHelper.showAddress(geocodingResponse.results[0].geometry);
          handler.sendEmptyMessage(UPDATE_MAP);
          break;
        case UPDATE_TO_TEXTVIEW:
          locationTo.setText(formatAddress(geocodingResponse.results[0].formatted_address));
          updateLocationText = 0;
          myDestPosition = new LatLng(geocodingResponse.results[0].geometry.location.lat,
                                      geocodingResponse.results[0].geometry.location.lng);
          viewRoutes();
          mapHelper.showAddress(geocodingResponse.results[0].geometry);
          handler.sendEmptyMessage(UPDATE_MAP);
          break;
        default:
          break;
      }
    } else {
      //address not found
      switch (updateLocationText) {
        case UPDATE_FROM_TEXTVIEW:
          locationFrom.setText("");
          break;
        case UPDATE_TO_TEXTVIEW:
          locationTo.setText("");
          updateLocationText = 0;
          break;
        default:
          break;
      }
    }
  }

  /**
   * Despite the name, this handles both fields. It fits the camera to the first result's viewport
   * with 100 px padding and stores the result's point as the start or destination.
   */
  private void setMyDestPosition(String response) {
    GeocodingResponse geocodingResponse = gson.fromJson(response, GeocodingResponse.class);
    if (geocodingResponse.results.length > 0) {
      Geometry geometry = geocodingResponse.results[0].geometry;
      LatLng latLng1 = new LatLng(geometry.viewport.northeast.lat, geometry.viewport.northeast.lng);
      LatLng latLng2 = new LatLng(geometry.viewport.southwest.lat, geometry.viewport.southwest.lng);
      CameraUpdate camUpd = CameraUpdateFactory.newLatLngBounds(new LatLngBounds.Builder().include(latLng1)
                                                                                          .include(latLng2)
                                                                                          .build(), 100);
      switch (updateLocationText) {
        case UPDATE_FROM_TEXTVIEW:
          map.moveCamera(camUpd);
          showMyMarker = true;
          myCurrentPosition = new LatLng(geometry.location.lat, geometry.location.lng);
          updateLocationText = 0;
          // The reverse lookup comes back through the map helper callback and writes the resolved
          // address text into the "from" field.
          mapHelper.getLocationName(myCurrentPosition);
          viewRoutes();
          handler.sendEmptyMessage(UPDATE_MAP);
          break;
        case UPDATE_TO_TEXTVIEW:
          map.moveCamera(camUpd);
          myDestPosition = new LatLng(geometry.location.lat, geometry.location.lng);
          handler.sendEmptyMessage(UPDATE_MAP);
          break;
        default:
          break;
      }

    } else {
      mLogger.debug("set My Dest Position: Nothing");
      // An empty geocoding result only shows a toast. Positions, markers and the camera stay as
      // they were.
      Toast.makeText(getActivity(), "Not found destination point", Toast.LENGTH_SHORT)
           .show();
    }
  }

  private void parseGooglePrediction(String response) {
    // A null or empty reply is ignored. A reply that cannot be parsed is logged and dropped, so
    // the current suggestions stay.
    if (response != null && !response.isEmpty()) {
      PredictionsResponse predictionsResponse;
      try {
        predictionsResponse = gson.fromJson(response, PredictionsResponse.class);
      } catch (JsonSyntaxException e) {
        e.printStackTrace();
        return;
      }

      if (null != predictionsResponse.getPredictions()) {
        List<Prediction> items = predictionsResponse.getPredictions();
        switch (updateLocationText) {
          case UPDATE_FROM_TEXTVIEW:
            autoCompleteAdapterFrom.setItems(items);
            autoCompleteAdapterFrom.notifyDataSetChanged();
            break;
          case UPDATE_TO_TEXTVIEW:
            autoCompleteAdapterTo.setItems(items);
            autoCompleteAdapterTo.notifyDataSetChanged();
            // Only the destination field opens its dropdown on its own. The "from" adapter is
            // updated without forcing the list open.
            if (!items.isEmpty()) {
              locationTo.showDropDown();
            }
            break;
          default:
            break;
        }
      }
    }
  }

  private void stopService() {
    Intent intent = new Intent(getActivity(), PassengerService.class);
    // Stops PassengerService through the activity. This is called on cancel, on arrival at the
    // car, on destroy after a cancel, and when a route ends.
    getActivity().stopService(intent);
  }

  /**
   * Also requests the driver's details, which come back as notify REQUEST_GET_ANY_CUSTOMER, before
   * starting tracking with order, customer and route ids.
   */
  private void doService(ServiceRequest serviceRequest) {
    Intent intent = new Intent(getActivity(), PassengerService.class);
    // Requests the driver's details before starting the service. The customer id here is the
    // route's owner, taken from selectedRoute.
    bibiManager.loadCustomerById(serviceRequest.getCustomerId());
    intent.putExtra("order_id", serviceRequest.getOrderId());
    intent.putExtra("customer_id", serviceRequest.getCustomerId());
    intent.putExtra("route_id", serviceRequest.getRouteId());
    getActivity().startService(intent);
  }

  /**
   * Opens the driver-approaching screen when mapHelper reports the driver within 500.0 of the
   * device and the loaded order is confirmed. Otherwise it does nothing. It runs after each
   * service broadcast.
   */
  private void verifyDriverApproaching() {
    float distance = mapHelper.calculateDistanceTo(driverPosition);
    // If either order is null or its state is not the confirmed value, the check fails regardless
    // of distance.
    if (distance <= 500.0f && order != null && OrderStatus.State.CONFIRMED.getValue()
                                                                           .equals(order.getState())) {
      DriverApproachingFragment fragment = new DriverApproachingFragment();
      fragment.setDriver(driverCustomer);
      fragment.setOrderId(orderId);
      fragment.setOnGotToCarListener(this);
      ((MainActivity) getActivity()).changeFragment(fragment, false, true, DriverApproachingFragment.class.getSimpleName());
    }
  }

  /**
   * Sets the start point from a long press, asks for its address and redraws. It is ignored while
   * a route is selected, so an active order's start cannot move.
   */
  @Override
  public void onMapLongClick(LatLng latLng) {
    if (selectedRoute == null) {
      showMyMarker = true;
      myCurrentPosition = latLng;
      updateLocationText = UPDATE_FROM_TEXTVIEW;
      mapHelper.getLocationName(myCurrentPosition);
      viewRoutes();
      handler.sendEmptyMessage(UPDATE_MAP);
    }
  }

  /**
   * Sets a new destination from a tap. It first resets any order through cancelOrder, which also
   * clears the map and stops the service. It is ignored while a route is selected.
   */
  @Override
  public void onMapClick(LatLng latLng) {
    if (selectedRoute == null) {
      // The dialog stays up until the next bibiManager reply reaches notify.
      progressDialog.show();
      updateLocationText = UPDATE_TO_TEXTVIEW;
      cancelOrder();
      if (routes != null) {
        routes.clear();
      }
      asListBtn.setVisibility(View.GONE);
      myDestPosition = latLng;
      handler.sendEmptyMessage(UPDATE_MAP);
      mapHelper.getLocationName(myDestPosition);
    }
  }

  @Override
  public boolean onMarkerClick(Marker marker) {
    // Only the driver marker shows an info window. Returning true consumes every marker tap, so
    // the map neither recentres nor opens the default window.
    if (marker.getTitle().equalsIgnoreCase("driver")) {
      marker.showInfoWindow();
    }
    return true;
  }

  /**
   * Supplies the driver info window. It returns null in getInfoContents as well, so any marker
   * that reaches here without a custom view shows the default window.
   */
  private class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    @Override
    public View getInfoWindow(Marker marker) {
      View view = null;
      // Custom window only for the driver once details are loaded; other markers return null and
      // get the default window. With no driver details, a load is requested, and its reply comes
      // as REQUEST_GET_ANY_CUSTOMER.
      if (marker.getTitle().equalsIgnoreCase("driver") && driverCustomer != null) {
        view = LayoutInflater.from(context).inflate(R.layout.driver_map_info_window, null, false);
        Car car = driverCustomer.getCar();
        ((TextView) view.findViewById(R.id.info_window_customer_name)).setText(driverCustomer.getFullName());
        if (car != null) {
          ((TextView) view.findViewById(R.id.info_window_car_model)).setText(car.getModel());
          ((TextView) view.findViewById(R.id.info_window_car_color)).setText(car.getColor());
          ((TextView) view.findViewById(R.id.info_window_car_number)).setText(car.getNumber());
        }
      } else if (driverCustomer == null) {
        // This uses the selected route's owner as the driver. The window shown now falls back to
        // the default, and the details are ready for the next tap.
        bibiManager.loadCustomerById(selectedRoute.getCustomer_id());
      }
      return view;
    }

    @Override
    public View getInfoContents(Marker marker) {
      return null;
    }
  }

  /**
   * Redraws routes with per-index colours and the selected route on top in red, in place of the
   * lines drawn before.
   */
  private void viewRoutes() {
    mLogger.debug("view Routes");
    // Removing only our own polylines keeps the markers in place between redraws.
    for (Polyline line : mRouteLines) {
      line.remove();
    }
    mRouteLines.clear();
    LatLngBounds.Builder boundBuilder = LatLngBounds.builder();
    List<LatLng> points = new ArrayList<>();
    for (int i = 0; i < routes.size(); i++) {
      ApiRoutes r = routes.get(i);
      try {
        // A polyline string that fails to decode is replaced by a single point at
        // myCurrentPosition. The route still gets a line and is still included in the camera
        // bounds.
        points = GoogleMapHelper.decodePolyline(r.getPolyline());
      } catch (StringIndexOutOfBoundsException e) {
        e.printStackTrace();
        points = new ArrayList<>();
        points.add(myCurrentPosition);
        mLogger.error("Bad route polyline, RouteId: " + r.getId());
      }
      // Route i gets the i-th colour from the palette at width 4. The selected route is then
      // overridden to red, width 6 and z-index 100, so it draws above the others.
      PolylineOptions plopt = new PolylineOptions().color(Colors.BLACK.getColorByIndex(i))
                                                   .width(4);
      for (LatLng point : points) {
        plopt.add(point);
        boundBuilder.include(point);
      }
      if (r.equals(selectedRoute)) {
        plopt.color(Colors.RED.getColor())
             .width(6)
             .zIndex(100);
      }
      mRouteLines.add(map.addPolyline(plopt));
    }

    // The camera is fitted to every decoded point with 50 px padding. With no routes the camera is
    // left where it is, which also avoids building empty bounds.
    if (routes.size() > 0) {
      CameraUpdate camUpd = CameraUpdateFactory.newLatLngBounds(boundBuilder.build(), 50);
      map.moveCamera(camUpd);
    }

    // The green "I" marker is reused and moved when it already exists. It is removed when the
    // start is unknown or hidden.
    if (myCurrentPosition != null && showMyMarker) {
      MarkerOptions markerOptions = new MarkerOptions().title("I")
                                                       .position(myCurrentPosition)
                                                       .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
      if (passenger == null) {
        passenger = map.addMarker(markerOptions);
      } else {
        passenger.setPosition(myCurrentPosition);
        passenger.setVisible(true);
      }
    } else {
      if (passenger != null) {
        passenger.remove();
        passenger = null;
      }
    }
    // Once the driver's position is known, the destination marker is dropped and the taxi marker
    // is shown or moved. Without a driver, the destination marker returns and any driver marker is
    // removed.
    if (driverPosition != null) {
      if (destination != null) {
        destination.remove();
        destination = null;
      }
      MarkerOptions markerOptions = new MarkerOptions().title("Driver")
                                                       .position(driverPosition)
                                                       .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_blue_taxi));
      if (driver == null) {
        driver = map.addMarker(markerOptions);
      } else {
        driver.setPosition(driverPosition);
      }
    } else {
      if (myDestPosition != null) {
        MarkerOptions markerOptions = new MarkerOptions().title("Destination")
                                                         .position(myDestPosition)
                                                         .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
        if (destination == null) {
          destination = map.addMarker(markerOptions);
        } else {
          destination.setPosition(myDestPosition);
        }
      } else {
        if (destination != null) {
          destination.remove();
          destination = null;
        }
      }
      if (driver != null) {
        driver.remove();
        driver = null;
      }
    }

    // The destination input is hidden while a route is selected, because map clicks are ignored
    // then too.
    layoutTo.setVisibility(selectedRoute != null ? View.GONE: View.VISIBLE);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.image_from:
        if (myCurrentPosition != null) {
          // Zoom level 13 is fixed for both recentre buttons. Each does nothing until its position
          // is known.
          map.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(myCurrentPosition, 13)));
        }
        break;
      case R.id.image_to:
        if (myDestPosition != null) {
          map.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(myDestPosition, 13)));
        }
        break;
      case R.id.cancel_order_button:
        // Asks the server to cancel the current order. The local reset happens only when the reply
        // arrives as REQUEST_PUT_ORDER_STATE and reports success.
        bibiManager.putOrderState(orderId, OrderStatus.State.CANCELLED.getValue());
        break;
      case R.id.find_auto_button:
        // The adapter is built from routes as they are at the moment of the tap.
        mRoutesListView.setAdapter(new PassengerRouteAdapter(getActivity(), R.layout.row_passenger_route, routes));
        mRoutesListView.setVisibility(View.VISIBLE);
        mFindAutoButton.setVisibility(View.GONE);
        mCancelSearchButton.setVisibility(View.VISIBLE);
        break;
      case R.id.cancel_search_button:
        mRoutesListView.setVisibility(View.GONE);
        mCancelSearchButton.setVisibility(View.GONE);
        mLetsGoButton.setVisibility(View.GONE);
        mFindAutoButton.setVisibility(View.VISIBLE);
        selectedRoute = null;
        viewRoutes();
        handler.sendEmptyMessage(UPDATE_MAP);
        break;
      case R.id.lets_go_button:
        // Built as VolunteerFragment builds one: this customer, the "from" position, one seat.
        PostOrder postOrder = new PostOrder();
        postOrder.setCustomer_id(customerId);
        // Uses the current start point and the route picked in the list. Both must be set before
        // this button is tapped.
        postOrder.setLat(myCurrentPosition.latitude);
        postOrder.setLng(myCurrentPosition.longitude);
        postOrder.setRoute_id(selectedRoute.getId());
        postOrder.setSeats(1);
        mRoutesListView.setVisibility(View.GONE);
        mCancelSearchButton.setVisibility(View.GONE);
        mLetsGoButton.setVisibility(View.GONE);
        // The reply comes back as REQUEST_POST_ORDER, which stores the new order id and starts
        // tracking.
        bibiManager.postOrder(postOrder);
        break;
      default:
        break;
    }
  }

  /**
   * Resets to the no-order state. orderId becomes null, which lets onDestroy stop the service, and
   * map.clear drops every marker and polyline before the redraw. Like a terminal order state, it
   * drops the active-route flag and the order's title.
   */
  private void cancelOrder() {
    // Each UI and state change here is also undone by viewRoutes at the end. That call then
    // redraws whatever routes list is current.
    bibiManager.setHasActiveRoute(false);
    ((MainActivity) getActivity()).setTitleText("");
    locationTo.setText("");
    cancelBtn.setVisibility(View.GONE);
    mFindAutoButton.setVisibility(View.VISIBLE);
    stopService();
    selectedRoute = null;
    driverPosition = null;
    myDestPosition = null;
    order = null;
    orderId = null;
    // map.clear removes the markers without nulling driver or destination. Those references are
    // handled by the later redraw.
    map.clear();
    if (passenger != null) {
      passenger.remove();
      passenger = null;
    }
    viewRoutes();
  }

  @Override
  public void notify(int status, Map<String, Object> params) {
    // Any reply closes the loading dialog, including one that fails to parse.
    progressDialog.dismiss();
    switch (status) {
      case BibiManager.REQUEST_GET_ROUTES: { // available routes
        String result = (String) params.get("result");
        try {
          RoutesList routesList = gson.fromJson(result, RoutesList.class);
          // A successful parse replaces the list. Null, malformed or unexpected JSON leaves an
          // empty list, so the redraw shows no routes.
          routes = routesList.getResult();
        } catch (NullPointerException | JsonSyntaxException | IllegalStateException e) {
          routes = new ArrayList<>();
        }
        if (routes.size() > 0) {
        }
        viewRoutes();
        // Routes arrive here, and this schedules the next load 10000 ms later, which comes back as
        // REQUEST_GET_ROUTES again. Together they form a 10 s poll that runs until selectedRoute is
        // set.
        handler.sendEmptyMessageDelayed(UPDATE_MAP, 10000);
      }
      break;
      case BibiManager.REQUEST_GET_ORDERS: { // orders of the customer
        String result = (String) params.get("result");
        try {
          OrderList orderList = gson.fromJson(result, OrderList.class);
          orders = orderList.getResult();
        } catch (NullPointerException | JsonSyntaxException | IllegalStateException e) {
          orders = new ArrayList<>();
          e.printStackTrace();
        }
        if (orders.size() > 0) {
          // Only the last order in the returned list is followed. For example, with three orders,
          // the one at index 2 is loaded.
          orderId = orders.get(orders.size() - 1)
                          .getId();
          bibiManager.loadOrder(orderId);
        } else {
          // With no orders, routes are requested for the current start, destination and radius.
          // That reply starts the 10 s poll.
          bibiManager.loadAvailableRoutes(myCurrentPosition, myDestPosition, radius, null, false);
        }
      }
      break;
      case BibiManager.REQUEST_GET_ANY_CUSTOMER: { // driver customer
        String result = (String) params.get("result");
        // This reply empties the routes list. The next redraw therefore draws no lines until
        // routes or a route arrive again.
        routes = new ArrayList<>();
        try {
          ua.com.alrato.models.Result res = gson.fromJson(result, ua.com.alrato.models.Result.class);
          driverCustomer = gson.fromJson(res.getResult(), Customer.class);
        } catch (NullPointerException | JsonSyntaxException | IllegalStateException e) {
          e.printStackTrace();
          driverCustomer = null;
        }
      }
      break;
      case BibiManager.REQUEST_GET_ROUTE: { // single route
        // A reply that comes after a cancel finds no order to follow.
        if (orderId == null) {
          break;
        }
        String result = (String) params.get("result");
        //select route
        routes = new ArrayList<>();
        try {
          Route route = gson.fromJson(result, Route.class);
          routes.add(route.result);
          if (routes.size() > 0) {
            driverPosition = null;
            // This reply also comes at each reload of a followed order, which is not tracked anew.
            boolean followed = selectedRoute != null;
            // The single route becomes the selected one. That stops polling and makes viewRoutes
            // draw it in red.
            selectedRoute = routes.get(0);
            cancelBtn.setVisibility(View.VISIBLE);
            if (!followed) {
              ServiceRequest serviceRequest = new ServiceRequest(selectedRoute.getCustomer_id(),
                                                                 orderId,
                                                                 selectedRoute.getId());
              doService(serviceRequest);
            }
            viewRoutes();
          } else {
            cancelOrder();
            bibiManager.loadAvailableRoutes(myCurrentPosition, myDestPosition, radius, null, false);
          }
        } catch (NullPointerException | JsonSyntaxException | IllegalStateException e) {
          e.printStackTrace();
          cancelOrder();
        }
      }
      break;
      case BibiManager.REQUEST_GET_ORDER: { // single order
        String result = (String) params.get("result");
        try {
          // A reply without a result, or one that fails to parse, resets everything through
          // cancelOrder.
          order = gson.fromJson(result, Order.class).getResult();
          // Only "new" or "confirmed" orders (any case) load their route, whose reply is
          // REQUEST_GET_ROUTE. Other states keep the order but draw nothing.
          if (order.getState()
                   .equalsIgnoreCase("new") || order.getState()
                                                    .equalsIgnoreCase("confirmed")) {
            bibiManager.loadRoute(order.getRouteId());
          }
        } catch (JsonSyntaxException | IllegalStateException | NullPointerException e) {
          cancelOrder();
          e.printStackTrace();
        }
      }
      break;
      case BibiManager.REQUEST_PUT_ORDER_STATE: { // order cancelled
        String result = (String) params.get("result");
        try {
          OrderID orderID = gson.fromJson(result, OrderID.class);
          // Only a reply with success set to true resets the local order. A failed cancel keeps
          // the order and its tracking.
          if (orderID.result.success) {
            cancelOrder();
            handler.sendEmptyMessage(UPDATE_MAP);
          }
        } catch (JsonSyntaxException | IllegalStateException | NullPointerException e) {
          e.printStackTrace();
        }
      }
      break;
      case BibiManager.REQUEST_POST_ORDER: { // order created
        String result = (String) params.get("result");
        try {
          // An empty or missing id does nothing. A malformed reply resets through cancelOrder.
          orderId = gson.fromJson(result, OrderID.class).result._id;
          if (orderId != null && !orderId.isEmpty()) {
            bibiManager.getOrder(orderId);
            // The list is narrowed to the ordered route. When a later REQUEST_GET_ROUTE arrives,
            // selectedRoute is already set, so the service is not started a second time.
            routes.clear();
            routes.add(selectedRoute);
            cancelBtn.setVisibility(View.VISIBLE);
            ServiceRequest serviceRequest = new ServiceRequest(selectedRoute.getCustomer_id(),
                                                               orderId,
                                                               selectedRoute.getId());
            doService(serviceRequest);
          }
        } catch (JsonSyntaxException | IllegalStateException | NullPointerException e) {
          cancelOrder();
          e.printStackTrace();
        }
      }
      break;
      default:
        break;
    }
  }

  /**
   * Gson shape for replies of the form {"result": {"success": ..., "_id": ...}}. The post reply
   * reads _id, and the cancel reply reads success.
   */
  class OrderID {
    @SerializedName("result")
    Result result;

    public class Result {
      @SerializedName("success")
      boolean success;
      @SerializedName("_id")
      String _id;
    }
  }

  /**
   * Gson shape for a single-route reply with the route under "result".
   */
  class Route {
    @SerializedName("result")
    ApiRoutes result;
  }

  /**
   * Hides the soft keyboard for the view that currently has focus in the activity.
   */
  private void hideKeyboard() {
    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus()
                                                             .getWindowToken(), 0);
  }

  /**
   * Called once the passenger reaches the car. It ends tracking and the active-route flag, clears
   * the title and leaves the approaching screen through the back action.
   */
  @Override
  public void onGotToCar() {
    stopService();
    bibiManager.setHasActiveRoute(false);
    ((MainActivity) getActivity()).setTitleText("");
    getActivity().onBackPressed();
  }

  /**
   * Groups the three ids that doService puts into the service intent as extras.
   */
  private class ServiceRequest {
    private String customerId;
    private String orderId;
    private String routeId;

    public ServiceRequest(String customerId, String orderId, String routeId) {
      this.customerId = customerId;
      this.orderId = orderId;
      this.routeId = routeId;
    }

    public String getCustomerId() {
      return customerId;
    }

    public String getOrderId() {
      return orderId;
    }

    public String getRouteId() {
      return routeId;
    }
  }

  /**
   * Handles PassengerService updates. Only replies with success true and a known "who" value move
   * the driver marker and run the approach check.
   */
  private class MyBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      Bundle bundle = intent.getExtras();
      if (bundle != null) {
        if (bundle.getBoolean("success")) {
          String state;
          // ROUTE_STATE skips the title handling but still updates the driver position below.
          // ORDER_STATE reloads the order and updates the title from the order state. Any other
          // value returns without touching the map.
          switch (bundle.getInt("who")) {
            case PassengerService.ROUTE_STATE:
              break;
            case PassengerService.ORDER_STATE:
              bibiManager.loadOrder(orderId);
              // The state is lower-cased and then compared ignoring case. Any casing of the new,
              // confirmed or terminal values therefore matches.
              state = bundle.getString("state")
                            .toLowerCase();
              if (state.equalsIgnoreCase(OrderStatus.State.NEW.getValue())) {
                ((MainActivity) getActivity()).setTitleText(context.getString(R.string.order_state_new));
                bibiManager.setHasActiveRoute(true);
              } else if (state.equalsIgnoreCase(OrderStatus.State.CONFIRMED.getValue())) {
                ((MainActivity) getActivity()).setTitleText(context.getString(R.string.order_state_confirmed));
              } else if (state.equalsIgnoreCase(OrderStatus.State.ON_ROUTE.getValue()) || state.equalsIgnoreCase(OrderStatus.State.CANCELLED.getValue()) || state.equalsIgnoreCase(OrderStatus.State.DONE.getValue())) {
                bibiManager.setHasActiveRoute(false);
                ((MainActivity) getActivity()).setTitleText(context.getString(R.string.order_state_cancelled));
                // The cancelled title stays for 7000 ms and is then cleared, unless the fragment
                // has left its activity by then.
                new Handler().postDelayed(new Runnable() {
                  @Override
                  public void run() {
                    if (getActivity() != null) {
                      ((MainActivity) getActivity()).setTitleText("");
                    }
                  }
                }, 7000);
              }
              break;
            default:
              return;
          }
          // Bundle.getDouble returns 0.0 for a missing key. A reply without coordinates would
          // place the driver at 0,0.
          driverPosition = new LatLng(bundle.getDouble("lat"), bundle.getDouble("lng"));
          state = bundle.getString("state");
          // When the route ends, tracking stops and the order is marked done on the server. That
          // reply comes back as REQUEST_PUT_ORDER_STATE.
          if (state.equalsIgnoreCase(RouteState.State.CANCELLED.getValue()) || state.equalsIgnoreCase(RouteState.State.DISABLED.getValue()) || state.equalsIgnoreCase(RouteState.State.DONE.getValue())) {
            bibiManager.setHasActiveRoute(false);
            ((MainActivity) getActivity()).setTitleText(context.getString(R.string.order_state_cancelled));
            stopService();
            new Handler().postDelayed(new Runnable() {
              @Override
              public void run() {
                if (getActivity() != null) {
                  ((MainActivity) getActivity()).setTitleText("");
                }
              }
            }, 7000);
            bibiManager.putOrderState(orderId, OrderStatus.State.DONE.getValue());
          }
          // Redraws before the distance check, so the driver marker is up to date even if the
          // screen is about to change.
          viewRoutes();
          verifyDriverApproaching();
        } else {
          // Failed updates only show a toast with the who value, HTTP code and message. The map
          // and state stay unchanged.
          Toast.makeText(getActivity(),
                         String.format("who: %d, http response code %d, with result msg: %s",
                                       bundle.getInt("who"),
                                       bundle.getInt("responseCode"),
                                       bundle.getString("result")),
                         Toast.LENGTH_SHORT)
               .show();
        }
      }
    }
  }

  /**
   * Coalescing refresh loop. Every UPDATE_MAP first drops any queued or delayed UPDATE_MAP, so
   * several immediate sends and the 10 s repeat from notify REQUEST_GET_ROUTES collapse into one
   * routes request. Polling stops once a route is selected or after onDetach has nulled
   * bibiManager. The Handler binds to the looper of the thread that constructs the fragment.
   */
  private final Handler handler = new Handler(new Handler.Callback() {
    @Override
    public boolean handleMessage(Message msg) {
      boolean handled = false;
      switch (msg.what) {
        case UPDATE_MAP:
          handler.removeMessages(UPDATE_MAP);
          // updateFlag, selectedRoute and bibiManager are all checked at the moment the message
          // runs, not when it was sent.
          if (updateFlag && selectedRoute == null && bibiManager != null) {
            bibiManager.loadAvailableRoutes(myCurrentPosition, myDestPosition, radius, null, false);
          }
          handled = true;
          break;
      }
      return handled;
    }
  });

  /**
   * Resolves the picked suggestion into a location through mapHelper and writes the shortened text
   * into the active field.
   */
  private class MyOnItemClickListener implements AdapterView.OnItemClickListener {
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int postion, long id) {
      hideKeyboard();
      switch (updateLocationText) {
        case UPDATE_FROM_TEXTVIEW:
          Prediction prediction;
          prediction = autoCompleteAdapterFrom.getItem(postion);
          mapHelper.getLocationByAddressName(prediction.getDescription());
          // setText fires the field's watcher, which sets predictionsLoaded to false and may post
          // another query.
          locationFrom.setText(formatAddress(prediction.getDescription()));

          break;
        case UPDATE_TO_TEXTVIEW:
          prediction = autoCompleteAdapterTo.getItem(postion);
          mapHelper.getLocationByAddressName(prediction.getDescription());
          locationTo.setText(formatAddress(prediction.getDescription()));
          break;
      }
      // Setting the flag after setText means it ends up true. Any prediction reply triggered by
      // that setText is then ignored.
      predictionsLoaded = true;
    }
  }

  /**
   * The only message id the refresh handler acts on. handleMessage returns false for any other id.
   */
  private static final int UPDATE_MAP = 1;
}
