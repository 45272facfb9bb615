/*
 * Lets a customer save either a favourite location (when the customer's state is passenger) or a
 * favourite route (any other state), using text fields with place autocomplete plus long-presses
 * on an embedded map. Each keystroke that lengthens a field posts a delayed runnable that asks the
 * map helper for predictions only once typing has paused; every helper reply comes back through
 * onComplete keyed by request code, which fills the suggestion list, moves the map to a picked
 * place or writes a reverse-geocoded address into a field. Picking a suggestion geocodes its
 * description and falls back to a details lookup by the stored prediction reference when geocoding
 * finds nothing. Map long-presses drive a small state machine: one point in location mode, or
 * start, end and then any number of waypoints in route mode. The helper is assigned only when the
 * map becomes ready, so helper calls from watchers, runnables and the done button rely on that
 * having happened first.
 */
package ua.com.alrato.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.util.List;
import java.util.Locale;

import ua.com.bebeep.R;
import ua.com.alrato.adapter.SuggestionsAdapter;
import ua.com.alrato.datamanagement.BibiManager;
import ua.com.alrato.maps.GoogleMapHelper;
import ua.com.alrato.maps.models.DetailsResponse;
import ua.com.alrato.maps.models.GeocodingResponse;
import ua.com.alrato.maps.models.Geometry;
import ua.com.alrato.maps.models.Prediction;
import ua.com.alrato.maps.models.PredictionsResponse;
import ua.com.alrato.models.Customer;
import ua.com.alrato.models.Location;
import ua.com.alrato.models.Route;

