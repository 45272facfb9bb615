/*
 * Shows a map where a volunteer picks a bus stop and then watches drivers' routes near it, booking
 * seats for waiting passengers. While no stop is chosen, camera moves are debounced through
 * handler message 11 into nearby bus-station searches, whose results come back to onComplete as
 * markers. Clicking a marker fixes selectedStation and starts RoutesLoaderAsyncTask, which asks
 * BibiManager for routes every five seconds. Responses arrive in notify, are sorted into new,
 * active and closed routes, and displayRoutes draws one polyline and one marker per route id.
 * Driver lookups, seat bookings and approaching-driver cards also flow back through notify.
 */
package ua.com.alrato.fragment;

import android.app.Fragment;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import ua.com.bebeep.R;
import ua.com.alrato.activity.MainActivity;
import ua.com.alrato.adapter.NewRoutesAdapter;
import ua.com.alrato.datamanagement.BibiManager;
import ua.com.alrato.interfaces.Observer;
import ua.com.alrato.maps.GoogleMapHelper;
import ua.com.alrato.maps.MapColors;
import ua.com.alrato.maps.MarkerTypes;
import ua.com.alrato.maps.models.NearbyResult;
import ua.com.alrato.maps.models.NearbySearchResponse;
import ua.com.alrato.models.ApiRoutes;
import ua.com.alrato.models.Car;
import ua.com.alrato.models.Customer;
import ua.com.alrato.models.PostOrder;
import ua.com.alrato.models.Result;
import ua.com.alrato.models.RoutesList;
import ua.com.alrato.utils.BiBiPreferencesHelper;
import ua.com.alrato.utils.WakeLocker;

/**
 * Corresponding Volunteer Fragment
 */

