/*
 * Callback for USB events, passing the device and an integer event code.
 */
package com.rscja.ht.listener;

import android.hardware.usb.UsbDevice;

public interface UsbListener {
	void onUsbEvent(UsbDevice device, int what);
}
