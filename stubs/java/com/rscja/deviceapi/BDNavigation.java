package com.rscja.deviceapi;

/**
 * Stand-in for the handheld's BeiDou navigation module (not the real device): its serial port
 * can be opened and closed; nothing else is simulated.
 */
public class BDNavigation {

	private static BDNavigation single = null;
	private boolean portOpen = false;

	public static synchronized BDNavigation getInstance() {
		if (single == null) {
			single = new BDNavigation();
		}
		return single;
	}

	private BDNavigation() {
	}

	public synchronized boolean setOpenPort() {
		portOpen = true;
		return true;
	}

	public synchronized boolean setClosePort() {
		portOpen = false;
		return true;
	}
}
