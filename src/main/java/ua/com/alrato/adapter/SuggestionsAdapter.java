/*
 * Adapter for place predictions that keeps its own predictions list instead of using the base
 * adapter's, so count, items and views all come from the list given to setItems. setItems and
 * clear report the new item count to an optional OnDataSetChangedListener and leave any redraw to
 * it.
 */
package ua.com.alrato.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ua.com.alrato.maps.models.Prediction;

public class SuggestionsAdapter extends ArrayAdapter<Prediction> {
    private List<Prediction> predictions;

    public SuggestionsAdapter(Context context, int resource, List<Prediction> objects) {
        // objects goes only to the base adapter; predictions stays null until setItems, so the
        // count starts at 0.
        super(context, resource, objects);
    }

    private OnDataSetChangedListener listener;

    public void setOnDataSetChangedListener(OnDataSetChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public Prediction getItem(int position) {
        return predictions.get(position);
    }

    @Override
    public void clear() {
        // Overridden to drop the list and report 0 rather than clearing the base adapter's
        // storage.
        predictions = null;
        if (listener != null) {
            listener.onDataSetChanged(0);
        }
    }

    public void setItems(List<Prediction> items) {
        predictions = items;
        if (listener != null) {
            // items must not be null here, since its size is read whenever a listener is set.
            listener.onDataSetChanged(predictions.size());
        }
    }

    @Override
    public int getCount() {
        return predictions == null ? 0 : predictions.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a fresh row on each call without reusing convertView; setSingleLine keeps long
        // descriptions to one line.
        View view = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        TextView text = (TextView) view.findViewById(android.R.id.text1);
        text.setSingleLine();
        text.setText(predictions.get(position).getDescription());
        return view;
    }

    public interface OnDataSetChangedListener {
        void onDataSetChanged(int itemsCount);
    }
}
