package com.rscja.ht;

import com.rscja.deviceapi.RFIDWithUHFUART;

/**
 * Keeps the UHF reader that UHFMainActivity hands over while it initialises it; release stops a
 * running inventory and lets the reader go.
 */
public class ReaderHelper {

	private RFIDWithUHFUART reader;

	public void setReader(RFIDWithUHFUART reader) {
		this.reader = reader;
	}

	public void release() {
		if (reader != null) {
			reader.stopInventory();
			reader = null;
		}
	}
}
