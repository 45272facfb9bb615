package ua.com.alrato.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import bibi.stub.BibiStubServer;
import ua.com.bebeep.R;
import ua.com.alrato.TestServer;
import ua.com.alrato.activity.MainActivity;
import ua.com.alrato.utils.BiBiPreferencesHelper;

@RunWith(RobolectricTestRunner.class)
public class DriverProfileFragmentTest {

    @Test
    public void theCarIsEditedWithThePaletteAndSaved() throws Exception {
        BibiStubServer server = TestServer.get();
        TestServer.placeDevice(49.8419, 24.0316);
        MainActivity activity = TestServer.startMain("driver");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_car));
        TestServer.await(() -> TestServer.content(activity) instanceof DriverProfileFragment);

        ((EditText) activity.findViewById(R.id.car_model_edit_text)).setText("Таврія");
        ((EditText) activity.findViewById(R.id.car_number_edit_text)).setText("B");
        activity.findViewById(R.id.color_picker_edit_text).performClick();
        RecyclerView palette = (RecyclerView) activity.findViewById(R.id.car_color_list);
        TestServer.await(() -> palette.getChildCount() > 4);
        palette.getChildAt(4).performClick();
        assertEquals("RED", ((EditText) activity.findViewById(R.id.color_picker_edit_text)).getText().toString());

        activity.findViewById(R.id.save_and_exit_button).performClick();
        assertEquals(activity.getString(R.string.fill_all_fields), ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.car_number_edit_text)).setText("BC");
        activity.findViewById(R.id.save_and_exit_button).performClick();
        TestServer.await(() -> activity.getString(R.string.profile_save_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("RED", server.customers.get(BiBiPreferencesHelper.getCustomerId()).getAsJsonObject("car").get("color").getAsString());
        assertEquals("Таврія", server.customers.get(BiBiPreferencesHelper.getCustomerId()).getAsJsonObject("car").get("model").getAsString());
        TestServer.await(() -> TestServer.content(activity) instanceof DriverMapFragment);
        assertTrue(TestServer.content(activity) instanceof DriverMapFragment);
    }
}
