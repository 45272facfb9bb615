/*
 * Shows incoming routes as rows with formatted pickup and destination texts, a dismiss button and
 * a view button. Both buttons carry the row position as a tag, remove that route from the list
 * held in items (the same list given to the base adapter) and then refresh. The view button also
 * hands the removed route to the OnInfoClickListener supplied at construction.
 */
package ua.com.alrato.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

import ua.com.bebeep.R;
import ua.com.alrato.models.ApiRoutes;

public class NewRoutesAdapter extends ArrayAdapter<ApiRoutes> {
    private List<ApiRoutes> items;
    private OnInfoClickListener onInfoClickListener;

    public NewRoutesAdapter(Context context, int resource, List<ApiRoutes> objects, OnInfoClickListener onInfoClickListener) {
        super(context, resource, objects);
        // Keeps the caller's list, so removals here change both that list and what the base
        // adapter counts.
        items = objects;
        // Called without a null check on info clicks, so the caller must pass a listener.
        this.onInfoClickListener = onInfoClickListener;
    }

    private View.OnClickListener onDismissClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int idx = (int) view.getTag();
            items.remove(idx);
            notifyDataSetChanged();
        }
    };

    private View.OnClickListener onInfoButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int idx = (int) view.getTag();
            ApiRoutes route = items.get(idx);
            // The route is fetched before removal, so the listener still receives it after its row
            // is gone. For example, tapping position 2 of 4 leaves 3 rows and passes the old third
            // route.
            items.remove(idx);
            notifyDataSetChanged();
            NewRoutesAdapter.this.onInfoClickListener.onInfoClicked(route);
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();

            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_new_route, parent, false);
            holder.from = (TextView) convertView.findViewById(R.id.new_route_start);
            holder.to = (TextView) convertView.findViewById(R.id.new_route_end);
            holder.dismiss = (ImageButton) convertView.findViewById(R.id.new_route_dismiss);
            holder.view = (ImageButton) convertView.findViewById(R.id.new_route_view);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ApiRoutes route = items.get(position);
        // The format strings from resources take the place name as their argument.
        holder.from.setText(String.format(getContext().getString(R.string.new_route_from), route.getPickup()));
        holder.to.setText(String.format(getContext().getString(R.string.new_route_to), route.getDestination()));

        //init dismiss button
        holder.dismiss.setTag(position);
        holder.dismiss.setOnClickListener(onDismissClickListener);

        //init view button
        holder.view.setTag(position);
        holder.view.setOnClickListener(onInfoButtonClickListener);

        return convertView;
    }

    private static class ViewHolder {
        TextView from;
        TextView to;
        ImageButton dismiss;
        ImageButton view;
    }

    public interface OnInfoClickListener {
        void onInfoClicked(ApiRoutes route);
    }
}
