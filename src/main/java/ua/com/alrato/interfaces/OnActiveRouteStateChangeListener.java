/*
 * Callback with one method that receives the new boolean state whenever that state changes.
 */
package ua.com.alrato.interfaces;

public interface OnActiveRouteStateChangeListener {
    public void onStateChanged(boolean state);
}
