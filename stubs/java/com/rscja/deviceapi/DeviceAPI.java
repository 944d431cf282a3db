/*
 * Every call is answered in Java, where the vendor's class drives the handheld's hardware through
 * native code. Tag memory, reader settings and the field's tags, cards, fingers and barcodes are
 * read from and kept in SimReader and SimField. Enrolled fingerprints, the 706 configuration and
 * the loop buffers are held in fields of the single instance that getInstance creates, since the
 * constructor is private.
 */
package com.rscja.deviceapi;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the handheld's native device library (not the real device). It has the calls the
 * device classes make, with plain rules instead of hardware:
 * <ul>
 * <li>init/open/free/power calls succeed; a value set is the value read back;</li>
 * <li>UHF: the tags of the field (SimField, kind "uhf") with memory written = memory read back,
 * per tag (see SimReader); the frames built by the ...SendData calls are answered by SimReader
 * and parsed by the matching ...RecvData calls;</li>
 * <li>ISO14443B: the card of the field (kind "14443b");</li>
 * <li>fingerprint modules: the finger on the sensor is the field's first "finger"; enrolling
 * stores it under the id, identifying/searching finds it again;</li>
 * <li>serial module, UART, infrared and SPI loop back what was sent; GPIO levels are recorded;</li>
 * <li>with nothing in the field the calls answer "nothing there" (a non-zero status).</li>
 * </ul>
 * Crypto engines (SM4, SM2 authentication, FIPS key encryption) and the transit-card/PSAM/
 * infrared-meter parts are not simulated: those calls answer a failure status.
 */
public class DeviceAPI {

	private static DeviceAPI single = null;

	/** Status of a failed call in the char[]/byte[] answers. */
	private static final int ERR = SimReader.ERR;

	public static synchronized DeviceAPI getInstance() {
		if (single == null) {
			single = new DeviceAPI();
		}
		return single;
	}

	private DeviceAPI() {
	}

	// ------------------------------------------------------------------ helpers

	private static byte[] bytes(char[] c) {
		if (c == null)
			return new byte[0];
		byte[] b = new byte[c.length];
		for (int i = 0; i < c.length; i++)
			b[i] = (byte) c[i];
		return b;
	}

	private static char[] chars(byte[] b) {
		char[] c = new char[b.length];
		for (int i = 0; i < b.length; i++)
			c[i] = (char) (b[i] & 0xFF);
		return c;
	}

	/** {status, len, payload} as chars. */
	private static char[] csl(int status, byte[] payload) {
		char[] c = new char[2 + payload.length];
		c[0] = (char) status;
		c[1] = (char) payload.length;
		for (int i = 0; i < payload.length; i++)
			c[2 + i] = (char) (payload[i] & 0xFF);
		return c;
	}

	/** {status, len, payload} as bytes. */
	private static byte[] bsl(int status, byte[] payload) {
		byte[] b = new byte[2 + payload.length];
		b[0] = (byte) status;
		b[1] = (byte) payload.length;
		System.arraycopy(payload, 0, b, 2, payload.length);
		return b;
	}

	private static byte[] i32(int v) {
		return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
	}

	/** {int32 status, int32 len, payload} (big-endian). */
	private static byte[] b44(int status, byte[] payload) {
		return SimReader.concat(i32(status), i32(payload.length), payload);
	}

	private static byte[] cut(byte[] b, int len) {
		if (b == null)
			return new byte[0];
		return Arrays.copyOf(b, Math.max(0, Math.min(len, b.length)));
	}

	private static byte[] cut(char[] c, int len) {
		return cut(bytes(c), len);
	}

	private static byte[] u16(int v) {
		return new byte[] { (byte) (v >> 8), (byte) v };
	}

	private static byte[] u8(int v) {
		return new byte[] { (byte) v };
	}

	/** A length byte and the bytes. */
	private static byte[] lv(byte[] b) {
		b = cut(b, 255);
		return SimReader.concat(u8(b.length), b);
	}

	/** The request part naming the tag: pwd(4), filter bank, ptr(2), cnt(2), data (lv). */
	private static byte[] target(byte[] pwd, int fBank, int fPtr, int fCnt, byte[] fData) {
		return SimReader.concat(Arrays.copyOf(pwd == null ? new byte[0] : pwd, 4), u8(fBank), u16(fPtr), u16(fCnt), lv(fData));
	}

	/** {0, len, frame} of a request frame. */
	private static byte[] send(int cmd, byte[] data) {
		return bsl(0, SimReader.frame(cmd, data));
	}

	/** DATA of the reply to cmd = {status, body...}, or null when it is none. */
	private static byte[] reply(byte[] frame, int len, int cmd) {
		byte[] d = SimReader.dataOf(frame, len, cmd + 1);
		return d == null || d.length == 0 ? null : d;
	}

	/** The status of the reply to cmd, -1 when it is none. */
	private static int status(byte[] frame, int len, int cmd) {
		byte[] d = reply(frame, len, cmd);
		return d == null ? -1 : (d[0] & 0xFF);
	}

	/** {status, len, body} of the reply to cmd, {ERR} when it is none. */
	private static byte[] body(byte[] frame, int len, int cmd) {
		byte[] d = reply(frame, len, cmd);
		if (d == null)
			return new byte[] { (byte) ERR };
		return bsl(d[0], Arrays.copyOfRange(d, 1, d.length));
	}

	private static SimReader.Tag target(char[] pwd, int fBank, int fPtr, int fCnt, char[] fData) {
		return SimReader.select(fBank, fPtr, fCnt, bytes(fData));
	}

	/** The tag record of the UART calls: {0, len, n, PC, EPC, L, TID+USER, RSSI(2), ANT(2, LE)}. */
	private static char[] uartRecord(SimReader.Tag t) {
		byte[] pc = t.pc();
		byte[] epc = t.epc();
		byte[] rec = SimReader.record(t);
		byte[] rest = Arrays.copyOfRange(rec, pc.length + epc.length, rec.length);
		byte[] body = SimReader.concat(u8(pc.length + epc.length), pc, epc, u8(rest.length), rest,
				u16(SimReader.RSSI_RAW), new byte[] { (byte) SimReader.ANTENNA, (byte) (SimReader.ANTENNA >> 8) });
		char[] c = new char[2 + body.length];
		c[0] = 0;
		c[1] = (char) body.length;
		for (int i = 0; i < body.length; i++)
			c[2 + i] = (char) (body[i] & 0xFF);
		return c;
	}

	private static int set(String key, int value) {
		SimReader.set(key, value);
		return 0;
	}

	private static int get(String key, int def) {
		return SimReader.get(key, def);
	}

	// ------------------------------------------------------------------ UHF over the UART

	public char[] UHFReadData_Ex2(char[] pwd, char fBank, int fPtr, int fCnt, char[] fData, char bank, int ptr, int cnt) {
		SimReader.Tag t = target(pwd, fBank, fPtr, fCnt, fData);
		byte[] d = t == null ? null : t.read(bank, ptr, cnt);
		return d == null ? new char[] { ERR } : csl(0, d);
	}

	public int UHFWriteData_Ex2(char[] pwd, char fBank, int fPtr, int fCnt, char[] fData, char bank, int ptr, char cnt, char[] data) {
		SimReader.Tag t = target(pwd, fBank, fPtr, fCnt, fData);
		return t != null && data != null && data.length >= cnt * 2 && t.write(bank, ptr, cut(data, cnt * 2)) ? 0 : ERR;
	}

	public int UHFBlockWriteData(char[] pwd, char fBank, int fPtr, int fCnt, char[] fData, char bank, int ptr, int cnt, char[] data) {
		SimReader.Tag t = target(pwd, fBank, fPtr, fCnt, fData);
		return t != null && data != null && data.length >= cnt * 2 && t.write(bank, ptr, cut(data, cnt * 2)) ? 0 : ERR;
	}

	public int UHFEraseDataEx(char[] pwd, char fBank, int fPtr, char fCnt, char[] fData, char bank, int ptr, int cnt) {
		SimReader.Tag t = target(pwd, fBank, fPtr, fCnt, fData);
		return t != null && t.write(bank, ptr, new byte[cnt * 2]) ? 0 : ERR;
	}

	public int UHFLockMemEx(char[] pwd, char fBank, int fPtr, int fCnt, char[] fData, char[] lockCode) {
		SimReader.Tag t = target(pwd, fBank, fPtr, fCnt, fData);
		return t != null && password(t, 2, pwd) ? 0 : ERR;
	}

