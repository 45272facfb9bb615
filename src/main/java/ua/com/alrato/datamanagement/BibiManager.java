/*
 * Acts as the hub between the UI, a local ORMLite database and the server client: public methods
 * post requests onto a Handler, each tagged with a request code, and BibiRequest later calls
 * bibiResponse or bibiResponseFailure with that same code as who. Replies reach weakly held
 * observers as a map keyed by the RESPONSE_ and EXTRA_ constants. Some replies start follow-up
 * requests, such as reloading the customer after an update or a favorite change. The signed-in
 * customer is kept in memory and, after each customer load, mirrored to the database on a separate
 * thread. An HTTP 401 on any non-token request starts a fresh login from stored preferences.
 */
package ua.com.alrato.datamanagement;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ua.com.bebeep.R;
import ua.com.alrato.app.BibiApplication;
import ua.com.alrato.db.DBHelper;
import ua.com.alrato.db.dao.CustomerDao;
import ua.com.alrato.db.dao.LocationDao;
import ua.com.alrato.db.dao.RouteDao;
import ua.com.alrato.interfaces.Observable;
import ua.com.alrato.interfaces.Observer;
import ua.com.alrato.interfaces.OnActiveRouteStateChangeListener;
import ua.com.alrato.models.ActiveRoute;
import ua.com.alrato.models.Car;
import ua.com.alrato.models.Customer;
import ua.com.alrato.models.ForgotPasswordRequest;
import ua.com.alrato.models.GetTokenResponse;
import ua.com.alrato.models.Location;
import ua.com.alrato.models.OrderStatus;
import ua.com.alrato.models.Position;
import ua.com.alrato.models.PostOrder;
import ua.com.alrato.models.PostShedule;
import ua.com.alrato.models.PushRegistrationRequest;
import ua.com.alrato.models.Result;
import ua.com.alrato.models.Route;
import ua.com.alrato.models.RouteState;
import ua.com.alrato.models.SendPinPhoneNumberRequest;
import ua.com.alrato.models.SubscribeSchedules;
import ua.com.alrato.utils.BiBiPreferencesHelper;

/**
 * Process-wide singleton obtained through getInstance. It is the default receiver of server
 * replies, and it is also the Observable that forwards those replies to screens.
 */
public final class BibiManager implements BibiRequest.RequestCallback, Observable {

    /**
     * Created lazily by the first getInstance call and never cleared, so the database helper, DAOs
     * and handler are built only once.
     */
    private static BibiManager instance;
    /**
     * Replaced on every getInstance call, so the callback passed in the most recent call decides
     * who receives replies to requests posted afterwards.
     */
    private BibiRequest requestManager;
    /**
     * In-memory signed-in customer. Its id is read when each posted task runs, so methods such as
     * saveCustomerCar and addLocation need it set by then.
     */
    private Customer customer;
    private DBHelper dbHelper;
    private CustomerDao customerDao;
    private LocationDao locationDao;
    private RouteDao routeDao;
    /**
     * Built with the no-argument constructor on the thread of the first getInstance call, so every
     * posted request runs on that thread's looper.
     */
    private Handler handler;
    private SchedulesManager schedulesManager;
    private String currentRouteId;
    private ActiveRoute activeRoute;
    /**
     * Last context passed to getInstance; used for the no-connection toast and its string
     * resource.
     */
    private Context context;

    private boolean hasActiveRoute;
    private OnActiveRouteStateChangeListener onActiveRouteStateChangeListener;

    public static final Gson GSON = new Gson();
    /**
     * Weak references keep a registered screen from being held in memory by this manager. The
     * copy-on-write list lets notifyObservers remove cleared entries while iterating.
     */
    private final List<WeakReference<Observer>> observers = new CopyOnWriteArrayList<>();
    /**
     * Used by most request methods to serialize bodies without any field filtering.
     */
    private final com.google.gson.Gson gson = new com.google.gson.Gson();
    /**
     * Reset to true after every successful reply and recomputed on each failure from the device
     * network state.
     */
    private boolean mIsInternetConnection = true;
    /**
     * Ensures the no-connection toast is shown once per outage: set after showing, cleared by the
     * next successful reply.
     */
    private boolean mWasToastNoConnection = false;

