package com.velvovan.iPhoneToAndroid;

import java.util.Arrays;

public class NSArray extends NSSet {
	private static final long serialVersionUID = 1L;

	public NSArray() {
		super();
	}

	public NSArray(Object[] objects) {
		super();
		_array.addAll(Arrays.asList(objects));
	}

	/** An index outside the array gives null, so a missing level reads as absent. */
	public Object objectAtIndex(int index) {
		return index >= 0 && index < _array.size() ? _array.get(index) : null;
	}
}
