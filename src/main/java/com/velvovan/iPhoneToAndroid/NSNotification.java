/*
 * Record of a posted notification: its name, the posting object and optional user info, fixed at
 * construction.
 */
package com.velvovan.iPhoneToAndroid;

public class NSNotification {
	private String mName;
	private Object mObject;
	private Object mUserInfo;

	public NSNotification(String name, Object object, Object userInfo) {
		mName = name;
		mObject = object;
		mUserInfo = userInfo;
	}

	public String name() {
		return mName;
	}

	public Object object() {
		return mObject;
	}

	public Object userInfo() {
		return mUserInfo;
	}
}
