/*
 * Switches the device's USB link between the fingerprint module and host mode through native
 * DeviceAPI calls, passing the model string read on each call.
 */
package com.rscja.deviceapi;

public class UsbFingerprint {

	private static UsbFingerprint single;

	public static synchronized UsbFingerprint getInstance() {
		if (single == null) {
			synchronized (UsbFingerprint.class) {
				if (single == null) {
					single = new UsbFingerprint();
				}
			}
		}
		return single;
	}

	private UsbFingerprint() {

	}

	public void UsbToFingerprint() {
		String curModel = DeviceConfiguration.getModel();
		DeviceAPI.getInstance().UsbToFingerprint(curModel);
	}

	public void UsbToHost() {
		String curModel = DeviceConfiguration.getModel();
		DeviceAPI.getInstance().UsbToHost(curModel);
	}

}
