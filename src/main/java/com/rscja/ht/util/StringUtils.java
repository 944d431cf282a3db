package com.rscja.ht.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtils {

	public static boolean isEmpty(CharSequence text) {
		return text == null || text.length() == 0;
	}

	public static boolean isNotEmpty(String text) {
		return !isEmpty(text);
	}

	/**
	 * True for null, empty or whitespace-only text.
	 */
	public static boolean isBlank(String text) {
		return text == null || text.trim().length() == 0;
	}

	/**
	 * Throws NumberFormatException for text that is not a decimal int.
	 */
	public static int toInt(String text) {
		return Integer.parseInt(text.trim());
	}

	/**
	 * defValue for null or unparsable text.
	 */
	public static int toInt(String text, int defValue) {
		try {
			return Integer.parseInt(text.trim());
		} catch (Exception e) {
			return defValue;
		}
	}

	/** "yyyy-MM-dd HH:mm:ss" */
	public static String formatTime(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}

	/** Now as "yyyyMMddHHmmss", for file names. */
	public static String currentTimeString() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	/** Today as "yyyy-MM-dd", for daily file names. */
	public static String getDateString() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}
}