public class AddLocationActivity extends AppCompatActivity implements GoogleMapHelper.CallbackMapHelper {
    /**
     * Used both as the delay before a prediction request runs and as the quiet time since the last
     * edit that the runnable requires before it actually sends one.
     */
    public static final int AUTOCOMPLETE_TYPING_THRESHOLD = 300;
    public static final String EXTRA_EDIT_MODE = "editLocation";
    public static final String EXTRA_ITEM_ID = "itemId";
    private static final String LOG_TAG = AddLocationActivity.class.getSimpleName();
    private SelectedAutocompleteView selectedAutocompleteView;
    private MapClickState mapClickState;
    private SuggestionsAdapter autocompleteLocationsAdapter;
    /**
     * Represents last time when autocomplete query was changed
     */
    private long autocompleteLastChangeTime;
    /**
     * Set after a suggestion is picked so a predictions reply still in flight does not reopen the
     * list; any text edit resets it to false.
     */
    private boolean predictionsLoaded = false;
    /**
     * Only the handlers of the active mode are created: the timeout handler for location mode, the
     * start and end handlers for route mode.
     */
    private Handler autocompleteTimeoutHandler, autocompleteStartPointHandler, autocompleteEndPointHandler;
    /**
     * Debounce check: keystrokes at 0 ms and 200 ms post runnables due at 300 ms and 500 ms; the
     * first sees only 100 ms since the last change and does nothing, the second sees 300 ms and
     * sends the query. The immediate post from the search key is also skipped if the last edit was
     * under 300 ms ago.
     */
    private Runnable autocompleteRunnable = new Runnable() {
        @Override
        public void run() {
            if (System.currentTimeMillis() - autocompleteLastChangeTime >= AUTOCOMPLETE_TYPING_THRESHOLD) {
                helper.getLocationPredictions(searchQuery.getText().toString());
            }
        }
    };
    /**
     * Same debounce as the location runnable, but reads the route start field.
     */
    private Runnable autocompleteStartPointRunnable = new Runnable() {
        @Override
        public void run() {
            if (System.currentTimeMillis() - autocompleteLastChangeTime >= AUTOCOMPLETE_TYPING_THRESHOLD) {
                helper.getLocationPredictions(startPointQuery.getText().toString());
            }
        }
    };
    /**
     * Same debounce, reading the route end field.
     */
    private Runnable autocompleteEndPointRunnable = new Runnable() {
        @Override
        public void run() {
            if (System.currentTimeMillis() - autocompleteLastChangeTime >= AUTOCOMPLETE_TYPING_THRESHOLD) {
                helper.getLocationPredictions(endPointQuery.getText().toString());
            }
        }
    };
    /**
     * Each length is compared with the new length in its watcher to tell typing (request
     * predictions) from deleting (clear suggestions).
     */
    private int previousQueryLength;
    private int previousStartPointLength;
    private int previousEndPointLength;
    /**
     * Holds the reference of the last picked prediction for the details fallback in onComplete.
     */
    private String predictionClickedReference ="";
    private EditText searchQuery, startPointQuery, endPointQuery;
    private SupportMapFragment mapFragment;
    private GoogleMapHelper helper;
    /**
     * Set only by a long-press in location mode; the done button refuses to save while it is null.
     */
    private LatLng locationLatLng;
    /**
     * Route endpoints set by the first and second long-press in route mode and passed together to
     * traceRoute.
     */
    private LatLng beginPoint;
    private LatLng finishPoint;
    private Gson gson;
    private ListView suggestionsList;
    private CardView suggestionsCard;
    private ImageButton doneButton;
    private Customer customer;
    /**
     * Starts geocoding the picked place, closes the list and keyboard, then shows the part of the
     * description before the first comma in the field that last had focus, e.g. "Main St 5, Kyiv"
     * becomes "Main St 5".
     */
    private AdapterView.OnItemClickListener suggestionClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Prediction prediction = autocompleteLocationsAdapter.getItem(position);
            // Must be stored before the geocoding request, because a zero-result response
            // (REQUEST_GEOCODING) reads it.
            predictionClickedReference = prediction.getReference();
            helper.getLocationByAddressName(prediction.getDescription(),getKeyboardLanguage());
            toggleSuggestionList(false);
            hideKeyboard();
            // The setText below fires that field's watcher, which resets predictionsLoaded and may
            // schedule another prediction request.
            switch (selectedAutocompleteView) {
                case LOCATION_VIEW:
                    searchQuery.setText(prediction.getDescription().split(",")[0]);
                    break;
                case START_POINT_VIEW:
                    startPointQuery.setText(prediction.getDescription().split(",")[0]);
                    break;
                case END_POINT_VIEW:
                    endPointQuery.setText(prediction.getDescription().split(",")[0]);
                    break;
                default:
                    break;
            }
            // Must come after setText, because the watcher just set it back to false; leaving it
            // true makes onComplete drop the predictions that request returns.
            predictionsLoaded = true;
        }
    };

    /**
     * Shows any status message from the map helper as a long toast.
     */
    @Override
    public void state(String state) {
        Toast.makeText(AddLocationActivity.this, state, Toast.LENGTH_LONG).show();
    }

    /**
     * The branch is chosen by the state already advanced by the long-press handler: a start-point
     * press moves the state to SELECT_ROUTE_END before asking for the name, so that reply fills
     * the start field; an end-point press moves it to SELECT_ROUTE_INTERMEDIATE, which falls to
     * default and fills the end field.
     */
    private void setAddress(String address) {
        switch (mapClickState) {
            case SELECT_LOCATION:
                searchQuery.setText(address.contains(",") ? address.split(",")[0] : address);
                break;
            case SELECT_ROUTE_END:
                startPointQuery.setText(address.contains(",") ? address.split(",")[0] : address);
                break;
            default:
                endPointQuery.setText(address.contains(",") ? address.split(",")[0] : address);
                break;

        }

    }

    @Override
    public void onComplete(int requestCode, String response) {
        // Other codes are ignored.
        switch (requestCode) {
            // If geolocation is performed based on address name
            case GoogleMapHelper.REQUEST_GEOCODING:
                GeocodingResponse geocodingResponse = gson.fromJson(response, GeocodingResponse.class);
                // No geocoding result for the description, so the place is looked up by the
                // reference stored when the suggestion was clicked.
                if (geocodingResponse.results.length == 0) {
                    helper.getLocationDetails(predictionClickedReference);
                    break;
                }
                // Only the first result is shown.
                Geometry geometry = geocodingResponse.results[0].geometry;
                helper.showAddress(geometry);
                break;
            // Details of the selected prediction, used when geocoding by address finds nothing
            case GoogleMapHelper.REQUEST_DETAILS:
                DetailsResponse details = gson.fromJson(response, DetailsResponse.class);
                // Any status other than "OK" leaves the map unchanged.
                if (details.getStatus().equals("OK")) {


                    geometry = details.getResult().getGeometry();
                    helper.showAddress(geometry);
                }
                break;
            // Obtain address from the latlng
            case GoogleMapHelper.REQUEST_REVERSE_GEOCODING:
                GeocodingResponse response1 = gson.fromJson(response, GeocodingResponse.class);
                // With no results the field keeps whatever text it had.
                if (response1.results.length>0){
                    String address = response1.results[0].formatted_address;

                    setAddress(address);
                }
                break;
            // Autocomplete predictions
            case GoogleMapHelper.REQUEST_PREDICTIONS:
                // Replies that arrive after a suggestion was picked are ignored so the list stays
                // closed.
                if (!predictionsLoaded) {
                    PredictionsResponse predictionsResponse = gson.fromJson(response, PredictionsResponse.class);
                    if (predictionsResponse.getPredictions() != null) {
                        List<Prediction> items = predictionsResponse.getPredictions();
                        autocompleteLocationsAdapter.setItems(items);
                        suggestionsList.setAdapter(autocompleteLocationsAdapter);
                        // An empty prediction list hides the card instead of showing an empty box.
                        toggleSuggestionList(items.size() > 0);
                    }
                }
                break;
        }

    }

    /**
     * Shows or hides the card that holds the suggestions list, not just the list.
     */
    private void toggleSuggestionList(boolean show) {
        suggestionsCard.setVisibility(show?View.VISIBLE:View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_location);
        // The stored customer decides the mode and owns the favourites lists that the done button
        // appends to.
        customer = BibiManager.getInstance(this).getCustomer();
        initMapFragment();
        gson = new Gson();
        suggestionsCard = (CardView) findViewById(R.id.list_card);
        suggestionsList = (ListView) findViewById(android.R.id.list);
        // Created with no items; onComplete fills it via setItems when predictions arrive.
        autocompleteLocationsAdapter = new SuggestionsAdapter(this, android.R.layout.simple_list_item_1, null);
        suggestionsList.setOnItemClickListener(suggestionClickListener);
        // Case-insensitive match against the passenger state name; every other state gets the
        // route screen.
        if (customer.getState().equalsIgnoreCase(Customer.State.passenger.toString()))
            initLocationAdding();
        else {
            initRouteAdding();
            Toast.makeText(AddLocationActivity.this, R.string.start_point_hint, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the route layout and wires both route fields; the map state starts at choosing the
     * start point.
     */
    private void initRouteAdding() {
        findViewById(R.id.new_location_layout).setVisibility(View.GONE);
        findViewById(R.id.new_route_layout).setVisibility(View.VISIBLE);
        autocompleteStartPointHandler = new Handler();
        autocompleteEndPointHandler = new Handler();
        mapClickState = MapClickState.SELECT_ROUTE_START;
        selectedAutocompleteView = SelectedAutocompleteView.START_POINT_VIEW;
        doneButton = (ImageButton) findViewById(R.id.done2);
        startPointQuery = (EditText) findViewById(R.id.start_point);
        endPointQuery = (EditText) findViewById(R.id.end_point);
        startPointQuery.addTextChangedListener(new DefaultTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                predictionsLoaded = false;
                // Only a longer text schedules a request; an equal or shorter one (deletion or
                // replacement) clears current suggestions.
                if (startPointQuery.length() > previousStartPointLength)
                    autocompleteStartPointHandler.postDelayed(autocompleteStartPointRunnable, AUTOCOMPLETE_TYPING_THRESHOLD);
                else {
                    autocompleteLocationsAdapter.clear();
                }
                previousStartPointLength = startPointQuery.length();
                // Recorded after posting, so every runnable already queued will compare against
                // this newest edit time when it runs.
                autocompleteLastChangeTime = System.currentTimeMillis();
            }
        });
        endPointQuery.addTextChangedListener(new DefaultTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                predictionsLoaded = false;
                if (endPointQuery.length() > previousEndPointLength)
                    autocompleteEndPointHandler.postDelayed(autocompleteEndPointRunnable, AUTOCOMPLETE_TYPING_THRESHOLD);
                else {
                    autocompleteLocationsAdapter.clear();
                }
                previousEndPointLength = endPointQuery.length();
                autocompleteLastChangeTime = System.currentTimeMillis();
            }
        });
        // Focus decides which field receives the text of a picked suggestion.
        startPointQuery.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    selectedAutocompleteView = SelectedAutocompleteView.START_POINT_VIEW;
            }
        });
        endPointQuery.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    selectedAutocompleteView = SelectedAutocompleteView.END_POINT_VIEW;
            }
        });
        startPointQuery.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        autocompleteStartPointHandler.post(autocompleteStartPointRunnable);
                        break;
                    default:
                        break;
                }
                // Returning false lets the keyboard's default handling of the action continue.
                return false;
            }
        });
        endPointQuery.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        autocompleteEndPointHandler.post(autocompleteEndPointRunnable);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        // Saves a route built from the two field texts and the polyline the helper traced, after
        // verifyFields passes.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!verifyFields()) {
                    Toast.makeText(AddLocationActivity.this, R.string.fill_route_data, Toast.LENGTH_LONG).show();
                } else {
                    BibiManager manager = BibiManager.getInstance(AddLocationActivity.this);
                    Route route = new Route();
                    route.setCustomer(customer);
                    route.setPickup(startPointQuery.getText().toString());
                    route.setDestination(endPointQuery.getText().toString());
                    route.setPolyline(helper.getRoutePolyline());
                    // The route is added to the customer's in-memory list and also handed to the
                    // manager.
                    customer.getFavoriteRoutes().add(route);
                    manager.addFavoriteRoute(route);
                    Toast.makeText(AddLocationActivity.this, R.string.location_added, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }

    /**
     * Route mode is detected by both route fields being set, since only initRouteAdding assigns
     * them; there a route polyline must also be available, while location mode needs a name and a
     * long-pressed map point.
     */
    private boolean verifyFields() {
        if (startPointQuery != null && endPointQuery != null) {
            if (startPointQuery.length() < 1 || endPointQuery.length() < 1)
                return false;
            // A missing route makes this throw
            try {
                helper.getRoutePolyline();
            } catch (NullPointerException e) {
                return false;
            }

        } else {
            if (searchQuery.length() < 1 || locationLatLng == null)
                return false;
        }
        return true;
    }

    private void initLocationAdding() {
        findViewById(R.id.new_location_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.new_route_layout).setVisibility(View.GONE);

        // Only this handler exists in location mode; the route handlers stay null.
        autocompleteTimeoutHandler = new Handler();
        mapClickState = MapClickState.SELECT_LOCATION;
        selectedAutocompleteView = SelectedAutocompleteView.LOCATION_VIEW;
        doneButton = (ImageButton) findViewById(R.id.done);
        searchQuery = (EditText) findViewById(R.id.location_name);
        searchQuery.addTextChangedListener(new DefaultTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                predictionsLoaded = false;
                if (searchQuery.length() > previousQueryLength)
                    autocompleteTimeoutHandler.postDelayed(autocompleteRunnable, AUTOCOMPLETE_TYPING_THRESHOLD);
                else {
                    autocompleteLocationsAdapter.clear();
                }
                // Uses the changed text's length, which equals the field's own length here.
                previousQueryLength = s.length();
                autocompleteLastChangeTime = System.currentTimeMillis();
            }
        });
        searchQuery.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        autocompleteTimeoutHandler.post(autocompleteRunnable);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        // Saves a location with the typed name and the long-pressed coordinates, then closes the
        // screen.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!verifyFields()) {
                    Toast.makeText(AddLocationActivity.this, R.string.fill_location_data, Toast.LENGTH_LONG).show();
                } else {

                    BibiManager manager = BibiManager.getInstance(AddLocationActivity.this);
                    Location location = new Location();
                    location.setCustomer(customer);
                    location.setName(searchQuery.getText().toString());
                    location.setLatitude(locationLatLng.latitude);
                    location.setLongitude(locationLatLng.longitude);
                    customer.getFavoriteLocations().add(location);
                    manager.addLocation(location);
                    Toast.makeText(AddLocationActivity.this, R.string.location_added, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }

    /**
     * Language for geocoding requests taken from the current keyboard subtype's locale; if the
     * subtype lookup throws a NullPointerException, the device default language is used.
     */
    private String getKeyboardLanguage() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        String language;
        try { language = imm.getCurrentInputMethodSubtype().getLocale(); }
        catch (NullPointerException e) { e.printStackTrace(); language = Locale.getDefault().getLanguage(); }
        return language;
    }

    /**
     * Hides the soft keyboard using the decor view's window token, so it works whichever field has
     * focus.
     */
    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Closes the suggestion dropdown, currently only the suggestions card.
     */
    private void hideAllDropDowns() {
        toggleSuggestionList(false);
    }

    /**
     * The map callback is registered before the fragment is added; until onMapReady runs, the
     * helper field stays null.
     */
    private void initMapFragment() {
        mapFragment = new SupportMapFragment();
        mapFragment.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap googleMap) {
                googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                    @Override
                    public void onMapLongClick(LatLng latLng) {
                        hideKeyboard();
                        hideAllDropDowns();
                        // Location mode replaces its single marker on every press; route mode goes
                        // start, then end, then any number of intermediate waypoints.
                        switch (mapClickState) {
                            case SELECT_LOCATION:
                                helper.setupMarker(latLng, true);
                                locationLatLng = latLng;
                                helper.getLocationName(latLng, getKeyboardLanguage());
                                break;
                            case SELECT_ROUTE_START:
                                beginPoint = latLng;
                                helper.setupMarker(latLng, true);
                                // The state is advanced before the name request, so setAddress
                                // routes the reply to the start field.
                                mapClickState = MapClickState.SELECT_ROUTE_END;
                                Toast.makeText(AddLocationActivity.this, R.string.end_point_hint, Toast.LENGTH_LONG).show();
                                helper.getLocationName(latLng, getKeyboardLanguage());
                                break;
                            case SELECT_ROUTE_END:
                                finishPoint =latLng;
                                // Existing routes are cleared so the new start-to-end trace
                                // replaces any earlier one.
                                helper.clearRoutes();
                                helper.traceRoute(beginPoint, getString(R.string.start), getString(R.string.start_point), finishPoint, getString(R.string.end), getString(R.string.end_point));
                                Toast.makeText(AddLocationActivity.this, R.string.intermediate_point_hint, Toast.LENGTH_LONG).show();
                                mapClickState = MapClickState.SELECT_ROUTE_INTERMEDIATE;
                                helper.getLocationName(latLng, getKeyboardLanguage());
                                break;
                            case SELECT_ROUTE_INTERMEDIATE:
                                // Waypoints are added to the traced route and are not
                                // reverse-geocoded, so no field changes.
                                helper.addWaypointAndTrace(latLng, getString(R.string.intermediate), getString(R.string.intermediate_point));
                                break;
                            default:break;
                        }
                    }
                });
                // A short tap only dismisses the keyboard and suggestions; choosing points needs a
                // long-press.
                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        hideKeyboard();
                        hideAllDropDowns();
                    }
                });
                // Assigned here, inside onMapReady, so every other helper call in this class
                // depends on the map having loaded.
                helper = GoogleMapHelper.getInstance(AddLocationActivity.this, googleMap, true);
                helper.setDraggableAnchor(true);
            }
        });
        getSupportFragmentManager().beginTransaction().add(R.id.container, mapFragment).commit();
    }

    /**
     * Which text field a picked suggestion is written to.
     */
    private enum SelectedAutocompleteView {LOCATION_VIEW, START_POINT_VIEW, END_POINT_VIEW}

    /**
     * Progress of map long-press selection; it only moves forward, ending at
     * SELECT_ROUTE_INTERMEDIATE.
     */
    private enum MapClickState{SELECT_LOCATION, SELECT_ROUTE_START, SELECT_ROUTE_END, SELECT_ROUTE_INTERMEDIATE}

    /**
     * No-op TextWatcher so anonymous watchers above override only onTextChanged.
     */
    public static class DefaultTextWatcher implements TextWatcher{

        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override public void afterTextChanged(Editable s) {}
    }



}
