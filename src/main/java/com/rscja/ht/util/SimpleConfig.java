package com.rscja.ht.util;

public class SimpleConfig {
	public static String tagPrefix = "cw_";
	public static boolean enabled = false;

	

	/**
	 * A null v throws NullPointerException; the length itself is discarded.
	 */
	public static void checkLength(String v, String k) {
		v.length();
	}

}
