package com.rscja.deviceapi;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the handheld's UHF reader module (not the real device): the tags in the field
 * (SimField, kind "uhf") with their memory banks, the reader's settings, the inventory, and the
 * reader end of the serial frame protocol used over Bluetooth/USB.
 * <p>
 * Plain rules: a value set is the value read back; tag memory written is memory read back, per
 * tag (found by its EPC or by the filter the caller gives); a killed tag leaves the field. Kill
 * and lock over the UART take the kill and access passwords in the tag's reserved bank. The
 * state lives in memory and is reloaded from the field file when that file changes.
 * <p>
 * Frames: {@code A5 5A | LEN(2, BE, whole frame) | CMD | DATA | XOR(LEN..DATA) | 0D 0A}. A reply
 * has CMD+1 and DATA = {status, body...}, status 0 = ok.
 */
public final class SimReader {

	private SimReader() {
	}

	/** Status of an answer that failed (no tag, bad parameters, memory out of range). */
	public static final int ERR = 1;

	// command codes of the request frames (a reply carries code + 1)
	public static final int C_INVENTORY = 0x10;
	public static final int C_STOP_INVENTORY = 0x12;
	public static final int C_GET_TAGS = 0x14;
	public static final int C_INVENTORY_SINGLE = 0x16;
	public static final int C_READ = 0x18;
	public static final int C_WRITE = 0x1A;
	public static final int C_BLOCK_WRITE = 0x1C;
	public static final int C_BLOCK_ERASE = 0x1E;
	public static final int C_KILL = 0x20;
	public static final int C_LOCK = 0x22;
	public static final int C_GB_LOCK = 0x24;
	public static final int C_SET_POWER = 0x26;
	public static final int C_GET_POWER = 0x28;
	public static final int C_SET_REGION = 0x2A;
	public static final int C_GET_REGION = 0x2C;
	public static final int C_SET_CW = 0x2E;
	public static final int C_GET_CW = 0x30;
	public static final int C_SET_PROTOCOL = 0x32;
	public static final int C_GET_PROTOCOL = 0x34;
	public static final int C_SET_GEN2 = 0x36;
	public static final int C_GET_GEN2 = 0x38;
	public static final int C_SET_EPC_MODE = 0x3A;
	public static final int C_GET_EPC_MODE = 0x3C;
	public static final int C_SET_FILTER = 0x3E;
	public static final int C_SET_JUMP_FREQUENCY = 0x40;
	public static final int C_GET_TEMPERATURE = 0x42;
	public static final int C_GET_VERSION = 0x44;
	public static final int C_GET_STM32_VERSION = 0x46;
	public static final int C_JUMP_TO_BOOT = 0x48;
	public static final int C_START_UPDATE = 0x4A;
	public static final int C_UPDATING = 0x4C;
	public static final int C_STOP_UPDATE = 0x4E;
	public static final int C_SET_R6_WORKMODE = 0x50;
	public static final int C_FLASH_DELETE_ALL = 0x52;
	public static final int C_FLASH_COUNT = 0x54;
	public static final int C_FLASH_GET_TAGS = 0x56;
	/** Handle commands of the sled: data[0] 1 = battery, 2 = scan barcode, 3 = beep off/on. */
	public static final int C_SLED = 0xE4;
	/** Tag data in the USB reader's layout. */
	public static final int C_USB_GET_TAGS = 0xEB;

	/** Software version of the reader module (an R2000 module) and of the sled's controller. */
	public static final String VERSION = "SIM-UHF-R2000-1.0";
	public static final String STM32_VERSION = "SIM-STM32-1.0";
	/** Measured values of the simulated reader: RSSI -60.0 dBm, antenna 1, 25.00 degC, battery. */
	static final int RSSI_RAW = 0xFFFF - 600;
	static final int ANTENNA = 1;
	static final int TEMPERATURE = 2500;
	static final int BATTERY = 100;