    /**
     * Request codes travel with each request and come back as who. GETs use 1 to 10, POSTs 101 to
     * 108, PUTs 201 to 208, the DELETE 301 and the token request 401.
     */
    public static final int REQUEST_GET_CUSTOMER = 1;
    public static final int REQUEST_GET_PASSENGERS = 2;
    public static final int REQUEST_GET_ROUTES = 3;
    public static final int REQUEST_GET_ROUTE = 4;
    public static final int REQUEST_GET_CUSTOMER_POSITION = 5;
    public static final int REQUEST_GET_ORDER = 6;
    public static final int REQUEST_GET_ORDER_STATE = 7;
    public static final int REQUEST_GET_ANY_CUSTOMER = 8;
    public static final int REQUEST_GET_ORDERS = 9;
    public static final int REQUEST_GET_CUSTOMER_INFO = 10;
    public static final int REQUEST_POST_FAVORITE_LOCATION = 101;
    public static final int REQUEST_POST_FAVORITE_ROUTE = 102;
    public static final int REQUEST_POST_ROUTE = 103;
    public static final int REQUEST_POST_ORDER = 104;
    public static final int REQUEST_POST_SCHEDULE = 105;
    public static final int REQUEST_POST_SUBSCRIBE_SCHEDULES = 106;
    public static final int REQUEST_POST_SEND_PIN_CODE = 107;
    public static final int REQUEST_POST_FORGOT_PASSWORD = 108;
    public static final int REQUEST_PUT_CUSTOMER = 201;
    public static final int REQUEST_PUT_CUSTOMER_STATE = 202;
    public static final int REQUEST_PUT_CUSTOMER_CAR = 203;
    public static final int REQUEST_PUT_POSITION = 204;
    public static final int REQUEST_PUT_ORDER_STATE = 205;
    public static final int REQUEST_PUT_ROUTE_STATE = 206;
    public static final int REQUEST_PUT_GET_TO_CAR = 207;
    public static final int REQUEST_PUT_GCM_REGISTRATION = 208;
    public static final int REQUEST_GET_TOKEN = 401;

    public static final int REQUEST_DELETE_FAVORITE_ROUTE = 301;

    private static Logger sLogger = LoggerFactory.getLogger(BibiManager.class);

    /**
     * Keys and values of the parameter map handed to Observer.notify.
     */
    public static final String EXTRA_REQUEST_VALUE = "requestValue";
    public static final String RESPONSE_STATUS = "responseStatus";

    public static final String RESPONSE_STATUS_SUCCESS = "success";
    public static final String RESPONSE_STATUS_FAILURE = "failure";

    public static final String RESPONSE_CODE = "responseCode";
    public static final String RESPONSE_MESSAGE = "responseMessage";
    public static final String RESULT = "result";

    private BibiManager() {

    }

    public static BibiManager getInstance(Context context) {
        sLogger.info("get instance");
        return getInstance(context, null);
    }

