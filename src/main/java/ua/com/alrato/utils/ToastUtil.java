/*
 * Shows a message as a long-duration Toast in the given context.
 */
package ua.com.alrato.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    public static void showMessage(String message, Context context) {
        getToast(message, context).show();
    }

    private static Toast getToast(String message, Context context) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        return toast;
    }
}
