/*
 * Shows a passenger the approaching driver's car, that is, its model, a masked plate number, the
 * seat count and the price. The driver, order id and listener must be set through the setters
 * before the view is built, because initViews reads the driver once. When the passenger taps the
 * button, the fragment tells BibiManager that the order's passenger got into the car, then calls
 * the listener, if one is set.
 */
package ua.com.alrato.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.text.DecimalFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ua.com.bebeep.R;
import ua.com.alrato.datamanagement.BibiManager;
import ua.com.alrato.models.Car;
import ua.com.alrato.models.Customer;

public class DriverApproachingFragment extends Fragment{

    private Logger logger = LoggerFactory.getLogger(DriverApproachingFragment.class);

    public interface OnGotToCarListener {
        void onGotToCar();
    }

    private Customer driver;
    private String orderId;
    private Button inCar;
    private TextView carName;
    private TextView carNumber;
    private TextView seats;
    private TextView price;
    private OnGotToCarListener onGotToCarListener;

    public DriverApproachingFragment() {
    }

    /**
     * Read only when the view is created, so a driver set later is not displayed.
     */
    public void setDriver(Customer driver) {
        this.driver = driver;
    }

    /**
     * Read at click time, so it may be set up to the moment the button is pressed.
     */
    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setOnGotToCarListener(OnGotToCarListener onGotToCarListener) {
        this.onGotToCarListener = onGotToCarListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_driver_approaching, container, false);

        initViews(rootView);

        return rootView;
    }


    private void initViews(View rootView){
        carName = (TextView) rootView.findViewById(R.id.driver_approaching_car);
        carNumber = (TextView) rootView.findViewById(R.id.driver_number);
        inCar = (Button) rootView.findViewById(R.id.entered_car);
        seats = (TextView) rootView.findViewById(R.id.driver_approaching_seats);
        price= (TextView) rootView.findViewById(R.id.driver_approaching_price);

        // With no driver, the texts keep their layout defaults. With a driver, the car must not be
        // null.
        if (driver != null) {
            Car car = driver.getCar();
            carName.setText(car.getModel());
            // The number sits between masked parts, so "1234" shows as "UA ** 1234 ** **".
            carNumber.setText(String.format("UA ** %s ** **",car.getNumber()));
            // Drops trailing zeros and keeps at most two decimals, so 40.0 shows as "40" and 12.5
            // as "12.5".
            DecimalFormat f = new DecimalFormat("#.##");
            String priceText = f.format(car.getPrice()) + " " + getString(R.string.uah);
            price.setText(priceText);

            // The seat count is stored as a string and must hold a decimal integer, or parseInt
            // throws NumberFormatException.
            int seatsValue = Integer.parseInt(car.getSeats());

            if (seatsValue == 1){
                // The suffix is appended directly after the number, with no space added here.
                seats.setText(seatsValue + getString(R.string.seats_single));
            } else {
                seats.setText(seatsValue + getString(R.string.seats_multiple));
            }
        }

        inCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.info("Passenger clicked Get to car button");

                // The order id may still be null if setOrderId was never called.
                BibiManager manager = BibiManager.getInstance(getActivity());
                manager.setGotToCar(orderId);
                if (onGotToCarListener != null) {
                    onGotToCarListener.onGotToCar();
                }
            }
        });
    }
}
