/*
 * Started service that, once bound and started, loops on a worker thread: it posts the last known
 * location and asks for the current route's passengers, then sleeps REFRESH_TIME seconds. It
 * observes BibiManager. Each passenger list response triggers a request for the first order id not
 * yet seen, and each order response is added to routeOrders, reported to MainActivity, and may
 * start a countdown thread that confirms the order when it runs out. onBind creates the Handler
 * that both the passenger request and the confirmation are posted to, so the service must be bound
 * before startPostingLocation. routeSubscriptions, routeOrders and autoconfirmOrders are shared
 * across these threads and with bound clients.
 */
package ua.com.alrato.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ua.com.alrato.activity.MainActivity;
import ua.com.alrato.datamanagement.BibiManager;
import ua.com.alrato.interfaces.Observable;
import ua.com.alrato.interfaces.Observer;
import ua.com.alrato.interfaces.OnTimerTickListener;
import ua.com.alrato.maps.GoogleMapHelper;
import ua.com.alrato.models.GetPassengerResponse;
import ua.com.alrato.models.Order;
import ua.com.alrato.models.OrderStatus;
import ua.com.alrato.models.Position;
import ua.com.alrato.utils.BiBiPreferencesHelper;

public class LocationUpdateService extends Service implements Observable, Observer {

    public static final String EXTRA_MESSAGE = "message";
    public static final String STATUS_LOCATION_POSTED = "Location posted successfully";
    public static final String STATUS_LOCATION_UNAVAILABLE = "Could not get location data.";
    public static final int ACTION_LOCATION_UPDATE_SERVICE = 136;
    /**
     * Seconds the worker sleeps between passes, so each pass takes about 7 seconds plus the time
     * its calls take.
     */
    public static final int REFRESH_TIME = 7;// 7 sec
    private static final String LOG_TAG = LocationUpdateService.class.getSimpleName();
    private final List<Observer> observers = new ArrayList<Observer>();
    private final List<Order> routeOrders = new ArrayList<Order>();
    private final Gson gson = new Gson();
    /**
     * A concurrent map, because countdown threads remove entries while other threads read and add
     * them.
     */
    private final Map<String, OrderAutoConfirmRunnable> autoconfirmOrders = new ConcurrentHashMap<String, OrderAutoConfirmRunnable>();
    private Logger mLogger = LoggerFactory.getLogger(LocationUpdateService.class);
    private GoogleMapHelper googleMapHelper;
    private BibiManager dataManager;
    private boolean serviceActive = false;
    /**
     * Ids of orders already requested; an id in here is never requested again.
     */
    private List<String> routeSubscriptions = new ArrayList<String>();
    private Thread workerThread;
    private OnOrdersChangeListener onOrdersChangeListener;
    /**
     * Created in onBind on the main thread. The worker and countdown threads post to it, so
     * network calls made through dataManager run on that thread.
     */
    private Handler handler;

