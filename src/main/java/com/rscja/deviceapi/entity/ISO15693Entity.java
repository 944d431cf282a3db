/*
 * Holds an ISO 15693 tag read: the inherited id and type, plus AFI and DESFID strings and the UID
 * as a char array. Each constructor passes id and type to SimpleRFIDEntity, then applies the
 * setters.
 */
package com.rscja.deviceapi.entity;

public class ISO15693Entity extends SimpleRFIDEntity {
	private String AFI = "";
	private String DESFID = "";
	/**
	 * Kept by reference: the setter stores and the getter returns the caller's own array, so later
	 * changes to it show through.
	 */
	private char[] originalUID;

	public ISO15693Entity(String id, String type) {
		super(id, type);
	}

	public ISO15693Entity(String id, String type, char[] originalUID) {
		super(id, type);
		setOriginalUID(originalUID);
	}

	/**
	 * AFI and DESFID keep their empty defaults unless given here or set later; a null argument
	 * replaces them with null.
	 */
	public ISO15693Entity(String id, String type, char[] originalUID, String AFI, String DESFID) {
		super(id, type);
		setOriginalUID(originalUID);
		setAFI(AFI);
		setDESFID(DESFID);
	}

	/**
	 * Only this constructor passes id_buff up, so getIdBytes returns null for entities built by
	 * the other three.
	 */
	public ISO15693Entity(String id,String type,char[] originalUID,byte[] id_buff){
		super(id, type,id_buff);
		setOriginalUID(originalUID);
	}

	public String getAFI() {
		return AFI;
	}

	public String getDESFID() {
		return DESFID;
	}

	public char[] getOriginalUID() {
		return originalUID;
	}

	public void setAFI(String aFI) {
		AFI = aFI;
	}

	public void setDESFID(String dESFID) {
		DESFID = dESFID;
	}

	public void setOriginalUID(char[] originalUID) {
		this.originalUID = originalUID;
	}

}
