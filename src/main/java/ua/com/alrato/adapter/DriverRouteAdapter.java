/*
 * List adapter for a driver's favorite routes, showing pickup and destination per row, with a
 * delete button and a clickable content area. Each getView stamps the current position on both
 * controls as a tag, and the shared click listeners read it back to find the route. Delete removes
 * the route through the manager and from this adapter's list. A content click is forwarded to the
 * item click listener the owner set.
 */
package ua.com.alrato.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import ua.com.bebeep.R;
import ua.com.alrato.datamanagement.BibiManager;
import ua.com.alrato.models.Route;

public class DriverRouteAdapter extends ArrayAdapter<Route> {
    /**
     * May be null, in which case content clicks do nothing.
     */
    private AdapterView.OnItemClickListener onItemClickListener;

    private View.OnClickListener onDeleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the position set by the last getView for this row; notifyDataSetChanged
            // rebinds the rows so their tags match the shortened list.
            int idx = (int) view.getTag();
            Route item = getItem(idx);
            // Removal from the manager and from this adapter's list are separate steps, so both
            // are needed for the stored favorite and the row to disappear.
            BibiManager.getInstance(getContext()).removeFavoriteRoute(item);
            DriverRouteAdapter.this.remove(item);
            notifyDataSetChanged();
        }
    };

    private View.OnClickListener onSelectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int idx = (int) view.getTag();
            if (onItemClickListener != null) {
                // Passes null for the AdapterView and 0 for the id, so the receiving listener must
                // rely on the position alone.
                onItemClickListener.onItemClick(null, view, idx, 0);
            }
        }
    };

    public DriverRouteAdapter(Context context, int resource, List<Route> objects) {
        super(context, resource, objects);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inner views are looked up once per inflated row and reused when the list recycles that
        // row.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_driver_route, parent, false);

            holder = new ViewHolder();
            holder.locationFrom = (TextView) convertView.findViewById(R.id.location_from);
            holder.locationTo = (TextView) convertView.findViewById(R.id.location_to);
            holder.delete = (ImageButton) convertView.findViewById(R.id.delete_route);
            holder.routeContent = (RelativeLayout) convertView.findViewById(R.id.route_content);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Route item = getItem(position);

        holder.locationFrom.setText(item.getPickup());
        holder.locationTo.setText(item.getDestination());

        // Tags and listeners are set on every bind, since a recycled row may now show another
        // position.
        holder.delete.setTag(position);
        holder.delete.setOnClickListener(onDeleteClickListener);

        holder.routeContent.setTag(position);
        holder.routeContent.setOnClickListener(onSelectClickListener);
        return convertView;
    }

    class ViewHolder {
        TextView locationFrom;
        TextView locationTo;
        ImageButton delete;
        RelativeLayout routeContent;
    }
}
