/*
 * Wraps a byte array; bytes() returns the field itself, uncopied.
 */
package com.velvovan.iPhoneToAndroid;

public class NSData extends NSObject {
	private static final long serialVersionUID = 1L;
	protected byte[] _bytes;

	public byte[] bytes() {
		return _bytes;
	}
}
