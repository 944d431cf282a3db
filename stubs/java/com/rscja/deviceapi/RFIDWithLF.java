package com.rscja.deviceapi;

/**
 * Stand-in for the handheld's low-frequency (134.2 kHz) reader of needle (animal) tags, a device
 * of the SDK whose class is not in the project; not the real thing. The tag in front of it is the
 * first "needle" item of the field (SimField), e.g. {@code needle 900-250000012345}
 * (country-national ID). readWithNeedleTag answers that ID, or null when the reader is not open
 * or no needle tag is in the field.
 */
public class RFIDWithLF {

	private static RFIDWithLF single = null;

	private boolean open = false;

	public static synchronized RFIDWithLF getInstance() {
		if (single == null) {
			single = new RFIDWithLF();
		}
		return single;
	}

	private RFIDWithLF() {
	}

	public synchronized boolean init() {
		open = true;
		return true;
	}

	public synchronized boolean free() {
		open = false;
		return true;
	}

	public synchronized String readWithNeedleTag() {
		if (!open)
			return null;
		String[] tag = SimField.first("needle");
		return tag == null ? null : tag[0];
	}
}
