/*
 * List-backed collection: it keeps insertion order and duplicates, and subclasses reach _array
 * directly.
 */
package com.velvovan.iPhoneToAndroid;

import java.util.ArrayList;
import java.util.Iterator;

public class NSSet extends NSObject implements Iterable<Object> {
	private static final long serialVersionUID = 1L;
	protected ArrayList<Object> _array;

	public NSSet() {
		_array = new ArrayList<Object>();
	}

	public int count() {
		return _array.size();
	}

	public Iterator<Object> iterator() {
		return _array.iterator();
	}
}
