/*
 * Listener with the same three-integer change callback, declared as a separate type.
 */
package com.rscja.ht.listener;

public interface TripleIntListener {
	void onValuesChanged(int val0, int val1, int val2);
}
