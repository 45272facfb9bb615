package ua.com.alrato.interfaces;

import java.util.Map;

/**
 * Interface for classes that want to be notified by an {@link Observable}
 */
public interface Observer {
    /**
     * Method was called when activity changed on {@link Observable} instance
     *
     * @param event Event type.
     * @param data  May contain some data bound by key
     *              object instance.
     */
    void notify(int event, Map<String, Object> data);
}
