package ua.com.alrato.interfaces;

import java.util.Map;

/**
 * Interface for objects that notify registered {@link Observer}s.
 */
public interface Observable {

    /**
     * Register an observer that will be notified about activity of current.
     *
     * @param observer Object to notify.
     */
    void registerObserver(Observer observer);

    /**
     * Method was called when activity changed on {@link Observable} instance
     *
     * @param event Event type.
     * @param data  May contain some data bound by key
     *              object instance.
     */
    void notifyObservers(int event, Map<String, Object> data);

    /**
     * Remove registered observer from notification pool.
     *
     * @param observer Instance of observer that will not be notified.
     */
    void unregisterObserver(Observer observer);
}
