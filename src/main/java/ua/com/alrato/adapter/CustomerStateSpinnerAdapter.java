/*
 * Spinner adapter that draws each entry, closed or dropped down, as a row with a text label and an
 * icon taken from two parallel arrays at the same position. The base adapter receives the label
 * array, so its length sets the item count and the icon array must be at least that long.
 */
package ua.com.alrato.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ua.com.bebeep.R;

public class CustomerStateSpinnerAdapter extends ArrayAdapter<String> {

    private String[] mCustomerStates;
    private int [] mCustomerStateIcons;
    private Context mContext;

    public CustomerStateSpinnerAdapter(Context ctx, int textViewResourceId
            , String[] CustomerStates, int[] CustomerStateIcons) {
        super(ctx, textViewResourceId, CustomerStates);

        mContext = ctx;
        mCustomerStates = CustomerStates;
        mCustomerStateIcons = CustomerStateIcons;
    }

    @Override
    public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
        // convertView is ignored, so every call inflates a new row.
        return getCustomView(position, prnt);
    }

    @Override
    public View getView(int pos, View cnvtView, ViewGroup prnt) {
        return getCustomView(pos, prnt);
    }

    /**
     * Shared by both view methods; position indexes the label and icon arrays alike.
     */
    public View getCustomView(int position, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View spinner = inflater.inflate(R.layout.spiner_customer_state, parent, false);

        TextView customerStateText = (TextView) spinner.findViewById(R.id.spinner_customer_state_textView);
        customerStateText.setText(mCustomerStates[position]);

        ImageView customerStateImage = (ImageView) spinner.findViewById(R.id.spinner_customer_state_imageView);
        customerStateImage.setImageResource(mCustomerStateIcons[position]);

        return spinner;
    }
}
