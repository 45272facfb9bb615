/*
 * A preference whose dialog offers radius values from 100 to 1000 in steps of 50 in a
 * NumberPicker, and saves the choice as a string under the preference key. The picker shows the
 * strings but works with their indexes. On opening, the stored string is looked up to find its
 * index; on closing, the chosen index is mapped back to its string.
 */
package ua.com.alrato.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

import java.util.Arrays;

import ua.com.bebeep.R;

public class RadiusPreferenceDialog extends DialogPreference {
    private static final int MIN_VALUE = 100;
    private static final int STEP = 50;
    private static final int MAX_VALUE = 1000;

    private NumberPicker mNumberPicker;
    private int mCurrentValue;
    private String mCurrentRadius;
    private String[] mRadiuses;

    public RadiusPreferenceDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.dialog_radius_picker);
        setPersistent(true);
        mCurrentValue = 0;
        mCurrentRadius = "100";
    }

    @Override
    public void onBindDialogView(View view) {
        mNumberPicker = (NumberPicker) view.findViewById(R.id.number_picker);

        mCurrentRadius = getSharedPreferences().getString(getKey(), "100");
        mRadiuses = getRadiuses();
        // indexOf returns -1 when the stored string is not one of the entries.
        mCurrentValue = Arrays.asList(mRadiuses).indexOf(mCurrentRadius);
        mNumberPicker.setMinValue(0);
        mNumberPicker.setMaxValue(mRadiuses.length - 1);
        mNumberPicker.setDisplayedValues(mRadiuses);
        mNumberPicker.setValue(mCurrentValue);

        super.onBindDialogView(view);
    }

    private String[] getRadiuses() {
        // (1000 - 100) / 50 = 18, rounded up, plus 1 gives 19 entries: "100", "150", … "1000".
        String[] radiuses = new String[(int) (Math.ceil(((double) (MAX_VALUE - MIN_VALUE)) / STEP) + 1)];
        int value = MIN_VALUE;
        for (int i = 0; i < radiuses.length; i++, value += STEP) {
            radiuses[i] = String.valueOf(value);
        }

        return radiuses;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Only a positive close saves. The picked index selects the string, and commit writes it
        // synchronously.
        if (positiveResult) {
            SharedPreferences.Editor editor = getEditor();
            editor.putString(getKey(), mRadiuses[mNumberPicker.getValue()]);
            editor.commit();
            super.onDialogClosed(positiveResult);
        }
    }
}