public class VolunteerFragment extends Fragment implements Observer,
		GoogleMapHelper.CallbackMapHelper, GoogleMap.OnMarkerClickListener, NewRoutesAdapter.OnInfoClickListener {
	
	/**
	 * Compared with the text typed into the password overlay; once it matches, the confirmation is
	 * stored through BiBiPreferencesHelper, so onCreateView hides the overlay on later visits.
	 */
	private static final String PASSWORD = "<VOLUNTEER_PASSWORD>";
	/**
	 * Sleep between publishProgress calls in the loader loop, so a routes request goes out about
	 * every five seconds.
	 */
	private static final int REFRESH_DELAY_MILLISECONDS = 5000;
	/**
	 * Compared with helper.getDistance from the selected station to the driver's position;
	 * anything closer counts as approaching.
	 */
	private static final int APPROACHING_DISTANCE = 250; //in metres
	private final Gson gson = BibiManager.GSON;
	/**
	 * Replaced as a whole by each nearby-search response whose status is ok.
	 */
	private List<NearbyResult> busStations = new ArrayList<>();
	
	private BibiManager dataManager;
	private Handler handlerUpdateStation;
	private SupportMapFragment mapFragment;
	private GoogleMapHelper helper;
	private CardView driverInfoCard;
	private TextView selectedRouteDriverInfo;
	private TextView selectedRouteCarInfo;
	private ListView newRoutesList;
	private NewRoutesAdapter newRoutesAdapter;
	
	private CardView bookSeatsCard;
	private ImageButton increaseBookedAmount;
	private ImageButton decreaseBookedAmount;
	private ImageButton subscribe;
	private ImageButton closeRoute;
	private TextView seatsAvailableAmount;
	private TextView bookSeatsAmount;
	
	private CardView driverApproachingCard;
	private TextView driverApproachingName;
	private TextView driverApproachingRouteStart;
	private TextView driverApproachingRouteEnd;
	private TextView driverApproachingCarInfo;
	private TextView driverApproachingPlacesReserved;
	private ImageButton driverApproachingDismissButton;
	
	/**
	 * Null until a marker is clicked in station mode; while null, camera moves keep searching for
	 * stations, and once set the fragment works in route mode. Nothing in this class sets it back
	 * to null.
	 */
	private LatLng selectedStation = null;
	/**
	 * Route whose driver card is open; displayRoutes draws its polyline at the very bold width and
	 * every other route thin.
	 */
	private ApiRoutes currentSelectedRoute;

	/**
	 * Null until a station is picked; onMarkerClick sets it to an empty list and each routes
	 * response replaces it.
	 */
	private List<ApiRoutes> activeRoutes; //list of routes currently active
	/**
	 * Routes removed with closeRoute; later responses drop any route equal to one listed here, so
	 * ApiRoutes.equals decides the match.
	 */
	private List<ApiRoutes> closedRoutes = new ArrayList<>(); //list of routes already ended
	
	/**
	 * Both maps are keyed by route id and are filled and emptied together, so a key present in one
	 * is expected in the other.
	 */
	private Map<String, Polyline> polylines = new HashMap<>();
	private Map<String, Marker> markers = new HashMap<>();
	/**
	 * Shared by reference with NewRoutesAdapter; membership here makes displayRoutes draw a route
	 * in the yellow NEW style.
	 */
	private List<ApiRoutes> newRoutes = new CopyOnWriteArrayList<>();
	
	/**
	 * Drivers already fetched, so picking the same driver's route again skips another
	 * getCustomerInfo request.
	 */
	private List<Customer> drivers = new ArrayList<>();
	
	/**
	 * Seats booked per route id, summed over successive orders and shown on the approaching-driver
	 * card.
	 */
	private final Map<String, Integer> reservedPlaces = new HashMap<>();
	/**
	 * Seat count of the selected route, copied in displayCustomerInfo; upper bound for bookAmount.
	 */
	private int currentMaxSeats;
	private int bookAmount = 0;
	
	/**
	 * Only the presence of a key matters: a route id in here is never announced again.
	 */
	private final Map<String, Boolean> arrivingNotified = new HashMap<>();
	/**
	 * True while a getCustomerInfo request is pending for an approaching notification rather than
	 * for the info card; the next customer-info response clears it.
	 */
	private boolean notifyAfterInfoLoad;
	
	private RoutesLoaderAsyncTask loaderAsyncTask;
	private RelativeLayout volunteerPasswordLayout;
	private EditText volunteerPassword;
	private Button volunteerPasswordSubmit;
	
	private final Handler.Callback handlerCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// selectedStation is checked again here because a station may be picked during the 500
			// ms delay. Returning false lets the Handler's own handleMessage run too.
			if (msg.what == 11) {
				if (selectedStation == null) {
					helper.getNearbyBusstations((LatLng) msg.obj);
				}
			}
			return false;
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dataManager = BibiManager.getInstance(getActivity());
		dataManager.registerObserver(this);
		// Created with the Callback on the current thread's looper, so the delayed searches run on
		// that thread.
		handlerUpdateStation = new Handler(handlerCallback);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_volunteer, container, false);
		newRoutesList = (ListView) view.findViewById(R.id.new_routes_list);
		// The adapter works on the newRoutes list itself, so routes added in notify show up after
		// notifyDataSetChanged.
		newRoutesAdapter = new NewRoutesAdapter(getActivity(), R.layout.row_new_route, newRoutes, this);
		newRoutesList.setAdapter(newRoutesAdapter);
		// Each notifyDataSetChanged on the adapter also redraws the routes on the map through this
		// observer.
		newRoutesAdapter.registerDataSetObserver(new NewRoutesDataSetObserver());
		driverInfoCard = (CardView) view.findViewById(R.id.driver_info_card);
		selectedRouteDriverInfo = (TextView) view.findViewById(R.id.driver_name);
		selectedRouteCarInfo = (TextView) view.findViewById(R.id.car_info);
		bookSeatsCard = (CardView) view.findViewById(R.id.book_seats_card);
		seatsAvailableAmount = (TextView) view.findViewById(R.id.available_seats);
		bookSeatsAmount = (TextView) view.findViewById(R.id.book_seats);
		increaseBookedAmount = (ImageButton) view.findViewById(R.id.plus);
		decreaseBookedAmount = (ImageButton) view.findViewById(R.id.minus);
		subscribe = (ImageButton) view.findViewById(R.id.done);
		closeRoute = (ImageButton) view.findViewById(R.id.close);
		
		driverApproachingCard = (CardView) view.findViewById(R.id.driver_approaching_notification_card);
		driverApproachingName = (TextView) view.findViewById(R.id.driver_approaching_name);
		driverApproachingRouteStart = (TextView) view.findViewById(R.id.driver_approaching_route_start);
		driverApproachingRouteEnd = (TextView) view.findViewById(R.id.driver_approaching_route_end);
		driverApproachingCarInfo = (TextView) view.findViewById(R.id.approaching_car_info);
		driverApproachingPlacesReserved = (TextView) view.findViewById(R.id.driver_approaching_places_reserved);
		driverApproachingDismissButton = (ImageButton) view.findViewById(R.id.driver_approaching_dialog_dismiss);
		
		volunteerPasswordLayout = (RelativeLayout) view.findViewById(R.id.password_layout);
		volunteerPassword = (EditText) view.findViewById(R.id.volunteer_password);
		volunteerPasswordSubmit = (Button) view.findViewById(R.id.submit);
		
		if (BiBiPreferencesHelper.isVolunteerConfirmed()) {
			volunteerPasswordLayout.setVisibility(View.GONE);
		}
		
		volunteerPasswordSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String entered = volunteerPassword.getText().toString();
				if (PASSWORD.equals(entered)) {
					volunteerPasswordLayout.setVisibility(View.GONE);
					BiBiPreferencesHelper.setVolunteerConfirmed(true);
				} else {
					Toast.makeText(getActivity(), "неправильний пароль", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		increaseBookedAmount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Keeps bookAmount between 0 and currentMaxSeats; with 3 seats free, further taps
				// on plus after reaching 3 do nothing.
				if (bookAmount < currentMaxSeats) {
					bookAmount++;
					bookSeatsAmount.setText(String.format(getString(R.string.book_seats), bookAmount));
				}
			}
		});
		
		decreaseBookedAmount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (bookAmount > 0) {
					bookAmount--;
					bookSeatsAmount.setText(String.format(getString(R.string.book_seats), bookAmount));
				}
			}
		});
		
		subscribe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// An order with zero seats is never posted; a warning toast appears instead.
				if (bookAmount > 0) {
					makeSubscription();
				} else {
					Toast.makeText(getActivity(), R.string.book_seats_warning, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		driverApproachingDismissButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				driverApproachingCard.setVisibility(View.GONE);
			}
		});
		
		closeRoute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				closeRoute();
			}
		});
		
		initMapFragment();
		
		return view;
	}
	
	/**
	 * Moves the selected route from active to closed, so later responses ignore it, and takes its
	 * polyline and marker off the map. Their map entries stay until the next displayRoutes, which
	 * drops ids no longer in activeRoutes.
	 */
	private void closeRoute() {
		activeRoutes.remove(currentSelectedRoute);
		closedRoutes.add(currentSelectedRoute);
		polylines.get(currentSelectedRoute.getId()).remove();
		markers.get(currentSelectedRoute.getId()).remove();
		driverInfoCard.setVisibility(View.GONE);
		bookSeatsCard.setVisibility(View.GONE);
	}
	
	@Override
	public void onDestroyView() {
		// The map was added to the activity, so it leaves with this view.
		((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction()
				.remove(mapFragment).commitAllowingStateLoss();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering stops BibiManager from calling notify on this fragment; cancel(true)
		// interrupts the loader's sleep, which ends its loop.
		dataManager.unregisterObserver(this);
		if (loaderAsyncTask != null) loaderAsyncTask.cancel(true);
		if (helper != null) helper.onDestroy();
	}
	
	/**
	 * Builds an order from the logged-in customer, the selected station's coordinates, the
	 * selected route and bookAmount, then hides both cards. The server reply arrives in notify as
	 * REQUEST_POST_ORDER, where reservedPlaces is updated.
	 */
	private void makeSubscription() {
		PostOrder postOrder = new PostOrder();
		postOrder.setCustomer_id(dataManager.getCustomer().get_id());
		postOrder.setLat(selectedStation.latitude);
		postOrder.setLng(selectedStation.longitude);
		postOrder.setRoute_id(currentSelectedRoute.getId());
		postOrder.setSeats(bookAmount);
		driverInfoCard.setVisibility(View.GONE);
		bookSeatsCard.setVisibility(View.GONE);
		dataManager.postOrder(postOrder);
	}
	
	/**
	 * The map fragment is added through the activity's fragment manager into map_container. helper
	 * stays null until onMapReady runs, so any code that uses it depends on the map being ready.
	 */
	private void initMapFragment() {
		mapFragment = new SupportMapFragment();
		((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction()
				.add(R.id.map_container, mapFragment)
				.commitAllowingStateLoss();
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				// The camera listener is set before helper is assigned in the lines below.
				googleMap.setOnCameraChangeListener(new OnCameraMove());
				helper = GoogleMapHelper.getInstance(getActivity(), googleMap, true);
				helper.setDraggableAnchor(true);
				helper.setCallback(VolunteerFragment.this);
			}
		});
	}
	
	/**
	 * Each camera change cancels any pending message 11 and posts a new one 500 ms later, so only
	 * the position where movement stops triggers a station search.
	 */
	private class OnCameraMove implements GoogleMap.OnCameraChangeListener {
		@Override
		public void onCameraChange(CameraPosition cameraPosition) {
			if (selectedStation == null) {
				handlerUpdateStation.removeMessages(11);
				Message message = handlerUpdateStation.obtainMessage(11, cameraPosition.target);
				handlerUpdateStation.sendMessageDelayed(message, 500L);
			}
		}
	}
	
	/**
	 * Picks an icon from state and seat count: yellow for NEW, and for every other state green
	 * when no seats are left, else purple. Counts of 3 or more share the third icon, so 5 seats
	 * gives marker_purple3 and 1 seat gives marker_purple1.
	 */
	private BitmapDescriptor getMarker(int availableSeats, RouteState state) {
		BitmapDescriptor markerIcon;
		switch (state) {
			case NEW:
				if (availableSeats == 0) {
					markerIcon = helper.getMarkerIcon(R.drawable.marker_yellow);
				} else if (availableSeats == 1) {
					markerIcon = helper.getMarkerIcon(R.drawable.marker_yellow1);
				} else if (availableSeats == 2) {
					markerIcon = helper.getMarkerIcon(R.drawable.marker_yellow2);
				} else {
					markerIcon = helper.getMarkerIcon(R.drawable.marker_yellow3);
				}
				break;
			default:
				if (availableSeats == 0) {
					markerIcon = helper.getMarkerIcon(R.drawable.marker_green);
				} else if (availableSeats == 1) {
					markerIcon = helper.getMarkerIcon(R.drawable.marker_purple1);
				} else if (availableSeats == 2) {
					markerIcon = helper.getMarkerIcon(R.drawable.marker_purple2);
				} else {
					markerIcon = helper.getMarkerIcon(R.drawable.marker_purple3);
				}
				break;
		}
		return markerIcon;
	}
	
	/**
	 * Runs after each routes response, after each marker click once a station is chosen, and after
	 * each adapter change.
	 */
	private void displayRoutes() {
		//check if polylines and markers need to be updated
		//if route is new - set state to NEW
		//if route is active
		for (ApiRoutes route : activeRoutes) {
			// The new-route check comes first, so a route that is still listed in newRoutes is
			// never tested for distance and is not announced as approaching.
			if (newRoutes.contains(route)) {
				displayNewRoute(route);
			} else {
				LatLng driverPos = new LatLng(route.getPosition_lat(), route.getPosition_lng());
				float distance = helper.getDistance(selectedStation, driverPos);
				if (distance < APPROACHING_DISTANCE) {
					//if route is already near selected station - notify volunteer
					displayApproachingRoute(route);
				} else {
					displayExistingRoute(route);
				}
			}
		}
		
		//if route is outdated
		for (String id : new ArrayList<>(polylines.keySet())) {
			boolean remove = true;
			for (ApiRoutes routes : activeRoutes) {
				if (routes.getId().equals(id)) {
					remove = false;
					break;
				}
			}
			if (remove) {
				polylines.remove(id).remove();
				markers.remove(id).remove();
			}
		}
	}
	
	/**
	 * A yellow polyline is built only the first time; later calls only change its width. The
	 * marker's icon is set only when it is created; afterwards only its position moves.
	 */
	private void displayNewRoute(ApiRoutes route) {
		Polyline polyline;
		if (!polylines.containsKey(route.getId())) {
			polyline = helper.buildPolyline(route.getPolyline(), null, MapColors.YELLOW.getColor(), false,
					route.equals(currentSelectedRoute) ? GoogleMapHelper.POLYLINE_WIDTH_VERY_BOLD : GoogleMapHelper.POLYLINE_WIDTH_THIN);
			polylines.put(route.getId(), polyline);
		} else {
			polyline = polylines.get(route.getId());
			polyline.setWidth(route.equals(currentSelectedRoute) ? GoogleMapHelper.POLYLINE_WIDTH_VERY_BOLD : GoogleMapHelper.POLYLINE_WIDTH_THIN);
		}
		
		//place marker on driver position
		if (markers.containsKey(route.getId())) {
			Marker marker = markers.get(route.getId());
			marker.setPosition(new LatLng(route.getPosition_lat(), route.getPosition_lng()));
		} else {
			Marker marker = helper.setupMarker(new LatLng(route.getPosition_lat(), route.getPosition_lng()), false,
					getMarker(route.getSeats(), RouteState.NEW), "", true, 0.5f, 0.5f);
			markers.put(route.getId(), marker);
		}
	}
	
	/**
	 * The polyline is purple while seats remain and green at zero, and it is recoloured on each
	 * call, so seat changes show on the next refresh.
	 */
	private void displayExistingRoute(ApiRoutes route) {
		Polyline polyline;
		//display polyline colored
		if (!polylines.containsKey(route.getId())) {
			polyline = helper.buildPolyline(route.getPolyline(), null,
					route.getSeats() > 0 ? MapColors.PURPLE.getColor() : MapColors.GREEN.getColor(),
					false, route.equals(currentSelectedRoute) ? GoogleMapHelper.POLYLINE_WIDTH_VERY_BOLD : GoogleMapHelper.POLYLINE_WIDTH_THIN);
			polylines.put(route.getId(), polyline);
		} else {
			polyline = polylines.get(route.getId());
			polyline.setWidth(route.equals(currentSelectedRoute) ? GoogleMapHelper.POLYLINE_WIDTH_VERY_BOLD : GoogleMapHelper.POLYLINE_WIDTH_THIN);
			if (route.getSeats() > 0) {
				polyline.setColor(MapColors.PURPLE.getColor());
			} else {
				polyline.setColor(MapColors.GREEN.getColor());
			}
		}
		
		//place marker on driver position
		Marker marker;
		if (markers.containsKey(route.getId())) {
			marker = markers.get(route.getId());
			marker.setIcon(getMarker(route.getSeats(), RouteState.DRIVING));
			marker.setPosition(new LatLng(route.getPosition_lat(), route.getPosition_lng()));
		} else {
			marker = helper.setupMarker(new LatLng(route.getPosition_lat(), route.getPosition_lng()), false,
					getMarker(route.getSeats(), RouteState.DRIVING), "", true, 0.5f, 0.5f);
			markers.put(route.getId(), marker);
		}
	}
	
	/**
	 * Draws the route the same way as displayExistingRoute; getMarker gives APPROACHING the same
	 * icons as DRIVING. It then shows the approaching card once per route id.
	 */
	private void displayApproachingRoute(ApiRoutes route) {
		Polyline polyline;
		//display polyline colored
		if (!polylines.containsKey(route.getId())) {
			polyline = helper.buildPolyline(route.getPolyline(), null,
					route.getSeats() > 0 ? MapColors.PURPLE.getColor() : MapColors.GREEN.getColor(),
					false, route.equals(currentSelectedRoute) ? GoogleMapHelper.POLYLINE_WIDTH_VERY_BOLD : GoogleMapHelper.POLYLINE_WIDTH_THIN);
			polylines.put(route.getId(), polyline);
		} else {
			polyline = polylines.get(route.getId());
			polyline.setWidth(route.equals(currentSelectedRoute) ? GoogleMapHelper.POLYLINE_WIDTH_VERY_BOLD : GoogleMapHelper.POLYLINE_WIDTH_THIN);
			if (route.getSeats() > 0) {
				polyline.setColor(MapColors.PURPLE.getColor());
			} else {
				polyline.setColor(MapColors.GREEN.getColor());
			}
		}
		
		//place marker on driver position
		Marker marker;
		if (markers.containsKey(route.getId())) {
			marker = markers.get(route.getId());
			marker.setIcon(getMarker(route.getSeats(), RouteState.APPROACHING));
			marker.setPosition(new LatLng(route.getPosition_lat(), route.getPosition_lng()));
		} else {
			marker = helper.setupMarker(new LatLng(route.getPosition_lat(), route.getPosition_lng()), false,
					getMarker(route.getSeats(), RouteState.APPROACHING), "", true, 0.5f, 0.5f);
			markers.put(route.getId(), marker);
		}
		
		// The key is only added in createApproachingNotification, so while a driver lookup is
		// still pending, a later refresh can call notifyDriverApproaching again.
		if (!arrivingNotified.containsKey(route.getId())) {
			notifyDriverApproaching(route);
		}
	}
	
	/**
	 * Uses a cached driver when one matches the route's customer id; otherwise it asks
	 * BibiManager, and the reply opens the card through notify.
	 */
	private void displayRouteInfo(ApiRoutes route) {
		currentSelectedRoute = route;
		for (int i = 0; i < drivers.size(); i++) {
			if (drivers.get(i).get_id().equals(route.getCustomer_id())) {
				displayCustomerInfo(drivers.get(i));
				return;
			}
		}
		dataManager.getCustomerInfo(route.getCustomer_id());
	}
	
	@Override
	public void notify(int status, Map<String, Object> params) {
		switch (status) {
			case BibiManager.REQUEST_GET_ROUTES:
				String result = (String) params.get("result");
				
				//this can throw JsonSyntaxException, IllegalStateException, NullPointerException,
				//since this method intercepts async messages
				try {
					RoutesList res = gson.fromJson(result, RoutesList.class);
					// A CopyOnWriteArrayList is used so temp.remove inside the for-each loop is
					// allowed: the iterator walks a snapshot taken when the loop began.
					List<ApiRoutes> temp = new CopyOnWriteArrayList<>(res.getResult());
					for (ApiRoutes route : temp) {
						if (closedRoutes.contains(route)) {
							//remove this route from new list
							temp.remove(route);
						} else {
							// A route counts as new when it is in neither the previous
							// activeRoutes nor newRoutes. On the first response after a station is
							// picked, activeRoutes is empty, so every returned route is new and
							// plays a sound.
							if (!activeRoutes.contains(route) && !newRoutes.contains(route)) {
								//there is a new route
								newRoutes.add(route);
								generateNotification(route);
							}
						}
					}
					// Keeps only this response's routes that are not closed. On a parse failure
					// the list becomes empty, and displayRoutes then removes every drawn route.
					activeRoutes = temp;
				} catch (NullPointerException | JsonSyntaxException | IllegalStateException e) {
					activeRoutes = new ArrayList<>();
					e.printStackTrace();
				}
				
				displayRoutes();
				break;
			case BibiManager.REQUEST_GET_CUSTOMER_INFO:
				result = (String) params.get("result");
				Result res = gson.fromJson(result, Result.class);
				// The result payload is turned back into text with toString and parsed a second
				// time as a Customer.
				Customer customer = gson.fromJson(res.getResult().toString(), Customer.class);
				if (!drivers.contains(customer)) {
					drivers.add(customer);
				}
				// The flag decides whether this reply was requested by displayRouteInfo or by
				// notifyDriverApproaching.
				if (!notifyAfterInfoLoad) {
					displayCustomerInfo(customer);
				} else {
					notifyAfterInfoLoad = false;
					createApproachingNotification(routeToNotify, customer);
				}
				break;
			case BibiManager.REQUEST_POST_ORDER:
				//order posted, remember the reserved seats
				if (currentSelectedRoute != null && reservedPlaces.containsKey(currentSelectedRoute.getId())) {
					// Bookings add up per route: an order of 2 seats followed by 1 seat stores 3.
					reservedPlaces.put(currentSelectedRoute.getId(), reservedPlaces.get(currentSelectedRoute.getId()) + bookAmount);
				} else {
					reservedPlaces.put(currentSelectedRoute.getId(), bookAmount);
				}
				Toast.makeText(getActivity(), "order posted", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
		}
	}
	
	private void displayCustomerInfo(Customer customer) {
		// The response may arrive when the fragment is not attached; getString needs an attached
		// fragment. Each new selection also resets bookAmount to 0.
		if (isAdded()) {
			driverInfoCard.setVisibility(View.VISIBLE);
			selectedRouteDriverInfo.setText(String.format(getString(R.string.new_route_driver_name), customer.getFirst_name()));
			Car car = customer.getCar();
			selectedRouteCarInfo.setText(String.format(getString(R.string.route_car_info), car.getColor(), car.getModel(), car.getNumber(), currentSelectedRoute.getPrice()));
			currentMaxSeats = currentSelectedRoute.getSeats();
			bookAmount = 0;
			bookSeatsCard.setVisibility(View.VISIBLE);
			seatsAvailableAmount.setText(String.format(getString(R.string.available_seats), currentMaxSeats));
			bookSeatsAmount.setText(String.format(getString(R.string.book_seats), bookAmount));
		}
	}
	
	@Override
	public void state(String state) {
	
	}
	
	@Override
	public void onComplete(int type, String response) {
		switch (type) {
			//search nearby busstaions
			case GoogleMapHelper.REQUEST_NEARBY_BUS_STATIONS:
				// Responses that arrive after a station is picked are ignored. On an ok status the
				// old markers are cleared through helper.clearRoutes and one marker is drawn per
				// station.
				if (selectedStation == null) {
					NearbySearchResponse nearbySearchResponse = gson.fromJson(response, NearbySearchResponse.class);
					if (nearbySearchResponse.getStatus().equalsIgnoreCase("ok")) {
						busStations = nearbySearchResponse.getResults();
						helper.clearRoutes();
						for (int i = 0; i < busStations.size(); i++) {
							BitmapDescriptor markerUrl = helper.getMarkerIcon(MarkerTypes.START_POINT_MARKER);
							Marker busStationMarker = helper.setupMarker(new LatLng(busStations.get(i).getGeometry().location.lat, busStations.get(i).getGeometry().location.lng), false, markerUrl, busStations.get(i).getName());
							busStationMarker.setSnippet("bus station");
						}
						// The marker click listener is only installed once the first station
						// results have arrived.
						helper.getMap().setOnMarkerClickListener(this);
					}
				}
				break;
			default:
				break;
		}
	}
	
	@Override
	public boolean onMarkerClick(Marker marker) {
		if (selectedStation == null) {
			// Any marker clicked in this mode becomes the station; returning true suppresses the
			// map's default click behaviour.
			selectedStation = marker.getPosition();
			helper.setupMarker(selectedStation, true, helper.getMarkerIcon(MarkerTypes.END_POINT_MARKER), "");
			// Starts as an empty list because notify compares each response against activeRoutes.
			activeRoutes = new ArrayList<>();
			loaderAsyncTask = new RoutesLoaderAsyncTask();
			loaderAsyncTask.execute();
			return true;
		} else {
			//here we should check if a route is pressed
			if (markers.containsValue(marker)) {
				String id = null;
				Iterator<String> iter = markers.keySet().iterator();
				while (iter.hasNext()) {
					String key = iter.next();
					if (markers.get(key).equals(marker)) {
						id = key;
						break;
					}
				}
				ApiRoutes route = null;
				for (int i = 0; i < activeRoutes.size(); i++) {
					if (activeRoutes.get(i).getId().equals(id)) {
						route = activeRoutes.get(i);
						break;
					}
				}
				if (route != null) {
					displayRouteInfo(route);
				}
			}
			displayRoutes();
			return false;
		}
	}
	
	@Override
	public void onInfoClicked(ApiRoutes route) {
		displayRouteInfo(route);
	}
	
	private class NewRoutesDataSetObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			super.onChanged();
			displayRoutes();
		}
	}
	
	private enum RouteState {
		NEW, DRIVING, APPROACHING
	}
	
	private class RoutesLoaderAsyncTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// publishProgress runs onProgressUpdate on the UI thread, so the first request goes
			// out at once and then one every five seconds until the task is cancelled or
			// interrupted.
			while (!isCancelled()) {
				publishProgress();
				try {
					TimeUnit.MILLISECONDS.sleep(REFRESH_DELAY_MILLISECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			// Asks for routes around the selected station; the answer comes back to notify as
			// REQUEST_GET_ROUTES.
			dataManager.loadAvailableRoutes(selectedStation, null, 200, "", false);
		}
	}
	
	/**
	 * Holds the single route waiting for its driver's data; a second lookup before the reply
	 * replaces it.
	 */
	private ApiRoutes routeToNotify;
	
	/**
	 * Announces at once if the driver is cached; otherwise it requests the driver and leaves the
	 * route for the customer-info branch of notify.
	 */
	private void notifyDriverApproaching(ApiRoutes route) {
		for (int i = 0; i < drivers.size(); i++) {
			if (drivers.get(i).get_id().equals(route.getCustomer_id())) {
				createApproachingNotification(route, drivers.get(i));
				return;
			}
		}
		dataManager.getCustomerInfo(route.getCustomer_id());
		routeToNotify = route;
		notifyAfterInfoLoad = true;
	}
	
	private void createApproachingNotification(ApiRoutes route, Customer driver) {
		WakeLocker.acquire(getActivity());
		WakeLocker.release();
		
		// Marking the route before showing the card prevents repeat announcements on later
		// refreshes.
		arrivingNotified.put(route.getId(), true);
		((MainActivity) getActivity()).playNotificationSound();
		driverApproachingCard.setVisibility(View.VISIBLE);
		driverApproachingName.setText(String.format(getString(R.string.new_route_driver_name), driver.getFirst_name()));
		driverApproachingRouteStart.setText(String.format(getString(R.string.new_route_from), route.getPickup()));
		driverApproachingRouteEnd.setText(String.format(getString(R.string.new_route_to), route.getDestination()));
		Car car = driver.getCar();
		driverApproachingCarInfo.setText(String.format(getString(R.string.route_car_info), car.getColor(), car.getModel(), car.getNumber(), car.getPrice()));
		driverApproachingPlacesReserved.setText(String.format(getString(R.string.volunteer_passengers_to_seat),
				reservedPlaces.get(route.getId()) == null ? 0 : reservedPlaces.get(route.getId())));
	}
	
	/**
	 * Plays a sound and refreshes the adapter, which through NewRoutesDataSetObserver also redraws
	 * the map before notify has replaced activeRoutes.
	 */
	private void generateNotification(ApiRoutes route) {
		((MainActivity) getActivity()).playNotificationSound();
		newRoutesAdapter.notifyDataSetChanged();
	}
}
