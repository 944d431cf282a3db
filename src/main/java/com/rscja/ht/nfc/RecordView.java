/*
 * Contract for a parsed NDEF record that inflates its own display view.
 */
package com.rscja.ht.nfc;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface RecordView {
    View createView(Activity ctx, LayoutInflater inflater, ViewGroup parent, int offset);
}
