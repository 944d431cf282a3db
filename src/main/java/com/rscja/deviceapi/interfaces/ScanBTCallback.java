package com.rscja.deviceapi.interfaces;

import android.bluetooth.BluetoothDevice;

/**
 * Told of each Bluetooth device found by a scan.
 */
public interface ScanBTCallback {

    /**
     * @param device     the device
     * @param rssi       signal strength
     * @param scanRecord the advertisement
     */
    public void getDevices(BluetoothDevice device, int rssi, byte[] scanRecord);
}
