/*
 * Shows short toasts, cancelling any toast this fragment is still showing, so each new message
 * replaces the last one at once.
 */
package com.rscja.ht.ui.keylayout;

import android.support.v4.app.Fragment;
import android.widget.Toast;

public class ToastFragment extends Fragment {

	private Toast toast;

	public void showToast(int stringId) {
		String msg = getString(stringId);
		showToast(msg);
	}

	public void showToast(String text) {
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
		toast.show();
	}
}