	/** A tag: banks 0 reserved (kill+access password), 1 EPC (CRC, PC, EPC), 2 TID, 3 USER. */
	public static final class Tag {
		final byte[][] banks = new byte[4][];

		Tag(byte[] epc, byte[] tid, byte[] user) {
			banks[0] = new byte[8];
			banks[1] = new byte[4 + epc.length];
			int pc = (epc.length / 2) << 11;
			banks[1][2] = (byte) (pc >> 8);
			banks[1][3] = (byte) pc;
			System.arraycopy(epc, 0, banks[1], 4, epc.length);
			banks[2] = tid;
			banks[3] = user;
			updateCrc();
		}

		public byte[] pc() {
			return new byte[] { banks[1][2], banks[1][3] };
		}

		public byte[] epc() {
			int len = ((banks[1][2] & 0xFF) >> 3) * 2;
			byte[] e = new byte[len];
			for (int i = 0; i < len && 4 + i < banks[1].length; i++)
				e[i] = banks[1][4 + i];
			return e;
		}

		public byte[] tid() {
			return banks[2];
		}

		/** cnt words from word ptr of the bank, or null when out of range. */
		public byte[] read(int bank, int ptr, int cnt) {
			if (bank < 0 || bank > 3 || ptr < 0 || cnt < 0)
				return null;
			byte[] b = banks[bank];
			if ((ptr + cnt) * 2 > b.length)
				return null;
			byte[] out = new byte[cnt * 2];
			System.arraycopy(b, ptr * 2, out, 0, out.length);
			return out;
		}

		/** Writes whole words from word ptr; false when out of range. */
		public boolean write(int bank, int ptr, byte[] data) {
			if (bank < 0 || bank > 3 || ptr < 0 || data == null || data.length % 2 != 0)
				return false;
			byte[] b = banks[bank];
			if (ptr * 2 + data.length > b.length) {
				if (bank != 1 || ptr * 2 + data.length > 4 + 62)
					return false;
				b = java.util.Arrays.copyOf(b, ptr * 2 + data.length);
				banks[1] = b;
			}
			System.arraycopy(data, 0, b, ptr * 2, data.length);
			if (bank == 1)
				updateCrc();
			return true;
		}

		/** True when cnt bits of the bank from bit ptr equal the first cnt bits of data. */
		public boolean matches(int bank, int ptr, int cnt, byte[] data) {
			if (cnt <= 0)
				return true;
			if (bank < 0 || bank > 3 || data == null || data.length * 8 < cnt)
				return false;
			byte[] b = banks[bank];
			if (ptr + cnt > b.length * 8)
				return false;
			for (int i = 0; i < cnt; i++) {
				int tb = (b[(ptr + i) / 8] >> (7 - (ptr + i) % 8)) & 1;
				int db = (data[i / 8] >> (7 - i % 8)) & 1;
				if (tb != db)
					return false;
			}
			return true;
		}

