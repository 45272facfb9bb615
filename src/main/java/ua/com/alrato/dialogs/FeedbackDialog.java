/*
 * A modal feedback form: the user ticks whether the app helped and writes a message, and confirm
 * posts both as JSON through BibiRequest. The server's answer comes back to bibiResponse or
 * bibiResponseFailure. On success, meaning a result whose "success" field reads "true" in any
 * letter case, the dialog closes, shows a toast and reports true to the FeedbackCallback. On
 * failure, a retry prompt either resends or gives up and reports false. Build the dialog with
 * newInstance: the constructor leaves context and callback null, and onCreate and every close path
 * use them.
 */
package ua.com.alrato.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.material.widget.CheckBox;

import ua.com.bebeep.R;
import ua.com.alrato.datamanagement.BibiRequest;
import ua.com.alrato.models.Result;

public class FeedbackDialog extends Dialog implements BibiRequest.RequestCallback {
    /**
     * Request code passed to postFeedback and matched in bibiResponse, so the answer can be tied
     * to this request.
     */
    final int BIBIREQUEST_FEEDBACK = 1;
    BibiRequest bibiRequest;
    Button cancelBtn;
    Button confirmBtn;
    EditText message;
    CheckBox isHelpfull;
    FeedbackDialog.FeedbackCallback callback;
    Context context;

    public FeedbackDialog(Context context) {
        super(context);
        bibiRequest = new BibiRequest(this);
    }

    public static FeedbackDialog newInstance(Context context, FeedbackCallback callback) {
        FeedbackDialog dialog = new FeedbackDialog(context);
        dialog.setCanceledOnTouchOutside(false);
        // Back press and outside touches can't close the form, so the callback always hears of a
        // close through cancel, success or a declined retry.
        dialog.setCancelable(false);
        dialog.callback = callback;
        dialog.context = context;
        return dialog;
    }

    @Override
    public void bibiResponse(int who, String responseMsg) {
        switch (who) {
            case BIBIREQUEST_FEEDBACK:
                Gson gson = new Gson();
                Result result = gson.fromJson(responseMsg, Result.class);
                // Any other answer, such as "false" or a missing result, does nothing, and the
                // dialog stays open for another try.
                if (result != null && result.getResult() != null && result.getResult().has("success")
                        && result.getResult().get("success").getAsString().equalsIgnoreCase("true")) {
                    callback.onClose(true);
                    dismiss();
                    Toast.makeText(getContext(), getContext().getString(R.string.feedback_dialog_positive_toast), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void bibiResponseFailure(int who, int responseCode, String responseMsg) {
        // Offers a retry. No closes the prompt and this dialog and reports false. Yes clicks
        // confirm again, which rebuilds the request from the current field contents.
        new AlertDialog.Builder(context)
                .setTitle(getContext().getString(R.string.common_google_play_services_network_error_title))
                .setMessage(getContext().getString(R.string.vk_retry))
                .setNegativeButton(getContext().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        callback.onClose(false);
                        dismiss();
                    }})
                .setPositiveButton(getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        confirmBtn.performClick();
                    }
                })
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(context.getString(R.string.feedback_dialog_title));
        setContentView(R.layout.feedback_dialog);
        cancelBtn = (Button)findViewById(R.id.feedbackCancelBtn);
        confirmBtn = (Button)findViewById(R.id.feedbackConfirmBtn);
        confirmBtn.setOnClickListener(new MyOnClickListener());
        cancelBtn.setOnClickListener(new MyOnClickListener());
        message = (EditText)findViewById(R.id.feedbackMessage);
        message.setOnEditorActionListener(new MyOnEditorActionListener());
        isHelpfull = (CheckBox)findViewById(R.id.feedbackIsHelpful);
    }

    private class MyOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.feedbackCancelBtn:
                    // Closes the dialog, then reports false to the callback.
                    FeedbackDialog.this.dismiss();
                    callback.onClose(false);
                    break;
                case R.id.feedbackConfirmBtn:
                    JsonObject obj = new JsonObject();
                    // Concatenating with an empty string sends "true" or "false" as a JSON string,
                    // not as a JSON boolean.
                    obj.addProperty("is_helpful", isHelpfull.isChecked() + "");
                    obj.addProperty("message", message.getText().toString());
                    bibiRequest.postFeedback(BIBIREQUEST_FEEDBACK, obj.toString());
                    break;
            }
        }
    }
    private class MyOnEditorActionListener implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            // Only the Send action on the message field submits the form. Returning false leaves
            // the event unconsumed, so its default handling still runs.
            if (textView.getId() == R.id.feedbackMessage && actionId == EditorInfo.IME_ACTION_SEND) {
                Log.d("XXX", "Action " + actionId);
                confirmBtn.performClick();
            }
            return false;
        }
    }
    /**
     * onClose gets true only after the server confirms success, and false after cancel or a
     * declined retry.
     */
    public interface FeedbackCallback {
        void onClose(Boolean success);
    }
}
