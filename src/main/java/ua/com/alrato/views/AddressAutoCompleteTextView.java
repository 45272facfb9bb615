/*
 * An autocomplete field that asks a GoogleMapHelper for address predictions while the user types
 * and shows them through a SuggestionsAdapter. Each time the text grows, a delayed runnable is
 * posted on the supplied Handler, and it requests predictions only after a pause. The helper
 * answers through onComplete, which fills the adapter and opens the drop-down. setHandler,
 * setGoogleMapHelper and setAdapter must be called before the user types.
 */
package ua.com.alrato.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.ListAdapter;

import java.util.List;

import ua.com.alrato.adapter.SuggestionsAdapter;
import ua.com.alrato.datamanagement.BibiManager;
import ua.com.alrato.maps.GoogleMapHelper;
import ua.com.alrato.maps.models.Prediction;
import ua.com.alrato.maps.models.PredictionsResponse;

public class AddressAutoCompleteTextView extends AutoCompleteTextView implements GoogleMapHelper.CallbackMapHelper {

    /**
     * Length after the last change, used to tell typing from deleting.
     */
    private int previousLength;
    private long lastChangedTime;
    /**
     * When true, prediction responses are discarded; any text change resets it to false.
     */
    private boolean predictionsLoaded;

    private Handler handler;
    private GoogleMapHelper helper;
    private SuggestionsAdapter adapter;

    public AddressAutoCompleteTextView(Context context) {
        super(context);
    }

    public AddressAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AddressAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AddressAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setGoogleMapHelper(GoogleMapHelper helper) {
        this.helper = helper;
    }

    public void setPredictionsLoaded(boolean predictionsLoaded) {
        this.predictionsLoaded = predictionsLoaded;
    }

    @Override
    public <T extends ListAdapter & Filterable> void setAdapter(T adapter) {
        super.setAdapter(adapter);

        // The adapter is already installed on the view before this check, so a wrong type or null
        // throws only after super.setAdapter has run.
        if (adapter instanceof SuggestionsAdapter) {
            this.adapter = (SuggestionsAdapter) adapter;
        } else {
            throw new IllegalArgumentException("Adapter should be subclass of SuggestionsAdapter");
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        predictionsLoaded = false;

        // Deleting, or replacing the text with shorter text, clears the suggestions instead of
        // requesting new ones.
        if (length() > previousLength) {
            handler.postDelayed(autocompleteRunnable, 300L);
        } else {
            if (adapter != null)
                adapter.clear();
        }

        previousLength = length();
        lastChangedTime = System.currentTimeMillis();
    }

    private final Runnable autocompleteRunnable = new Runnable() {
        public void run() {
            long currentTime = System.currentTimeMillis();

            // Only request predictions once typing has paused
            if (currentTime - lastChangedTime > 150) {
                helper.getLocationPredictions(getText().toString());
            }
        }
    };

    @Override
    public void onEditorAction(int actionCode) {
        switch (actionCode) {
            case EditorInfo.IME_ACTION_SEARCH:
                // Runs at once but still goes through the 150 ms gap check, so a search pressed
                // right after a keystroke sends nothing.
                handler.post(autocompleteRunnable);
                break;
            default:
                super.onEditorAction(actionCode);
                break;
        }
    }

    @Override
    public void onComplete(int apiNumber, String obj) {
        switch (apiNumber) {
            case GoogleMapHelper.REQUEST_PREDICTIONS:
                if (!predictionsLoaded) {
                    PredictionsResponse predictionsResponse = BibiManager.GSON.fromJson(obj, PredictionsResponse.class);

                    // A response without predictions leaves the adapter's previous items in place.
                    if (predictionsResponse.getPredictions() != null) {
                        List<Prediction> items = predictionsResponse.getPredictions();
                        adapter.setItems(items);
                        adapter.notifyDataSetChanged();
                        showDropDown();
                    }
                }
                break;
        }
    }

    @Override
    public void state(String obj) {}

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
        super.setOnItemClickListener(new AddressOnItemClickListenerAdapter(l));
    }

    private class AddressOnItemClickListenerAdapter implements AdapterView.OnItemClickListener {

        private AdapterView.OnItemClickListener parentListener;

        public AddressOnItemClickListenerAdapter(AdapterView.OnItemClickListener l) {
            parentListener = l;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (parentListener != null) {
                parentListener.onItemClick(parent, view, position, id);
            }

            Prediction prediction = adapter.getItem(position);
            // Keeps only the part before the first comma, so "Main St, Springfield, USA" becomes
            // "Main St".
            setText(prediction.getDescription().split(",")[0]);
            // This is set after setText because setText goes through onTextChanged, which resets
            // the flag; this order makes responses to requests already in flight be ignored.
            predictionsLoaded = true;
        }
    }
}
