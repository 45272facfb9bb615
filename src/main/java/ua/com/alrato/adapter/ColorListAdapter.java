/*
 * Shows car colour swatches in a RecyclerView from a string array loaded when the adapter is
 * attached. Each swatch carries its position as tag and the one shared click listener, so the
 * handler can read the tag as an index into the same array.
 */
package ua.com.alrato.adapter;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ua.com.bebeep.R;

/**
 * The car colour palette: one swatch per profile_car_colors entry, tagged with its index.
 */
public class ColorListAdapter extends RecyclerView.Adapter<ColorListAdapter.ViewHolder> {

    private final View.OnClickListener mOnClickListener;
    /**
     * Null until the adapter is attached, which getItemCount reports as no items.
     */
    private String[] mColors;

    public ColorListAdapter(View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Read on attach, as the constructor gets no context.
        mColors = recyclerView.getResources().getStringArray(R.array.profile_car_colors);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder((ImageView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_color, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // parseColor takes #RRGGBB or #AARRGGBB and throws IllegalArgumentException on any other
        // text.
        holder.swatch.setImageDrawable(new ColorDrawable(Color.parseColor(mColors[position])));
        // The boxed position lets the shared listener find which colour was clicked.
        holder.swatch.setTag(position);
        holder.swatch.setOnClickListener(mOnClickListener);
    }

    @Override
    public int getItemCount() {
        return mColors == null ? 0 : mColors.length;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView swatch;

        ViewHolder(ImageView swatch) {
            super(swatch);
            this.swatch = swatch;
        }
    }
}
