/*
 * Reads UHF tags whose frames carry the EPC, optional user bytes, RSSI and antenna number, and
 * turns each frame into a UHFTAGInfo. setEPCAndTamperAlarm() puts the reader into that output mode
 * through DeviceAPI. readTagEPCAndTamperAlarm() then either runs a single inventory or drains an
 * already-received frame into a shared buffer, and passes frames with status 0 to the parser.
 * Parsing checks every computed offset against the frame length and returns null on any short
 * frame.
 */
package com.rscja.deviceapi;

import android.util.Log;

import com.rscja.utility.HexUtils;
import com.rscja.deviceapi.entity.UHFTAGInfo;

import java.text.DecimalFormat;
import java.util.Arrays;

public class UHFCustomAPI {
	private static final String TAG = HexUtils.TAG_PREFIX + "UHFUARTUAE";
	private char[] uhfdata = new char[512];

	/**
	 * Frame layout: status at 0, length at 2, PC at 3-4, EPC up to 3+length, a user-length byte,
	 * user bytes, two RSSI bytes, then two antenna bytes. Example: length 12 puts the EPC at 5-14,
	 * the user length at 15, and with no user data the RSSI at 16-17 and the antenna at 18-19, so
	 * at least 20 chars are needed.
	 */
	private UHFTAGInfo ParseEPCAndTamperAlarm(char[] recvData) {
		UHFTAGInfo item = new UHFTAGInfo();
		int EPC_stop_pos;
		int user_start_pos, user_stop_pos;
		int rssi_stop_pos, ant_stop_pos;

		if (recvData == null || recvData.length < 3)
			return null;

		// recvData[2] holds the EPC length; PC and EPC start at index 3
		EPC_stop_pos = recvData[2] + 3;
		// A stop below 5 means the length byte could not cover the two PC bytes.
		if (EPC_stop_pos < 5 || EPC_stop_pos >= recvData.length)
			return null;

		user_start_pos = EPC_stop_pos + 1;
		user_stop_pos = recvData[EPC_stop_pos] + user_start_pos;

		// User data is kept when at least one byte is present. Otherwise RSSI follows the length byte
		// directly.
		if (user_stop_pos - user_start_pos > 0) {
			char[] user = Arrays.copyOfRange(recvData, user_start_pos, user_stop_pos);
			item.setUser(HexUtils.charsToHexString(user, user.length));

			rssi_stop_pos = user_stop_pos + 2;
			ant_stop_pos = rssi_stop_pos + 2;
		} else {
			item.setUser("");

			rssi_stop_pos = user_start_pos + 2;
			ant_stop_pos = rssi_stop_pos + 2;
			user_stop_pos = user_start_pos;
		}

		if (ant_stop_pos > recvData.length)
			return null;

		char[] ant = Arrays.copyOfRange(recvData, rssi_stop_pos, ant_stop_pos);
		// Antenna bytes are little-endian: ant[1] is the high byte, so 0x01,0x00 gives "1".
		String antNum = String.valueOf(((ant[1] & 0xff) << 8) | (ant[0] & 0xff));

		String rssiHex = HexUtils.charsToHexString(Arrays.copyOfRange(recvData, user_stop_pos, rssi_stop_pos), rssi_stop_pos - user_stop_pos);
		String PC = HexUtils.charsToHexString(Arrays.copyOfRange(recvData, 3, 5), 2);
		String EPC = HexUtils.charsToHexString(Arrays.copyOfRange(recvData, 5, EPC_stop_pos), EPC_stop_pos - 5);

		// RSSI is read as a 16-bit value below 65535 in tenths of a dB; hex FC18 is 64536, giving
		// (65535-64536)/10 = 99.9 and the string "-99.90".
		float rssi_num = (65535 - Integer.parseInt(rssiHex, 16)) / 10f;

		String rssi;
		// Results outside (0, 200) become "N/A", which includes a raw value of FFFF giving 0.
		if (rssi_num >= 200 || rssi_num <= 0)
			rssi = "N/A";
		else {
			DecimalFormat df = new DecimalFormat("##0.00");

			rssi = "-" + df.format(rssi_num);
		}
		item.setAnt(antNum);
		item.setRssi(rssi);
		item.setPc(PC);
		item.setEPC(EPC);
		return item;

	}

	private static UHFCustomAPI single;

	private UHFCustomAPI() {
	}

	public static synchronized UHFCustomAPI getInstance() {

		if (single == null) {
			synchronized (UHFCustomAPI.class) {
				if (single == null)
					single = new UHFCustomAPI();
			}
		}

		return single;
	}

	protected DeviceAPI getDeviceAPI() {
		return DeviceAPI.getInstance();
	}

	/**
	 * validTags true runs a fresh single inventory; false reads whatever frame DeviceAPI has
	 * already received. A null return means no frame, a non-zero status or a frame too short to
	 * parse.
	 */
	public UHFTAGInfo readTagEPCAndTamperAlarm(boolean validTags) {
		char[] recvData;
		if (validTags) {
			char fResult = 0x00;
			recvData = getDeviceAPI().UHFInventorySingleEPCTIDUSER();
			if (recvData != null)
				fResult = recvData[0];
			if ((recvData != null) && (fResult == (char) 0)) {
				return ParseEPCAndTamperAlarm(recvData);
			}
			return null;
		} else {
			// The buffer is shared across calls, so it is zeroed first to keep bytes from a longer
			// earlier frame from being parsed with a shorter new one.
			for (int i = 0; i < uhfdata.length; i++) {
				uhfdata[i] = 0;
			}
			int re = getDeviceAPI().UHFGetReceived_EX2(uhfdata);
			if (re != -1) {
				if (uhfdata[0] == 0) {
					return ParseEPCAndTamperAlarm(uhfdata);
				}

			}
			return null;
		}

	}

	public synchronized boolean setEPCAndTamperAlarm() {
		// A native result of 0 is success; any other value is logged and reported as false.
		int re = getDeviceAPI().UHFSetEPCUserMode((char) 0x03, 32, 0x01, 0x00);
		if (re == 0)
			return true;
		else {
			Log.e(TAG, "setEPCAndTamperAlarm() err :" + re);
			return false;
		}
	}
}
