package com.rscja.deviceapi;

import android.util.Log;

import com.rscja.deviceapi.entity.DESFireFile;
import com.rscja.deviceapi.entity.SimpleRFIDEntity;
import com.rscja.utility.HexUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the handheld's ISO14443A reader of the device SDK (native side), not the real
 * thing. The card comes from the simulated field ({@link SimField}, kind "14443a": UID [TYPE]).
 * A card of TYPE Mifare_DESFire keeps its applications, keys and files in memory (per UID, for
 * the life of the process) and answers the DESFire calls by these plain rules:
 * <ul>
 * <li>request() activates the first card of the field (null when none or the reader is not
 * opened); it ends any earlier session. DESFire_RatsAndPss() switches the card to ISO14443-4
 * and selects the card level ("000000"). Every later call fails once the card left the field.</li>
 * <li>Keys are 16 bytes (32 hex), all zero when new. DESFire_Auth(keyNo, key) succeeds when key
 * equals the stored key number keyNo of the selected level (card level: key 0 only).</li>
 * <li>Key settings (low nibble): bit0 master key changeable, bit1 listing without auth, bit2
 * create/delete without master key auth, bit3 settings changeable; high nibble (applications):
 * key that may change other keys (0 master, 1..D that key, E the key itself, F none). New card:
 * 0x0F.</li>
 * <li>Access rights per file, one hex digit each: key number 0..D, E free, F never. Reading
 * (ReadStdFile, ReadValueFile) needs Read or ReadWrite, writing (WriteStdFile, Credit, Debit)
 * needs Write or ReadWrite, ChangeFileSetting needs Change. Packed as char[2] =
 * {(ReadWrite&lt;&lt;4)|Change, (Read&lt;&lt;4)|Write}.</li>
 * <li>Communication setting 0 plain, 1 MACed, 2 enciphered (= encryption type value - 1).</li>
 * <li>Memory: 4096 bytes; a file takes its size rounded up to 32 bytes (value file 32).</li>
 * </ul>
 * Memory cards (also per UID, in memory): MIFARE Classic (TYPE Mifare_One_...): 16 sectors of 4
 * blocks of 16 bytes; block 0 holds the UID, the last block of each sector (trailer) holds key A
 * (6 bytes), access bits (4) and key B (6), new keys FFFFFFFFFFFF. M1_Auth(0 = key A, 1 = key B,
 * sector, key) opens that one sector when the key equals the trailer's; M1_ReadBlock/M1_WriteBlock
 * take the absolute block number of the opened sector (key A reads as zeros; block 0 is not
 * written). Ultralight (TYPE Mifare_UltraLight...): 16 pages of 4 bytes, pages 0-1 hold the UID;
 * UL_WritePage writes pages 4 to 15.
 */
public class RFIDWithISO14443A extends RFIDBase {
	private static final String TAG = "DeviceAPI_14443A";
	private static RFIDWithISO14443A single = null;

	/** card memory, by UID */
	private static final Map<String, Card> cards = new HashMap<String, Card>();

	private static final String PICC = "000000";
	private static final int MEMORY = 4096;

	/** blocks (Classic) or pages (Ultralight) of the memory cards, by UID */
	private static final Map<String, byte[][]> memories = new HashMap<String, byte[][]>();

	/** the card activated by request(), or null */
	private SimpleRFIDEntity active;
	/** the Classic sector opened by M1_Auth, or -1 */
	private int m1Sector = -1;
	private boolean iso4;
	private String selected;
	private int authKey = -1;
	private int crypto = 1;

	public enum DESFireFileTypekEnum {
		StandardDataFile, ValueFile
	}

	public enum DESFireEncryptionTypekEnum {
		Plain(1), MACed(2), Enciphered(3);

		private final int value;

