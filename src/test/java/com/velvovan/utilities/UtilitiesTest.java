/*
 * Checks that Utilities.formatNumber, given the decimals first, writes plain digits where
 * Float.toString gives 1.0E-4 and 1.2345678E7.
 */
package com.velvovan.utilities;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilitiesTest {
	@Test
	public void aFloatOutsideFloatToStringsPlainRangeKeepsItsDigits() {
		assertEquals("0.00", Utilities.formatNumber(2, 0.0001f));
		assertEquals("12345678.0", Utilities.formatNumber(1, 12345678f));
	}
}
