package com.rscja.deviceapi;

import com.rscja.utility.HexUtils;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the handheld's generic fingerprint module of the device SDK (native side), not
 * the real thing: init()/init(mode) open it (mode is kept), free() closes it, getVersion() gives
 * the ASCII text {@link #VERSION} in hex while it is open (null when closed). While open, the
 * finger on the sensor is the field's first "finger" (SimField); acquire stores its template
 * under a page id, identify finds the page again (pages kept in memory).
 */
public class Fingerprint extends Device {
	public static final String VERSION = "FP V1.00";

	private static Fingerprint single = null;

	private int mode = -1;

	/** page id -> template (hex) */
	private final Map<Integer, String> pages = new TreeMap<Integer, String>();

	public static synchronized Fingerprint getInstance() {
		if (single == null) {
			single = new Fingerprint();
		}
		return single;
	}

	protected Fingerprint() {
	}

	public synchronized boolean init() {
		setPowerOn(true);
		return true;
	}

	/** @param mode the module's working mode, 0 or more */
	public synchronized boolean init(int mode) {
		if (mode < 0)
			return false;
		this.mode = mode;
		return init();
	}

	public synchronized boolean free() {
		setPowerOn(false);
		return true;
	}

	public synchronized String getVersion() {
		if (!isPowerOn())
			return null;
		return HexUtils.bytesToHexString(VERSION.getBytes());
	}

	/** The template (hex) of the finger on the sensor, or null when there is none. */
	private String fingerTemplate() {
		String[] f = SimField.first("finger");
		return f == null ? null : HexUtils.bytesToHexString(("finger:" + f[0]).getBytes());
	}

	/**
	 * Takes the finger on the sensor and stores its template under pageId.
	 * @return the template as hex; null when closed or there is no finger
	 */
	public synchronized String acquire(int pageId) {
		if (!isPowerOn())
			return null;
		String template = fingerTemplate();
		if (template != null)
			pages.put(pageId, template);
		return template;
	}

	/** @return the page whose template the finger on the sensor gives; -1 when closed, no finger or no match */
	public synchronized int identify() {
		String template = isPowerOn() ? fingerTemplate() : null;
		if (template != null) {
			for (Map.Entry<Integer, String> e : pages.entrySet()) {
				if (e.getValue().equals(template))
					return e.getKey();
			}
		}
		return -1;
	}
}