		private void updateCrc() {
			int crc = 0xFFFF;
			for (int i = 2; i < banks[1].length; i++) {
				crc ^= (banks[1][i] & 0xFF) << 8;
				for (int j = 0; j < 8; j++)
					crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) : (crc << 1);
			}
			crc = ~crc & 0xFFFF;
			banks[1][0] = (byte) (crc >> 8);
			banks[1][1] = (byte) crc;
		}
	}

	private static final List<Tag> tags = new ArrayList<Tag>();
	private static String loadedFrom = null;
	private static long loadedStamp = -1;
	private static final Map<String, Object> settings = new HashMap<String, Object>();
	private static final LinkedList<Tag> round = new LinkedList<Tag>();
	private static boolean inventory = false;

	/** The tags now in the field (reloaded when the field file changed). */
	public static synchronized List<Tag> tags() {
		File f = SimField.file();
		long stamp = f.isFile() ? f.lastModified() : 0;
		if (!f.getPath().equals(loadedFrom) || stamp != loadedStamp) {
			loadedFrom = f.getPath();
			loadedStamp = stamp;
			tags.clear();
			for (String[] w : SimField.items("uhf")) {
				byte[] epc = hex(w[0]);
				if (epc == null)
					continue;
				byte[] tid = w.length > 1 ? hex(w[1]) : null;
				byte[] user = w.length > 2 ? hex(w[2]) : null;
				tags.add(new Tag(epc, tid == null ? new byte[0] : tid, user == null ? new byte[0] : user));
			}
			round.clear();
		}
		return tags;
	}

	/** The first tag that matches the filter (cnt 0 = any tag), or null. */
	public static synchronized Tag select(int bank, int ptr, int cnt, byte[] data) {
		for (Tag t : tags()) {
			if (t.matches(bank, ptr, cnt, data))
				return t;
		}
		return null;
	}

	/** Takes a tag out of the field (kill). */
	public static synchronized void remove(Tag t) {
		tags().remove(t);
		round.remove(t);
	}

	public static synchronized int get(String key, int def) {
		Object v = settings.get(key);
		return v instanceof Integer ? (Integer) v : def;
	}

	public static synchronized Object getValue(String key) {
		return settings.get(key);
	}

	public static synchronized void set(String key, Object value) {
		settings.put(key, value);
	}

	/** True when the tag passes the filter set with the set-filter command/call. */
	private static boolean passesFilter(Tag t) {
		Object f = settings.get("filter");
		if (!(f instanceof int[]))
			return true;
		int[] p = (int[]) f;
		return t.matches(p[0], p[1], p[2], (byte[]) settings.get("filterData"));
	}

	/**
	 * One tag record as read by the inventory in the current output mode (setting "mode": 0 EPC,
	 * 1 EPC+TID, 2 or more EPC+TID+USER from "userAddr" for "userLen" words): PC, EPC, then TID
	 * (12 bytes) and USER when asked for and readable. No RSSI/antenna.
	 */
	public static byte[] record(Tag t) {
		int mode = get("mode", 0);
		byte[] pc = t.pc();
		byte[] epc = t.epc();
		byte[] tid = new byte[0];
		byte[] user = new byte[0];
		if (mode >= 1 && t.tid().length >= 12) {
			tid = java.util.Arrays.copyOf(t.tid(), 12);
			if (mode >= 2) {
				byte[] u = t.read(3, get("userAddr", 0), get("userLen", 0));
				if (u != null)
					user = u;
			}
		}
		return concat(pc, epc, tid, user);
	}

	/** record(t) followed by the RSSI (2 bytes, BE). */
	public static byte[] recordWithRssi(Tag t) {
		return concat(record(t), new byte[] { (byte) (RSSI_RAW >> 8), (byte) RSSI_RAW });
	}

	/** A tag of a tag-buffer answer: the bare EPC in EPC-only mode (0), else recordWithRssi(t). */
	public static byte[] bufferRecord(Tag t) {
		return get("mode", 0) == 0 ? t.epc() : recordWithRssi(t);
	}

	public static synchronized void startInventory() {
		inventory = true;
		round.clear();
	}

	public static synchronized void stopInventory() {
		inventory = false;
		round.clear();
	}

	/**
	 * The next tag of the running inventory. Each round yields every tag in the field once, then
	 * one null; the next call starts a new round. Null when no inventory runs.
	 */
	public static synchronized Tag nextInventoried() {
		if (!inventory)
			return null;
		if (round.isEmpty()) {
			List<Tag> now = tags();
			Tag last = null;
			for (Tag t : now) {
				if (passesFilter(t))
					round.add(t);
			}
			round.add(last);
			if (round.size() == 1) {
				round.clear();
				return null;
			}
		}
		return round.poll();
	}

	/** Every tag in the field that passes the filter (one inventory round). */
	public static synchronized List<Tag> inventoryRound() {
		List<Tag> list = new ArrayList<Tag>();
		for (Tag t : tags()) {
			if (passesFilter(t))
				list.add(t);
		}
		return list;
	}

	/** The first tag of the field that passes the filter, or null. */
	public static synchronized Tag single() {
		List<Tag> l = inventoryRound();
		return l.isEmpty() ? null : l.get(0);
	}

	// ---------------------------------------------------------------- frames

	/** A whole frame for cmd and data. */
	public static byte[] frame(int cmd, byte[] data) {
		int len = 2 + 2 + 1 + data.length + 1 + 2;
		byte[] f = new byte[len];
		f[0] = (byte) 0xA5;
		f[1] = 0x5A;
		f[2] = (byte) (len >> 8);
		f[3] = (byte) len;
		f[4] = (byte) cmd;
		System.arraycopy(data, 0, f, 5, data.length);
		int x = 0;
		for (int i = 2; i < 5 + data.length; i++)
			x ^= f[i];
		f[5 + data.length] = (byte) x;
		f[len - 2] = 0x0D;
		f[len - 1] = 0x0A;
		return f;
	}

	/** The DATA of a well-formed frame with the given cmd in the first len bytes, else null. */
	public static byte[] dataOf(byte[] f, int len, int cmd) {
		if (f == null || len > f.length || len < 8)
			return null;
		if ((f[0] & 0xFF) != 0xA5 || (f[1] & 0xFF) != 0x5A || f[len - 2] != 0x0D || f[len - 1] != 0x0A)
			return null;
		int flen = ((f[2] & 0xFF) << 8) | (f[3] & 0xFF);
		if (flen != len || (cmd >= 0 && (f[4] & 0xFF) != cmd))
			return null;
		int x = 0;
		for (int i = 2; i < len - 3; i++)
			x ^= f[i];
		if ((byte) x != f[len - 3])
			return null;
		byte[] d = new byte[len - 8];
		System.arraycopy(f, 5, d, 0, d.length);
		return d;
	}

	private static byte[] reply(int cmd, int status, byte[] body) {
		return frame(cmd + 1, concat(new byte[] { (byte) status }, body));
	}

	/** Reads a request field: pwd(4) fBank(1) fPtr(2) fCnt(2) fLen(1) fData ... */
	private static final class In {
		final byte[] d;
		int i = 0;

		In(byte[] d) {
			this.d = d;
		}

		int u8() {
			return d[i++] & 0xFF;
		}

		int u16() {
			return (u8() << 8) | u8();
		}

		int u32() {
			return (u16() << 16) | u16();
		}

		byte[] bytes(int n) {
			byte[] b = new byte[n];
			System.arraycopy(d, i, b, 0, n);
			i += n;
			return b;
		}

		/** A length byte and that many bytes. */
		byte[] lv() {
			return bytes(u8());
		}

		/** pwd, filter bank/ptr/cnt/data; returns the selected tag or null. */
		Tag target() {
			bytes(4);
			int bank = u8();
			int ptr = u16();
			int cnt = u16();
			byte[] data = lv();
			return select(bank, ptr, cnt, data);
		}
	}

	/**
	 * The reader's answer to a request frame, or null when the frame is not one (a reader does
	 * not answer garbage).
	 */
	public static synchronized byte[] answer(byte[] frame) {
		if (frame == null)
			return null;
		byte[] d = dataOf(frame, frame.length, -1);
		if (d == null)
			return null;
		int cmd = frame[4] & 0xFF;
		In in = new In(d);
		try {
			switch (cmd) {
			case C_INVENTORY:
				startInventory();
				return reply(cmd, 0, new byte[0]);
			case C_STOP_INVENTORY:
				stopInventory();
				return reply(cmd, 0, new byte[0]);
			case C_GET_TAGS: {
				// body: 2 reserved bytes, count, then {len, bufferRecord} per tag
				java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
				int n = 0;
				for (Tag t : inventoryRound()) {
					byte[] r = bufferRecord(t);
					if (3 + out.size() + 1 + r.length > 255)
						break;
					out.write(r.length);
					out.write(r, 0, r.length);
					n++;
				}
				return reply(cmd, 0, concat(new byte[] { 0, 0, (byte) n }, out.toByteArray()));
			}
			case C_USB_GET_TAGS: {
				// body: count, then {len, PC EPC [TID [USER]] RSSI} per tag
				java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
				int n = 0;
				for (Tag t : inventoryRound()) {
					byte[] r = recordWithRssi(t);
					if (1 + out.size() + 1 + r.length > 255)
						break;
					out.write(r.length);
					out.write(r, 0, r.length);
					n++;
				}
				return reply(cmd, 0, concat(new byte[] { (byte) n }, out.toByteArray()));
			}
			case C_INVENTORY_SINGLE: {
				Tag t = single();
				return t == null ? reply(cmd, ERR, new byte[0]) : reply(cmd, 0, recordWithRssi(t));
			}
			case C_READ: {
				Tag t = in.target();
				int bank = in.u8(), ptr = in.u16(), cnt = in.u16();
				byte[] data = t == null ? null : t.read(bank, ptr, cnt);
				return data == null ? reply(cmd, ERR, new byte[0]) : reply(cmd, 0, data);
			}
			case C_WRITE:
			case C_BLOCK_WRITE: {
				Tag t = in.target();
				int bank = in.u8(), ptr = in.u16();
				in.u16();
				byte[] data = in.lv();
				return reply(cmd, t != null && t.write(bank, ptr, data) ? 0 : ERR, new byte[0]);
			}
			case C_BLOCK_ERASE: {
				Tag t = in.target();
				int bank = in.u8(), ptr = in.u16(), cnt = in.u16();
				return reply(cmd, t != null && t.write(bank, ptr, new byte[cnt * 2]) ? 0 : ERR, new byte[0]);
			}
			case C_KILL: {
				Tag t = in.target();
				if (t != null)
					remove(t);
				return reply(cmd, t != null ? 0 : ERR, new byte[0]);
			}
			case C_LOCK:
			case C_GB_LOCK:
				return reply(cmd, in.target() != null ? 0 : ERR, new byte[0]);
			case C_SET_POWER:
				in.u8();
				set("power", in.u8());
				return reply(cmd, 0, new byte[0]);
			case C_GET_POWER:
				return reply(cmd, 0, new byte[] { (byte) get("power", 30) });
			case C_SET_REGION:
				in.u8();
				set("region", in.u8());
				return reply(cmd, 0, new byte[0]);
			case C_GET_REGION:
				return reply(cmd, 0, new byte[] { (byte) get("region", 0) });
			case C_SET_CW:
				set("cw", in.u8());
				return reply(cmd, 0, new byte[0]);
			case C_GET_CW:
				return reply(cmd, 0, new byte[] { (byte) get("cw", 0) });
			case C_SET_PROTOCOL:
				set("protocol", in.u8());
				return reply(cmd, 0, new byte[0]);
			case C_GET_PROTOCOL:
				return reply(cmd, 0, new byte[] { (byte) get("protocol", 0) });
			case C_SET_GEN2: {
				int[] g = new int[14];
				for (int i = 0; i < 14; i++)
					g[i] = in.u8();
				set("gen2", g);
				return reply(cmd, 0, new byte[0]);
			}
			case C_GET_GEN2: {
				int[] g = getValue("gen2") instanceof int[] ? (int[]) getValue("gen2") : new int[14];
				byte[] b = new byte[14];
				for (int i = 0; i < 14; i++)
					b[i] = (byte) g[i];
				return reply(cmd, 0, b);
			}
			case C_SET_EPC_MODE:
				in.u8();
				set("mode", in.u8());
				set("userAddr", in.u8());
				set("userLen", in.u8());
				return reply(cmd, 0, new byte[0]);
			case C_GET_EPC_MODE:
				return reply(cmd, 0, new byte[] { (byte) get("mode", 0), (byte) get("userAddr", 0), (byte) get("userLen", 0) });
			case C_SET_FILTER: {
				in.u8();
				int bank = in.u8(), ptr = in.u16(), cnt = in.u16();
				byte[] data = in.lv();
				setFilter(bank, ptr, cnt, data);
				return reply(cmd, 0, new byte[0]);
			}
			case C_SET_JUMP_FREQUENCY: {
				in.u8();
				int n = in.u8();
				int[] fr = new int[n];
				for (int i = 0; i < n; i++)
					fr[i] = in.u32();
				set("hop", fr);
				return reply(cmd, 0, new byte[0]);
			}
			case C_GET_TEMPERATURE:
				return reply(cmd, 0, new byte[] { (byte) (TEMPERATURE >> 8), (byte) TEMPERATURE });
			case C_GET_VERSION:
				return reply(cmd, 0, ascii(VERSION));
			case C_GET_STM32_VERSION:
				return reply(cmd, 0, ascii(STM32_VERSION));
			case C_JUMP_TO_BOOT:
			case C_START_UPDATE:
			case C_UPDATING:
			case C_STOP_UPDATE:
				return reply(cmd, 0, new byte[0]);
			case C_SET_R6_WORKMODE:
				set("r6workmode", in.u8());
				return reply(cmd, 0, new byte[0]);
			case C_FLASH_DELETE_ALL:
				return reply(cmd, 0, new byte[0]);
			case C_FLASH_COUNT:
				// the reader keeps no tags in its flash
				return reply(cmd, 0, new byte[] { 0, 0 });
			case C_FLASH_GET_TAGS:
				return reply(cmd, 0, new byte[] { 0 });
			case C_SLED: {
				int sub = in.u8();
				if (sub == 1)
					return reply(cmd, 0, new byte[] { 1, (byte) BATTERY });
				if (sub == 2) {
					String[] code = SimField.first("barcode");
					return code == null ? reply(cmd, ERR, new byte[] { 2 }) : reply(cmd, 0, concat(new byte[] { 2 }, ascii(code[0])));
				}
				if (sub == 3) {
					set("beep", in.u8());
					return reply(cmd, 0, new byte[] { 3 });
				}
				return reply(cmd, ERR, new byte[] { (byte) sub });
			}
			default:
				return reply(cmd, ERR, new byte[0]);
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			return reply(cmd, ERR, new byte[0]);
		}
	}

	/** Inventory only tags matching the filter (cnt 0 clears it). */
	public static synchronized void setFilter(int bank, int ptr, int cnt, byte[] data) {
		if (cnt <= 0) {
			settings.remove("filter");
			settings.remove("filterData");
		} else {
			set("filter", new int[] { bank, ptr, cnt });
			set("filterData", data);
		}
	}

	// ---------------------------------------------------------------- helpers

	public static byte[] concat(byte[]... parts) {
		int n = 0;
		for (byte[] p : parts)
			n += p == null ? 0 : p.length;
		byte[] out = new byte[n];
		int i = 0;
		for (byte[] p : parts) {
			if (p == null)
				continue;
			System.arraycopy(p, 0, out, i, p.length);
			i += p.length;
		}
		return out;
	}

	public static byte[] ascii(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return new byte[0];
		}
	}

	/** Bytes of hex text, null when it is no even-length hex. */
	public static byte[] hex(String s) {
		if (s == null || s.length() % 2 != 0)
			return null;
		byte[] out = new byte[s.length() / 2];
		for (int i = 0; i < out.length; i++) {
			int hi = Character.digit(s.charAt(2 * i), 16);
			int lo = Character.digit(s.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0)
				return null;
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}
}
