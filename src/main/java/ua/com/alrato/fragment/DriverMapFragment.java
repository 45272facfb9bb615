/*
 * Runs the driver's map screen. The driver picks a start and an end point by typing addresses with
 * autocomplete, by long-pressing or tapping the map, or by choosing a saved favorite route.
 * GoogleMapHelper then draws route options, and a confirm dialog starts a trip that BibiManager
 * posts to the server. Replies arrive out of order through two callbacks. onComplete receives map
 * lookups, keyed by request type. notify receives server replies, because this fragment is a
 * registered Observer. Shared flags such as onTrip, isRouteBuild, selectingRoute,
 * loadNameForLocation, autoCreateRoute and loadingOrderLocation decide where each reply is
 * applied. At view creation the customer's last route is requested and, if it is still active,
 * restored as a running trip once the map helper exists. Incoming passenger orders are shown in a
 * card with accept and cancel actions.
 */
package ua.com.alrato.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.material.widget.CircleButton;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ua.com.bebeep.R;
import ua.com.alrato.activity.AddLocationActivity;
import ua.com.alrato.activity.MainActivity;
import ua.com.alrato.adapter.DriverRouteAdapter;
import ua.com.alrato.adapter.OrdersAdapter;
import ua.com.alrato.adapter.SuggestionsAdapter;
import ua.com.alrato.app.BibiApplication;
import ua.com.alrato.datamanagement.BibiManager;
import ua.com.alrato.dialogs.RouteConfirmDialog;
import ua.com.alrato.interfaces.Observer;
import ua.com.alrato.maps.GoogleMapHelper;
import ua.com.alrato.maps.MapColors;
import ua.com.alrato.maps.MarkerTypes;
import ua.com.alrato.maps.models.AddressListWrapper;
import ua.com.alrato.maps.models.DetailsResponse;
import ua.com.alrato.maps.models.GeocodingResponse;
import ua.com.alrato.maps.models.Geometry;
import ua.com.alrato.maps.models.Prediction;
import ua.com.alrato.models.ActiveRoute;
import ua.com.alrato.models.ApiRoutes;
import ua.com.alrato.models.Customer;
import ua.com.alrato.models.Order;
import ua.com.alrato.models.OrderStatus;
import ua.com.alrato.models.RegistrationResponse;
import ua.com.alrato.models.Result;
import ua.com.alrato.models.Route;
import ua.com.alrato.models.RouteState;
import ua.com.alrato.utils.BiBiPreferencesHelper;
import ua.com.alrato.utils.DisplayUtil;
import ua.com.alrato.utils.NotificationUtils;
import ua.com.alrato.utils.StringUtil;
import ua.com.alrato.utils.TooltipHelper;
import ua.com.alrato.views.AddressAutoCompleteTextView;

/**
 * Serves as the map helper's callback (onComplete, state), as the suggestions adapter's size
 * listener, as BibiManager's observer (notify) and as the order rows' click listener.
 */
