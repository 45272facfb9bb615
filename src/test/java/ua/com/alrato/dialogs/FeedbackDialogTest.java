/*
 * Exercises the feedback dialog reached from the main screen's menu, against the stub server. A
 * helper opens it for a signed-in passenger and fills in the message and the helpful box. One test
 * reads what the server received and the toast shown. The other stops the server to reach the
 * retry prompt and declines it.
 */
package ua.com.alrato.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import bibi.stub.BibiStubServer;
import ua.com.bebeep.R;
import ua.com.alrato.TestServer;
import ua.com.alrato.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class FeedbackDialogTest {

    private FeedbackDialog open(String message) throws Exception {
        TestServer.placeDevice(49.8419, 24.0316);
        MainActivity activity = TestServer.startMain("passenger");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_feedback));
        // The feedback dialog is the newest dialog right after the menu item is handled.
        FeedbackDialog dialog = (FeedbackDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.feedbackMessage)).setText(message);
        ((CheckBox) dialog.findViewById(R.id.feedbackIsHelpful)).setChecked(true);
        return dialog;
    }

    @After
    public void tearDown() {
        TestServer.endAll();
    }

    @Test
    public void theMessageIsSentAndTheDialogCloses() throws Exception {
        BibiStubServer server = TestServer.get();
        FeedbackDialog dialog = open("Дуже зручно");

        dialog.findViewById(R.id.feedbackConfirmBtn).performClick();

        TestServer.await(() -> !dialog.isShowing());
        JsonObject sent = server.feedback.get(server.feedback.size() - 1);
        assertEquals("Дуже зручно", sent.get("message").getAsString());
        // getAsString also turns a JSON boolean into "true", so this holds whether the flag is
        // posted as a boolean or as a string; the body read is the stub's most recent feedback
        // entry.
        assertEquals("true", sent.get("is_helpful").getAsString());
        assertEquals(dialog.getContext().getString(R.string.feedback_dialog_positive_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withTheServerDownARetryIsOfferedAndNoClosesTheDialog() throws Exception {
        BibiStubServer server = TestServer.get();
        FeedbackDialog dialog = open("Не працює");
        server.stop();
        try {
            dialog.findViewById(R.id.feedbackConfirmBtn).performClick();
            // A failed send opens a second dialog, an AlertDialog, on top of the first; the server
            // is restarted in finally so a failure here does not leave it down for other tests.
            TestServer.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        } finally {
            server.start(8080);
        }
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        // While the retry prompt is up the feedback dialog stays open; declining the retry must
        // close both.
        assertTrue(dialog.isShowing());

        retry.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestServer.await(() -> true);
        assertFalse(retry.isShowing());
        assertFalse(dialog.isShowing());
    }
}
