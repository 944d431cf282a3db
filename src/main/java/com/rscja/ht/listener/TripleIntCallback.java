/*
 * Callback that reports three integer values together whenever they change.
 */
package com.rscja.ht.listener;

public interface TripleIntCallback {
    void onValuesChanged(int val0, int val1, int val2);
}
