/*
 * Binds each Order from the items list into a row and routes its clicks to the
 * OnOrderItemClickListener. For every row it looks up the order's auto-confirm runnable in the
 * LocationUpdateService of the hosting MainActivity. When auto-confirm is enabled, it attaches a
 * TimerTickListener that posts each tick to the adapter's handler to show the remaining time and
 * report the end. Accept and cancel both notify the callback and then interrupt that runnable.
 * Count and binding use items rather than the base adapter's list, so setItems and updateItem
 * change what is shown once the list is refreshed.
 */
package ua.com.alrato.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import ua.com.bebeep.R;
import ua.com.alrato.activity.MainActivity;
import ua.com.alrato.datamanagement.BibiManager;
import ua.com.alrato.interfaces.Observer;
import ua.com.alrato.interfaces.OnTimerTickListener;
import ua.com.alrato.models.Order;
import ua.com.alrato.services.LocationUpdateService;
import ua.com.alrato.utils.BiBiPreferencesHelper;

/**
 * Order rows with an address, accept and cancel buttons and an auto-confirm countdown. The
 * constructor registers with the manager, so the owner must call onDestroy to unregister.
 */
public class OrdersAdapter extends ArrayAdapter<Order> implements Observer {
    private BibiManager dataManager;
    private List<Order> items;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the adapter,
     * and tick updates run on that thread.
     */
    private Handler handler;

    public void onDestroy() {
        dataManager.unregisterObserver(this);
    }

    public OrdersAdapter(Context context, int resource, List<Order> objects) {
        super(context, resource, objects);
        dataManager = BibiManager.getInstance(context);
        dataManager.registerObserver(this);
        this.items = objects;
        this.handler = new Handler();
    }

    /**
     * Replaces the first order whose result id equals the given one; with no match the list is
     * unchanged. It does not notify, so the caller must refresh the view.
     */
    public void updateItem(Order order) {
        for (int i = 0; i < items.size(); i++) {
            Order item = items.get(i);
            if (item.getResult().getId().equals(order.getResult().getId())) {
                items.set(i, order);
                break;
            }
        }
    }

    /**
     * Swaps the list used by getCount and getView without notifying; the base adapter keeps the
     * list given to the constructor.
     */
    public void setItems(List<Order> list) {
        this.items = list;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }
    @Override
    public void notify(int status, Map<String, Object> params) {
    }

    public interface OnOrderItemClickListener {
        void onAcceptClicked(final Order item);
        void onCancelClicked(final Order item);
        void onShowAddressClicked(Order order);
        void onTimerFinished(Order item);
    }

    /**
     * May be null; every call site checks it before use.
     */
    private OnOrderItemClickListener callback;
    public void setOnOrderItemClickListener(OnOrderItemClickListener callback) {
        this.callback = callback;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_order, parent, false);
            holder = new ViewHolder();
            holder.address = (TextView) convertView.findViewById(R.id.order_address);
            holder.accept = (ImageButton) convertView.findViewById(R.id.order_accept);
            holder.cancel = (ImageButton) convertView.findViewById(R.id.order_cancel);
            holder.autoconfirmTimer = (TextView) convertView.findViewById(R.id.autoconfirm_timer);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Order item = items.get(position);

        // A missing or empty location name shows the loading text until a later bind has the name.
        if (item.getLocationName() == null || item.getLocationName().isEmpty()) {
            holder.address.setText(R.string.loading);
        } else {
            holder.address.setText(item.getLocationName());
        }
        holder.address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onShowAddressClicked(item);
                }
            }
        });
        // Requires the adapter's context to be a MainActivity; the runnable is looked up by the
        // order's result id.
        final LocationUpdateService.OrderAutoConfirmRunnable runnable = ((MainActivity) getContext()).getLocationUpdateService().getOrderRunnable(item.getResult().getId());
        if (BiBiPreferencesHelper.getAutoConfirm()) {
            TextView timer = holder.autoconfirmTimer;
            // The tag ties this TextView to the order, and TimerTickListener compares against it
            // by identity.
            timer.setTag(item);
            runnable.setOnTimerTickListener(new TimerTickListener(timer, item));
        }
        holder.accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callback != null) {
                    callback.onAcceptClicked(item);
                }
                // In both buttons the callback runs first, then the same order's runnable is
                // interrupted.
                if (runnable != null) {
                    runnable.interrupt();
                }
            }
        });
        holder.cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onCancelClicked(item);
                }
                if (runnable != null) {
                    runnable.interrupt();
                }
            }
        });
        return convertView;
    }

    private static class ViewHolder {
        ImageButton accept;
        ImageButton cancel;
        TextView address;
        TextView autoconfirmTimer;
    }

    /**
     * Holds the TextView and order captured at bind time, because ticks can arrive after the row
     * has been recycled.
     */
    private class TimerTickListener implements OnTimerTickListener {
        TextView timerTextView;
        Order item;

        private TimerTickListener(TextView timerTextView, Order item) {
            this.timerTextView = timerTextView;
            this.item = item;
        }

        @Override
        public void onTimerTick(final int timeLeft) {
            // Ticks are posted to the handler so view updates run on the handler's thread rather
            // than the ticking one.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // timeLeft is split into minutes and seconds, so 125 gives 02:05.
                    String formattedTime = String.format("%02d:%02d", timeLeft / 60, timeLeft % 60);
                    // A row reused for another order shows only that order's countdown.
                    if (timerTextView.getTag() == item) {
                        timerTextView.setText(formattedTime);
                    }
                    // Fires for any tick at or below zero, whatever the tag check found, so a
                    // reused row does not block the finish callback.
                    if (timeLeft < 1) {
                        if (callback != null) {
                            callback.onTimerFinished(item);
                        }
                    }
                }
            });
        }
    }
}
