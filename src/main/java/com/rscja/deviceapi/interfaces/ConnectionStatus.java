package com.rscja.deviceapi.interfaces;

/**
 * Connection state of a reader.
 */
public enum ConnectionStatus {
    CONNECTED, CONNECTING, DISCONNECTED
}
