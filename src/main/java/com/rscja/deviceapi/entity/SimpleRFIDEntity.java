/*
 * Base holder for a tag read: id and type strings, an optional raw id byte array, and a data
 * string filled in later through setData. After construction, only data can be changed.
 */
package com.rscja.deviceapi.entity;

public class SimpleRFIDEntity {
	private String id = "";
	private String type = "";
	private String data = "";
	/**
	 * Stays null unless the three-argument constructor supplies it; getIdBytes returns it as-is.
	 */
	private byte[] id_buff;

	public SimpleRFIDEntity(String id, String type) {
		this.id = id;
		this.type = type;
	}

	public SimpleRFIDEntity(String id,String type,byte[] id_buff){
		this.id=id;
		this.type = type;
		this.id_buff = id_buff;
	}

	public String getData() {
		return data;
	}

	public String getId() {
		return id;
	}

	public byte[] getIdBytes(){
		return id_buff;
	}

	public String getType() {
		return type;
	}

	public void setData(String data) {
		this.data = data;
	}

	@Override
	public String toString() {
		String str = "ID:" + getId();

		// TYPE is appended only for a non-null, non-empty type; data is never shown.
		if (getType() != null && getType().length() > 0)
			str += "   TYPE:" + getType();

		return str;
	}
}
