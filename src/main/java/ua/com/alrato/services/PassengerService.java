/*
 * Polls the server for a passenger's order status and the driver's route position, relays each
 * reply inside the app as a local broadcast, and posts a status notification when the order state
 * changes. onStartCommand starts two self-rescheduling runnables on the service's handler, and
 * each one fires a BibiRequest. BibiRequestCallback turns each reply into an Intent on
 * INTENT_FILTER. The runId field ties both loops to the latest start. Nulling handler and
 * bibiRequest in onDestroy lets pending runnables fall through without rescheduling.
 */
package ua.com.alrato.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ua.com.bebeep.R;
import ua.com.alrato.activity.MainActivity;
import ua.com.alrato.datamanagement.BibiRequest;
import ua.com.alrato.models.ApiRoutes;
import ua.com.alrato.models.OrderState;
import ua.com.alrato.models.OrderStatus;
import ua.com.alrato.models.Result;

public class PassengerService extends Service {

    /**
     * Action of every Intent the callback broadcasts; receivers filter on it and read the "who"
     * extra (ROUTE_STATE or ORDER_STATE) to tell the two replies apart.
     */
    public static final String INTENT_FILTER = "ua.com.alrato.services.PassengerService";
    /**
     * Request codes passed as who to BibiRequest and handed back to the callback, which switches
     * on them.
     */
    public static final int ROUTE_STATE = 1;
    public static final int ORDER_STATE = 2;
    /**
     * Poll interval in milliseconds: 8 * 1000 = 8000, so each loop asks the server about every 8
     * seconds.
     */
    public static final int REFRESH_TIME = 8 * 1000;
    /**
     * Extra keys that onStartCommand reads from the start Intent.
     */
    public static final String ROUTE_ID = "route_id";
    public static final String ORDER_ID = "order_id";
    public static final String CUSTOMER_ID = "customer_id";

    private Logger mLogger = LoggerFactory.getLogger(PassengerService.class);

    private BibiRequest bibiRequest;
    private Handler handler = new Handler();
    /**
     * startId of the latest onStartCommand; runnables carrying an older id stop instead of
     * rescheduling, so a new start replaces both loops rather than adding more.
     */
    private int runId;


    /**
     * Last order state seen from the server; it starts empty, so the first non-empty state
     * received triggers a notification. Only the ORDER_STATE branch reads and writes it.
     */
    private String state = "";
    /**
     * Order to poll; replaced on each start, and null when the start Intent has no ORDER_ID extra,
     * which stops the state loop.
     */
    private String orderId = "";

    @Override
    public IBinder onBind(Intent intent) {
        // Started service only; returning null means clients cannot bind.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Posted runnables run later from the handler's queue, after this method has set orderId
        // and runId, so their first check already sees the new values.
        handler.post(new StateRunnable(startId));
        // A missing ROUTE_ID extra gives null, and that loop then does nothing on its first run.
        handler.post(new DriverPositionRunnable(startId, intent.getStringExtra(ROUTE_ID)));
        orderId = intent.getStringExtra(ORDER_ID);
        runId = startId;
        // If the process is killed, the system does not restart the service on its own, so polling
        // resumes only with a new start command.
        return START_NOT_STICKY;
    }


