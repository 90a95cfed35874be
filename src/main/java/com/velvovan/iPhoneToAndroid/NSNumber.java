/*
 * Number subclass backed by one double.
 */
package com.velvovan.iPhoneToAndroid;

/** Holds every number as a double; a boolean is 1 or 0. */
public class NSNumber extends Number {
	private static final long serialVersionUID = 1L;
	private double mValue;

	public NSNumber(double value) {
		mValue = value;
	}

	/**
	 * Longs beyond 2^53 lose precision once stored as a double.
	 */
	public static NSNumber numberWithInt(long value) {
		return new NSNumber(value);
	}

	public static NSNumber numberWithDouble(double value) {
		return new NSNumber(value);
	}

	public static NSNumber numberWithBoolean(boolean value) {
		return new NSNumber(value ? 1 : 0);
	}

	public int intValue() {
		// The cast truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
		return (int) mValue;
	}

	public long longValue() {
		return (long) mValue;
	}

	public float floatValue() {
		return (float) mValue;
	}

	public double doubleValue() {
		return mValue;
	}

	/**
	 * Any nonzero value, such as 0.5, reads as true.
	 */
	public boolean boolValue() {
		return mValue != 0;
	}
}
