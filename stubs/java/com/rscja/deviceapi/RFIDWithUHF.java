package com.rscja.deviceapi;

import com.rscja.deviceapi.entity.UHFTAGInfo;

/**
 * Stand-in for the older UART UHF reader API of the handheld (not the real device library): a
 * thin adapter over RFIDWithUHFUART, which drives the same reader module. The access password
 * comes first in the tag calls; a UII is the PC followed by the EPC (hex).
 */
public class RFIDWithUHF {

	/** Memory banks; the ordinal is the bank's code. */
	public enum BankEnum {
		RESERVED, UII, TID, USER
	}

	private static RFIDWithUHF single = null;
	private final RFIDWithUHFUART uhf = RFIDWithUHFUART.getInstance();
	public boolean powerOn = false;

	public static synchronized RFIDWithUHF getInstance() {
		if (single == null) {
			single = new RFIDWithUHF();
		}
		return single;
	}

	private RFIDWithUHF() {
	}

	public synchronized boolean init_R2000() {
		powerOn = uhf.init_R2000();
		return powerOn;
	}

	public synchronized boolean free() {
		boolean ok = uhf.free();
		if (ok)
			powerOn = false;
		return ok;
	}

	/** true: EPC and TID are inventoried, false: EPC only. */
	public boolean setEPCTIDMode(boolean withTid) {
		return withTid ? uhf.setEPCAndTIDMode() : uhf.setEPCMode();
	}

	/** true: EPC, TID and USER (words from addr, len) are inventoried, false: EPC only. */
	public boolean setEPCTIDUserMode(boolean withUser, int addr, int len) {
		return withUser ? uhf.setEPCAndTIDUserMode(addr, len) : uhf.setEPCMode();
	}

	public boolean startInventoryTag(int trig, int startQ, int maxQ) {
		return uhf.startInventoryTag(trig, startQ, maxQ);
	}

	public boolean stopInventory() {
		return uhf.stopInventory();
	}

	private static String uii(UHFTAGInfo t) {
		return t.getPc() + t.getEPC();
	}

	/** UII of a tag in the field, null when there is none. */
	public String inventorySingleTag() {
		UHFTAGInfo t = uhf.inventorySingleTag();
		return t == null ? null : uii(t);
	}

	/** {EPC, TID} or {EPC, TID, USER} of a tag in the field ({EPC} alone without TID), or null. */
	public String[] inventorySingleTagEPC_TID_USER() {
		UHFTAGInfo t = uhf.inventorySingleTag();
		if (t == null)
			return null;
		boolean tid = t.getTid() != null && t.getTid().length() > 0;
		boolean user = t.getUser() != null && t.getUser().length() > 0;
		if (user)
			return new String[] { t.getEPC(), t.getTid(), t.getUser() };
		if (tid)
			return new String[] { t.getEPC(), t.getTid() };
		return new String[] { t.getEPC() };
	}

	/** {TID, UII, RSSI} of the next tag of the running inventory, or null. */
	public String[] readTagFromBuffer() {
		UHFTAGInfo t = uhf.readTagFromBuffer();
		return t == null ? null : new String[] { t.getTid(), uii(t), t.getRssi() };
	}

	/** The EPC of a UII: the PC (first 4 hex digits) taken off. */
	public String convertUiiToEPC(String uii) {
		if (uii == null || uii.length() < 4)
			return null;
		return uii.substring(4);
	}

	public String readData(String accessPwd, BankEnum filterBank, int filterPtr, int filterCnt, String filterData, BankEnum bank, int ptr, int cnt) {
		return uhf.readData(accessPwd, filterBank.ordinal(), filterPtr, filterCnt, filterData, bank.ordinal(), ptr, cnt);
	}

	public boolean writeData(String accessPwd, BankEnum filterBank, int filterPtr, int filterCnt, String filterData, BankEnum bank, int ptr, int cnt,
			String data) {
		return uhf.writeData(accessPwd, filterBank.ordinal(), filterPtr, filterCnt, filterData, bank.ordinal(), ptr, cnt, data);
	}

	public boolean killTag_Ex(String accessPwd) {
		return uhf.killTag(accessPwd);
	}

	public boolean killTag(String accessPwd, BankEnum filterBank, int filterPtr, int filterCnt, String filterData) {
		return uhf.killTag(accessPwd, filterBank.ordinal(), filterPtr, filterCnt, filterData);
	}

	public boolean lockMem(String accessPwd, BankEnum filterBank, int filterPtr, int filterCnt, String filterData, String lockCode) {
		return uhf.lockMem(accessPwd, filterBank.ordinal(), filterPtr, filterCnt, filterData, lockCode);
	}

	public int getFrequencyMode() {
		return uhf.getFrequencyMode();
	}

	public boolean setFrequencyMode(byte mode) {
		return uhf.setFrequencyMode(mode);
	}

	public boolean setFreHop(float frequency) {
		return uhf.setFreHop(frequency);
	}

	public boolean setPower(int power) {
		return uhf.setPower(power);
	}

	public int getPower() {
		return uhf.getPower();
	}

	public String getHardwareType() {
		return uhf.getVersion();
	}

	public boolean uhfStartUpdate() {
		return uhf.uhfStartUpdate();
	}

	public boolean uhfUpdating(byte[] frame) {
		return uhf.uhfUpdating(frame);
	}

	public boolean uhfStopUpdate() {
		return uhf.uhfStopUpdate();
	}

	public boolean uhfJump2Boot() {
		return uhf.uhfJump2Boot();
	}

	public int getTemperature() {
		return uhf.getTemperature();
	}
}
