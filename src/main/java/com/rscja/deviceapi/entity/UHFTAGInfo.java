/*
 * Plain holder for one UHF tag report: EPC, antenna, PC, RSSI, TID and USER values, all kept as
 * strings. No constructor sets them, so each field stays null until its setter is called.
 */
package com.rscja.deviceapi.entity;

public class UHFTAGInfo {
	/**
	 * Each field has one getter and one setter with no checks or conversion, so any format is
	 * whatever the caller stored.
	 */
	private String epc;
	private String ant;
	private String pc;
	private String rssi;
	private String tid;
	private String user;

	public String getAnt() {
		return ant;
	}

	public String getEPC() {
		return epc;
	}

	public String getPc() {
		return pc;
	}

	public String getRssi() {
		return rssi;
	}

	public String getTid() {
		return tid;
	}

	public String getUser() {
		return user;
	}

	public void setAnt(String ant) {
		this.ant = ant;
	}

	public void setEPC(String epc) {
		this.epc = epc;
	}

	public void setPc(String pc) {
		this.pc = pc;
	}

	public void setRssi(String rssi) {
		this.rssi = rssi;
	}

	/********************* TID *****************************/
	public void setTid(String tid) {
		this.tid = tid;
	}

	/********************* USER *****************************/
	public void setUser(String user) {
		this.user = user;
	}
}
