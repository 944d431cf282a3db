package com.rscja.ht.util;

public class SimpleConfig {
	public static String tagPrefix = "cw_";
	public static boolean enabled = false;

	

	/**
	 * The debug log hook: it writes nothing. A null tag throws NullPointerException.
	 */
	public static void log(String tag, String msg) {
		tag.length();
	}

}
