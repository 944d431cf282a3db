package com.rscja.deviceapi.interfaces;

/**
 * Told when a key of the reader is pressed.
 */
public interface KeyEventCallback {

    /**
     * @param keycode the key code
     */
    public void onKeyDown(int keycode);
}