    /**
     * The first call creates the instance and opens the database. If the DAO lookup throws, the
     * stack trace is printed and the DAO fields stay null. A null callback makes this manager the
     * receiver of replies.
     */
    public static BibiManager getInstance(Context context, BibiRequest.RequestCallback callback) {
        if (instance == null) {
            instance = new BibiManager();
            instance.dbHelper = OpenHelperManager.getHelper(context, DBHelper.class);
            instance.handler = new Handler();
            instance.schedulesManager = new SchedulesManager();
            try {
                instance.customerDao = instance.dbHelper.getCustomerDao();
                instance.locationDao = instance.customerDao.getLocationDao();
                instance.routeDao = instance.customerDao.getRouteDao();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        instance.context = context;
        instance.requestManager = new BibiRequest(callback == null ? instance : callback);
        return instance;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    /**
     * Stores the customer locally at once, before the server confirms. The PUT reply is handled
     * under REQUEST_PUT_CUSTOMER in bibiResponse, which for a driver chains into saveCustomerCar.
     */
    public void saveCustomer(final Customer customer) {
        this.customer = customer;
        handler.post(new Runnable() {

            @Override
            public void run() {
                // A plain GsonBuilder without the Expose filter, so every serializable field of
                // the customer is sent, unlike addLocation.
                Gson exposeGson = new GsonBuilder().create();
                requestManager.putCustomer(REQUEST_PUT_CUSTOMER, customer.get_id(), exposeGson.toJson(customer, Customer.class));

            }
        });
    }

    public void saveCustomerCar(final Car car) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                Gson exposeGson = new GsonBuilder().create();
                // Reads the customer field when the task runs rather than when it is posted, so
                // the car is stored under whichever customer is current at that moment.
                requestManager.putCustomerCar(REQUEST_PUT_CUSTOMER_CAR, customer.get_id(), exposeGson.toJson(car, Car.class));

            }
        });
    }

    /**
     * Also replaces the local customer immediately. The server's reply reloads the full customer
     * through loadCustomer.
     */
    public void saveCustomerState(final Customer customer) {
        this.customer = customer;
        handler.post(new Runnable() {

            @Override
            public void run() {
                Gson exposeGson = new GsonBuilder().create();
                requestManager.putCustomerState(REQUEST_PUT_CUSTOMER_STATE, customer.get_id(), exposeGson.toJson(customer, Customer.class));

            }
        });
    }

    /**
     * The pickup point must be non-null. A null destination is sent as latitude 0 and longitude 0.
     */
    public void loadAvailableRoutes(final LatLng pickup, final LatLng destination, final int radius, final String customer_id, final boolean luggage) {

        handler.post(new Runnable() {

            @Override
            public void run() {
                requestManager.getRoutes(REQUEST_GET_ROUTES,
                        customer_id,
                        pickup.latitude,
                        pickup.longitude,
                        radius,
                        luggage,
                        destination == null ? 0 : destination.latitude,
                        destination == null ? 0 : destination.longitude);

            }
        });
    }

    public void loadRoute(final String routeId) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                requestManager.getRoute(REQUEST_GET_ROUTE, routeId);
            }
        });
    }

    public void getCustomerPosition(final String customerId) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                requestManager.getCustomerPosition(REQUEST_GET_CUSTOMER_POSITION, customerId);
            }
        });
    }

    public void loadOrder(final String orderId) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                requestManager.getOrder(REQUEST_GET_ORDER, orderId);
            }
        });
    }

    /**
     * Serializes the order with a fresh unfiltered Gson. The reply goes to observers through the
     * default branch.
     */
    public void postOrder(final PostOrder postOrder) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                Gson gson = new GsonBuilder().create();
                requestManager.postOrder(REQUEST_POST_ORDER, gson.toJson(postOrder, PostOrder.class));
            }
        });
    }

    /**
     * Wraps the bare state string in a one-field JSON object, for example state x becomes
     * {"state":"x"}. A JSONException is printed, and then nothing is sent.
     */
    public void putOrderState(final String orderId, final String state) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    requestManager.putOrderState(REQUEST_PUT_ORDER_STATE, orderId, new JSONObject().put("state", state).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void loadOrderState(final String orderId) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                requestManager.getOrderState(REQUEST_GET_ORDER_STATE, orderId);
            }
        });
    }

    /**
     * Uses the same customer endpoint as loadCustomer, but under REQUEST_GET_ANY_CUSTOMER. The
     * result only reaches observers and never replaces the signed-in customer.
     */
    public void loadCustomerById(final String customer_id) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                requestManager.getCustomer(REQUEST_GET_ANY_CUSTOMER, customer_id);
            }
        });
    }

    public void loadOrders(final String customer_id) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                requestManager.getOrders(REQUEST_GET_ORDERS, customer_id);
            }
        });
    }

    /**
     * Returns at once. The sync of the current customer runs on a new thread, and any SQLException
     * there is printed instead of reaching the caller.
     */
    public void updateDatabase() throws SQLException {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    customerDao.syncCustomer(customer);

                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void addLocation(final Location location) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Only fields marked with Expose are sent, which keeps local-only fields of the
                // location out of the request body.
                Gson exposeGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                requestManager.postCustomerFavLocation(REQUEST_POST_FAVORITE_LOCATION, customer.get_id(), exposeGson.toJson(location, Location.class));
            }
        });
    }

    public void addFavoriteRoute(final Route route) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Gson exposeGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                requestManager.postCustomerFavRoutes(REQUEST_POST_FAVORITE_LOCATION, customer.get_id(), exposeGson.toJson(route, Route.class));
            }
        });
    }

    /**
     * The reply, under REQUEST_DELETE_FAVORITE_ROUTE, reloads the customer so the local favorites
     * match the server.
     */
    public void removeFavoriteRoute(final Route route) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                requestManager.deleteFavoriteRoute(REQUEST_DELETE_FAVORITE_ROUTE, route.get_id());
            }
        });
    }

    public void postRoute(final ActiveRoute activeRoute) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String jsonData = gson.toJson(activeRoute);
                requestManager.postRoutes(REQUEST_POST_ROUTE, jsonData);
            }
        });
    }

    /**
     * Each position update is logged to slf4j, logcat and Flurry before the PUT is made.
     */
    public void putPosition(final Position position, final String customerId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                sLogger.warn("TrackingDebug puPosition()");
                Log.d("TrackingDebug", "BibiManager putPosition()");
                FlurryAgent.logEvent("BibiManager putPosition()");
                String jsonData = gson.toJson(position);
                requestManager.putCustomerPosition(REQUEST_PUT_POSITION, customerId, jsonData);
            }
        });
    }

    /**
     * Reads the local database synchronously on the calling thread. No server request is made.
     */
    public Route getRoute(String routeId) {
        return routeDao.getById(routeId);
    }

    public void getRoutePassengers(final String routeId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                requestManager.getRoutePassengers(REQUEST_GET_PASSENGERS, routeId);
            }
        });
    }

    /**
     * Sends the same request with the same code as loadOrder.
     */
    public void getOrder(final String orderId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                requestManager.getOrder(REQUEST_GET_ORDER, orderId);
            }
        });
    }

    public void postMorningSchedule(final PostShedule shedule) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String jsonData = gson.toJson(shedule);
                requestManager.postSchedule(REQUEST_POST_SCHEDULE, jsonData);
            }
        });
    }

    /**
     * The reply under REQUEST_GET_CUSTOMER replaces the in-memory customer and syncs it to the
     * database. This is the refresh path used after customer, state and favorite changes.
     */
    public void loadCustomer(final String customerId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                requestManager.getCustomer(REQUEST_GET_CUSTOMER, customerId);
            }

        });
    }

    /**
     * Same endpoint as loadCustomer, but REQUEST_GET_CUSTOMER_INFO falls to the default branch, so
     * stored state is left untouched.
     */
    public void getCustomerInfo(final String customerId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                requestManager.getCustomer(REQUEST_GET_CUSTOMER_INFO, customerId);
            }

        });
    }

    public String getCurrentRouteId() {
        return currentRouteId;
    }

    public void setCurrentRouteId(String currentRouteId) {
        this.currentRouteId = currentRouteId;
    }

    public ActiveRoute getActiveRoute() {
        return activeRoute;
    }

    public void setActiveRoute(ActiveRoute activeRoute) {
        this.activeRoute = activeRoute;
    }

    /**
     * Unlike putOrderState, this sends the whole serialized OrderStatus and takes the order id
     * from it.
     */
    public void setOrderState(final OrderStatus orderStatus) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String json = gson.toJson(orderStatus);
                requestManager.putOrderState(REQUEST_PUT_ORDER_STATE, orderStatus.getOrderId(), json);
            }
        });
    }

    public void setRouteState(final RouteState routeState) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String json = gson.toJson(routeState);
                requestManager.putRouteState(REQUEST_PUT_ROUTE_STATE, routeState.getId(), json);
            }
        });
    }

    public void setGotToCar(final String routeId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Sends an empty body. The route id in the path carries the whole request.
                requestManager.putGetToCar(REQUEST_PUT_GET_TO_CAR, routeId, "");
            }
        });
    }

    /**
     * If no customer is set, reading its id throws a NullPointerException, which is caught and
     * printed, so no registration is sent.
     */
    public void setGcmRegistrationId(final String registrationId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                PushRegistrationRequest registrationRequest = new PushRegistrationRequest(registrationId);
                try {
                    requestManager.putPushRegistration(REQUEST_PUT_GCM_REGISTRATION, customer.get_id(), gson.toJson(registrationRequest));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void postSubscribeSchedule(final SubscribeSchedules subscr) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                requestManager.postSubscribeSchedule(REQUEST_POST_SUBSCRIBE_SCHEDULES, gson.toJson(subscr, SubscribeSchedules.class));
            }
        });
    }

    public void postGetPinCode(final SendPinPhoneNumberRequest sendPinRequest) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                requestManager.postSendPinCode(REQUEST_POST_SEND_PIN_CODE, gson.toJson(sendPinRequest));
            }
        });
    }

    public void postForgotPassword(final ForgotPasswordRequest forgotPasswordRequest) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                requestManager.postForgotPassowrd(REQUEST_POST_FORGOT_PASSWORD, gson.toJson(forgotPasswordRequest));
            }
        });
    }

    public SchedulesManager getSchedulesManager() {
        return schedulesManager;
    }

    @Override
    public void bibiResponse(int who, String responseMsg) {
        switch (who) {
            case REQUEST_GET_CUSTOMER:
                try {
                    // The customer sits in the result field of the wrapper. It is re-serialized
                    // with toString and parsed again as a Customer.
                    Result result = gson.fromJson(responseMsg, Result.class);
                    customer = gson.fromJson(result.getResult().toString(), Customer.class);

                    try {
                        updateDatabase();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
                // Observers get success and the raw reply even when parsing failed above, so they
                // cannot rely on the customer having changed.
                Map<String, Object> params_1 = new HashMap<>();
                params_1.put(RESPONSE_STATUS, RESPONSE_STATUS_SUCCESS);
                params_1.put(BibiManager.EXTRA_REQUEST_VALUE, REQUEST_GET_CUSTOMER);
                params_1.put(BibiManager.RESPONSE_MESSAGE, responseMsg);
                notifyObservers(REQUEST_GET_CUSTOMER, params_1);
                break;
            case REQUEST_PUT_CUSTOMER:

                // A driver's save continues with the car PUT, and observers hear about it only
                // through REQUEST_PUT_CUSTOMER_CAR. Others are notified here with a null parameter
                // map.
                if (customer.isDriver()) {
                    saveCustomerCar(customer.getCar());
                } else {
                    notifyObservers(who, null);
                }
                break;

            case REQUEST_PUT_CUSTOMER_CAR:
                Map<String, Object> params1 = new HashMap<>();
                params1.put(RESPONSE_STATUS, RESPONSE_STATUS_SUCCESS);
                notifyObservers(REQUEST_PUT_CUSTOMER_CAR, params1);
            case REQUEST_POST_FAVORITE_LOCATION:
            case REQUEST_POST_FAVORITE_ROUTE:
            case REQUEST_DELETE_FAVORITE_ROUTE:
                // Reloads the customer so the stored favorites reflect the change. The reload
                // reply goes through REQUEST_GET_CUSTOMER.
                loadCustomer(customer.get_id());
                break;


            case REQUEST_PUT_CUSTOMER_STATE:
                loadCustomer(customer.get_id());

                break;

            case REQUEST_GET_TOKEN:
                // The token is saved before observers are told, so observers reacting to the reply
                // already see the new token in preferences.
                BiBiPreferencesHelper.saveAccessToken(gson.fromJson(responseMsg, GetTokenResponse.class).getToken());
                doNotifyObservers(who, responseMsg);
                break;

            default:
                doNotifyObservers(who, responseMsg);
                break;
        }
        // Any successful reply marks the connection as up and re-arms the no-connection toast for
        // the next outage.
        mIsInternetConnection = true;
        mWasToastNoConnection = false;
    }


    @Override
    public void bibiResponseFailure(int who, int responseCode, String responseMsg) {
        Map<String, Object> params = new HashMap<>();
        params.put(RESPONSE_STATUS, RESPONSE_STATUS_FAILURE);
        params.put(RESPONSE_CODE, responseCode);
        params.put(RESPONSE_MESSAGE, responseMsg);
        notifyObservers(who, params);

        if(BibiApplication.isNetworkConnected()) {
            mIsInternetConnection = true;
        } else {
            mIsInternetConnection = false;
        }

        // With the network down, the first failure shows the toast. Later failures stay silent
        // until a successful reply clears mWasToastNoConnection.
        if(!mIsInternetConnection && !mWasToastNoConnection) {
            showToast(context.getString(R.string.internet_connection_dialog_message));
            mWasToastNoConnection = true;
        }

        // On HTTP 401 the app logs in again with the stored credentials. The token request reports
        // back to this manager, which stores the new token and passes the reply to observers. A
        // refused re-login is not repeated.
        if (responseCode == 401 && who != REQUEST_GET_TOKEN) {
            getTokenByRegistrationType();
        }

        // Logged for every failure, whether or not a re-login was started.
        sLogger.error("response error - " + responseMsg);
    }

    /**
     * Picks the login form from the stored registration type. Any type other than social or
     * mobile_number starts no request.
     */
    private void getTokenByRegistrationType() {
        String registrationType = BiBiPreferencesHelper.getRegistrationType();
        switch (registrationType) {
            case "social":
                final String email = BiBiPreferencesHelper.getEmail();
                final String socialAccessToken = BiBiPreferencesHelper.getSocialNetworkAccessToken();
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // A separate BibiRequest bound to this manager makes sure the token reply
                        // comes to bibiResponse, even when requestManager was created with an
                        // outside callback.
                        new BibiRequest(BibiManager.this).getValidationSocial(REQUEST_GET_TOKEN, socialAccessToken, email);
                    }
                }).start();

                break;

            case "mobile_number":
                final String mobile = BiBiPreferencesHelper.getMobileNumber();
                final String password = BiBiPreferencesHelper.getPassword();
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // Runs on its own thread, not the handler, so the re-login does not wait
                        // behind requests already queued there.
                        new BibiRequest(BibiManager.this).getValidationPassword(REQUEST_GET_TOKEN, mobile, password);
                    }
                }).start();

                break;
        }
    }

    /**
     * Builds the success map used by the default and token branches. A non-null reply is placed
     * under both RESPONSE_MESSAGE and RESULT, so observers reading either key get the same string.
     */
    private void doNotifyObservers(int who, String responseMsg) {

        Map<String, Object> params = new HashMap<>();
        params.put(RESPONSE_STATUS, RESPONSE_STATUS_SUCCESS);
        params.put(BibiManager.EXTRA_REQUEST_VALUE, who);
        if (responseMsg != null) {
            params.put(RESPONSE_MESSAGE, responseMsg);
            params.put(RESULT, responseMsg);
        }
        notifyObservers(who, params);
    }

    /**
     * Add UI observer(Activity or Fragment) in list.
     */
    @Override
    public void registerObserver(Observer observer) {
        // The same observer may be added twice. It would then be notified twice, and one
        // unregister call removes only one entry.
        observers.add(new WeakReference<>(observer));
    }

    /**
     * Delete observer from list.
     */
    @Override
    public void unregisterObserver(Observer observer) {
        // Matches by identity and stops at the first hit. Cleared references are left for
        // notifyObservers to drop.
        for (WeakReference ref : observers) {
            if (ref.get() == observer) {
                observers.remove(ref);
                break;
            }
        }
    }

    /**
     * Notify all observers(Activity or Fragment) and drop the ones that were garbage collected.
     */
    @Override
    public void notifyObservers(int status, Map<String, Object> parametrs) {
        // Iterates over a snapshot of the list, so an observer that registers or unregisters
        // during notify does not affect this round.
        for (WeakReference<Observer> reference : observers) {
            if (reference.get() != null) {
                (reference.get()).notify(status, parametrs);
            } else {
                observers.remove(reference);
            }
        }
    }

    private void showToast(String massage) {
        Toast toast = Toast.makeText(context, massage, Toast.LENGTH_LONG);
        toast.show();
    }

    public void setOnActiveRouteStateChangeListener(OnActiveRouteStateChangeListener onActiveRouteStateChangeListener) {
        this.onActiveRouteStateChangeListener = onActiveRouteStateChangeListener;
    }

    public boolean isHasActiveRoute() {
        return hasActiveRoute;
    }

    /**
     * The listener is called on every set, even when the value has not changed.
     */
    public void setHasActiveRoute(boolean hasActiveRoute) {
        this.hasActiveRoute = hasActiveRoute;
        if (onActiveRouteStateChangeListener != null) {
            onActiveRouteStateChangeListener.onStateChanged(hasActiveRoute);
        }
    }
}