	/** Whether pwd is the tag's kill (word 0) or access (word 2) password, in its reserved bank. */
	private static boolean password(SimReader.Tag t, int word, char[] pwd) {
		return Arrays.equals(t.read(0, word, 2), bytes(pwd));
	}

	public char[] UHFKillTagSingle(char[] pwd) {
		SimReader.Tag t = SimReader.single();
		if (t == null || !password(t, 0, pwd))
			return new char[] { ERR };
		SimReader.remove(t);
		return new char[] { 0, 0 };
	}

	public int UHFKillTagEx(char[] pwd, char fBank, int fPtr, char fCnt, char[] fData) {
		SimReader.Tag t = target(pwd, fBank, fPtr, fCnt, fData);
		if (t == null || !password(t, 0, pwd))
			return ERR;
		SimReader.remove(t);
		return 0;
	}

	public char[] UHFInventorySingleEPCTIDUSER() {
		SimReader.Tag t = SimReader.single();
		return t == null ? new char[] { ERR } : uartRecord(t);
	}

	public int UHFInventory_EX_cnt(char trig, char startQ, char maxQ) {
		SimReader.startInventory();
		nextRoundTime = 0;
		return 0;
	}

	/** An inventory round of the radio takes about 20 ms: the next round's tags come after that. */
	private long nextRoundTime = 0;

	public int UHFGetReceived_EX2(char[] buf) {
		if (System.currentTimeMillis() < nextRoundTime)
			return -1;
		SimReader.Tag t = SimReader.nextInventoried();
		if (t == null) {
			nextRoundTime = System.currentTimeMillis() + 20;
			return -1;
		}
		char[] r = uartRecord(t);
		int n = Math.min(r.length, buf.length);
		System.arraycopy(r, 0, buf, 0, n);
		return n;
	}

	public int UHFStopGet() {
		SimReader.stopInventory();
		return 0;
	}

	public int UHFSetFrequency_EX(char index) {
		return set("region", index);
	}

	public char[] UHFGetFrequency_Ex() {
		return new char[] { 0, (char) get("region", 0) };
	}

	public int UHFSetPower(char power) {
		return set("power", power);
	}

	public char[] UHFGetPower() {
		return new char[] { 0, (char) get("power", 30) };
	}

	public char[] UHFGetHwType() {
		return csl(0, SimReader.ascii(SimReader.VERSION));
	}

	public int UHFSetProtocolType(int type) {
		return set("protocol", type);
	}

	public char[] UHFGetProtocolType() {
		return new char[] { 0, 1, (char) get("protocol", 0) };
	}

	public int UHFSetEPCUserMode(char mode, int userAddr, int userLen, int reserved) {
		set("userAddr", userAddr);
		set("userLen", userLen);
		return set("mode", mode);
	}

	public int UHFSetFastID(char on) {
		return set("fastId", on);
	}

	public int SetQTPara(char on) {
		return set("qt", on);
	}

	public char[] GetQTPara() {
		return new char[] { 0, (char) get("qt", 0) };
	}

	public int UHFSetFilter_Ex(char save, char bank, int ptr, int cnt, char[] data) {
		SimReader.setFilter(bank, ptr, cnt, bytes(data));
		return 0;
	}

	public int R2000_FreHopSet(int frequency) {
		SimReader.set("hop", new int[] { frequency });
		return 0;
	}

	public int UHFSetCW(char cw) {
		return set("cw", cw);
	}

	public char[] UHFGetCW() {
		return new char[] { 0, (char) get("cw", 0) };
	}

	private final Map<SimReader.Tag, byte[]> permalock = new HashMap<SimReader.Tag, byte[]>();

	public char[] UHFBlockPermalock_Ex(char[] pwd, char fBank, int fPtr, int fCnt, char[] fData, char readLock, char bank, int ptr, char range, byte[] mask) {
		SimReader.Tag t = target(pwd, fBank, fPtr, fCnt, fData);
		if (t == null)
			return new char[] { ERR };
		if (readLock == 0) {
			byte[] m = permalock.get(t);
			return csl(0, m == null ? new byte[2] : m);
		}
		permalock.put(t, cut(mask, 2));
		return new char[] { 0, 0 };
	}

	public int UHFGBTagLock(char[] pwd, char fBank, int fPtr, int fCnt, char[] fData, int memory, int config, int action) {
		return target(pwd, fBank, fPtr, fCnt, fData) != null ? 0 : ERR;
	}

	public byte[] UHFGetRFLink() {
		return new byte[] { 0, (byte) get("rfLink", 0) };
	}

	public int UHFSetRFLink(char link) {
		return set("rfLink", link);
	}

	public char[] GetTemperature() {
		return new char[] { 0, (char) ((SimReader.TEMPERATURE >> 8) & 0xFF), (char) (SimReader.TEMPERATURE & 0xFF) };
	}

	public int SetGen2(char target, char action, char t, char q, char startQ, char minQ, char maxQ, char dr, char coding, char p, char sel, char session, char g,
			char linkFrequency) {
		SimReader.set("gen2", new int[] { target, action, t, q, startQ, minQ, maxQ, dr, coding, p, sel, session, g, linkFrequency });
		return 0;
	}

	public char[] GetGen2() {
		Object v = SimReader.getValue("gen2");
		int[] g = v instanceof int[] ? (int[]) v : new int[14];
		byte[] b = new byte[14];
		for (int i = 0; i < 14; i++)
			b[i] = (byte) g[i];
		return csl(0, b);
	}

	public int UHFSetPwm(int workTime, int waitTime) {
		set("pwmWork", workTime);
		return set("pwmWait", waitTime);
	}

	public int[] UHFGetPwm() {
		return new int[] { 0, get("pwmWork", 0), get("pwmWait", 0) };
	}

	public char[] UHFGetANT() {
		int m = get("ant", SimReader.ANTENNA);
		return new char[] { 0, (char) ((m >> 8) & 0xFF), (char) (m & 0xFF) };
	}

	public int UHFSetANT(int save, char[] mask) {
		return set("ant", mask == null || mask.length < 2 ? 0 : ((mask[0] & 0xFF) << 8) | (mask[1] & 0xFF));
	}

	// ------------------------------------------------------------------ UHF frames (send)

	public byte[] UHFInventorySendData() {
		return send(SimReader.C_INVENTORY, new byte[0]);
	}

	public byte[] UHFStopInventorySendData() {
		return send(SimReader.C_STOP_INVENTORY, new byte[0]);
	}

	public byte[] UHFGetTagsDataSendData() {
		return send(SimReader.C_GET_TAGS, new byte[0]);
	}

	public byte[] UHFInventorySingleSendData() {
		return send(SimReader.C_INVENTORY_SINGLE, new byte[0]);
	}

	public byte[] UHFReadDataSendData(byte[] pwd, char fBank, int fPtr, int fCnt, byte[] fData, char bank, int ptr, char cnt) {
		return send(SimReader.C_READ, SimReader.concat(target(pwd, fBank, fPtr, fCnt, fData), u8(bank), u16(ptr), u16(cnt)));
	}

	public byte[] UHFWriteDataSendData(byte[] pwd, char fBank, int fPtr, int fCnt, byte[] fData, char bank, int ptr, char cnt, byte[] data) {
		return send(SimReader.C_WRITE, SimReader.concat(target(pwd, fBank, fPtr, fCnt, fData), u8(bank), u16(ptr), u16(cnt), lv(cut(data, cnt * 2))));
	}

	public byte[] UHFBlockWriteDataSendData(byte[] pwd, char fBank, int fPtr, int fCnt, byte[] fData, char bank, int ptr, char cnt, byte[] data) {
		return send(SimReader.C_BLOCK_WRITE, SimReader.concat(target(pwd, fBank, fPtr, fCnt, fData), u8(bank), u16(ptr), u16(cnt), lv(cut(data, cnt * 2))));
	}

	public byte[] UHFBlockEraseDataSendData(byte[] pwd, char fBank, int fPtr, int fCnt, byte[] fData, char bank, int ptr, char cnt) {
		return send(SimReader.C_BLOCK_ERASE, SimReader.concat(target(pwd, fBank, fPtr, fCnt, fData), u8(bank), u16(ptr), u16(cnt)));
	}

	public byte[] UHFKillTagSendData(byte[] pwd, char fBank, int fPtr, int fCnt, byte[] fData) {
		return send(SimReader.C_KILL, target(pwd, fBank, fPtr, fCnt, fData));
	}

