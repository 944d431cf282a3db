package com.rscja.deviceapi;

/**
 * Base of the device classes: the power state and the way to the device library.
 */
public abstract class Device {

	private boolean powerOn = false;

	/**
	 * @return true after a successful init, false after free
	 */
	public boolean isPowerOn() {
		return powerOn;
	}

	protected void setPowerOn(boolean powerOn) {
		this.powerOn = powerOn;
	}

	protected DeviceAPI getDeviceAPI() {
		return DeviceAPI.getInstance();
	}
}