    /**
     * NEW, CONFIRMED and CANCELLED each get their own text, matched case-insensitively; any other
     * state still posts a notification with the title and no text.
     */
    private void sendNotify(String state)
    {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setSmallIcon(R.drawable.ic_white_taxi);
        if (state.equalsIgnoreCase(OrderStatus.State.NEW.getValue()))
            mBuilder.setContentText(getString(R.string.wait_for_order_confirm));
        else if (state.equalsIgnoreCase(OrderStatus.State.CONFIRMED.getValue()))
            mBuilder.setContentText(getString(R.string.request_confirmed));
        else if (state.equalsIgnoreCase(OrderStatus.State.CANCELLED.getValue()))
            mBuilder.setContentText(getString(R.string.request_declined));

        if (mBuilder != null)
        {
            // Tapping the notification opens MainActivity, with its declared parent activities
            // rebuilt beneath it by TaskStackBuilder.
            Intent callIntent = new Intent(this, MainActivity.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(callIntent);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes it on
            // each call.
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // cancelAll before notify(1, ...) leaves at most one notification of this app showing;
            // NotificationUtils.sendNotification also uses id 1, so the two replace each other.
            notificationManager.cancelAll();
            notificationManager.notify(1, mBuilder.build());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every request made by this service reports back through this one callback, keyed by the
        // who code.
        bibiRequest =  new BibiRequest(new BibiRequestCallback());
    }

    @Override
    public void onDestroy() {
        // Clears the status notification when polling ends.
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        // Queued runnables still run once after this; they find both fields null, send nothing and
        // do not repost, so each loop ends.
        handler = null;
        bibiRequest = null;
        super.onDestroy();
    }

    /**
     * One tick of the driver position loop: it requests the route, then queues a fresh copy
     * REFRESH_TIME later. It stops when a newer start has changed runId or when no route id was
     * given.
     */
    private class DriverPositionRunnable implements Runnable {
        int startID;
        String routeID;

        public DriverPositionRunnable(int id, String routeID) {
            this.startID = id;
            this.routeID = routeID;
        }

        @Override
        public void run() {
            if (startID == runId && routeID != null) {
                if (bibiRequest != null) {
                    bibiRequest.getRoute(ROUTE_STATE, routeID);
                }
                if (handler != null) {
                    handler.postDelayed(new DriverPositionRunnable(startID, routeID), REFRESH_TIME);
                }
            }
        }
    }

    /**
     * One tick of the order state loop, rescheduled every REFRESH_TIME while its start is current;
     * orderId is read from the field at each tick rather than captured.
     */
    private class StateRunnable implements Runnable {
        int startID;

        public StateRunnable(int id) {
            this.startID = id;
        }

        @Override
        public void run() {
            if (startID == runId) {
                if (orderId != null && bibiRequest != null) {
                    bibiRequest.getOrderState(ORDER_STATE, orderId);
                }
                if (orderId != null && handler != null) {
                    handler.postDelayed(new StateRunnable(startID), REFRESH_TIME);
                }
            }
        }
    }

    /**
     * Turns each server reply into a local broadcast on INTENT_FILTER with success and who extras;
     * the ORDER_STATE branch also updates state and may notify.
     */
    private class BibiRequestCallback implements BibiRequest.RequestCallback {

        @Override
        public void bibiResponse(int who, String responseMsg) {
            // A fresh Gson is built per reply, with no options set on the builder.
            Gson gson = new GsonBuilder()
                    .create();
            Intent intent = new Intent(INTENT_FILTER);
            intent.putExtra("success", true);
            intent.putExtra("who", who);

            switch (who) {
                case ROUTE_STATE:
                    // Route replies are wrapped twice: the outer JSON is read as Result, and its
                    // result value is parsed again as ApiRoutes.
                    Result result = gson.fromJson(responseMsg, Result.class);
                    ApiRoutes route = gson.fromJson(result.getResult(), ApiRoutes.class);
                    // A route with no state is dropped without any broadcast; otherwise lat, lng
                    // and state travel with the intent.
                    if (route.getState() != null) {
                        intent.putExtra("lat", route.getPosition_lat());
                        intent.putExtra("lng", route.getPosition_lng());
                        intent.putExtra("state", route.getState());
                        LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(intent);
                    }
                    break;
                case ORDER_STATE:
                    // Order replies are always broadcast with the state extra, whether or not the
                    // state changed.
                    OrderState orderState = gson.fromJson(responseMsg, OrderState.class);
                    OrderState.HisResult orderStateResult = orderState.getResult();
                    intent.putExtra("state", orderStateResult.getState());
                    // Notifies only on a change, compared ignoring case: two replies in a row
                    // whose states differ only in letter case post a single notification.
                    if(state == null || !state.equalsIgnoreCase(orderStateResult.getState())){
                        sendNotify(orderStateResult.getState());

                    }
                    state = orderStateResult.getState();
                    LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(intent);
                    break;
            }
        }

        @Override
        public void bibiResponseFailure(int who, int responseCode, String responseMsg) {
            Intent intent = new Intent(INTENT_FILTER);
            intent.putExtra("success", false);
            intent.putExtra("who", who);
            intent.putExtra("responseCode", responseCode);
            intent.putExtra("result", responseMsg);
            LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(intent);
        }
    }
}
