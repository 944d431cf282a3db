package com.rscja.deviceapi.interfaces;

/**
 * Told when the connection state of a reader changes.
 *
 * @param <T> the device the state belongs to
 */
public interface ConnectionStatusCallback<T> {

    /**
     * @param connectionStatus the new state
     * @param device           the device
     */
    public void getStatus(ConnectionStatus connectionStatus, T device);
}