	public byte[] UHFLockTagSendData(byte[] pwd, char fBank, int fPtr, int fCnt, byte[] fData, byte[] lockCode) {
		return send(SimReader.C_LOCK, SimReader.concat(target(pwd, fBank, fPtr, fCnt, fData), lv(lockCode)));
	}

	public byte[] UHFGBTagLockSendData(byte[] pwd, char fBank, int fPtr, int fCnt, byte[] fData, char memory, char config, char action) {
		return send(SimReader.C_GB_LOCK, SimReader.concat(target(pwd, fBank, fPtr, fCnt, fData), u8(memory), u8(config), u8(action)));
	}

	public byte[] UHFSetPowerSendData(char save, char power) {
		return send(SimReader.C_SET_POWER, new byte[] { (byte) save, (byte) power });
	}

	public byte[] UHFGetPowerSendData() {
		return send(SimReader.C_GET_POWER, new byte[0]);
	}

	public byte[] UHFSetRegionSendData(char save, char region) {
		return send(SimReader.C_SET_REGION, new byte[] { (byte) save, (byte) region });
	}

	public byte[] UHFGetRegionSendData() {
		return send(SimReader.C_GET_REGION, new byte[0]);
	}

	public byte[] UHFSetCWSendData(char cw) {
		return send(SimReader.C_SET_CW, u8(cw));
	}

	public byte[] UHFGetCWSendData() {
		return send(SimReader.C_GET_CW, new byte[0]);
	}

	public byte[] UHFSetProtocolTypeSendData(char type) {
		return send(SimReader.C_SET_PROTOCOL, u8(type));
	}

	public byte[] UHFGetProtocolTypeSendData() {
		return send(SimReader.C_GET_PROTOCOL, new byte[0]);
	}

	public byte[] UHFSetGen2SendData(char target, char action, char t, char q, char startQ, char minQ, char maxQ, char dr, char coding, char p, char sel,
			char session, char g, char linkFrequency) {
		return send(SimReader.C_SET_GEN2, new byte[] { (byte) target, (byte) action, (byte) t, (byte) q, (byte) startQ, (byte) minQ, (byte) maxQ, (byte) dr,
				(byte) coding, (byte) p, (byte) sel, (byte) session, (byte) g, (byte) linkFrequency });
	}

	public byte[] UHFGetGen2SendData() {
		return send(SimReader.C_GET_GEN2, new byte[0]);
	}

	public byte[] UHFSetEPCTIDModeSendData(char save, char mode, char userAddr, char userLen) {
		return send(SimReader.C_SET_EPC_MODE, new byte[] { (byte) save, (byte) mode, (byte) userAddr, (byte) userLen });
	}

	public byte[] UHFGetEPCTIDModeSendData(char outputMode, char lenUnits) {
		return send(SimReader.C_GET_EPC_MODE, new byte[] { (byte) outputMode, (byte) lenUnits });
	}

	public byte[] UHFSetFilterSendData(char save, char bank, int ptr, int cnt, byte[] data) {
		return send(SimReader.C_SET_FILTER, SimReader.concat(u8(save), u8(bank), u16(ptr), u16(cnt), lv(data)));
	}

