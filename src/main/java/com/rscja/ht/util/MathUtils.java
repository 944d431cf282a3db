/*
 * Rounds a double to n decimal places, half-up, through BigDecimal.
 */
package com.rscja.ht.util;

import java.math.BigDecimal;

public class MathUtils {
	public static double roundDouble(int n, double dou) {
		BigDecimal b = new BigDecimal(dou);
		return b.setScale(n, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
}
