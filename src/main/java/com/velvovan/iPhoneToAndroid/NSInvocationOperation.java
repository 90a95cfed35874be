package com.velvovan.iPhoneToAndroid;

/** Calls selector on target by reflection when run. A Class target calls a static method. */
public class NSInvocationOperation implements Runnable {
	private Object mTarget;
	private String mSelector;
	private Class<?>[] mTypes;
	private Object[] mArgs;

	public NSInvocationOperation(Object target, String selector, Class<?>[] types, Object[] args) {
		mTarget = target;
		mSelector = selector;
		mTypes = types;
		mArgs = args;
	}

	public void run() {
		boolean isStatic = mTarget instanceof Class;
		Class<?> c = isStatic ? (Class<?>) mTarget : mTarget.getClass();
		try {
			c.getMethod(mSelector, mTypes).invoke(isStatic ? null : mTarget, mArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
