package com.rscja.deviceapi;

import com.rscja.utility.HexUtils;

/**
 * Stand-in for the handheld's PSAM module of the device SDK (native side), not the real thing.
 * executeCmd(cmd, data), after init(), by plain rules (replies in hex, null when not opened):
 * <ul>
 * <li>"ff": the module version, the ASCII text {@link #VERSION} in hex.</li>
 * <li>"02" + "01"|"02": selects card slot 1 or 2; "9000" (other slots: "6A86").</li>
 * <li>"6E"|"6D"|"68" + baud code (4 hex digits): sets voltage and baud of the slot; "9000".</li>
 * <li>any other cmd: data is an APDU for the card in the selected slot, answered as the
 * simulated cards answer ({@link RFIDWithISO14443A4CPU#answerApdu(String)}).</li>
 * </ul>
 * Upgrade takes a firmware image in packages, in order (package 1 starts it, packageCount ends it).
 */
public class PSAM extends Device {
	public static final String VERSION = "PSAM V1.00";

	private static PSAM single = null;

	private int slot = 1;
	private String[] voltage = new String[3];
	private String[] baud = new String[3];
	private int packages;
	private int next = 1;
	private java.io.ByteArrayOutputStream image = new java.io.ByteArrayOutputStream();

	public static synchronized PSAM getInstance() {
		if (single == null) {
			single = new PSAM();
		}
		return single;
	}

	protected PSAM() {
	}

	public synchronized boolean init() {
		setPowerOn(true);
		return true;
	}

	public synchronized boolean free() {
		setPowerOn(false);
		return true;
	}

	public synchronized String executeCmd(String cmd, String data) {
		if (!isPowerOn() || cmd == null)
			return null;
		if (data == null)
			data = "";
		if (cmd.equalsIgnoreCase("ff"))
			return HexUtils.bytesToHexString(VERSION.getBytes());
		if (cmd.equals("02")) {
			if (!data.equals("01") && !data.equals("02"))
				return "6A86";
			slot = Integer.parseInt(data);
			return "9000";
		}
		if (cmd.equalsIgnoreCase("6E") || cmd.equalsIgnoreCase("6D") || cmd.equals("68")) {
			if (data.length() != 4 || !HexUtils.isHexNumber(data))
				return "6700";
			voltage[slot] = cmd.toUpperCase();
			baud[slot] = data;
			return "9000";
		}
		return RFIDWithISO14443A4CPU.answerApdu(data);
	}

	/**
	 * @param packageCount packages of the image
	 * @param index        this package, from 1
	 * @param size         bytes of data to take
	 */
	public synchronized boolean Upgrade(int packageCount, int index, int size, byte[] data) {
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
