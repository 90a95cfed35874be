/*
 * Adds, inserts and removes in the list inherited from NSArray; the capacity only reserves space,
 * and out-of-range indexes throw as ArrayList does.
 */
package com.velvovan.iPhoneToAndroid;

public class NSMutableArray extends NSArray {
	private static final long serialVersionUID = 1L;

	public static NSMutableArray arrayWithCapacity(int capacity) {
		NSMutableArray result = new NSMutableArray();
		result._array.ensureCapacity(capacity);
		return result;
	}

	public void addObject(Object object) {
		_array.add(object);
	}

	public void insertObject(Object object, int index) {
		_array.add(index, object);
	}

	public void removeObjectAtIndex(int index) {
		_array.remove(index);
	}
}