	public byte[] UHFSetJumpFrequencySendData(char save, int[] frequencies) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int n = frequencies == null ? 0 : frequencies.length;
		out.write(save);
		out.write(n);
		for (int i = 0; i < n; i++)
			out.write(i32(frequencies[i]), 0, 4);
		return send(SimReader.C_SET_JUMP_FREQUENCY, out.toByteArray());
	}

	public byte[] UHFGetTemperatureSendData() {
		return send(SimReader.C_GET_TEMPERATURE, new byte[0]);
	}

	public byte[] UHFGetSoftwareVersionSendData() {
		return send(SimReader.C_GET_VERSION, new byte[0]);
	}

	public byte[] UHFGetSTM32VersionSendData() {
		return send(SimReader.C_GET_STM32_VERSION, new byte[0]);
	}

	public byte[] UHFJump2BootSendData(char type) {
		return send(SimReader.C_JUMP_TO_BOOT, u8(type));
	}

	public byte[] UHFStartUpdateSendData() {
		return send(SimReader.C_START_UPDATE, new byte[0]);
	}

	public byte[] UHFUpdatingSendData(byte[] data) {
		return send(SimReader.C_UPDATING, data == null ? new byte[0] : data);
	}

	public byte[] UHFStopUpdateSendData() {
		return send(SimReader.C_STOP_UPDATE, new byte[0]);
	}

	public byte[] UHTSetR6WorkmodeSendData(char mode) {
		return send(SimReader.C_SET_R6_WORKMODE, u8(mode));
	}

	public byte[] UHFBTDeleteAllTagToFlashSendData() {
		return send(SimReader.C_FLASH_DELETE_ALL, new byte[0]);
	}

	public byte[] UHFBTGetAllTagNumFromFlashSendData() {
		return send(SimReader.C_FLASH_COUNT, new byte[0]);
	}

	public byte[] UHFBTGetTagDataFromFlashSendData() {
		return send(SimReader.C_FLASH_GET_TAGS, new byte[0]);
	}

	// ------------------------------------------------------------------ UHF frames (receive)

	public int UHFStopInventoryRecvData(byte[] f, int len) {
		return status(f, len, SimReader.C_STOP_INVENTORY);
	}

	public byte[] UHFGetTagsDataRecvData(byte[] f, int len) {
		byte[] b = body(f, len, SimReader.C_GET_TAGS);
		return b[0] == 0 ? SimReader.concat(b, new byte[] { 0x0D, 0x0A }) : b;
	}

	public byte[] UHFUSBGetTagsDataRecvData(byte[] f, int len) {
		byte[] b = body(f, len, SimReader.C_USB_GET_TAGS);
		return b[0] == 0 ? SimReader.concat(b, new byte[] { 0x0D, 0x0A }) : b;
	}

	public byte[] UHFInventorySingleRecvData(byte[] f, int len) {
		return body(f, len, SimReader.C_INVENTORY_SINGLE);
	}

	public byte[] UHFReadDataRecvData(byte[] f, int len) {
		return body(f, len, SimReader.C_READ);
	}

	public int UHFWriteDataRecvData(byte[] f, int len) {
		return status(f, len, SimReader.C_WRITE);
	}

	public int UHFBlockWriteDataRecvData(byte[] f, int len) {
		return status(f, len, SimReader.C_BLOCK_WRITE);
	}

	public int UHFBlockEraseDataRecvData(byte[] f, int len) {
		return status(f, len, SimReader.C_BLOCK_ERASE);
	}

	public int UHFKillTagRecvData(byte[] f, int len) {
		return status(f, len, SimReader.C_KILL);
	}

	public int UHFLockTagRecvData(byte[] f, int len) {
		return status(f, len, SimReader.C_LOCK);
	}

	public int UHFGBTagLockRecvData(byte[] f, int len) {
		return status(f, len, SimReader.C_GB_LOCK);
	}

	public int UHFSetPowerRecvData(byte[] f, int len) {
		return status(f, len, SimReader.C_SET_POWER);
	}

	public byte[] UHFGetPowerRecvData(byte[] f, int len) {
		return body(f, len, SimReader.C_GET_POWER);
	}

	public int UHFSetRegionRecvData(byte[] f, int len) {
		return status(f, len, SimReader.C_SET_REGION);
	}

	public byte[] UHFGetRegionRecvData(byte[] f, int len) {
		return body(f, len, SimReader.C_GET_REGION);
	}

	public int UHFSetCWRecvData(byte[] f, int len) {
		return status(f, len, SimReader.C_SET_CW);
	}

	public byte[] UHFGetCWRecvData(byte[] f, int len) {
		return body(f, len, SimReader.C_GET_CW);
	}

	public int UHFSetProtocolTypeRecvData(byte[] f, int len) {
		return status(f, len, SimReader.C_SET_PROTOCOL);
	}

	public byte[] UHFGetProtocolTypeRecvData(byte[] f, int len) {
		return body(f, len, SimReader.C_GET_PROTOCOL);
	}

	public int UHFSetGen2RecvData(byte[] f, int len) {
		return status(f, len, SimReader.C_SET_GEN2);
	}

	public byte[] UHFGetGen2RecvData(byte[] f, int len) {
		return body(f, len, SimReader.C_GET_GEN2);
	}

	public int UHFSetEPCTIDModeRecvData(byte[] f, int len) {
		return status(f, len, SimReader.C_SET_EPC_MODE);
	}

	public byte[] UHFGetEPCTIDModeRecvData(byte[] f, int len) {
		return body(f, len, SimReader.C_GET_EPC_MODE);
	}

	public int UHFSetFilterRecvData(byte[] f, int len) {
		return status(f, len, SimReader.C_SET_FILTER);
	}

	public int UHFSetJumpFrequencyRecvData(byte[] f, int len) {
		return status(f, len, SimReader.C_SET_JUMP_FREQUENCY);
	}

	public byte[] UHFGetTemperatureRecvData(byte[] f, int len) {
		return body(f, len, SimReader.C_GET_TEMPERATURE);
	}

	public byte[] UHFGetSoftwareVersionRecvData(byte[] f, int len) {
		return body(f, len, SimReader.C_GET_VERSION);
	}

	public byte[] UHFGetSTM32VersionRecvData(byte[] f, int len) {
		return body(f, len, SimReader.C_GET_STM32_VERSION);
	}

	public int UHFJump2BootRecvData(byte[] f, int len) {
		return status(f, len, SimReader.C_JUMP_TO_BOOT);
	}

	public int UHFStartUpdateRecvData(byte[] f, int len) {
		return status(f, len, SimReader.C_START_UPDATE);
	}

	public int UHFUpdatingRecvData(byte[] f, int len) {
		return status(f, len, SimReader.C_UPDATING);
	}

	public int UHFStopUpdateRecvData(byte[] f, int len) {
		return status(f, len, SimReader.C_STOP_UPDATE);
	}

	public int UHTSetR6WorkmodeRecvData(byte[] f, int len) {
		return status(f, len, SimReader.C_SET_R6_WORKMODE);
	}

	public int UHFBTDeleteAllTagToFlashRecvData(byte[] f, int len) {
		return status(f, len, SimReader.C_FLASH_DELETE_ALL);
	}

	public int UHFBTGetAllTagNumFromFlashRecvData(byte[] f, int len) {
		byte[] d = reply(f, len, SimReader.C_FLASH_COUNT);
		if (d == null || d[0] != 0 || d.length < 3)
			return -1;
		return ((d[1] & 0xFF) << 8) | (d[2] & 0xFF);
	}

	public byte[] UHFBTGetTagDataFromFlashRecvData(byte[] f, int len) {
		return body(f, len, SimReader.C_FLASH_GET_TAGS);
	}

	/** Battery of the sled: reply to A55A0009E401EC0D0A. */
	public int UHFBTGetPowerValueRecvData(byte[] f, int len) {
		byte[] d = reply(f, len, SimReader.C_SLED);
		if (d == null || d[0] != 0 || d.length < 3 || d[1] != 1)
			return -1;
		return d[2] & 0xFF;
	}

	/** Beep on/off of the sled: reply to A55A000AE403..0D0A. */
	public int UHFBTSetBeepRecvData(byte[] f, int len) {
		byte[] d = reply(f, len, SimReader.C_SLED);
		if (d == null || d.length < 2 || d[1] != 3)
			return -1;
		return d[0] & 0xFF;
	}

	/** The barcode the sled's imager read (reply to A55A0009E402EF0D0A), null when none. */
	public byte[] UHFBTOpen2DRecvData(byte[] f, int len) {
		byte[] d = reply(f, len, SimReader.C_SLED);
		if (d == null || d[0] != 0 || d.length < 2 || d[1] != 2)
			return null;
		return Arrays.copyOfRange(d, 2, d.length);
	}

	// ------------------------------------------------------------------ UHF, older Bluetooth reader calls

	public int UHFBTStartInventory() {
		SimReader.startInventory();
		return 0;
	}

	public int UHFBTStopInventory() {
		SimReader.stopInventory();
		return 0;
	}

	/** One round of the running inventory: {0, 0, count, {len, SimReader.bufferRecord}...}. */
	public int UHFBTGetTag(byte[] buf, int timeout) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int n = 0;
		SimReader.Tag t;
		while ((t = SimReader.nextInventoried()) != null) {
			byte[] r = SimReader.bufferRecord(t);
			if (3 + out.size() + 1 + r.length > buf.length || n == 255)
				break;
			out.write(r.length);
			out.write(r, 0, r.length);
			n++;
		}
		if (n == 0)
			return -1;
		byte[] d = SimReader.concat(new byte[] { 0, 0, (byte) n }, out.toByteArray());
		System.arraycopy(d, 0, buf, 0, d.length);
		return d.length;
	}

	/** The first tag of the field: recordWithRssi, then the antenna (1 byte). */
	public int UHFBTInventorySingle(byte[] buf) {
		SimReader.Tag t = SimReader.single();
		if (t == null)
			return -1;
		byte[] r = cut(SimReader.concat(SimReader.recordWithRssi(t), u8(SimReader.ANTENNA)), buf.length);
		System.arraycopy(r, 0, buf, 0, r.length);
		return r.length;
	}

	public char[] UHFBTReadData(char[] pwd, char fBank, int fPtr, int fCnt, char[] fData, char bank, int ptr, char cnt) {
		return UHFReadData_Ex2(pwd, fBank, fPtr, fCnt, fData, bank, ptr, cnt);
	}

	public int UHFBTWriteData(char[] pwd, char fBank, int fPtr, int fCnt, char[] fData, char bank, int ptr, char cnt, char[] data) {
		return UHFWriteData_Ex2(pwd, fBank, fPtr, fCnt, fData, bank, ptr, cnt, data);
	}

	public int UHFBTEraseData(char[] pwd, char fBank, int fPtr, char fCnt, char[] fData, char bank, int ptr, int cnt) {
		return UHFEraseDataEx(pwd, fBank, fPtr, fCnt, fData, bank, ptr, cnt);
	}

	public int UHFBTKill(char[] pwd, char fBank, int fPtr, int fCnt, char[] fData) {
		SimReader.Tag t = target(pwd, fBank, fPtr, fCnt, fData);
		if (t == null || !password(t, 0, pwd))
			return ERR;
		SimReader.remove(t);
		return 0;
	}

	public int UHFBTLockMemEx(char[] pwd, char fBank, int fPtr, int fCnt, char[] fData, char[] lockCode) {
		return UHFLockMemEx(pwd, fBank, fPtr, fCnt, fData, lockCode);
	}

	public int UHFBTUHFGBTagLock(char[] pwd, char fBank, int fPtr, int fCnt, char[] fData, int memory, int config, int action) {
		return UHFGBTagLock(pwd, fBank, fPtr, fCnt, fData, memory, config, action);
	}

	public int UHFBTSetPower(byte power) {
		return set("power", power & 0xFF);
	}

	public int UHFBTGetPower() {
		return get("power", 30);
	}

	public int UHFSetBTFrequency(byte region) {
		return set("region", region & 0xFF);
	}

	public int UHFGetBTFrequency() {
		return get("region", 0);
	}

	public int UHFBTFreHopSet(int frequency) {
		return R2000_FreHopSet(frequency);
	}

	public int UHFBTSetCW(int cw) {
		return set("cw", cw);
	}

	public int UHFBTGetCW() {
		return get("cw", 0);
	}

	public int UHFBTSetProtocolType(int type) {
		return set("protocol", type);
	}

	public int UHFBTUHFGetProtocolType() {
		return get("protocol", 0);
	}

	public int UHFBTSetGen2(char target, char action, char t, char q, char startQ, char minQ, char maxQ, char dr, char coding, char p, char sel, char session,
			char g, char linkFrequency) {
		return SetGen2(target, action, t, q, startQ, minQ, maxQ, dr, coding, p, sel, session, g, linkFrequency);
	}

	public int UHFBTGetGen2(byte[] buf) {
		char[] g = GetGen2();
		int n = Math.min(14, buf.length);
		for (int i = 0; i < n; i++)
			buf[i] = (byte) g[2 + i];
		return n;
	}

	public int UHFBTSetEpcTidUserMode(int unused, int mode, int userAddr, int userLen) {
		set("userAddr", userAddr);
		set("userLen", userLen);
		return set("mode", mode);
	}

	public int UHFBTReadEpcTidUserMode(int a, int b, byte[] buf) {
		buf[0] = 1;
		buf[1] = (byte) get("mode", 0);
		buf[2] = (byte) get("userAddr", 0);
		buf[3] = (byte) get("userLen", 0);
		return 0;
	}

	public int UHFBTSetBeep(byte on) {
		return set("beep", on);
	}

	public int UHFBTSetR6Workmode(int mode) {
		return set("r6workmode", mode);
	}

	public int UHFBTGetBattery() {
		return SimReader.BATTERY;
	}

	/** The barcode of the field; {1} (length 1) when there is none. */
	public int UHFBTGetBarcode(byte[] buf) {
		String[] code = SimField.first("barcode");
		if (code == null) {
			buf[0] = 1;
			return 1;
		}
		byte[] b = cut(SimReader.ascii(code[0]), buf.length);
		System.arraycopy(b, 0, buf, 0, b.length);
		return b.length;
	}

	public int UHFBTR2000Temperature(byte[] buf) {
		buf[0] = (byte) (SimReader.TEMPERATURE >> 8);
		buf[1] = (byte) SimReader.TEMPERATURE;
		return 2;
	}

	private static int fill(byte[] buf, String text) {
		byte[] b = cut(SimReader.ascii(text), buf.length);
		System.arraycopy(b, 0, buf, 0, b.length);
		return b.length;
	}

	public int UHFBTR2000Version(byte[] buf) {
		return fill(buf, SimReader.VERSION);
	}

	public int UHFBTSTM32Version(byte[] buf) {
		return fill(buf, SimReader.STM32_VERSION);
	}

	public char[] UHFGetHwTypeM3() {
		return csl(0, SimReader.ascii(SimReader.VERSION));
	}

	public int UHFBTDeleteAllTagToFlash() {
		return 0;
	}

	/** The reader keeps no tags in its flash. */
	public int UHFBTGetAllTagNumFromFlash() {
		return 0;
	}

	public int UHFBTGetTagDataFromFlash(byte[] buf) {
		buf[0] = 0;
		return 1;
	}

	public int UHFSetSM4(char mode, byte[] key, byte[] iv) {
		SimReader.set("sm4", SimReader.concat(u8(mode), Arrays.copyOf(key == null ? new byte[0] : key, 16), Arrays.copyOf(iv == null ? new byte[0] : iv, 16)));
		return 0;
	}

	public int UHFSETSM4(char mode, char[] key, char[] iv) {
		return UHFSetSM4(mode, bytes(key), bytes(iv));
	}

	public byte[] UHFGetSM4() {
		Object v = SimReader.getValue("sm4");
		return bsl(0, v instanceof byte[] ? (byte[]) v : new byte[33]);
	}

	// no crypto engine in the simulated reader
	public int UHFBTAuthentication(char[] pwd, char fBank, int fPtr, int fCnt, char[] fData, char bank, int ptr, char cnt, char[] in, char[] out) {
		return -1;
	}

	public int UHFBTEncReadUser(int ptr, int cnt, byte[] out) {
		return -1;
	}

	public int UHFBTEncWriteUser(int ptr, int cnt, byte[] data) {
		return -1;
	}

	public int UHFEncUSER(int ptr, int cnt, byte[] data) {
		return -1;
	}

	public byte[] UHFDecUSER(int ptr, int cnt) {
		return new byte[] { (byte) ERR };
	}

	public byte[] UHFEncSM4(byte[] data, int len) {
		return new byte[] { (byte) ERR };
	}

	public byte[] UHFDecSM4(byte[] data, int len) {
		return new byte[] { (byte) ERR };
	}

	public int UHFEncryptSM4(char mode, char[] key, byte[] data) {
		return -1;
	}

	public int UHFDecryptSM4(char mode, char[] key, byte[] data) {
		return -1;
	}

	public int UHFGETSM4(byte[] mode, byte[] key, byte[] iv) {
		return -1;
	}

	public int UHFBTKeydataMac(byte[] in, byte[] out) {
		return -1;
	}

	// ------------------------------------------------------------------ UHF 706 module

	private byte[] rtc = null;
	private final Map<Integer, byte[]> config706 = new HashMap<Integer, byte[]>();

	public int Config_SetRTC(byte[] time) {
		rtc = cut(time, 8);
		return 0;
	}

	/** {0, the 8 time bytes in reverse order}. */
	public byte[] Config_ReadRTC() {
		byte[] t = rtc != null ? Arrays.copyOf(rtc, 8) : com.rscja.utility.HexUtils.longToBytes(System.currentTimeMillis());
		byte[] r = new byte[9];
		for (int i = 0; i < 8; i++)
			r[8 - i] = t[i];
		return r;
	}

	public int Config_SetPara(int id, byte len, byte[] data) {
		config706.put(id, cut(data, len & 0xFF));
		return 0;
	}

	public byte[] Config_GetPara(int id) {
		byte[] d = config706.get(id);
		return d == null ? new byte[] { (byte) ERR } : bsl(0, d);
	}

	public byte[] Update_ReadInfo() {
		return bsl(0, SimReader.ascii(SimReader.VERSION));
	}

	public byte[] Auth_RequestRandom() {
		byte[] r = new byte[8];
		new SecureRandom().nextBytes(r);
		return SimReader.concat(u8(0), r);
	}

	public int Auth_ActiveFile(byte type, byte[] a, byte[] b, byte[] c) {
		return -1;
	}

	public int Auth_CertificationChain(byte type, byte part, int len, byte[] data) {
		return -1;
	}

	public int Auth_SendData(byte[] a, byte[] b, byte[] c, byte[] d, byte[] e, int len, byte[] out) {
		return -1;
	}

	public byte[] Auth_UserInfo(byte[] a, byte[] b, byte[] c, byte[] d, byte[] e, byte[] f, byte[] g, byte[] h, byte[] i, byte[] j, byte[] k, byte[] l) {
		return new byte[] { (byte) ERR };
	}

	public byte[] Config_GetAccess() {
		return new byte[] { (byte) ERR };
	}

	/** A frame sent to the module comes back unchanged (loop). */
	public byte[] TransBuf(byte type, int len, byte[] data) {
		return bsl(0, cut(data, len));
	}

	public byte[] TransData(byte[] data, int len, byte type) {
		return bsl(0, cut(data, len));
	}


	// the 706 module's partition and event exchange is not simulated
	public int EventReport() {
		return -1;
	}

	public int Request_WriteSpecialPart(int part, byte[] data) {
		return -1;
	}

	public int Requset_ReadPart(byte a, byte b, byte c, byte d, byte e, byte f) {
		return -1;
	}

	public int Requset_WritePart(byte[] a, byte b, byte c, byte d, byte[] e) {
		return -1;
	}

	// ------------------------------------------------------------------ fingerprints (common)

	/** Name of the finger on the sensor, null when there is none. */
	private static String finger() {
		String[] f = SimField.first("finger");
		return f == null ? null : f[0];
	}

	/** The template the modules make of a finger. */
	private static byte[] template(String finger) {
		return SimReader.ascii("finger:" + finger);
	}

	/** A grey image of the finger, one byte a pixel, rows from the top (rings whose spacing depends on the finger). */
	private static byte[] fingerImage(String finger, int w, int h) {
		byte[] img = new byte[w * h];
		int step = 3 + (finger.hashCode() & 3);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int dx = x - w / 2, dy = y - h / 2;
				int r = (int) Math.sqrt(dx * dx + dy * dy);
				img[y * w + x] = (byte) ((r / step) % 2 == 0 ? 0x30 : 0xD0);
			}
		return img;
	}

	/** Writes pixels (w x h, one grey byte each) as an 8-bit BMP file; returns its size or -1. */
	private static int writeBmp(String path, byte[] px, int w, int h) {
		int row = (w + 3) & ~3;
		int off = 14 + 40 + 1024;
		byte[] f = new byte[off + row * h];
		f[0] = 'B';
		f[1] = 'M';
		putLE(f, 2, f.length);
		putLE(f, 10, off);
		putLE(f, 14, 40);
		putLE(f, 18, w);
		putLE(f, 22, h);
		f[26] = 1;
		f[28] = 8;
		putLE(f, 34, row * h);
		putLE(f, 46, 256);
		for (int i = 0; i < 256; i++) {
			f[54 + i * 4] = (byte) i;
			f[54 + i * 4 + 1] = (byte) i;
			f[54 + i * 4 + 2] = (byte) i;
		}
		for (int y = 0; y < h; y++)
			System.arraycopy(px, (h - 1 - y) * w, f, off + y * row, w);
		return writeFile(path, f);
	}

	/**
	 * Writes the image the way the simulated module stores its .wsq files (no WSQ coding): int32
	 * width, int32 height (big-endian), then one grey byte per pixel, rows from the top.
	 */
	private static void writeImage(String path, byte[] px, int w, int h) {
		writeFile(path, SimReader.concat(i32(w), i32(h), px));
	}

	private static int writeFile(String path, byte[] content) {
		try {
			File file = new File(path);
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(content);
			} finally {
				out.close();
			}
			return content.length;
		} catch (IOException e) {
			return -1;
		}
	}

	private static void putLE(byte[] b, int i, int v) {
		b[i] = (byte) v;
		b[i + 1] = (byte) (v >> 8);
		b[i + 2] = (byte) (v >> 16);
		b[i + 3] = (byte) (v >> 24);
	}

	// ------------------------------------------------------------------ fingerprint Morpho

	private static final int MORPHO_FAILED = -8;
	private static final int MORPHO_DB_EMPTY = -11;
	private static final int MORPHO_ALREADY_ENROLLED = 248;
	/** id -> {name}, and id -> template. */
	private final Map<String, String> morphoNames = new LinkedHashMap<String, String>();
	private final Map<String, byte[]> morphoTemplates = new LinkedHashMap<String, byte[]>();

	public int MorphoFingerInit(String device, String uart, int baudrate) {
		return 0;
	}

	public int MorphoFingerFree(String device) {
		return 0;
	}

	/** No progress messages. */
	public int MorphoFingerMessage() {
		return -1;
	}

	public byte[] MorphoCapture(char count, char encryption) {
		String f = finger();
		return f == null ? b44(MORPHO_FAILED, new byte[0]) : b44(0, template(f));
	}

	public byte[] MorphoCapturePKComp(char count, char encryption) {
		return MorphoCapture(count, encryption);
	}

	private static String lengthPrefixed(char[] c) {
		if (c == null || c.length == 0)
			return "";
		int n = Math.min(c[0], c.length - 1);
		return new String(c, 1, n);
	}

	public synchronized int MorphoEnroll(char count, char[] id, char[] name, String imagePath, int saveImage) {
		String f = finger();
		if (f == null)
			return MORPHO_FAILED;
		String uid = lengthPrefixed(id);
		if (morphoTemplates.containsKey(uid))
			return MORPHO_ALREADY_ENROLLED;
		morphoNames.put(uid, lengthPrefixed(name));
		morphoTemplates.put(uid, template(f));
		if (saveImage == 1 && imagePath != null && imagePath.length() > 0)
			writeImage(imagePath, fingerImage(f, 256, 256), 256, 256);
		return 0;
	}

	/** {int32 status, idLen, id, nameLen, name} of the enrolled user whose finger is on the sensor. */
	public synchronized byte[] MorphoIdentify(char count) {
		String f = finger();
		if (f == null)
			return i32(MORPHO_FAILED);
		if (morphoTemplates.isEmpty())
			return i32(MORPHO_DB_EMPTY);
		byte[] t = template(f);
		for (Map.Entry<String, byte[]> e : morphoTemplates.entrySet()) {
			if (Arrays.equals(e.getValue(), t)) {
				byte[] id = SimReader.ascii(e.getKey());
				byte[] name = SimReader.ascii(morphoNames.get(e.getKey()));
				return SimReader.concat(i32(0), u8(id.length), id, u8(name.length), name);
			}
		}
		return i32(MORPHO_FAILED);
	}

	/** int32 0 when the finger on the sensor gives the template. */
	public byte[] MorphoVerifyPKComp(char count, byte[] template, int len) {
		String f = finger();
		return i32(f != null && Arrays.equals(template(f), cut(template, len)) ? 0 : MORPHO_FAILED);
	}

	public synchronized int MorphoEraseAllBase() {
		morphoNames.clear();
		morphoTemplates.clear();
		return 0;
	}

	public int MorphoCancel() {
		return 0;
	}

	public int MorphoStop() {
		return 0;
	}

	public byte[] MorphoDescriptor() {
		return b44(0, SimReader.ascii("SIM-MORPHO-1.0"));
	}

	public byte[] MorphoPIDSN() {
		return b44(0, SimReader.ascii("SIM-MORPHO"));
	}

	public int MorphoLoadKs(byte[] key) {
		SimReader.set("morphoKs", cut(key, 24));
		return 0;
	}

	public int MorphoSetSecurityLevel(int level) {
		return set("morphoLevel", level);
	}

	public int MorphoGetSecurityLevel() {
		return get("morphoLevel", 0);
	}

	// ------------------------------------------------------------------ fingerprint FIPS ("PT")

	private static final int PT_NO_MATCH = 48;
	private static final int PT_CHUNK = 101;
	private final TreeMap<Integer, byte[]> ptTemplates = new TreeMap<Integer, byte[]>();
	/** The operation PTResponseContinue is answering: grab, enroll, capture, verifyAll, verify. */
	private String ptOperation = null;
	private boolean ptImageSent = false;
	private byte[] ptVerifyTemplate = null;
	private byte[] ptAppData = new byte[0];

	public int PTInit(String device, String uart) {
		return 0;
	}

	public int PTExit(String device) {
		ptOperation = null;
		return 0;
	}

	private int ptStart(String operation) {
		ptOperation = operation;
		ptImageSent = false;
		return 0;
	}

	public int PTGrab(char count) {
		return ptStart("grab");
	}

	public int PTEnroll(char count) {
		return ptStart("enroll");
	}

	public int PTCapture(char count) {
		return ptStart("capture");
	}

	public int PTVerifyALL(char count) {
		return ptStart("verifyAll");
	}

	public int PTVerify(char count, char[] template, int len) {
		ptVerifyTemplate = cut(template, len);
		return ptStart("verify");
	}

	public int PTGUICancel(char count) {
		ptOperation = null;
		return 0;
	}

	/** The next answer of the running operation: int32 code, then its data. */
	public synchronized byte[] PTResponseContinue(char count) {
		String op = ptOperation;
		String f = finger();
		if (op == null || f == null) {
			ptOperation = null;
			return SimReader.concat(i32(-1), i32(0));
		}
		byte[] t = template(f);
		if (op.equals("grab") && !ptImageSent) {
			ptImageSent = true;
			return b44(PT_CHUNK, fingerImage(f, 256, 64));
		}
		ptOperation = null;
		if (op.equals("enroll")) {
			int id = 1;
			while (ptTemplates.containsKey(id))
				id++;
			ptTemplates.put(id, t);
			return SimReader.concat(i32(0), i32(t.length), i32(id), t);
		}
		if (op.equals("capture"))
			return b44(0, t);
		if (op.equals("verifyAll")) {
			for (Map.Entry<Integer, byte[]> e : ptTemplates.entrySet()) {
				if (Arrays.equals(e.getValue(), t))
					return SimReader.concat(i32(0), i32(4), i32(e.getKey()));
			}
			return SimReader.concat(i32(PT_NO_MATCH), i32(0));
		}
		if (op.equals("verify"))
			return SimReader.concat(i32(Arrays.equals(ptVerifyTemplate, t) ? 0 : PT_NO_MATCH), i32(0));
		return SimReader.concat(i32(0), i32(0));
	}

	/** int32 0, int32 4, int32 number of enrolled fingers. */
	public synchronized byte[] PTListAllFingers(char count) {
		return SimReader.concat(i32(0), i32(4), i32(ptTemplates.size()));
	}

	public synchronized int PTDeleteAllFingers(char count) {
		ptTemplates.clear();
		return 0;
	}

	public byte[] PTInfo(char count) {
		return b44(0, new byte[] { 1, 0, 0, 0 });
	}

	public int PTSetAppData(char count, char[] data, char len) {
		ptAppData = cut(data, len);
		return 0;
	}

	public byte[] PTGetAppData(char count) {
		return b44(0, ptAppData);
	}

	/** The module keeps one template format: the template comes back as it is. */
	public byte[] PTConvertTemplateEx(byte count, byte format, byte[] template, int len) {
		return b44(0, cut(template, len));
	}

	public byte[] fips_encryption_decryption(byte[] data, int dataLen, byte[] key, int keyLen, byte keyNum) {
		return new byte[] { (byte) ERR };
	}

	public byte[] fips_encryption_decryption_EX(byte[] data, int dataLen, byte[] key, int keyLen, byte keyNum, Context context, int method) {
		return new byte[] { (byte) ERR };
	}

	// ------------------------------------------------------------------ fingerprint ZAZ

	private static final int ZAZ_TEMPLATE_SIZE = 1024;
	private static final int ZAZ_NO_FINGER = -40;
	private static final int ZAZ_NO_MATCH_1_1 = -16;
	private static final int ZAZ_NO_MATCH_1_N = -17;
	private static final int ZAZ_EMPTY_ID = -18;
	private static final int ZAZ_NO_EMPTY_ID = -21;
	private static final int ZAZ_BAD_TEMPLATE = -23;
	private static final int ZAZ_MERGE_FAILED = -26;
	private static final int ZAZ_QUALITY = 100;
	private static final int ZAZ_SCORE = 100;
	private final Map<Integer, byte[]> zazBuffers = new HashMap<Integer, byte[]>();
	private final TreeMap<Integer, byte[]> zazTemplates = new TreeMap<Integer, byte[]>();
	private final Map<Integer, char[]> zazParams = new HashMap<Integer, char[]>();
	private String zazImage = null;

	private static int id16(char[] c) {
		return (c[0] & 0xFF) | ((c[1] & 0xFF) << 8);
	}

	private static char[] zazErr(int code) {
		return new char[] { (char) code };
	}

	private static byte[] zazTemplate(String finger) {
		return Arrays.copyOf(template(finger), ZAZ_TEMPLATE_SIZE);
	}

	public int ZAZFingerInit(String device, String uart, int baudrate) {
		return 0;
	}

	public int ZAZFingerFree(String device) {
		return 0;
	}

	public int ZAZfingerSledCtrl(int on) {
		return set("zazSled", on);
	}

	public int ZAZfingerTestConnection() {
		return 0;
	}

	public char[] ZAZfingerDeviceInfo() {
		return csl(0, SimReader.ascii("SIM-ZAZ-1.0"));
	}

	/** Takes the image of the finger on the sensor: {0, 0, quality}. */
	public synchronized char[] ZAZfingerGetImage() {
		zazImage = finger();
		return zazImage == null ? zazErr(ZAZ_NO_FINGER) : new char[] { 0, 0, ZAZ_QUALITY };
	}

	public synchronized int ZAZfingerGenerate(char[] bufferId) {
		if (zazImage == null)
			return ZAZ_NO_FINGER;
		zazBuffers.put((int) bufferId[0], zazTemplate(zazImage));
		return 0;
	}

	/** Merges the templates of buffers 0..count-1 into the buffer; they must be of one finger. */
	public synchronized int ZAZfingerMerge(char[] bufferId, int count) {
		byte[] first = zazBuffers.get(0);
		for (int i = 0; i < count; i++) {
			if (first == null || !Arrays.equals(first, zazBuffers.get(i)))
				return ZAZ_MERGE_FAILED;
		}
		zazBuffers.put((int) bufferId[0], first);
		return 0;
	}

	public synchronized int ZAZfingerStoreChar(char[] id, char[] bufferId) {
		byte[] t = zazBuffers.get((int) bufferId[0]);
		if (t == null)
			return ZAZ_BAD_TEMPLATE;
		zazTemplates.put(id16(id), t);
		return 0;
	}

	public synchronized int ZAZfingerLoadChar(char[] id, char[] bufferId) {
		byte[] t = zazTemplates.get(id16(id));
		if (t == null)
			return ZAZ_EMPTY_ID;
		zazBuffers.put((int) bufferId[0], t);
		return 0;
	}

	public synchronized int ZAZfingerDelChar(char[] start, char[] count) {
		int s = id16(start);
		zazTemplates.subMap(s, s + id16(count)).clear();
		return 0;
	}

	public synchronized int ZAZfingerMatch(char[] bufferId1, char[] bufferId2) {
		byte[] a = zazBuffers.get((int) bufferId1[0]);
		if (a == null)
			return ZAZ_BAD_TEMPLATE;
		return Arrays.equals(a, zazBuffers.get((int) bufferId2[0])) ? 0 : ZAZ_NO_MATCH_1_1;
	}

	/** {0, 0, idLo, idHi, score} of the stored template equal to the buffer's. */
	public synchronized char[] ZAZfingerSearch(char[] bufferId, char[] start, char[] count) {
		byte[] t = zazBuffers.get((int) bufferId[0]);
		if (t == null)
			return zazErr(ZAZ_BAD_TEMPLATE);
		int s = id16(start);
		for (Map.Entry<Integer, byte[]> e : zazTemplates.subMap(s, s + id16(count)).entrySet()) {
			if (Arrays.equals(e.getValue(), t))
				return new char[] { 0, 0, (char) (e.getKey() & 0xFF), (char) ((e.getKey() >> 8) & 0xFF), ZAZ_SCORE };
		}
		return zazErr(ZAZ_NO_MATCH_1_N);
	}

	public synchronized char[] ZAZfingerVerify(char[] id, char[] bufferId) {
		byte[] t = zazBuffers.get((int) bufferId[0]);
		byte[] s = zazTemplates.get(id16(id));
		if (t == null || s == null)
			return zazErr(t == null ? ZAZ_BAD_TEMPLATE : ZAZ_EMPTY_ID);
		if (!Arrays.equals(t, s))
			return zazErr(ZAZ_NO_MATCH_1_1);
		return new char[] { 0, 0, id[0], id[1], ZAZ_SCORE };
	}

	/** {0, 1024, template} of the buffer. */
	public synchronized char[] ZAZfingerUpChar(char[] bufferId) {
		byte[] t = zazBuffers.get((int) bufferId[0]);
		if (t == null)
			return zazErr(ZAZ_BAD_TEMPLATE);
		char[] c = new char[2 + t.length];
		c[1] = (char) t.length;
		System.arraycopy(chars(t), 0, c, 2, t.length);
		return c;
	}

	public synchronized int ZAZfingerDownChar(char[] dataLen, char[] bufferId, char[] data) {
		if (data == null || data.length != ZAZ_TEMPLATE_SIZE)
			return ZAZ_BAD_TEMPLATE;
		zazBuffers.put((int) bufferId[0], bytes(data));
		return 0;
	}

	public synchronized char[] ZAZfingerGetEnrollCount(char[] start, char[] count) {
		int s = id16(start);
		int n = zazTemplates.subMap(s, s + id16(count)).size();
		return new char[] { 0, 0, (char) (n & 0xFF), (char) ((n >> 8) & 0xFF) };
	}

	public synchronized char[] ZAZfingerGetEmptyId(char[] start, char[] count) {
		int s = id16(start);
		for (int i = s; i < s + id16(count); i++) {
			if (!zazTemplates.containsKey(i))
				return new char[] { 0, 0, (char) (i & 0xFF), (char) ((i >> 8) & 0xFF) };
		}
		return zazErr(ZAZ_NO_EMPTY_ID);
	}

	/** Stored templates never break: {0, 0, count 0, 0, first id 0, 0}. */
	public char[] ZAZfingerGetBrokenId(char[] start, char[] count) {
		return new char[] { 0, 0, 0, 0, 0, 0 };
	}

	/** {0, 0, 1} when a template is stored under the id. */
	public synchronized char[] ZAZfingerGetStatus(char[] id) {
		return new char[] { 0, 0, (char) (zazTemplates.containsKey(id16(id)) ? 1 : 0) };
	}

	public synchronized int ZAZfingerSetParam(int id, char[] value) {
		zazParams.put(id, value == null ? new char[0] : value.clone());
		return 0;
	}

	public synchronized char[] ZAZfingerReadParam(int id) {
		char[] v = zazParams.get(id);
		return new char[] { 0, 0, v == null || v.length == 0 ? 0 : v[0] };
	}

	/** Writes the last image as a BMP file: {0, 0, file size}. */
	public synchronized int[] ZAZfingerUpImage(int type, String path) {
		if (zazImage == null)
			return new int[] { ZAZ_NO_FINGER };
		int size = writeBmp(path, fingerImage(zazImage, 242, 266), 242, 266);
		return size < 0 ? new int[] { ERR } : new int[] { 0, 0, size };
	}

	public int ZAZfingerDownImageStart(char[] param, char[] control) {
		return 0;
	}

	public int ZAZfingerDownImageData(char[] frame, char[] data) {
		return 0;
	}

	// ------------------------------------------------------------------ 13.56 MHz reader

	public int RFID_init(String device, String uart, int baudrate) {
		return 0;
	}

	public int RFID_free(String device) {
		return 0;
	}

	public char[] RFID_GetVer() {
		return csl(0, SimReader.ascii("SIM-RFID-1.0"));
	}

	/** UID of the type B card in the field. */
	public char[] ISO14443B_UID() {
		String[] card = SimField.first("14443b");
		byte[] uid = card == null ? null : SimReader.hex(card[0]);
		return uid == null ? new char[] { ERR } : csl(0, uid);
	}

	/** Answer of the card to the request: 50, PUPI (the UID), application data, protocol info. */
	public char[] ISO14443B_cpu_reset() {
		String[] card = SimField.first("14443b");
		byte[] uid = card == null ? null : SimReader.hex(card[0]);
		if (uid == null)
			return new char[] { ERR, 0 };
		return csl(0, SimReader.concat(u8(0x50), Arrays.copyOf(uid, 4), new byte[4], new byte[] { 0x00, 0x00, 0x00 }));
	}

	/**
	 * The card's answer to an APDU: SELECT is accepted (9000), GET CHALLENGE gives random bytes,
	 * any other instruction is not supported (6D00).
	 */
	public char[] ISO14443B_cpu_command(char[] apdu, int len) {
		if (SimField.first("14443b") == null)
			return new char[] { ERR, 0 };
		byte[] a = cut(apdu, len);
		if (a.length < 4)
			return csl(0, new byte[] { 0x67, 0x00 });
		int ins = a[1] & 0xFF;
		if (ins == 0xA4)
			return csl(0, new byte[] { (byte) 0x90, 0x00 });
		if (ins == 0x84) {
			int le = a.length > 4 ? (a[4] & 0xFF) : 8;
			byte[] r = new byte[le];
			new SecureRandom().nextBytes(r);
			return csl(0, SimReader.concat(r, new byte[] { (byte) 0x90, 0x00 }));
		}
		return csl(0, new byte[] { 0x6D, 0x00 });
	}

	// ------------------------------------------------------------------ transit card / PSAM (none in the field)

	public byte[] CardConsume(byte[] time, char[] money, String logPath, int log) {
		return new byte[] { (byte) ERR };
	}

	public byte[] CardConsumeConfirm(byte[] time, char[] dealNum, char[] cardNum) {
		return new byte[] { (byte) ERR };
	}

	public byte[] CardBalance() {
		return new byte[] { (byte) ERR };
	}

	public byte[] getPsamId() {
		return new byte[] { (byte) ERR };
	}

	// ------------------------------------------------------------------ serial module, UART, GPIO

	private final ByteArrayOutputStream moduleLoop = new ByteArrayOutputStream();
	private final ByteArrayOutputStream infraredLoop = new ByteArrayOutputStream();
	private final ByteArrayOutputStream spiLoop = new ByteArrayOutputStream();
	private final Map<Integer, Integer> gpio = new HashMap<Integer, Integer>();
	private final Map<String, Integer> scannerLed = new HashMap<String, Integer>();

	private static byte[] drain(ByteArrayOutputStream loop) {
		synchronized (loop) {
			byte[] b = loop.toByteArray();
			loop.reset();
			return b;
		}
	}

	private static int loopWrite(ByteArrayOutputStream loop, byte[] data, int len) {
		synchronized (loop) {
			byte[] b = cut(data, len);
			loop.write(b, 0, b.length);
			return b.length;
		}
	}

	public int ModuleSend(byte[] data, int len) {
		loopWrite(moduleLoop, data, len);
		return 0;
	}

	public byte[] ModuleReceive() {
		return drain(moduleLoop);
	}

	public byte[] ModuleReceiveEx() {
		return drain(moduleLoop);
	}

	/** Sends, then receives what came back (the loop), up to the receive buffer's size. */
	public int ModuleSendAndReceive(byte[] send, int sendLen, byte[] recv, int recvLen) {
		loopWrite(moduleLoop, send, sendLen);
		synchronized (moduleLoop) {
			byte[] b = moduleLoop.toByteArray();
			int n = Math.min(b.length, Math.min(recvLen, recv.length));
			System.arraycopy(b, 0, recv, 0, n);
			moduleLoop.reset();
			moduleLoop.write(b, n, b.length - n);
			return n;
		}
	}

	/** Records the level of the GPIO. */
	public int ioctl_gpio(String model, int gpioNumber, int level) {
		synchronized (gpio) {
			gpio.put(gpioNumber, level);
		}
		return 0;
	}

	// ------------------------------------------------------------------ infrared

	public int Infrared_Open(String device, String uart, int baudrate, int databits, int stopbits, int parity) {
		return 1;
	}

	public int Infrared_Close(String device) {
		return 1;
	}

	public int Infrared_SwitchSerialPort(String device, String uart, int baudrate, int databits, int stopbits, int parity) {
		return 1;
	}

	public int infrared_write(byte[] data, int len) {
		loopWrite(infraredLoop, data, len);
		return 0;
	}

	public byte[] infrared_read() {
		return drain(infraredLoop);
	}

	/** No meter in the field. */
	public byte[] Infared_IDPOWER() {
		return new byte[] { (byte) ERR };
	}

	public byte[] Infared_IDPOWER07() {
		return new byte[] { (byte) ERR };
	}

	// ------------------------------------------------------------------ SPI

	public int SpiWrite(byte[] data, int len) {
		return loopWrite(spiLoop, data, len);
	}

	public int SpiRead(byte[] buf, int len) {
		synchronized (spiLoop) {
			byte[] b = spiLoop.toByteArray();
			int n = Math.min(b.length, Math.min(len, buf.length));
			System.arraycopy(b, 0, buf, 0, n);
			spiLoop.reset();
			spiLoop.write(b, n, b.length - n);
			return n;
		}
	}

	// ------------------------------------------------------------------ scanner LED

	public int ScanerLed_On(String device) {
		synchronized (scannerLed) {
			scannerLed.put(device, 1);
		}
		return 0;
	}

	public int ScanerLed_Off(String device) {
		synchronized (scannerLed) {
			scannerLed.put(device, 0);
		}
		return 0;
	}

	// ------------------------------------------------------------------ calls that just succeed

	public int UHFInit(String p0) {
		return 0;
	}

	public int UHFFree(String p0) {
		return 0;
	}

	public int UHFOpenAndConnect(String p0) {
		return 0;
	}

	public int UHFOpenAndConnect_Ex(String p0) {
		return 0;
	}

	public int UHFCloseAndDisconnect() {
		return 0;
	}

	public int UHFUpdating(byte[] p0) {
		return 0;
	}

	public int UHFStartUpdate() {
		return 0;
	}

	public int UHFStopUpdate() {
		return 0;
	}

	public int UHFJump2Boot() {
		return 0;
	}

	public int UHFSetTagFocus(char p0) {
		return 0;
	}

	public int UHFLedOnOff(String p0, int p1, int p2) {
		return 0;
	}

	public int UHFBTEndUpdate() {
		return 0;
	}

	public int UHFBTReBootAPP(char p0) {
		return 0;
	}

	public int UHFBTStartUpdate() {
		return 0;
	}

	public int UHFBTUpdateData(byte[] p0) {
		return 0;
	}

	public int UHFJump2BootSTM32() {
		return 0;
	}

	public int Config_SetWorkMode(byte p0, byte[] p1) {
		return 0;
	}

	public int SetConfig(byte[] p0) {
		return 0;
	}

	public int SetInventoryFixed(int p0) {
		return 0;
	}

	public int SetInventorySper(int p0) {
		return 0;
	}

	public int SetTestMode() {
		return 0;
	}

	public int UHF706_CloseAndDisconnect() {
		return 0;
	}

	public int UHF706_OpenAndConnect(String p0) {
		return 0;
	}

	public int CleanVar() {
		return 0;
	}

	public int setBYLUart(String p0, String p1, int p2) {
		return 0;
	}

	public int ModuleInit(String p0, String p1, int p2, int p3) {
		return 0;
	}

	public int ModuleInitEx(String p0, String p1, int p2, int p3, int p4, int p5, int p6) {
		return 0;
	}

	public int ModuleFree(String p0) {
		return 0;
	}

	public int ModulePowerOn(String p0, int p1) {
		return 0;
	}

	public int ModulePowerOff(String p0, int p1) {
		return 0;
	}

	public int SerailOpen(String p0, String p1, int p2, int p3, int p4) {
		return 0;
	}

	public int SerailClose(String p0) {
		return 0;
	}

	public int OpenSerail(String p0, int p1, int p2, int p3, int p4) {
		return 0;
	}

	public int UartSwitch(String p0, int p1) {
		return 0;
	}

	public int SpiInit(String p0) {
		return 0;
	}

	public int SpiFree(String p0) {
		return 0;
	}

	public int ScanerLed_Init(String p0) {
		return 0;
	}

	public int ScanerLed_Free(String p0) {
		return 0;
	}

	public int UsbToFingerprint(String p0) {
		return 0;
	}

	public int UsbToHost(String p0) {
		return 0;
	}
}
