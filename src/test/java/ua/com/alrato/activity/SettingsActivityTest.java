/*
 * Drives the settings screen's radius preference under Robolectric. It opens the picker dialog by
 * calling the preference's click handler and checks the values offered. It then confirms one
 * choice and cancels another, reading the stored value from the default shared preferences each
 * time. The second opening also checks that the picker starts at the saved position.
 */
package ua.com.alrato.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.widget.NumberPicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import ua.com.bebeep.R;
import ua.com.alrato.TestServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private SettingsActivity activity;

    /** A tap on the radius preference opens its picker. */
    private AlertDialog openRadius() {
        DialogPreference radius = (DialogPreference) activity.getPreferenceScreen().findPreference("radius");
        // onClick is called through reflection, as a tap would be, because it is not public on
        // DialogPreference; the dialog it builds is then read back from the preference.
        ReflectionHelpers.callInstanceMethod(radius, "onClick");
        return (AlertDialog) radius.getDialog();
    }

    private String stored() {
        // Null when nothing has been stored under the radius key yet.
        return PreferenceManager.getDefaultSharedPreferences(activity).getString("radius", null);
    }

    @After
    public void tearDown() {
        TestServer.endAll();
    }

    @Test
    public void theRadiusIsPickedFrom100To1000AndCancelKeepsIt() {
        activity = TestServer.open(SettingsActivity.class, null).get();
        AlertDialog dialog = openRadius();
        NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.number_picker);
        String[] radiuses = picker.getDisplayedValues();
        assertEquals(19, radiuses.length);
        assertArrayEquals(new String[]{"100", "150", "200"}, java.util.Arrays.copyOf(radiuses, 3));
        assertEquals("1000", radiuses[18]);

        // Index 4 must store 300: with 100, 150 and 200 first and 1000 at index 18 of 19 values, a
        // step of 50 gives 100 + 4 × 50 = 300.
        picker.setValue(4);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.await(() -> true);
        assertEquals("300", stored());

        dialog = openRadius();
        picker = (NumberPicker) dialog.findViewById(R.id.number_picker);
        // Reopened, the picker starts at the saved index 4, and the negative button leaves the
        // stored 300 untouched even after the picker has moved to index 10.
        assertEquals(4, picker.getValue());
        picker.setValue(10);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestServer.await(() -> true);
        assertEquals("300", stored());
    }
}
