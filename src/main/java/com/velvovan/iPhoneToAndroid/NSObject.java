package com.velvovan.iPhoneToAndroid;

import android.app.Activity;
import android.os.Looper;

import java.io.Serializable;

public class NSObject implements Serializable {
	private static final long serialVersionUID = 1L;
	/** Set by GameSetting.setContext; opens assets and shows dialogs. */
	public static Activity sharedActivity;

	/** True on the UI thread; otherwise posts the operation there and returns false. */
	public static boolean uiThreadCheck(NSInvocationOperation operation) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			return true;
		}
		sharedActivity.runOnUiThread(operation);
		return false;
	}
}
