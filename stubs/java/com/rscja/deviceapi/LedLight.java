package com.rscja.deviceapi;

/**
 * Stand-in for the handheld's LED light of the device SDK (native side), not the real thing:
 * open() switches it on, close() off; isPowerOn() tells which.
 */
public class LedLight extends Device {
	private static LedLight single = null;

	public static synchronized LedLight getInstance() {
		if (single == null) {
			single = new LedLight();
		}
		return single;
	}

	protected LedLight() {
	}

	public synchronized boolean open() {
		setPowerOn(true);
		return true;
	}

	public synchronized boolean close() {
		setPowerOn(false);
		return true;
	}
}
