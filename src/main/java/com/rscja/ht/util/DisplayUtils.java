/*
 * Reads the default display's pixel size and hides the soft keyboard, each through a system
 * service fetched from the given Context.
 */
package com.rscja.ht.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public class DisplayUtils {

	public static int getScreenWidth(Context context) {
		DisplayMetrics outMetrics = new DisplayMetrics();
		getDisplay(context).getMetrics(outMetrics);
		return outMetrics.widthPixels;
	}

	public static Boolean hideKeyboard(Context context, View v) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Returns false without calling the input manager when either the service or the view is
		// missing; otherwise it returns the manager's own result.
		if(imm != null && v != null){
			return imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
		return false;
	}

	public static int getScreenHeight(Context context) {
		DisplayMetrics outMetrics = new DisplayMetrics();
		getDisplay(context).getMetrics(outMetrics);
		return outMetrics.heightPixels;
	}

	/**
	 * Shared by both size getters; the metrics come from the default display of the window
	 * service.
	 */
	private static Display getDisplay(Context context) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay();
	}
}
