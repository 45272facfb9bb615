/*
 * Walks the driver's car screen through editing and saving. The car number is set on the stub
 * server before the app opens, the colour is picked from the palette, and a blank model is
 * refused. A valid save must write the colour, the model and the untouched number back, return to
 * the map and reload the customer. The screen is then reopened with a one-character number and
 * saved again to check that the activity stays open.
 */
package ua.com.alrato.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import bibi.stub.BibiStubServer;
import ua.com.bebeep.R;
import ua.com.alrato.TestServer;
import ua.com.alrato.activity.MainActivity;
import ua.com.alrato.datamanagement.BibiManager;
import ua.com.alrato.interfaces.Observer;

@RunWith(RobolectricTestRunner.class)
public class DriverProfileFragmentTest {

    @After
    public void tearDown() {
        TestServer.endAll();
    }

    @Test
    public void theCarIsEditedWithThePaletteAndSavedKeepingItsNumber() throws Exception {
        BibiStubServer server = TestServer.get();
        TestServer.placeDevice(49.8419, 24.0316);
        String id = TestServer.signedIn("driver");
        // The number is written into the stub's own car object before openMain, so the screen must
        // show it once loaded.
        server.customers.get(id).getAsJsonObject("car").addProperty("number", "BC4321KT");
        MainActivity activity = TestServer.openMain();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_car));
        TestServer.await(() -> TestServer.content(activity) instanceof DriverProfileFragment);
        assertEquals("BC4321KT", ((EditText) activity.findViewById(R.id.car_number_edit_text)).getText().toString());

        activity.findViewById(R.id.color_picker_edit_text).performClick();
        RecyclerView palette = (RecyclerView) activity.findViewById(R.id.car_color_list);
        // Palette rows appear only after layout, so the wait is for more than four before the
        // fifth is tapped; that entry is expected to set RED.
        TestServer.await(() -> palette.getChildCount() > 4);
        palette.getChildAt(4).performClick();
        assertEquals("RED", ((EditText) activity.findViewById(R.id.color_picker_edit_text)).getText().toString());

        ((EditText) activity.findViewById(R.id.car_model_edit_text)).setText(" ");
        // A model of a single space counts as empty, so the save brings the fill-all-fields toast
        // instead.
        activity.findViewById(R.id.save_and_exit_button).performClick();
        assertEquals(activity.getString(R.string.fill_all_fields), ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.car_model_edit_text)).setText("Таврія");
        List<Integer> reloads = new ArrayList<>();
        // Counts only customer reloads, so other manager events during the save are ignored.
        Observer reloaded = (status, params) -> {
            if (status == BibiManager.REQUEST_GET_CUSTOMER) {
                reloads.add(status);
            }
        };
        BibiManager.getInstance(activity).registerObserver(reloaded);
        activity.findViewById(R.id.save_and_exit_button).performClick();
        TestServer.await(() -> activity.getString(R.string.profile_save_success).equals(ShadowToast.getTextOfLatestToast()));
        JsonObject car = server.customers.get(id).getAsJsonObject("car");
        assertEquals("RED", car.get("color").getAsString());
        assertEquals("Таврія", car.get("model").getAsString());
        assertEquals("BC4321KT", car.get("number").getAsString());
        TestServer.await(() -> TestServer.content(activity) instanceof DriverMapFragment);
        // The save ends by loading the customer again.
        TestServer.await(() -> !reloads.isEmpty());
        // Unregistered once the reload is seen, so the observer does not outlive this check.
        BibiManager.getInstance(activity).unregisterObserver(reloaded);

        // A one-character number still opens the screen.
        car.addProperty("number", "B");
        // car is the JsonObject held inside the stub's customer, so the one-character number
        // reaches the server before the customer is loaded again.
        TestServer.loadCustomer();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_car));
        TestServer.await(() -> TestServer.content(activity) instanceof DriverProfileFragment);
        assertEquals("B", ((EditText) activity.findViewById(R.id.car_number_edit_text)).getText().toString());

        // Saved from the screen opened again, the car leaves that screen alone: the app stays open.
        ((EditText) activity.findViewById(R.id.car_number_edit_text)).setText("BC4321KT");
        activity.findViewById(R.id.save_and_exit_button).performClick();
        TestServer.await(() -> TestServer.content(activity) instanceof DriverMapFragment);
        // Half a second more gives any late close of the activity time to happen before
        // isFinishing is checked.
        TestServer.settle(500);
        assertFalse(activity.isFinishing());
    }
}