    private LatLng getCurrentLocation() {
        return googleMapHelper.getLastKnownLocation();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        googleMapHelper = GoogleMapHelper.getInstance(this, null, true);
        // This increment is matched by the decrement in onDestroy.
        GoogleMapHelper.incrementReferenceCount();
        googleMapHelper.buildGoogleApiClient();

        dataManager = BibiManager.getInstance(this);
        dataManager.registerObserver(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The worker is stopped before the API client is disconnected and the observer is removed.
        stopPostingLocation();
        GoogleMapHelper.decrementReferenceCount();
        GoogleMapHelper.disconnectApiClient();
        dataManager.unregisterObserver(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. The intent and
        // start id are not used.
        return Service.START_STICKY;
    }

    public void startPostingLocation() {
        mLogger.warn("TrackingDebug LocationUpdateService startPostingLocation()");
        Log.d("TrackingDebug", "LocationUpdateService startPostingLocation()");
        Log.d(LOG_TAG, "startPostingLocation");
        // The flag is set before the thread starts, so the loop's first check passes.
        serviceActive = true;
        workerThread = new Thread(new PostLocationRunnable());
        workerThread.start();
        dataManager.setHasActiveRoute(true);
    }

    public void stopPostingLocation() {
        mLogger.warn("TrackingDebug LocationUpdateService stopPostingLocation()");
        Log.d("TrackingDebug", "LocationUpdateService stopPostingLocation()");
        serviceActive = false;
        if (workerThread != null) {
            // The interrupt wakes the worker from its sleep, and the catch breaks the loop.
            // Without it the loop would only end after the current sleep finished.
            workerThread.interrupt();
        }
        dataManager.setHasActiveRoute(false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A Handler created here binds to the looper of the thread that calls onBind, which for a
        // Service is the main thread.
        handler = new Handler();
        return new LocationUpdateBinder();
    }

    @Override
    public void registerObserver(Observer observer) {
        // An observer that is already registered is not added a second time.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    @Override
    public void unregisterObserver(Observer observer) {
        if (observers.contains(observer)) {
            observers.remove(observer);
        }
    }

    @Override
    public void notifyObservers(int status, Map<String, Object> params) {
    }

    @Override
    public void notify(int status, Map<String, Object> params) {
        notifyObservers(status, params);
        switch (status) {
            // route passengers response
            case BibiManager.REQUEST_GET_PASSENGERS:
                // Only responses whose status is "success" are handled. Failed polls are simply
                // retried on the next pass.
                if (params.get("responseStatus").equals("success")) {
                    String response = (String) params.get("responseMessage");
                    try {
                        GetPassengerResponse orders = gson.fromJson(response, GetPassengerResponse.class);
                        // Only the first unseen id is requested and counted as seen in this pass;
                        // the next polls bring the others, one each.
                        for (String orderId : orders.getResult().getOrders()) {
                            if (!routeSubscriptions.contains(orderId)) {
                                mLogger.debug("Subscriptions changed");
                                routeSubscriptions.add(orderId);
                                // The order comes back later through notify as REQUEST_GET_ORDER.
                                // The id is already marked as seen, so the next poll will not
                                // request it again.
                                loadNewOrder(orderId);
                                break;
                            }
                        }
                    } catch (JsonSyntaxException jsonException) {
                        jsonException.printStackTrace();
                        // Malformed JSON is logged to Flurry together with the raw response, and
                        // routeSubscriptions stays unchanged.
                        FlurryAgent.logEvent(LOG_TAG + " notify JsonSyntaxException for" + response);
                    }
                }
                break;

            // order response
            case BibiManager.REQUEST_GET_ORDER:
                if (params.get("responseStatus").equals("success")) {
                    String response = (String) params.get("responseMessage");
                    mLogger.debug("Get Order response: " + response);
                    Order order = gson.fromJson(response, Order.class);
                    // The order is marked new and appended before the activity is told, so the
                    // list passed to the listener already contains it.
                    order.setNew(true);
                    routeOrders.add(order);
                    notifyActivity();
                    // The countdown is keyed by the id inside the order's result, not by the id
                    // that was requested.
                    startAutoconfirmTimer(order.getResult().getId());
                }
                break;
            default:
                break;
        }
    }

    private void loadNewOrder(String orderId) {
        dataManager.getOrder(orderId);
    }

    private void postCurrentLocation() {
        LatLng currentLocation = getCurrentLocation();
        mLogger.warn("TrackingDebug LocationUpdateService postCurrentUpdate()");
        if (currentLocation != null) {

            mLogger.warn("TrackingDebug LocationUpdateService postCurrentLocation() " + currentLocation.latitude + ";" + currentLocation.longitude);
            Log.d("TrackingDebug", "LocationUpdateService postCurrentLocation() " + currentLocation.latitude + ";" + currentLocation.longitude);

            Position position = new Position();
            mLogger.debug("Posting current location lat: " + currentLocation.latitude + ", lng: " + currentLocation.longitude);
            // The customer id goes both into the Position body and into the request path.
            position.setCustomerId(dataManager.getCustomer().get_id());
            position.setLatitude(currentLocation.latitude);
            position.setLongitude(currentLocation.longitude);
            dataManager.putPosition(position, dataManager.getCustomer().get_id());

            Map<String, Object> params = new HashMap<String, Object>();
            params.put(EXTRA_MESSAGE, STATUS_LOCATION_POSTED);
            // Observers get a status message either way, so a null location is also reported.
            notifyObservers(ACTION_LOCATION_UPDATE_SERVICE, params);
        } else {
            mLogger.warn("TrackingDebug LocationUpdateService postCurrentUpdate() location null");
            Log.d("TrackingDebug", "LocationUpdateService postCurrentLocation() location null");
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(EXTRA_MESSAGE, STATUS_LOCATION_UNAVAILABLE);
            notifyObservers(ACTION_LOCATION_UPDATE_SERVICE, params);
        }
    }

    private void notifyActivity() {
        // If MainActivity is started but has no listener set, nothing is delivered now. The order
        // still stays in routeOrders.
        if (MainActivity.isStarted()) {
            // Notify active MainActivity via listener
            if (onOrdersChangeListener != null) {
                onOrdersChangeListener.onOrdersChanged(routeOrders);
            }

        } else {
            // Reopen MainActivity with notifySubscribers extra attribute
            Intent activityIntent = new Intent(this, MainActivity.class);
            // NEW_TASK is required when an activity is started from a Service context.
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activityIntent.putExtra("notifySubscribers", true);
            startActivity(activityIntent);
        }
    }

    private void startAutoconfirmTimer(String orderId) {
        // The countdown only starts when auto-confirm is enabled. The timeout is a count of
        // one-second ticks.
        if (BiBiPreferencesHelper.getAutoConfirm()) {
            int timeout = BiBiPreferencesHelper.getAutoConfirmTimeout();
            OrderAutoConfirmRunnable currentConfirmRunnable = new OrderAutoConfirmRunnable(timeout, orderId);
            autoconfirmOrders.put(orderId, currentConfirmRunnable);
            new Thread(currentConfirmRunnable).start();
        }
    }

    public List<String> getPassengerSubscriptions() {
        return routeSubscriptions;
    }

    public List<Order> getPassengerOrders() {
        return routeOrders;
    }

    /**
     * Returns the running countdown for the order. Otherwise it starts a new one even when
     * auto-confirm is turned off. For example, an id that is not in the map gets a fresh countdown
     * with the saved timeout.
     */
    public OrderAutoConfirmRunnable getOrderRunnable(String orderId) {
        OrderAutoConfirmRunnable oldRunnable = autoconfirmOrders.get(orderId);
        if (oldRunnable != null) {
            return oldRunnable;
        } else {
            int timeout = BiBiPreferencesHelper.getAutoConfirmTimeout();
            OrderAutoConfirmRunnable currentConfirmRunnable = new OrderAutoConfirmRunnable(timeout, orderId);
            autoconfirmOrders.put(orderId, currentConfirmRunnable);
            new Thread(currentConfirmRunnable).start();
            return currentConfirmRunnable;
        }
    }

    private void getPassengerUpdates() {
        // The route id is read on the worker thread, but the request itself is posted to run on
        // the handler's thread.
        final String routeId = BibiManager.getInstance(this).getCurrentRouteId();

        handler.post(new Runnable() {
            @Override
            public void run() {
                dataManager.getRoutePassengers(routeId);
            }
        });
    }

    public void setOnOrdersChangeListener(OnOrdersChangeListener callback) {
        this.onOrdersChangeListener = callback;
    }

    public interface OnOrdersChangeListener {
        void onOrdersChanged(List<Order> orders);
    }

    private class PostLocationRunnable implements Runnable {
        @Override
        public void run() {
            while (serviceActive) {
                postCurrentLocation();
                // The passenger request is queued on the handler, so it may run after the worker
                // has already gone to sleep.
                getPassengerUpdates();
                try {
                    TimeUnit.SECONDS.sleep(REFRESH_TIME);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

    public class LocationUpdateBinder extends Binder {
        /**
         * Bound clients get the service object itself and call its methods directly.
         */
        public LocationUpdateService getService() {
            return LocationUpdateService.this;
        }
    }

    public class OrderAutoConfirmRunnable implements Runnable {

        /**
         * Counted down on the countdown thread and read by getTimeLeft from other threads.
         */
        private int timeLeft;
        private String orderId;
        private OnTimerTickListener onTimerTickListener;
        /**
         * volatile, so the flag set by interrupt() from another thread is seen by the loop and by
         * the posted check.
         */
        private volatile boolean interrupted = false;

        public OrderAutoConfirmRunnable(int timeLeft, String orderId) {
            super();
            this.timeLeft = timeLeft;
            this.orderId = orderId;
        }

        @Override
        public void run() {
            // Example: timeLeft 3 gives ticks of 2, 1, 0 and -1 with four one-second sleeps. The
            // loop then exits at -1.
            while (timeLeft >= 0 && !interrupted) {
                timeLeft--;
                if (onTimerTickListener != null) {
                    onTimerTickListener.onTimerTick(timeLeft);
                }
                try {
                    TimeUnit.SECONDS.sleep(1);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    // A thread interrupt returns here without confirming the order and without
                    // removing it from autoconfirmOrders.
                    return;
                }
            }
            // The confirmation runs on the handler thread. interrupted is checked again there,
            // because interrupt() may be called between the end of the loop and the moment the
            // post runs.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!interrupted) {
                        OrderStatus orderState = new OrderStatus(orderId, OrderStatus.State.CONFIRMED.getValue());
                        dataManager.setOrderState(orderState);
                    }
                }
            });
            // The entry is removed once the confirmation is queued, possibly before it has run.
            autoconfirmOrders.remove(orderId);
        }

        public void setOnTimerTickListener(OnTimerTickListener onTimerTickListener) {
            this.onTimerTickListener = onTimerTickListener;
        }

        public int getTimeLeft() {
            return timeLeft;
        }

        /**
         * Sets the flag only. The loop sees it at its next check, up to a second later, and the
         * posted confirmation is then skipped.
         */
        public void interrupt() {
            interrupted = true;
        }
    }
}