		DESFireEncryptionTypekEnum(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public static synchronized RFIDWithISO14443A getInstance() {
		if (single == null) {
			single = new RFIDWithISO14443A();
		}
		return single;
	}

	/** The same reader as getInstance(). */
	public static RFIDWithISO14443A getInstance_2() {
		return getInstance();
	}

	protected RFIDWithISO14443A() {
	}

	/**
	 * Activates the first type A card of the field.
	 * @return the card (id = UID hex, type = the field's TYPE), null when none
	 */
	public synchronized SimpleRFIDEntity request() {
		active = null;
		iso4 = false;
		selected = null;
		authKey = -1;
		m1Sector = -1;
		if (!isPowerOn())
			return null;
		String[] card = SimField.first("14443a");
		if (card == null)
			return null;
		String uid = card[0].toUpperCase();
		String type = card.length > 1 ? card[1] : "";
		active = new SimpleRFIDEntity(uid, type, HexUtils.isHexNumber(uid) ? HexUtils.hexStringToBytes(uid) : null);
		return active;
	}

	/** The card activated by request() while it is still in the field, else null. */
	synchronized SimpleRFIDEntity activeCard() {
		if (!isPowerOn() || active == null)
			return null;
		String[] card = SimField.first("14443a");
		if (card == null || !card[0].equalsIgnoreCase(active.getId()))
			return null;
		return active;
	}

	/** A card speaks ISO14443-4 unless its type names a MIFARE memory card (e.g. Mifare_One_S50). */
	static boolean speaksIso4(SimpleRFIDEntity card) {
		String type = card.getType();
		return !type.startsWith("Mifare_") || isDESFire(card);
	}

	private static boolean isDESFire(SimpleRFIDEntity card) {
		return "Mifare_DESFire".equals(card.getType());
	}

	public synchronized boolean DESFire_RatsAndPss() {
		SimpleRFIDEntity card = activeCard();
		if (card == null || !speaksIso4(card))
			return false;
		iso4 = true;
		selected = PICC;
		authKey = -1;
		return true;
	}

	/** The DESFire card in session, or null (logs why). */
	private Card card() {
		SimpleRFIDEntity c = activeCard();
		if (c == null || !iso4 || !isDESFire(c)) {
			Log.e(TAG, "no DESFire card in session");
			return null;
		}
		Card card = cards.get(c.getId());
		if (card == null) {
			card = new Card();
			cards.put(c.getId(), card);
		}
		return card;
	}

	/** The selected application, or null at card level / without a card. */
	private App app() {
		Card card = card();
		if (card == null || selected == null || PICC.equals(selected))
			return null;
		return card.apps.get(selected);
	}

	private boolean atPicc() {
		return card() != null && PICC.equals(selected);
	}

	public synchronized boolean DESFire_SelApp(String aid) {
		Card card = card();
		if (card == null || aid == null)
			return false;
		aid = aid.toUpperCase();
		if (!PICC.equals(aid) && !card.apps.containsKey(aid))
			return false;
		selected = aid;
		authKey = -1;
		return true;
	}

	/** Chooses the cipher of the next authentication (1 or 2). */
	public synchronized void DESFire_selCpy(int mode) {
		crypto = mode;
	}

	public synchronized boolean DESFire_Auth(int keyNo, String key) {
		authKey = -1;
		Card card = card();
		if (card == null || key == null)
			return false;
		String[] keys = atPicc() ? card.keys : (app() != null ? app().keys : null);
		if (keys == null || keyNo < 0 || keyNo >= keys.length || !keys[keyNo].equalsIgnoreCase(key))
			return false;
		authKey = keyNo;
		Log.i(TAG, "DESFire_Auth() key " + keyNo + " cipher " + crypto);
		return true;
	}

	/** Card information, one line each; null without a DESFire card. */
	public synchronized String[] DESFire_GetPiccInfo() {
		Card card = card();
		if (card == null)
			return null;
		return new String[]{"UID:" + active.getId(), "TYPE:" + active.getType(),
				"Total memory:" + MEMORY + " bytes", "Free memory:" + (MEMORY - card.used()) + " bytes",
				"Applications:" + card.apps.size()};
	}

	/** {settings, max keys} of the selected level. */
	public synchronized int[] DESFire_GetKeySetting() {
		Card card = card();
		if (card == null)
			return null;
		if (atPicc())
			return free(card.settings, 1) ? new int[]{card.settings, card.keys.length} : null;
		App app = app();
		if (app == null || !free(app.settings, 1))
			return null;
		return new int[]{app.settings, app.keys.length};
	}

	/** Needs the master key (key 0) and settings bit 3. */
	public synchronized boolean DESFire_ChangeKeySetting(int settings) {
		Card card = card();
		if (card == null || authKey != 0)
			return false;
		if (atPicc()) {
			if (getIntegerSomeBit(card.settings, 3) == 0)
				return false;
			card.settings = settings & 0x0F;
			return true;
		}
		App app = app();
		if (app == null || getIntegerSomeBit(app.settings, 3) == 0)
			return false;
		app.settings = settings & 0xFF;
		return true;
	}

	public synchronized boolean DESFire_ChangeKey(int keyNo, String key) {
		Card card = card();
		if (card == null || authKey < 0 || key == null || key.length() != 32 || !HexUtils.isHexNumber(key))
			return false;
		String[] keys;
		int settings;
		if (atPicc()) {
			keys = card.keys;
			settings = card.settings;
		} else {
			App app = app();
			if (app == null)
				return false;
			keys = app.keys;
			settings = app.settings;
		}
		if (keyNo < 0 || keyNo >= keys.length)
			return false;
		if (keyNo == 0) {
			if (authKey != 0 || getIntegerSomeBit(settings, 0) == 0)
				return false;
		} else {
			int changer = (settings >> 4) & 0x0F;
			if (changer == 0x0F || authKey != (changer == 0x0E ? keyNo : changer))
				return false;
		}
		keys[keyNo] = key.toUpperCase();
		if (keyNo == authKey)
			authKey = -1;
		return true;
	}

	/**
	 * Creates an application (card level).
	 * @param aid 6 hex digits
	 * @param settings key settings of the new application
	 * @param keyCount number of keys, 1..14
	 */
	public synchronized boolean DESFire_AddApp(String aid, int settings, int keyCount) {
		Card card = card();
		if (card == null || !atPicc() || !allowed(card.settings, 2))
			return false;
		if (aid == null || aid.length() != 6 || !HexUtils.isHexNumber(aid) || PICC.equals(aid)
				|| card.apps.containsKey(aid.toUpperCase()) || card.apps.size() >= 28
				|| keyCount < 1 || keyCount > 14)
			return false;
		card.apps.put(aid.toUpperCase(), new App(card, settings & 0xFF, keyCount));
		return true;
	}

	public synchronized boolean DESFire_DelApp(String aid) {
		Card card = card();
		if (card == null || !atPicc() || !allowed(card.settings, 2) || aid == null)
			return false;
		return card.apps.remove(aid.toUpperCase()) != null;
	}

	/** Deletes every application; needs the card master key. */
	public synchronized boolean DESFire_FormatCard() {
		Card card = card();
		if (card == null || !atPicc() || authKey != 0)
			return false;
		card.apps.clear();
		return true;
	}

	public synchronized String[] DESFire_GetApps() {
		Card card = card();
		if (card == null || !atPicc() || !free(card.settings, 1))
			return null;
		return card.apps.keySet().toArray(new String[0]);
	}

	public synchronized List<DESFireFile> DESFire_GetFiles() {
		App app = app();
		if (app == null || !free(app.settings, 1))
			return null;
		List<DESFireFile> list = new ArrayList<DESFireFile>();
		for (Map.Entry<Integer, FileData> e : app.files.entrySet()) {
			FileData f = e.getValue();
			list.add(new DESFireFile(e.getKey(), f.type, f.size,
					DESFireEncryptionTypekEnum.values()[f.comm], digit(f.access[1] >> 4),
					digit(f.access[1]), digit(f.access[0] >> 4), digit(f.access[0]), f.min, f.max));
		}
		return list;
	}

	public synchronized boolean DESFire_AddStdFile(int fileNo, int comm, char[] access, int size) {
		App app = app();
		if (!canCreate(app, fileNo, comm, access) || size < 1 || app.card.used() + blocks(size) > MEMORY)
			return false;
		FileData f = new FileData(DESFireFileTypekEnum.StandardDataFile, comm, access);
		f.size = size;
		f.data = new byte[size];
		app.files.put(fileNo, f);
		return true;
	}

	public synchronized boolean DESFire_AddValueFile(int fileNo, int comm, char[] access, int min, int max, int value) {
		App app = app();
		if (!canCreate(app, fileNo, comm, access) || min > max || value < min || value > max
				|| app.card.used() + 32 > MEMORY)
			return false;
		FileData f = new FileData(DESFireFileTypekEnum.ValueFile, comm, access);
		f.size = 4;
		f.min = min;
		f.max = max;
		f.value = value;
		app.files.put(fileNo, f);
		return true;
	}

	public synchronized boolean DESFire_DelFile(int fileNo) {
		App app = app();
		if (app == null || !allowed(app.settings, 2))
			return false;
		return app.files.remove(fileNo) != null;
	}

	public synchronized boolean DESFire_ChangeFileSetting(int fileNo, int comm, char[] access) {
		FileData f = file(fileNo, null);
		if (f == null || !right(f.access[0]) || comm < 0 || comm > 2 || access == null || access.length < 2)
			return false;
		f.comm = comm;
		f.access = new char[]{(char) (access[0] & 0xFF), (char) (access[1] & 0xFF)};
		return true;
	}

	/** @param len 0 = to the end of the file */
	public synchronized char[] DESFire_ReadStdFile(int fileNo, int offset, int len) {
		FileData f = file(fileNo, DESFireFileTypekEnum.StandardDataFile);
		if (f == null || !canRead(f))
			return null;
		if (len == 0)
			len = f.size - offset;
		if (offset < 0 || len < 1 || offset + len > f.size)
			return null;
		char[] out = new char[len];
		for (int i = 0; i < len; i++)
			out[i] = (char) (f.data[offset + i] & 0xFF);
		return out;
	}

	public synchronized boolean DESFire_WriteStdFile(int fileNo, int offset, int len, char[] data) {
		FileData f = file(fileNo, DESFireFileTypekEnum.StandardDataFile);
		if (f == null || !canWrite(f) || data == null || offset < 0 || len < 1 || len > data.length
				|| offset + len > f.size)
			return false;
		for (int i = 0; i < len; i++)
			f.data[offset + i] = (byte) data[i];
		return true;
	}

	/** @return {value} */
	public synchronized int[] DESFire_ReadValueFile(int fileNo) {
		FileData f = file(fileNo, DESFireFileTypekEnum.ValueFile);
		if (f == null || !canRead(f))
			return null;
		return new int[]{f.value};
	}

	public synchronized boolean DESFire_CreditValueFile(int fileNo, int amount) {
		FileData f = file(fileNo, DESFireFileTypekEnum.ValueFile);
		if (f == null || !canWrite(f) || amount < 1 || (long) f.value + amount > f.max)
			return false;
		f.value += amount;
		return true;
	}

	public synchronized boolean DESFire_DebitValueFile(int fileNo, int amount) {
		FileData f = file(fileNo, DESFireFileTypekEnum.ValueFile);
		if (f == null || !canWrite(f) || amount < 1 || (long) f.value - amount < f.min)
			return false;
		f.value -= amount;
		return true;
	}

	/**
	 * Opens a Classic sector.
	 * @param keyType 0 key A, 1 key B
	 * @param key 12 hex digits
	 */
	public synchronized boolean M1_Auth(int keyType, int sector, String key) {
		m1Sector = -1;
		byte[][] m = memory(true);
		byte[] k = key != null && key.length() == 12 ? HexUtils.hexStringToBytes(key) : null;
		if (m == null || k == null || sector < 0 || sector > 15 || keyType < 0 || keyType > 1)
			return false;
		byte[] trailer = m[sector * 4 + 3];
		for (int i = 0; i < 6; i++)
			if (trailer[i + (keyType == 0 ? 0 : 10)] != k[i])
				return false;
		m1Sector = sector;
		return true;
	}

	/** @return the block as 32 hex digits, null when its sector is not opened */
	public synchronized String M1_ReadBlock(int block) {
		byte[][] m = memory(true);
		if (m == null || block < 0 || block > 63 || block / 4 != m1Sector)
			return null;
		byte[] b = m[block].clone();
		if (block % 4 == 3)
			java.util.Arrays.fill(b, 0, 6, (byte) 0);
		return HexUtils.bytesToHexString(b);
	}

	/** @param data 32 hex digits */
	public synchronized boolean M1_WriteBlock(int block, String data) {
		byte[][] m = memory(true);
		if (m == null || block < 1 || block > 63 || block / 4 != m1Sector || data == null
				|| data.length() != 32 || !HexUtils.isHexNumber(data))
			return false;
		m[block] = HexUtils.hexStringToBytes(data);
		return true;
	}

	/** @return the page as 8 hex digits, null without an Ultralight card */
	public synchronized String UL_ReadPage(int page) {
		byte[][] m = memory(false);
		if (m == null || page < 0 || page > 15)
			return null;
		return HexUtils.bytesToHexString(m[page]);
	}

	/** @param data 8 hex digits */
	public synchronized boolean UL_WritePage(int page, String data) {
		byte[][] m = memory(false);
		if (m == null || page < 4 || page > 15 || data == null || data.length() != 8 || !HexUtils.isHexNumber(data))
			return false;
		m[page] = HexUtils.hexStringToBytes(data);
		return true;
	}

	/** Memory of the active Classic (classic true) or Ultralight card, or null. */
	private byte[][] memory(boolean classic) {
		SimpleRFIDEntity c = activeCard();
		if (c == null || !c.getType().toLowerCase().startsWith(classic ? "mifare_one" : "mifare_ultralight"))
			return null;
		byte[][] m = memories.get(c.getId());
		if (m == null) {
			byte[] uid = c.getIdBytes() != null ? c.getIdBytes() : new byte[0];
			m = new byte[classic ? 64 : 16][classic ? 16 : 4];
			if (classic) {
				for (int i = 0; i < 4 && i < uid.length; i++) {
					m[0][i] = uid[i];
					m[0][4] ^= uid[i];
				}
				for (int s = 0; s < 16; s++)
					m[s * 4 + 3] = HexUtils.hexStringToBytes("FFFFFFFFFFFFFF078069FFFFFFFFFFFF");
			} else {
				for (int i = 0; i < 8 && i < uid.length; i++)
					m[i / 4][i % 4] = uid[i];
			}
			memories.put(c.getId(), m);
		}
		return m;
	}

	/** @return bit number bit of value (0 or 1) */
	public int getIntegerSomeBit(int value, int bit) {
		return (value >> bit) & 1;
	}

	/** Settings bit set, or authenticated with the master key. */
	private boolean allowed(int settings, int bit) {
		return getIntegerSomeBit(settings, bit) == 1 || authKey == 0;
	}

	/** Listing/info bit set, or authenticated with any key. */
	private boolean free(int settings, int bit) {
		return getIntegerSomeBit(settings, bit) == 1 || authKey >= 0;
	}

	private boolean canCreate(App app, int fileNo, int comm, char[] access) {
		return app != null && allowed(app.settings, 2) && fileNo >= 0 && fileNo < 32
				&& !app.files.containsKey(fileNo) && comm >= 0 && comm <= 2 && access != null && access.length >= 2;
	}

	private FileData file(int fileNo, DESFireFileTypekEnum type) {
		App app = app();
		FileData f = app == null ? null : app.files.get(fileNo);
		return f == null || (type != null && f.type != type) ? null : f;
	}

	/** Access right r (one key digit) lets the current session in. */
	private boolean right(int r) {
		r &= 0x0F;
		return r == 0x0E || (r != 0x0F && r == authKey);
	}

	private boolean canRead(FileData f) {
		return right(f.access[1] >> 4) || right(f.access[0] >> 4);
	}

	private boolean canWrite(FileData f) {
		return right(f.access[1]) || right(f.access[0] >> 4);
	}

	private static String digit(int v) {
		return Integer.toHexString(v & 0x0F).toUpperCase();
	}

	private static int blocks(int size) {
		return (size + 31) / 32 * 32;
	}

	private static String zeroKey() {
		return "00000000000000000000000000000000";
	}

	private static class Card {
		int settings = 0x0F;
		String[] keys = {zeroKey()};
		Map<String, App> apps = new LinkedHashMap<String, App>();

		int used() {
			int n = 0;
			for (App a : apps.values())
				for (FileData f : a.files.values())
					n += f.type == DESFireFileTypekEnum.ValueFile ? 32 : blocks(f.size);
			return n;
		}
	}

	private static class App {
		final Card card;
		int settings;
		String[] keys;
		Map<Integer, FileData> files = new TreeMap<Integer, FileData>();

		App(Card card, int settings, int keyCount) {
			this.card = card;
			this.settings = settings;
			keys = new String[keyCount];
			for (int i = 0; i < keyCount; i++)
				keys[i] = zeroKey();
		}
	}

	private static class FileData {
		DESFireFileTypekEnum type;
		int comm;
		char[] access;
		int size;
		byte[] data;
		int min, max, value;

		FileData(DESFireFileTypekEnum type, int comm, char[] access) {
			this.type = type;
			this.comm = comm;
			this.access = new char[]{(char) (access[0] & 0xFF), (char) (access[1] & 0xFF)};
		}
	}
}
