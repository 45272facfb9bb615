/*
 * Checks EditText input against an email pattern, a ten-digit phone pattern and minimum lengths,
 * and offers shake animations for empty fields. Each check clears the field's error first and sets
 * a message when it fails. The public validators all pass through isValid or isMinLength, which
 * call hasText first, so an empty field gets the same message as a malformed one.
 */
package ua.com.alrato.utils;

import android.text.TextUtils;
import android.widget.EditText;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.List;
import java.util.regex.Pattern;

public class ValidationUtil {

    private final static String EMAIL_REGEX = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    /**
     * Pattern.matches must match the whole text, so only exactly ten digits pass: "0501234567" is
     * accepted, while "+380501234567" or "050 123 4567" fail.
     */
    private final static String PHONE_REGEX = "\\d{10}";

    private static final String EMAIL_ERROR_MSG = "Invalid email!";
    private static final String PHONE_ERROR_MSG = "Invalid mobile!";
    private static final String PASSWORD_ERROR_MSG = "You must have at least 6 characters in your password";
    private static final String PIN_ERROR_MSG = "You must have 4 digits in your PIN";

    public static boolean isEmailAddress(EditText emailEditText) {
        return isValid(emailEditText, EMAIL_REGEX, EMAIL_ERROR_MSG);
    }

    public static boolean isPhoneNumber(EditText phoneEditText) {
        return isValid(phoneEditText, PHONE_REGEX, PHONE_ERROR_MSG);
    }

    private final static int MIN_LENGTH_OF_PASSWORD = 6;
    private final static int MIN_LENGTH_OF_PIN = 4;

    public static boolean isMinLengthOfPassword(EditText editText) {
        return isMinLength(editText, MIN_LENGTH_OF_PASSWORD, PASSWORD_ERROR_MSG);
    }

    public static boolean isMinLengthOfPIN(EditText editText) {
        return isMinLength(editText, MIN_LENGTH_OF_PIN, PIN_ERROR_MSG);
    }

    /**
     * pass must not be null; a null confirmPass simply gives false.
     */
    public static boolean isPasswordConfirm(String pass, String confirmPass) {
        return pass.equals(confirmPass);
    }

    /**
     * Returns true for an empty list and stops at the first field whose text is empty.
     */
    public static boolean isEditFieldsHasText(List<EditText> container) {
        for (EditText editText : container) {
            String text = editText.getText().toString();
            if (TextUtils.isEmpty(text))
                return false;
        }
        return true;
    }

    /**
     * Example with minLength 6: "abc12" has 5 characters, so the field gets errorMsg and false is
     * returned; an empty field is rejected earlier by hasText with the same message.
     */
    private static boolean isMinLength(EditText editText, int minLength, String errorMsg) {
        boolean accept = false;
        String text = editText.getText().toString();
        editText.setError(null);

        if (hasText(editText, errorMsg)) {
            if (text.length() < minLength) {
                editText.setError(errorMsg);
            } else {
                accept = true;
            }
        }

        return accept;
    }

    private static boolean isValid(EditText editText, String regex, String errorMsg) {
        boolean accept = false;
        String text = editText.getText().toString();
        editText.setError(null);

        if (hasText(editText, errorMsg)) {
            if (!Pattern.matches(regex, text)) {
                editText.setError(errorMsg);
            } else {
                accept = true;
            }
        }

        return accept;
    }

    /**
     * Returns false and sets errorMsg only for zero-length text; whitespace-only text counts as
     * present and passes.
     */
    private static boolean hasText(EditText editText, String errorMsg) {
        boolean accept = true;
        String text = editText.getText().toString();
        editText.setError(null);

        if (TextUtils.isEmpty(text)) {
            accept = false;
            editText.setError(errorMsg);
        }

        return accept;
    }

    /**
     * Unlike isEditFieldsHasText this visits every field, so each empty one shakes, not just the
     * first.
     */
    public static void playAnimationOnEmptyEditText(List<EditText> container) {
        for (EditText editText : container) {
            String text = editText.getText().toString();
            if (TextUtils.isEmpty(text)) {
                playAnimationOnEditText(editText);
            }
        }
    }

    public static void playAnimationOnEditText(EditText editText) {
        YoYo.with(Techniques.Shake)
                .duration(700)
                .playOn(editText);
    }
}
