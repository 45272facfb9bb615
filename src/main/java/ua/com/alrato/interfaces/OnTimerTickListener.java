/*
 * Callback with one method that receives an integer timer state on each tick.
 */
package ua.com.alrato.interfaces;

public interface OnTimerTickListener {
    public void onTimerTick(int timerState);
}
