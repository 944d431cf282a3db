package com.rscja.deviceapi;

/**
 * Stand-in for the handheld's serial 2D barcode engine of the device SDK (native side), not the
 * real thing. After open(), scan() decodes for {@link #DECODE_MS} ms and returns the barcode of
 * the simulated field ({@link SimField}, kind "barcode": the rest of the line), or "" when there
 * is none, the engine is closed or stopScan() ended the scan.
 */
public class Barcode2D extends Device {
	public static final int DECODE_MS = 50;

	private static Barcode2D single = null;

	private volatile boolean stopped;

	public static synchronized Barcode2D getInstance() {
		if (single == null) {
			single = new Barcode2D();
		}
		return single;
	}

	protected Barcode2D() {
	}

	public synchronized boolean open() {
		setPowerOn(true);
		return true;
	}

	public synchronized boolean close() {
		stopped = true;
		setPowerOn(false);
		return true;
	}

	/** Blocks while decoding; never null. */
	public String scan() {
		if (!isPowerOn())
			return "";
		stopped = false;
		long end = System.currentTimeMillis() + DECODE_MS;
		while (!stopped && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return "";
			}
		}
		if (stopped || !isPowerOn())
			return "";
		String[] barcode = SimField.first("barcode");
		return barcode == null ? "" : barcode[0];
	}

	public void stopScan() {
		stopped = true;
	}
}
