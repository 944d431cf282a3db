/*
 * Holds the description of one DESFire file as an immutable value. Every field is set once by the
 * constructor, and each getter returns it as stored. toString summarises only the number, type and
 * size.
 */
package com.rscja.deviceapi.entity;

import com.rscja.deviceapi.RFIDWithISO14443A;

/**
 * A file of a DESFire application: number, type, size, communication setting, access rights
 * (one hex digit each, a key number) and, for value files, the limits.
 */
public class DESFireFile {
	private int fileNo;
	private RFIDWithISO14443A.DESFireFileTypekEnum fileType;
	private int fileSize;
	private RFIDWithISO14443A.DESFireEncryptionTypekEnum encryptionType;
	/**
	 * These "" defaults are always overwritten by the constructor, so a null argument is stored
	 * and returned as null.
	 */
	private String readPermissions = "";
	private String writePermissions = "";
	private String readWritePermissions = "";
	private String updatePermissions = "";
	/**
	 * The limits are stored for every file type, not only for value files.
	 */
	private int minValue;
	private int maxValue;

	public DESFireFile(int fileNo, RFIDWithISO14443A.DESFireFileTypekEnum fileType, int fileSize,
			RFIDWithISO14443A.DESFireEncryptionTypekEnum encryptionType, String readPermissions,
			String writePermissions, String readWritePermissions, String updatePermissions,
			int minValue, int maxValue) {
		this.fileNo = fileNo;
		this.fileType = fileType;
		this.fileSize = fileSize;
		this.encryptionType = encryptionType;
		this.readPermissions = readPermissions;
		this.writePermissions = writePermissions;
		this.readWritePermissions = readWritePermissions;
		this.updatePermissions = updatePermissions;
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	public int getFileNo() {
		return fileNo;
	}

	public RFIDWithISO14443A.DESFireFileTypekEnum getFileType() {
		return fileType;
	}

	public int getFileSize() {
		return fileSize;
	}

	public RFIDWithISO14443A.DESFireEncryptionTypekEnum getEncryptionType() {
		return encryptionType;
	}

	public String getReadPermissions() {
		return readPermissions;
	}

	public String getWritePermissions() {
		return writePermissions;
	}

	public String getReadWritePermissions() {
		return readWritePermissions;
	}

	public String getUpdatePermissions() {
		return updatePermissions;
	}

	public int getMinValue() {
		return minValue;
	}

	public int getMaxValue() {
		return maxValue;
	}

	@Override
	public String toString() {
		// Encryption, permissions and limits are left out, so two files that differ only there
		// print the same.
		return "FileNo:" + fileNo + "   TYPE:" + fileType + "   SIZE:" + fileSize;
	}
}