public class DriverMapFragment extends Fragment implements GoogleMapHelper.CallbackMapHelper,
		SuggestionsAdapter.OnDataSetChangedListener, Observer, OrdersAdapter.OnOrderItemClickListener {
	private static final String LOG_TAG = DriverMapFragment.class
			.getSimpleName();
	/**
	 * Milliseconds for the card and button fades; the cancel button's fly animation uses 1.5 times
	 * this, 1125 ms.
	 */
	private static final int ANIMATION_DURATION = 750;
	private AddressAutoCompleteTextView locationFrom;
	private AddressAutoCompleteTextView locationTo;
	private ListView list;
	private ListView ordersList;
	private Route selectedRoute;
	private CardView listCard;
	private GoogleMapHelper mGoogleMapHelper;
	private SuggestionsAdapter autocompleteLocationsAdapter;
	private ArrayAdapter adapter;

	/**
	 * The address field that last gained focus. setLocation uses it to choose which marker a
	 * geocoded point moves, and onComplete uses it to choose which field gets predictions.
	 * clearRoute resets it to NONE.
	 */
	private SelectedAutocompleteView selectedAutocompleteView = SelectedAutocompleteView.NONE;
	private CircleButton startButton;
	private CircleButton cancelButton;
	private CircleButton finishButton;
	/**
	 * Where the next reverse-geocoded name goes, set before each getLocationName call. With
	 * CURRENT_LOCATION, setAddress shows the "my position" label and keeps the real name in
	 * actualStartPointName.
	 */
	private SelectedAutocompleteView loadNameForLocation;
	private Marker startMarker;
	private Marker endMarker;
	/**
	 * Marker coordinates; buildRoute runs only when both startPoint and endPoint are non-null, and
	 * clearRoute nulls both.
	 */
	private LatLng startPoint;
	private LatLng endPoint;
	private Logger mLogger = LoggerFactory
			.getLogger(DriverMapFragment.class);
	/**
	 * Copy of the customer's favorites made in initList. saveRoute uses contains on it, so a route
	 * counts as already saved by Route's own equality.
	 */
	private List<Route> routes;
	private Customer customer;
	private Handler handler;
	private CardView routeCard;
	private ImageButton resetRouteButton;
	private TooltipHelper tooltipHelper;
	private BibiManager dataManager;
	private final Gson gson = BibiManager.GSON;
	/**
	 * Reference of the last tapped prediction, kept as a fallback: when a forward lookup finds
	 * nothing, onComplete asks for details by this reference.
	 */
	private String predictionClickedReference = "";
	private CardView ordersCard;
	private OrdersAdapter ordersAdapter;
	/**
	 * Records whether toggleRouteCard last slid the card out. Each call flips it, so the slide
	 * direction follows this flag rather than the card's real position.
	 */
	private boolean routeCardHidden = false;
	/**
	 * Set when the server's route arrives before the map helper exists; onMapLoaded then restores
	 * that route.
	 */
	private boolean loadCurrentRoute = false;
	/**
	 * While true, the next reverse-geocoding reply is treated as the pickup name of lastOrder
	 * instead of a route field, and the flag is cleared once that reply is used.
	 */
	private boolean loadingOrderLocation = false;
	private Order lastOrder;
	/**
	 * True from startTrip or initLastRoute until stopRoute. While true, map taps and long presses
	 * are ignored and onResume shows the on-route title.
	 */
	private boolean onTrip = false;
	/**
	 * Set by a map tap that places the end point, so the reply carrying that point's name also
	 * calls buildRoute, once.
	 */
	private boolean autoCreateRoute = false;
	private SupportMapFragment mapFragment;
	/**
	 * Last route received from the server. onMapLoaded skips centering on the current position
	 * while its state is NEW or ON_ROUTE.
	 */
	private ApiRoutes currentApiRoute;
	/**
	 * Real address behind the "my position" label; saveRoute and startTrip send it as the pickup
	 * whenever the start field shows that label.
	 */
	private String actualStartPointName;
	/**
	 * True after buildRoute draws route options and until clearRoute. While set, a tap is still
	 * passed to the helper but no longer moves the end point.
	 */
	private boolean selectingRoute = false;
	private CardView approachingPassengerCard;
    /**
     * Lets only the first REQUEST_GET_ROUTE reply after each onCreateView restore a trip.
     */
    private boolean notifiedAfterCreate;
    /**
     * True once a route is drawn or restored; long presses cannot move the start point while it is
     * set.
     */
    private boolean isRouteBuild = false;

    /**
     * Shared by both address fields. It stores the tapped prediction's reference and looks up its
     * description; the coordinates come back to onComplete as REQUEST_GEOCODING or type 9 and end
     * in setLocation.
     */
    private AdapterView.OnItemClickListener predictionsCLickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Prediction prediction = autocompleteLocationsAdapter
					.getItem(position);
			predictionClickedReference = prediction.getReference();
			mGoogleMapHelper.getLocationByAddressName(prediction
					.getDescription());
			hideKeyboard();
		}
	};

	/**
	 * Registers as an observer before any view exists; onDestroy unregisters. The suggestions
	 * adapter starts with null data and is shared by both fields.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dataManager = BibiManager.getInstance(getActivity());
		dataManager.registerObserver(this);
		handler = new Handler();
		autocompleteLocationsAdapter = new SuggestionsAdapter(getActivity(),
				android.R.layout.simple_list_item_1, null);
		autocompleteLocationsAdapter.setOnDataSetChangedListener(this);
	}

	/**
	 * initViews must run before initMapFragment and initTooltipSet2, because it creates the fields
	 * and tooltipHelper they use. setUpLastRoute only sends a request; the reply is handled in
	 * notify.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		BibiApplication.checkGPS(getActivity());
		// Reset here so that each newly created view may restore the last route once more.
		notifiedAfterCreate = false;
		View v = inflater.inflate(R.layout.fragment_driver_map, container,
				false);
		customer = BibiManager.getInstance(getActivity()).getCustomer();
		Log.e(LOG_TAG, customer.toString());
		initViews(v);
		initMapFragment();
		initTooltipSet2();
        // An empty or null id means no route is requested (see setUpLastRoute).
        String lastRouteId = customer.getLast_route();

		setUpLastRoute(lastRouteId);

		return v;
	}

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity)getActivity()).setTitleText(getString(onTrip ? R.string.on_route : R.string.enter_route));
    }

    /**
     * Builds a favorite from the field texts and the helper's current polyline, escaped with
     * StringUtil.escapeJS. It is added to the customer and to BibiManager only if routes is null
     * or does not already hold an equal route.
     */
    private void saveRoute() {
		Route route = new Route();
		route.setCustomer(customer);
		route.setPickup(locationFrom.getText().toString()
				.contains(getString(R.string.my_position))? actualStartPointName : locationFrom.getText().toString());
		route.setDestination(locationTo.getText().toString());
		route.setPolyline(StringUtil.escapeJS(mGoogleMapHelper
				.getCurrentPolyline()));
		if (routes == null || !routes.contains(route)) {
			customer.getFavoriteRoutes().add(route);
			dataManager.addFavoriteRoute(route);
		}
	}

	/**
	 * Shows the reset-route tooltip only while its preference flag is unset, then sets the flag so
	 * it does not appear again.
	 */
	private void initTooltipSet2() {
		if (!BiBiPreferencesHelper.isTooltipSet2Shown()) {
			tooltipHelper.createToolTip(resetRouteButton,
					getString(R.string.tooltip_reset_route),
					Color.RED);
			BiBiPreferencesHelper.setTooltipSet2Shown();
		}
	}

	/**
	 * Called when the start button finishes fading out, so the finish and cancel tooltips point at
	 * buttons that are already visible.
	 */
	private void initTooltipSet3() {
		if (!BiBiPreferencesHelper.isTooltipSet3Shown()) {
			tooltipHelper.createToolTip(finishButton,
					getString(R.string.tooltip_route_finished),
					Color.GREEN);
			tooltipHelper.createToolTip(cancelButton,
					getString(android.R.string.cancel),
					Color.RED);
			BiBiPreferencesHelper.setTooltipSet3Shown();
		}
	}

	/**
	 * Puts the start marker at the last known location and asks for its name. CURRENT_LOCATION
	 * makes setAddress show the "my position" label. The progress dialog stays up until onComplete
	 * dismisses it.
	 */
	private void initCurrentPosition() {
		final LatLng currentPosition = mGoogleMapHelper.getLastKnownLocation();
		mGoogleMapHelper.getLocationName(currentPosition);
		loadNameForLocation = SelectedAutocompleteView.CURRENT_LOCATION;
		setupMarker(currentPosition, MarkerTypes.START_POINT_MARKER);
		changePredictionsLoadedState(true);
		((MainActivity) getActivity()).showProgress(getString(R.string.wait_loading_location));
	}

	/**
	 * Replaces any earlier marker of the same kind so at most one start and one end marker exist;
	 * other marker types are ignored.
	 */
	private void setupMarker(LatLng position, MarkerTypes markerType) {
		switch (markerType) {
		case START_POINT_MARKER:
			startPoint = position;
			if (startMarker != null) {
				startMarker.remove();
			}
			startMarker = mGoogleMapHelper.setupMarker(position, true,
					mGoogleMapHelper.getMarkerIcon(MarkerTypes.START_POINT_MARKER),
					getString(R.string.start));
			break;

		case END_POINT_MARKER:
			endPoint = position;
			if (endMarker != null) {
				endMarker.remove();
			}
			endMarker = mGoogleMapHelper.setupMarker(position, false,
					mGoogleMapHelper.getMarkerIcon(MarkerTypes.END_POINT_MARKER),
					getString(R.string.end));
			break;

		default:
			break;
		}
	}


	/**
	 * Removing all handler messages also cancels a pending 30-second DONE task from
	 * DESTINATION_APPROACHING.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
        dataManager.unregisterObserver(this);
			if (ordersAdapter != null){
			ordersAdapter.onDestroy();
		}
		if (mGoogleMapHelper != null) {
			mGoogleMapHelper.onDestroy();
		}
	}

	/**
	 * commitAllowingStateLoss lets the removal go through even after the activity has saved its
	 * state.
	 */
	@Override
	public void onDestroyView() {
		// The map was added to the activity, so it leaves with this view.
		((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction()
				.remove(mapFragment).commitAllowingStateLoss();
		super.onDestroyView();
	}

	private void changeStartButtonVisibility(boolean visible) {
		startButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Plays one of two transitions, chosen by whether the start button is visible. From visible,
	 * start fades out, finish fades in and cancel flies left. Otherwise the reverse plays. Callers
	 * must leave startButton's visibility matching the state they want to leave.
	 */
	private void toggleStartButton() {
		AnimatorSet animatorSet = new AnimatorSet();

		// Distance in dp from the cancel button's resting place to the left edge. Example: on a
		// 360 dp screen with a 56 dp button, 360 − 56 − 25 = 279 dp, which applyDimension then
		// converts to pixels.
		final float sideAnimationOffset = DisplayUtil.getScreenWidthDp(getActivity()) - DisplayUtil.pxToDp(getActivity(), getResources().getDimension(R.dimen.circle_button_width)) - 25f;
		if (startButton.getVisibility() == View.VISIBLE) {
			ObjectAnimator alphaAnimatorStartButton = ObjectAnimator.ofFloat(startButton,
					"alpha", 1, 0);
			alphaAnimatorStartButton.setDuration(ANIMATION_DURATION);
			ObjectAnimator alphaAnimatorFinishButton = ObjectAnimator.ofFloat(finishButton,
					"alpha", 0, 1);
			alphaAnimatorFinishButton.setDuration(ANIMATION_DURATION);
			// Negated so the translation moves the cancel button to the left.
			float pixelsOffsetStopButton = -TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sideAnimationOffset, getResources().getDisplayMetrics());
			ObjectAnimator flyAnimationStopButton = ObjectAnimator.ofFloat(cancelButton, "translationX", 0, pixelsOffsetStopButton);
			flyAnimationStopButton.setInterpolator(new OvershootInterpolator());
			flyAnimationStopButton.setDuration((long) (ANIMATION_DURATION * 1.5f));

			// At the start, the start button is disabled and cancel and finish are made visible so
			// they can animate in. At the end, start is removed from layout, cancel is enabled and
			// the finish and cancel tooltips are offered.
			alphaAnimatorStartButton.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animation) {
					startButton.setEnabled(false);
					cancelButton.setVisibility(View.VISIBLE);
					finishButton.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					startButton.setVisibility(View.GONE);
					cancelButton.setEnabled(true);
					initTooltipSet3();
				}
			});
			animatorSet.play(alphaAnimatorStartButton).with(alphaAnimatorFinishButton).with(flyAnimationStopButton);
		} else {
			ObjectAnimator alphaAnimatorStartButton = ObjectAnimator.ofFloat(startButton,
					"alpha", 0, 1);
			alphaAnimatorStartButton.setDuration(ANIMATION_DURATION);
			ObjectAnimator alphaAnimatorFinishButton = ObjectAnimator.ofFloat(finishButton,
					"alpha", 1, 0);
			alphaAnimatorFinishButton.setDuration(ANIMATION_DURATION);
			float pixelsOffsetStopButton = -TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sideAnimationOffset, getResources().getDisplayMetrics());
			ObjectAnimator flyAnimationStopButton = ObjectAnimator.ofFloat(cancelButton, "translationX", pixelsOffsetStopButton, 0);
			flyAnimationStopButton.setInterpolator(new OvershootInterpolator());
			flyAnimationStopButton.setDuration((long) (ANIMATION_DURATION * 1.5f));

			// Reverse case: the start button becomes visible and enabled at the start, while
			// cancel and finish are hidden and cancel is disabled only after the animation ends.
			alphaAnimatorStartButton.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animation) {
					startButton.setEnabled(true);
					startButton.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					cancelButton.setVisibility(View.GONE);
					cancelButton.setEnabled(false);
					finishButton.setVisibility(View.GONE);
				}
			});
			animatorSet.play(alphaAnimatorStartButton).with(alphaAnimatorFinishButton).with(flyAnimationStopButton);
		}
		animatorSet.start();
	}

	/**
	 * Slides the route card off to the right by a full screen width, converted from dp to pixels,
	 * or back to 0.
	 */
	private void toggleRouteCard() {
		ObjectAnimator flyAnimation;
		float animationOffset;
        float screenWidth = DisplayUtil.getScreenWidthDp(getActivity());
        animationOffset = screenWidth;
		float pixelsOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, animationOffset, getResources().getDisplayMetrics());
		if (!routeCardHidden) {
			flyAnimation = ObjectAnimator.ofFloat(routeCard, "translationX", 0, pixelsOffset);
		} else {
			flyAnimation = ObjectAnimator.ofFloat(routeCard, "translationX", pixelsOffset, 0);
		}
		routeCardHidden = !routeCardHidden;
		flyAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		flyAnimation.setDuration(ANIMATION_DURATION);
		flyAnimation.start();
	}

	/**
	 * Clears old routes and asks the helper to trace options between the two markers; the helper
	 * reports back through onComplete, which dismisses the progress dialog. Setting selectingRoute
	 * makes later taps pick among options instead of moving the end point.
	 */
	private void buildRoute() {
		if (startPoint != null && endPoint != null) {
			mGoogleMapHelper.clearRoutes();
			mGoogleMapHelper.traceRoute(startPoint, getString(R.string.start),
					getString(R.string.start_point), endPoint, getString(R.string.end),
					getString(R.string.end_point));
            isRouteBuild = true;
			changeStartButtonVisibility(true);
			selectingRoute = true;
			((MainActivity) getActivity()).setTitleText(getString(R.string.select_route));
			((MainActivity) getActivity()).showProgress(getString(R.string.wait_loading_route));
		} else {
			Toast.makeText(getActivity(), R.string.fill_locations, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Binds the views and all listeners. Both address fields share one adapter, one prediction
	 * listener and the fragment's handler.
	 */
	private void initViews(View v) {
		list = (ListView) v.findViewById(android.R.id.list);
		ordersList = (ListView) v.findViewById(R.id.orders_list);
		listCard = (CardView) v.findViewById(R.id.list_card);
		routeCard = (CardView) v.findViewById(R.id.choose_route_card);
		ordersCard = (CardView) v.findViewById(R.id.order_card);
		approachingPassengerCard = (CardView) v.findViewById(R.id.approaching_passenger_card);
		resetRouteButton = (ImageButton) v.findViewById(R.id.clear_route);
		startButton = (CircleButton) v.findViewById(R.id.btn_start);
		cancelButton = (CircleButton) v.findViewById(R.id.btn_cancel);
		finishButton = (CircleButton) v.findViewById(R.id.btn_finish);
		tooltipHelper = new TooltipHelper((ToolTipRelativeLayout) v
				.findViewById(R.id.activity_main_tooltipRelativeLayout));
		// The start button opens the seats and price dialog, and only its positive answer starts
		// the trip.
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                tooltipHelper.removeToolTip(v);
                showConfirmRouteDialog();
			}
		});

		// Reset clears isRouteBuild first so long presses can set a new start again after
		// clearRoute re-centers.
		resetRouteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                isRouteBuild = false;
				clearRoute();
                tooltipHelper.removeToolTip(v);
			}
		});
		locationFrom = (AddressAutoCompleteTextView) v
				.findViewById(R.id.location_start);
		locationTo = (AddressAutoCompleteTextView) v
				.findViewById(R.id.location_end);
		locationFrom.setAdapter(autocompleteLocationsAdapter);
		locationTo.setAdapter(autocompleteLocationsAdapter);
		locationFrom.setOnItemClickListener(predictionsCLickListener);
		locationTo.setOnItemClickListener(predictionsCLickListener);
		locationFrom.setHandler(handler);
		locationTo.setHandler(handler);
		// Focusing a field records which field is active and shows the favorites list, if there
		// are any favorites.
		locationFrom.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					selectedAutocompleteView = SelectedAutocompleteView.START_POINT_VIEW;
					initList();
				}
			}
		});
		locationTo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					selectedAutocompleteView = SelectedAutocompleteView.END_POINT_VIEW;
					initList();
				}
			}
		});

		// Any typing in either field hides the favorites list so it does not cover the dropdown.
		locationFrom
				.addTextChangedListener(new AddLocationActivity.DefaultTextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						super.onTextChanged(s, start, before,
								count);
						toggleList(false);
					}
				});

		locationTo
				.addTextChangedListener(new AddLocationActivity.DefaultTextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
											  int before, int count) {
						super.onTextChanged(s, start, before,
								count);
						toggleList(false);
					}
				});

		// Cancel and finish use the same dialog and stop path and differ only in the state value
		// sent to the server.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                tooltipHelper.removeToolTip(finishButton);
                tooltipHelper.removeToolTip(cancelButton);
				showStopRouteDialog(getString(R.string.cancel_route), getString(R.string.cancel_route_message), RouteState.State.CANCELLED.getValue());
			}
		});

		finishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                tooltipHelper.removeToolTip(finishButton);
                tooltipHelper.removeToolTip(cancelButton);
				showStopRouteDialog(getString(R.string.finish_route), getString(R.string.finish_route_message), RouteState.State.DONE.getValue());
			}
		});
	}

	/**
	 * "No" just closes the dialog; "yes" calls stopRoute with the given state.
	 */
	private void showStopRouteDialog(String title, String message, final String stopState){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				stopRoute(stopState);
			}
		});
		builder.setNegativeButton(R.string.no, null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

    /**
     * Sends the final state for the current route id first, then stops position posting and map
     * movement, then reverses the UI. The two toggles assume the layout startTrip or initLastRoute
     * left: start button hidden, route card slid out. Pending handler tasks are dropped so the
     * delayed DONE update cannot fire afterwards.
     */
    private void stopRoute(String state) {
	String routeId = dataManager.getCurrentRouteId();
            RouteState routeState = new RouteState(routeId , state);
	        dataManager.setRouteState(routeState);
	        ((MainActivity) getActivity()).stopPostingPosition();
	        mGoogleMapHelper.stopMovement();
	        toggleStartButton();
            clearRoute();
	        toggleRouteCard();
	        onTrip = false;
	        isRouteBuild = false;
	        handler.removeCallbacksAndMessages(null);
	        dataManager.setActiveRoute(null);
    }

    /**
     * Empties both fields and all route state. Only the end marker is removed here, because
     * initCurrentPosition replaces the start marker at the last known location. onTrip and
     * isRouteBuild are left for callers to reset.
     */
    private void clearRoute() {
        locationFrom.setText("");
        locationTo.setText("");
        locationTo.clearFocus();
        locationFrom.clearFocus();
        mGoogleMapHelper.clearRoutes();
        if (endMarker != null) {
            endMarker.remove();
        }
        startPoint = null;
        endPoint = null;
        selectedRoute = null;
        selectingRoute = false;
        selectedAutocompleteView = SelectedAutocompleteView.NONE;
        changeStartButtonVisibility(false);
        initCurrentPosition();
        ((MainActivity)getActivity()).setTitleText(getString(R.string.enter_route));
    }

    /**
     * Seats and price come from the confirm dialog. postRoute's reply arrives in notify as
     * REQUEST_POST_ROUTE, which stores the new route id and starts position posting and movement.
     * Meanwhile the UI switches at once and the route is saved as a favorite.
     */
    private void startTrip(int seats, int price) {
		onTrip = true;
		ActiveRoute activeRoute = new ActiveRoute();
		activeRoute.setCustomerId(dataManager.getCustomer().get_id());
		activeRoute.setPickup(locationFrom.getText().toString()
				.contains(getString(R.string.my_position))? actualStartPointName : locationFrom.getText().toString());
		activeRoute.setDestination(locationTo.getText().toString());
		activeRoute.setPrice(price);
		activeRoute.setSeats(seats);
		String escapedJson = StringUtil.escapeJS(mGoogleMapHelper
				.getCurrentPolyline());
		activeRoute.setPolyline(escapedJson);
		dataManager.postRoute(activeRoute);
		dataManager.setActiveRoute(activeRoute);
		changePredictionsLoadedState(true);
		toggleStartButton();
		toggleRouteCard();
		saveRoute();

        ((MainActivity)getActivity()).setTitleText(getString(R.string.on_route));
		// Only the chosen route stays drawn during the trip.
		mGoogleMapHelper.removeAlternativeRoutes();
			// Flurry event values are strings, so price and seats are joined with "" to convert
			// them.
			Map<String, String> analyticsData = new HashMap<String, String>();
			analyticsData.put("FROM", activeRoute.getPickup());
			analyticsData.put("TO", activeRoute.getDestination());
			analyticsData.put("PRICE", "" + activeRoute.getPrice());
			analyticsData.put("SEATS", "" + activeRoute.getSeats());
			FlurryAgent.logEvent("Route started", analyticsData);
	}

	/**
	 * Like initCurrentPosition, but the label shows at once and loadNameForLocation is
	 * START_POINT_VIEW, so the reply replaces the label with the real address.
	 */
	private void setLocationAsCurrent() {
		locationFrom.requestFocus();
		LatLng location = mGoogleMapHelper.getLastKnownLocation();
		setupMarker(location, MarkerTypes.START_POINT_MARKER);
		loadNameForLocation = SelectedAutocompleteView.START_POINT_VIEW;
		locationFrom.setText(R.string.my_position);
		mGoogleMapHelper.getLocationName(location);
		((MainActivity) getActivity()).showProgress(
				getString(R.string.wait_loading_location));
		changePredictionsLoadedState(true);
	}

	/**
	 * Adds the map to the activity's container rather than this fragment's view, which is why
	 * onDestroyView removes it there. Listeners are attached once the map is ready.
	 */
	private void initMapFragment() {
		mapFragment = new SupportMapFragment();
		((MainActivity) getActivity()).getSupportFragmentManager()
				.beginTransaction().add(R.id.container, mapFragment)
				.commitAllowingStateLoss();
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(final GoogleMap googleMap) {
				googleMap
						.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
							@Override
							public void onMapLongClick(LatLng latLng) {
								// A long press sets the start point only before any route is built
								// or a trip is running; the name reply fills the start field.
								if (!onTrip && !isRouteBuild) {
									hideKeyboard();
									toggleList(false);
									loadNameForLocation = SelectedAutocompleteView.START_POINT_VIEW;
									setupMarker(latLng,
											MarkerTypes.START_POINT_MARKER);
									((MainActivity) getActivity())
											.showProgress(getString(R.string.wait_loading_location));
									mGoogleMapHelper.getLocationName(latLng);
								}
							}
						});
				googleMap
						.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
							@Override
							public void onMapClick(LatLng latLng) {
								// Short-circuit order matters: the helper's onMapClicked sees the
								// tap only when no trip is running, and a tap it handles does not
								// move the end point.
								if (!onTrip
										&& !mGoogleMapHelper
												.onMapClicked(latLng)
										&& !selectingRoute) {
									hideKeyboard();
									toggleList(false);
									loadNameForLocation = SelectedAutocompleteView.END_POINT_VIEW;
									setupMarker(latLng,
											MarkerTypes.END_POINT_MARKER);
									((MainActivity) getActivity())
											.showProgress(getString(R.string.wait_loading_location));
									mGoogleMapHelper.getLocationName(latLng);
									autoCreateRoute = true;
								}
							}
						});
				googleMap
						.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
							@Override
							public void onMapLoaded() {
								// Skipped when the fragment is no longer attached.
								if (isAdded()) {
                                    // When the server reports a route still NEW or ON_ROUTE, the
                                    // current position is not loaded, so its name reply cannot
                                    // overwrite the restored trip's start field.
                                    if (currentApiRoute == null || (!currentApiRoute.getState().equals(RouteState.State.NEW.getValue())
                                            && !currentApiRoute.getState().equals(RouteState.State.ON_ROUTE.getValue()))) {
                                        initCurrentPosition();
                                    }
									if (loadCurrentRoute) {
										initLastRoute(currentApiRoute);
									}
								}
							}
						});
				// If the activity is missing when the map becomes ready, the helper is built once
				// after 1000 ms, with no further retry.
				if (getActivity() != null) {
					initHelper(googleMap);
				} else {
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							initHelper(googleMap);
						}
					}, 1000);
				}
			}
		});

	}

	/**
	 * Hands the helper to both fields so their own prediction lookups go through it, and makes
	 * this fragment the helper's callback target.
	 */
	private void initHelper(GoogleMap googleMap) {
		mGoogleMapHelper = GoogleMapHelper.getInstance(getActivity(),
				googleMap, false);
		mGoogleMapHelper.setDraggableAnchor(true);
		mGoogleMapHelper.setCallback(this);
		locationFrom.setGoogleMapHelper(mGoogleMapHelper);
		locationTo.setGoogleMapHelper(mGoogleMapHelper);
	}

	/**
	 * Rebuilds the favorites list on every focus from the customer's current routes and shows the
	 * card only when at least one exists.
	 */
	private void initList() {
		routes = new ArrayList<Route>();
		routes.addAll(customer.getFavoriteRoutes());
		adapter = new DriverRouteAdapter(getActivity(),
				R.layout.row_driver_route, routes);
		((DriverRouteAdapter) adapter).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Picking a favorite draws its stored polyline in bold green and fills both
				// fields. startPoint and endPoint are left unchanged, and the start button is
				// shown directly.
				selectedRoute = (Route) adapter.getItem(position);
				mGoogleMapHelper.clearRoutes();
				mGoogleMapHelper.buildPolyline(selectedRoute.getPolyline(),
						null, MapColors.GREEN.getColor(), true,
						GoogleMapHelper.POLYLINE_WIDTH_BOLD);
				locationFrom.setText(selectedRoute.getPickup());
				locationTo.setText(selectedRoute.getDestination());
				changePredictionsLoadedState(true);
				toggleList(false);
				hideKeyboard();
				changeStartButtonVisibility(true);
			}
		});
		list.setAdapter(adapter);
		if (routes != null && routes.size() > 0) {
			toggleList(true);
		}
	}

    /**
     * Restores a route whose state is not DISABLED, DONE or CANCELLED as a running trip, and
     * otherwise does nothing. It needs mGoogleMapHelper to exist; notify defers the call through
     * loadCurrentRoute otherwise.
     */
    public void initLastRoute(ApiRoutes route) {
		Log.d(LOG_TAG, route.toString());
        if (!route.getState().equals(RouteState.State.DISABLED.getValue())
            && !route.getState().equals(RouteState.State.DONE.getValue())
            && !route.getState().equals(RouteState.State.CANCELLED.getValue())){
            // As startTrip: taps are ignored, and a position name still on its way does not
            // overwrite the trip's start.
            onTrip = true;
            isRouteBuild = true;
            loadNameForLocation = SelectedAutocompleteView.NONE;
            locationFrom.setText(route.getPickup());
            locationTo.setText(route.getDestination());
            changePredictionsLoadedState(true);
            mGoogleMapHelper.buildPolyline(route.getPolyline(), null,
                    MapColors.GREEN.getColor(), true);
            // The stored id is what stopRoute and the delayed DONE task later send state for.
            dataManager.setCurrentRouteId(route.getId());
            ((MainActivity)getActivity()).startPostingPosition();
            // Making the start button visible first ensures toggleStartButton plays the
            // start-to-finish transition.
            changeStartButtonVisibility(true);
            toggleStartButton();
            toggleRouteCard();
            ((MainActivity)getActivity()).setTitleText(getString(R.string.on_route));
            mGoogleMapHelper.startMovement();
        }
	}

	/**
	 * Shows or hides the suggestion card. While a field is selected, it also installs a row
	 * handler that looks up the chosen prediction and fills that field with the text before the
	 * first comma, e.g. "12 Main St, Kyiv" gives "12 Main St".
	 */
	private void toggleList(boolean visible) {
		listCard.setVisibility(visible ? View.VISIBLE : View.GONE);
		if (selectedAutocompleteView != SelectedAutocompleteView.NONE) {
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					Prediction prediction = autocompleteLocationsAdapter
							.getItem(position);
					predictionClickedReference = prediction.getReference();
					mGoogleMapHelper.getLocationByAddressName(prediction
							.getDescription());
					toggleList(false);
					hideKeyboard();
					switch (selectedAutocompleteView) {
						case START_POINT_VIEW:
							locationFrom.setText(prediction
									.getDescription().split(",")[0]);
							break;
						case END_POINT_VIEW:
							locationTo.setText(prediction
									.getDescription().split(",")[0]);
							break;
					}
					changePredictionsLoadedState(true);
				}
			});
		}
	}

    /**
     * Hides the orders card once the adapter is empty; ordersAdapter must already exist.
     */
    private void refreshOrdersList() {
		if (ordersAdapter.getCount() == 0) {
			toggleOrdersList(false, null);
		}
	}

    /**
     * The first call creates the adapter with the given list. Later calls only call
     * notifyDataSetChanged on the existing adapter, and the orders argument is not handed to it.
     */
    public void toggleOrdersList(boolean visible, List<Order> orders) {
		if (ordersAdapter == null) {
			ordersAdapter = new OrdersAdapter(getActivity(),
					R.layout.row_order, orders);
			ordersAdapter.setOnOrderItemClickListener(this);
			ordersList.setAdapter(ordersAdapter);
		} else {
			ordersAdapter.notifyDataSetChanged();
		}
		// Per call, at most one order without a location name gets a lookup, the first one found.
		// lastOrder remembers it so the reply can be matched, and loadingOrderLocation is set even
		// when the order has no result.
		if (orders != null) {
			for (Order order : orders) {
				if ((order.getLocationName() == null || order.getLocationName().isEmpty())) {
					loadingOrderLocation = true;
					if (order.getResult() != null) {
						// Element 0 of the location array is used as latitude and element 1 as
						// longitude.
						final LatLng latLng = new LatLng(order.getResult().getLocation()[0], order.getResult().getLocation()[1]);
						if (mGoogleMapHelper != null) {
							mGoogleMapHelper.getLocationName(latLng);
						} else {
							// The map helper may not exist yet, so the lookup is retried once
							// after 200 ms, if the helper exists by then.
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (mGoogleMapHelper != null) {
										mGoogleMapHelper.getLocationName(latLng);
									}
								}
							}, 200);

						}

					}
					lastOrder = order;
					break;
				}
			}
		}
		// Showing makes the card visible and then fades it in. Hiding fades it out and sets GONE
		// only when the fade ends.
		ObjectAnimator animator;
		if (visible) {
			ordersCard.setVisibility(View.VISIBLE);
			ordersList.setVisibility(View.VISIBLE);
			animator = ObjectAnimator.ofFloat(ordersCard, "alpha", 0, 1);
			animator.removeAllListeners();
		} else {
			animator = ObjectAnimator.ofFloat(ordersCard, "alpha", 1, 0);
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					ordersCard.setVisibility(View.GONE);
				}
			});
		}
		animator.setDuration(ANIMATION_DURATION);
		animator.start();
	}

    /**
     * Uses the window's decor view token, so the keyboard closes whichever field has focus.
     */
    private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(getActivity().getWindow().getDecorView()
				.getWindowToken(), 0);
	}

	/**
	 * Both buttons dismiss the dialog; only the positive path starts the trip, with the chosen
	 * seats and price.
	 */
	private void showConfirmRouteDialog() {
		final RouteConfirmDialog dialog = new RouteConfirmDialog(getActivity());
		dialog.setPositiveButtonListener(new RouteConfirmDialog.OnRouteOptionsSelectedListener() {
			@Override
			public void onRouteOptionsSelected(int seats, int price) {
				dialog.dismiss();
				DriverMapFragment.this.startTrip(seats, price);
			}
		});
		dialog.setNegativeButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Keeps at most the first two comma parts. "12 Main St, Kyiv, Ukraine" splits into three
	 * parts, giving "12 Main St, Kyiv". "Main St, Kyiv" has exactly two, giving "Main St". An
	 * address without a comma is kept whole.
	 */
	private void setAddress(String address) {
		if (address.contains(",")) {
            String[] splitted = address.split(",");
                if (splitted.length > 2){
                    address = splitted[0] + "," + splitted[1];
                } else {
                    address = splitted[0];
                }
        }
		// NONE and LOCATION_VIEW write nothing. CURRENT_LOCATION switches to START_POINT_VIEW, so
		// later names for the start point replace the label.
		switch (loadNameForLocation) {
		case START_POINT_VIEW:
			locationFrom.setText(address);
			break;
		case END_POINT_VIEW:
			locationTo.setText(address);
			break;
		case CURRENT_LOCATION:
			loadNameForLocation = SelectedAutocompleteView.START_POINT_VIEW;
			locationFrom.setText(R.string.my_position);
			actualStartPointName = address;
			break;
		}
		changePredictionsLoadedState(true);
	}

	/**
	 * Moves the marker of the focused field. With NONE no marker moves, but a route is still built
	 * if both points already exist.
	 */
	private void setLocation(LatLng location) {
		switch (selectedAutocompleteView) {
		case START_POINT_VIEW:
			setupMarker(location, MarkerTypes.START_POINT_MARKER);
			break;
		case END_POINT_VIEW:
			setupMarker(location, MarkerTypes.END_POINT_MARKER);
			break;
		}
		if (startPoint != null && endPoint != null) {
			buildRoute();
		}
	}

	private void changePredictionsLoadedState(boolean state) {
		locationFrom.setPredictionsLoaded(state);
		locationTo.setPredictionsLoaded(state);
	}

	/**
	 * Only logs the helper's state text.
	 */
	@Override
	public void state(String state) {
		mLogger.debug("state: " + state);
	}

	/**
	 * Every reply, of whatever type, closes the progress dialog when the fragment is attached.
	 */
	@Override
	public void onComplete(int requestType, String result) {
		if (getActivity() != null) {
			((MainActivity) getActivity()).dismissProgress();
		}
		switch (requestType) {
		case GoogleMapHelper.REQUEST_GEOCODING:
			GeocodingResponse geocodingResponse = gson.fromJson(result,
					GeocodingResponse.class);
			// An empty forward-geocoding result falls back to a details lookup by the last tapped
			// prediction's reference; that reply comes back as REQUEST_DETAILS.
			if (geocodingResponse.results.length == 0) {
				mGoogleMapHelper.getLocationDetails(predictionClickedReference);
			} else {
				Geometry geometry = geocodingResponse.results[0].geometry;
				mGoogleMapHelper.showAddress(geometry);
				final LatLng latLng = new LatLng(geometry.location.lat,
						geometry.location.lng);
				setLocation(latLng);
			}
			break;
		// Predictions go to the focused field; with no field selected they are dropped.
		case GoogleMapHelper.REQUEST_PREDICTIONS:
			switch (selectedAutocompleteView) {
			case START_POINT_VIEW:
				locationFrom.onComplete(requestType, result);
				break;
			case END_POINT_VIEW:
				locationTo.onComplete(requestType, result);
				break;
			}
			break;
		case GoogleMapHelper.REQUEST_DETAILS:
			DetailsResponse details = gson.fromJson(result,
					DetailsResponse.class);
			Geometry geometry = details.getResult().getGeometry();
			mGoogleMapHelper.showAddress(geometry);
			final LatLng latLng = new LatLng(geometry.location.lat,
					geometry.location.lng);
			setLocation(latLng);

			break;
		// A reverse-geocoded name goes either to the pending order or to the field named by
		// loadNameForLocation, and in the second case it may also trigger the deferred route
		// build.
		case GoogleMapHelper.REQUEST_REVERSE_GEOCODING:
			GeocodingResponse reverseGeocodingResponse = gson.fromJson(result,
					GeocodingResponse.class);
			if (reverseGeocodingResponse.results.length > 0) {
				String address = reverseGeocodingResponse.results[0].formatted_address;
				if (loadingOrderLocation) {
					lastOrder.setLocationName(address);
					ordersAdapter.updateItem(lastOrder);
					ordersAdapter.notifyDataSetChanged();
					loadingOrderLocation = false;
				} else {
					setAddress(address);
					if (autoCreateRoute) {
						autoCreateRoute = false;
						buildRoute();
					}
				}
			}
			break;
		// Shows the approaching-passenger card for 20 seconds with a sound.
		case GoogleMapHelper.PASSENGER_APPROACHING:
            notifyApproachingPassenger();
			break;

			case GoogleMapHelper.DESTINATION_APPROACHING:
				NotificationUtils.playNotificationSound(getActivity());
				Toast.makeText(getActivity(), R.string.approaching_destination, Toast.LENGTH_LONG).show();
				// 30 s after the notice, the current route is marked DONE and position posting
				// stops, unless the trip ends or the screen closes first.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						String routeId = dataManager.getCurrentRouteId();
						RouteState routeState = new RouteState(routeId, RouteState.State.DONE.getValue());
						dataManager.setRouteState(routeState);
						((MainActivity)getActivity()).stopPostingPosition();
					}
				}, 30000);
				break;
		// Request type 8 carries an AddressListWrapper. The first address's first line is used
		// exactly like a reverse-geocoding name, and an empty list is ignored.
		case 8:
			AddressListWrapper wrapper = gson.fromJson(result,
					AddressListWrapper.class);
			if (wrapper.getAddresses() != null
					&& wrapper.getAddresses().size() > 0) {
				String address = wrapper.getAddresses().get(0).getAddressLine(0);
				if (loadingOrderLocation) {
					lastOrder.setLocationName(address);
					ordersAdapter.updateItem(lastOrder);
					ordersAdapter.notifyDataSetChanged();
					loadingOrderLocation = false;
				} else {
					setAddress(address);
					if (autoCreateRoute) {
						autoCreateRoute = false;
						buildRoute();
					}
				}
			}
			break;
		// Request type 9 carries an AddressListWrapper. The first address's coordinates are marked
		// and passed to setLocation, and an empty list falls back to the details lookup, as in
		// REQUEST_GEOCODING.
		case 9:
			AddressListWrapper wrapperLatLng = gson.fromJson(result,
					AddressListWrapper.class);
			if (wrapperLatLng.getAddresses() != null
					&& wrapperLatLng.getAddresses().size() > 0) {
				Address address = wrapperLatLng.getAddresses().get(0);
				LatLng latLng1 = new LatLng(address.getLatitude(),
						address.getLongitude());
				mGoogleMapHelper.showAddress(latLng1);
				setLocation(latLng1);
			} else {
				mGoogleMapHelper.getLocationDetails(predictionClickedReference);
			}
			break;
		}
	}

    /**
     * The card is hidden by a local handler, so removeCallbacksAndMessages in onDestroy and
     * stopRoute does not cancel this hide.
     */
    private void notifyApproachingPassenger() {
		approachingPassengerCard.setVisibility(View.VISIBLE);
		((MainActivity)getActivity()).playNotificationSound();
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				approachingPassengerCard.setVisibility(View.GONE);
			}
		}, 20_000);
	}

	/**
	 * Closes both dropdowns when the suggestion list becomes empty, so no blank dropdown stays
	 * open.
	 */
	@Override
	public void onDataSetChanged(int itemAmount) {
		if (itemAmount == 0) {
			locationTo.dismissDropDown();
			locationFrom.dismissDropDown();
		}
	}

	/**
	 * BibiManager replies carry "responseStatus" and "responseMessage". A null message skips all
	 * handling. For a post-route reply, the status string is compared with "success".
	 */
	@Override
	public void notify(int what, Map<String, Object> objMap) {
		String status = (String) objMap.get("responseStatus");
		String responseData = (String) objMap.get("responseMessage");
		if (responseData != null)
			switch (what) {
            // The progress dialog closes for any post-route reply. Only "success" stores the new
            // route id and starts position posting and map movement.
            case BibiManager.REQUEST_POST_ROUTE:
                ((MainActivity)getActivity()).dismissProgress();
                if (status.equals("success")) {
                    RegistrationResponse registrationResponse = gson.fromJson(responseData, RegistrationResponse.class);
                    dataManager.setCurrentRouteId(registrationResponse.getResult().getId());
                    ((MainActivity)getActivity()).startPostingPosition();
                    mGoogleMapHelper.startMovement();
                }
				break;
			// The reply wraps the route as a JSON string inside Result, so it is parsed twice.
			// Only the first reply after view creation restores it, either at once or, without a
			// map helper yet, from onMapLoaded.
			case BibiManager.REQUEST_GET_ROUTE:
				if (status.equals("success")) {
					Result result= gson.fromJson(responseData, Result.class);
					ApiRoutes currentRoute = gson.fromJson(result.getResult(), ApiRoutes.class);
						currentApiRoute = currentRoute;
						if (!notifiedAfterCreate) {
							notifiedAfterCreate = true;
							if (mGoogleMapHelper != null) {
								initLastRoute(currentRoute);
							} else {
								loadCurrentRoute = true;
							}
						}
				}
				break;
			}
	}

    /**
     * Nothing is requested for a null or empty id.
     */
    private void setUpLastRoute(String lastRouteId) {
        if (lastRouteId != null && !lastRouteId.equals("")){
            dataManager.loadRoute(lastRouteId);
        }
    }

    /**
     * Movement is paused so the camera stays on the order's pickup point while the driver looks at
     * it.
     */
    @Override
	public void onShowAddressClicked(Order order) {
		LatLng latLng = new LatLng(order.getResult().getLocation()[0], order
				.getResult().getLocation()[1]);
		mGoogleMapHelper.pauseMovement();
		mGoogleMapHelper.zoomToPoint(latLng);
		mGoogleMapHelper.setupTempMarker(latLng, 15);
	}

	/**
	 * The order is dropped from the list first, then CANCELLED is sent for it, and the card hides
	 * if the list is now empty.
	 */
	@Override
	public void onCancelClicked(Order order) {
		order.setNew(false);
		ordersAdapter.remove(order);
		ordersAdapter.notifyDataSetChanged();
		OrderStatus orderStatus = new OrderStatus(order.getResult().getId(), OrderStatus.State.CANCELLED.getValue());
		dataManager.setOrderState(orderStatus);
		refreshOrdersList();
	}

	/**
	 * Same as cancel but sends CONFIRMED, then resumes movement and marks the passenger's pickup
	 * point.
	 */
	@Override
	public void onAcceptClicked(Order order) {
		order.setNew(false);
		ordersAdapter.remove(order);
		ordersAdapter.notifyDataSetChanged();
		OrderStatus orderStatus = new OrderStatus(order.getResult().getId(), OrderStatus.State.CONFIRMED.getValue());
		dataManager.setOrderState(orderStatus);
		refreshOrdersList();
		final LatLng latLng = new LatLng(order.getResult().getLocation()[0], order
				.getResult().getLocation()[1]);
		mGoogleMapHelper.startMovement();
		mGoogleMapHelper.setupPassengerMarker(latLng);
	}

	/**
	 * When an order's timer runs out it leaves the list like an accepted one and its pickup is
	 * marked, but no order status is sent.
	 */
	@Override
	public void onTimerFinished(Order order) {
		order.setNew(false);
		ordersAdapter.remove(order);
		ordersAdapter.notifyDataSetChanged();
		refreshOrdersList();
		final LatLng latLng = new LatLng(order.getResult().getLocation()[0], order
				.getResult().getLocation()[1]);
		mGoogleMapHelper.startMovement();
		mGoogleMapHelper.setupPassengerMarker(latLng);
	}

	/**
	 * Values for selectedAutocompleteView and loadNameForLocation. CURRENT_LOCATION is handled
	 * only by setAddress, and LOCATION_VIEW has no case in any switch here.
	 */
	private enum SelectedAutocompleteView {
		NONE, LOCATION_VIEW, START_POINT_VIEW, END_POINT_VIEW, CURRENT_LOCATION
	}
}
