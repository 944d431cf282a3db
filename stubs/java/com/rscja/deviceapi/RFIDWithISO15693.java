package com.rscja.deviceapi;

/**
 * Stand-in for the handheld's ISO15693 / RFID module of the device SDK (native side), not the
 * real thing. init()/free() are the module's (RFIDBase). rfidUpgrade takes a firmware image in
 * packages, in order: package 1 starts an image, each next package must be the one after the
 * last accepted; package packageCount completes it. Out of order, empty or not opened: false.
 */
public class RFIDWithISO15693 extends RFIDBase {
	private static RFIDWithISO15693 single = null;

	private int packages;
	private int next = 1;
	private java.io.ByteArrayOutputStream image = new java.io.ByteArrayOutputStream();

	public static synchronized RFIDWithISO15693 getInstance() {
		if (single == null) {
			single = new RFIDWithISO15693();
		}
		return single;
	}

	protected RFIDWithISO15693() {
	}

	/**
	 * @param packageCount packages of the image
	 * @param index        this package, from 1
	 * @param size         bytes of data to take
	 */
	public synchronized boolean rfidUpgrade(int packageCount, int index, int size, byte[] data) {
		if (!isPowerOn() || packageCount < 1 || data == null || size < 1 || size > data.length)
			return false;
		if (index == 1) {
			packages = packageCount;
			next = 1;
			image.reset();
		}
		if (index != next || packageCount != packages || index > packages)
			return false;
		image.write(data, 0, size);
		next = index + 1;
		return true;
	}
}
