/*
 * Mutable NSDictionary whose capacity argument is ignored; setObject takes value then key and
 * forwards.
 */
package com.velvovan.iPhoneToAndroid;

public class NSMutableDictionary extends NSDictionary {
	private static final long serialVersionUID = 1L;

	public static NSMutableDictionary dictionaryWithCapacity(int capacity) {
		return new NSMutableDictionary();
	}

	public void setObject(Object value, String key) {
		setObjectForKey(value, key);
	}
}
