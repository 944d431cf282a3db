/*
 * Callback with one method for accepting and one for cancelling.
 */
package com.rscja.ht.callback;

public interface Callback {
	void onAccept();
	
	/**
	 * 取消
	 */
	void onCancel();
}
