package com.zebra.adc.decoder;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.rscja.deviceapi.SimField;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the handheld's camera soft-decoder of the device SDK (native side), not the real
 * thing. Plain rules:
 * <ul>
 * <li>Hardware type: system property {@code handset.scanner} (MOTO, HONEYWELL, IA400S, UNKNOWN),
 * default MOTO. The camera id starts at 1 (MOTO), 5 (HONEYWELL) or 0, and is what
 * writeScannerCameraId stored last.</li>
 * <li>After open(), scan() decodes for {@link #DECODE_MS} ms on a worker thread, then calls the
 * ScanCallback on the main thread with the barcode of the simulated field ({@link SimField}, kind "barcode") as
 * bytes (resultCode 1, length = bytes); no barcode: length 0; stopScan() first: length -1.</li>
 * <li>IA400S decodes only with a valid licence. setLicense_IA400S records the key but this
 * stand-in accepts none as valid, so every IA400S scan ends with length 0.</li>
 * <li>setParameter/getNumParameter keep values per number while open (unset or closed: -1).</li>
 * <li>writeScannerState writes the value to {@code <external storage>/.2DScannerState}.</li>
 * </ul>
 */
public class Barcode2DWithSoft {
	public static final int DECODE_MS = 50;

	private static Barcode2DWithSoft single = null;

	public enum HardwareType {
		MOTO, HONEYWELL, IA400S, UNKNOWN
	}

	public interface ScanCallback {
		/**
		 * @param length 0 timeout / no decode, -1 cancelled, more: the first length bytes of data
		 */
		void onScanComplete(int resultCode, int length, byte[] data);
	}

	private final Handler main = new Handler(Looper.getMainLooper());
	private final HardwareType hardwareType;
	private boolean powerOn;
	private ScanCallback callback;
	private Thread scanning;
	private final Map<Integer, Integer> parameters = new HashMap<Integer, Integer>();
	private int cameraId;
	private int scannerState;
	private String license;
	private boolean licensed = false;

	public static synchronized Barcode2DWithSoft getInstance() {
		if (single == null) {
			single = new Barcode2DWithSoft();
		}
		return single;
	}

	protected Barcode2DWithSoft() {
		HardwareType type;
		try {
			type = HardwareType.valueOf(System.getProperty("handset.scanner", "MOTO").toUpperCase());
		} catch (IllegalArgumentException e) {
			type = HardwareType.UNKNOWN;
		}
		hardwareType = type;
		cameraId = type == HardwareType.MOTO ? 1 : type == HardwareType.HONEYWELL ? 5 : 0;
	}

	public HardwareType getHardwareType() {
		return hardwareType;
	}

	public synchronized boolean isPowerOn() {
		return powerOn;
	}

	public synchronized boolean open(Context context) {
		powerOn = true;
		return true;
	}

	public synchronized boolean close() {
		stopScan();
		powerOn = false;
		return true;
	}

	public synchronized void setScanCallback(ScanCallback callback) {
		this.callback = callback;
	}

	/** Starts one decode; false when closed, without callback or already decoding. */
	public synchronized boolean scan() {
		if (!powerOn || callback == null || scanning != null)
			return false;
		final ScanCallback cb = callback;
		scanning = new Thread() {
			@Override
			public void run() {
				boolean cancelled = false;
				try {
					Thread.sleep(DECODE_MS);
				} catch (InterruptedException e) {
					cancelled = true;
				}
				synchronized (Barcode2DWithSoft.this) {
					if (scanning != this)
						cancelled = true;
					else
						scanning = null;
				}
				final int length;
				final byte[] data;
				String[] barcode = SimField.first("barcode");
				if (cancelled) {
					length = -1;
					data = null;
				} else if (barcode == null || (hardwareType == HardwareType.IA400S && !licensed)) {
					length = 0;
					data = null;
				} else {
					data = barcode[0].getBytes(StandardCharsets.UTF_8);
					length = data.length;
				}
				main.post(new Runnable() {
					@Override
					public void run() {
						cb.onScanComplete(length > 0 ? 1 : 0, length, data);
					}
				});
			}
		};
		scanning.start();
		return true;
	}

	public synchronized void stopScan() {
		if (scanning != null) {
			Thread t = scanning;
			scanning = null;
			t.interrupt();
		}
	}

	public synchronized boolean setParameter(int num, int val) {
		if (!powerOn)
			return false;
		parameters.put(num, val);
		return true;
	}

	public synchronized int getNumParameter(int num) {
		Integer val = parameters.get(num);
		return !powerOn || val == null ? -1 : val;
	}

	public synchronized int readScannerCameraId() {
		return cameraId;
	}

	public synchronized boolean writeScannerCameraId(int id) {
		cameraId = id;
		return true;
	}

	/** 1: the keyboard helper holds the scanner, 0: free. */
	public synchronized boolean writeScannerState(int state) {
		scannerState = state;
		File file = new File(Environment.getExternalStorageDirectory(), ".2DScannerState");
		try (FileWriter w = new FileWriter(file)) {
			w.write(String.valueOf(state));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Records the key; the stand-in accepts no key as valid, the licence check stays in force. */
	public synchronized void setLicense_IA400S(String key) {
		license = key;
		licensed = false;
	}
}
