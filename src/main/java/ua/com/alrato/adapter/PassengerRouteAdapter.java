/*
 * Adapter for ApiRoutes rows showing pickup, destination, price, seat count and a luggage icon.
 * Rows are inflated from the layout resource passed to the constructor, so the caller chooses the
 * row layout. Each row's background color is chosen by its position through
 * Colors.WHITE.getColorByIndex.
 */
package ua.com.alrato.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import ua.com.bebeep.R;
import ua.com.alrato.maps.Colors;
import ua.com.alrato.models.ApiRoutes;

public class PassengerRouteAdapter extends ArrayAdapter<ApiRoutes> {

    /**
     * Row layout used by getView; it must contain every id looked up there.
     */
    int resource;

    public PassengerRouteAdapter(Context context, int resource, List<ApiRoutes> objects) {
        super(context, resource, objects);

        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);

            holder = new ViewHolder();
            holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.color_layout);
            holder.locationFrom = (TextView) convertView.findViewById(R.id.location_from);
            holder.locationTo = (TextView) convertView.findViewById(R.id.location_to);
            holder.price = (TextView) convertView.findViewById(R.id.price);
            holder.seats = (TextView) convertView.findViewById(R.id.seats);
            holder.luggage = (ImageView) convertView.findViewById(R.id.luggage);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ApiRoutes item = getItem(position);
        holder.linearLayout.setBackgroundColor(Colors.WHITE.getColorByIndex(position));
        holder.locationFrom.setText(item.getPickup());
        holder.locationTo.setText(item.getDestination());
        // Passing text avoids TextView's setText(int) overload, which treats an int as a string
        // resource id.
        holder.price.setText(String.valueOf(item.getPrice()));
        holder.seats.setText(String.valueOf(item.getSeats()));
        if (item.getLuggage()) {
            holder.luggage.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the icon's space, so rows without luggage keep the same layout.
            holder.luggage.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    class ViewHolder {
        LinearLayout linearLayout;
        TextView locationFrom;
        TextView locationTo;
        TextView price;
        TextView seats;
        ImageView luggage;
    }
}
