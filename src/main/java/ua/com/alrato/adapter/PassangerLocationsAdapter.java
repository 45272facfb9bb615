/*
 * Shows each favourite Location by its name in a list row, inflating the row layout only when no
 * recycled row is given.
 */
package ua.com.alrato.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ua.com.bebeep.R;
import ua.com.alrato.models.Location;

/**
 * A passenger's favorite places, one name a row.
 */
public class PassangerLocationsAdapter extends ArrayAdapter<Location> {

    public PassangerLocationsAdapter(Context context, int resource, List<Location> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; only its text is set again.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_passanger_location, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.passenger_location_name)).setText(getItem(position).getName());
        return convertView;
    }
}
