/*
 * Wraps the device API's ISO14443B calls behind a lazily created shared instance and turns the
 * char arrays those calls return into hex strings or bytes. Each reply is read as a status in the
 * first char (0 means success), a payload length in the second, and that many payload chars from
 * index 2 on.
 */
package com.rscja.deviceapi;

import android.util.Log;

import com.rscja.utility.HexUtils;

/**
 * ISO14443B标签操作类
 * 
 */
public class RFIDWithISO14443B extends RFIDBase {
	private static final String TAG = "RFIDWithISO14443B";
	/**
	 * Set on the first call to getISO14443BInstance and returned by every later call.
	 */
	private static RFIDWithISO14443B single = null;

	/**
	 * 返回RFIDWithISO14443B单实例
	 * @return RFIDWithISO14443B单实例
	 */
	public static RFIDBase getInstance() {
		return getISO14443BInstance();
	}

	/**
	 * 返回RFIDWithISO14443B单实例
	 * @return RFIDWithISO14443B单实例
	 */
	public static synchronized RFIDWithISO14443B getISO14443BInstance() {
		if (null == single) {
			synchronized (RFIDWithISO14443B.class) {
				if (single == null) {
					single = new RFIDWithISO14443B();
				}
			}
		}
		return single;
	}

	/**
	 * Protected, so code outside the package and its subclasses obtains the object through
	 * getInstance or getISO14443BInstance.
	 */
	protected RFIDWithISO14443B() {
	}

	/**
	 * 获取UID
	 * @return 失败返回null
	 */
	public String getUID() {
		// b[0]: 状态 (0 = 成功), b[1]: 数据长度, b[2..]: 数据
		char[] b = getDeviceAPI().ISO14443B_UID();
		if (b == null || b[0] != 0) {
			Log.e(TAG, "getUID() err:" + (b == null ? "null" : b[0]));
			return null;
		}
		// For b = {0, 3, 0x11, 0x22, 0x33}, data gets the three chars at indexes 2 to 4.
		char[] data = new char[b[1]];
		for (int i = 0; i < data.length; i++) {
			data[i] = b[i + 2];
		}
		return HexUtils.charsToHexString(data, data.length);
	}
	
	/**
	 * 获取UID
	 * @return 失败返回null
	 */
	public byte[] getUIDBytes() {
		char[] b = getDeviceAPI().ISO14443B_UID();
		if (b == null || b[0] != 0) {
			Log.e(TAG, "getUID() err:" + (b == null ? "null" : b[0]));
			return null;
		}
		char[] data = new char[b[1]];
		for (int i = 0; i < data.length; i++) {
			data[i] = b[i + 2];
		}
		return HexUtils.charsToBytes(data, data.length);
	}

	/**
	 * 重置
	 * @return 失败返回null
	 */
	public String reset() {
		char[] b = getDeviceAPI().ISO14443B_cpu_reset();
		// Unlike getUID, a zero payload length also counts as failure here, so null is returned
		// instead of an empty string.
		if (b == null || b[0] != 0 || b[1] == 0) {
			Log.e(TAG, "reset() err:" + (b == null ? "null" : b[0]));
			return null;
		}

		char[] data = new char[b[1]];
		for (int i = 0; i < data.length; i++) {
			data[i] = b[i + 2];
		}
		return HexUtils.charsToHexString(data, data.length);
	}

	/**
	 * 发送命令
	 * @param cmd 命令 如0036000400
	 * @return 返回值 失败返回null
	 */
	public String sendCommand(String cmd) {
		if (HexUtils.isEmpty(cmd)) {
			Log.e(TAG, "sendCommand() err:cmd  is empty");
			return null;
		}

		if (!HexUtils.isHexNumber(cmd)) {
			Log.e(TAG, "sendCommand() err:cmd  not hex");
			return null;
		}

		// Runs only after the empty and non-hex checks above, so the conversion gets a non-empty
		// hex string.
		char[] b = HexUtils.hexStringToChars(cmd);
		char[] data = getDeviceAPI().ISO14443B_cpu_command(b, b.length);

		// Reply is checked like reset: nonzero status or zero length gives null.
		if (data == null || data[0] != 0 || data[1] == 0) {
			Log.e(TAG, "sendCommand() err:" + (data == null ? "null" : data[0]));
			return null;
		}

		char[] res = new char[data[1]];
		for (int i = 0; i < res.length; i++) {
			res[i] = data[i + 2];
		}
		return HexUtils.charsToHexString(res, res.length);
	}

}
