/*
 * Keeps one Signal per string key. signalForKey creates it on first ask and returns that same
 * instance to every later caller. dispatchSignal does nothing for a key never asked for.
 * removeAllSignals empties each signal's listeners before forgetting all keys.
 */
package com.velvovan.signal;

import com.velvovan.iPhoneToAndroid.NSDictionary;

import java.util.HashMap;

public class SignalPool {
	private HashMap<String, Signal> mSignals = new HashMap<String, Signal>();

	/** Creates the signal on first ask. */
	public Signal signalForKey(String key) {
		Signal signal = mSignals.get(key);
		if (signal == null) {
			signal = new Signal();
			mSignals.put(key, signal);
		}
		return signal;
	}

	public boolean haveSignal(String key) {
		return mSignals.containsKey(key);
	}

	public void dispatchSignal(String key, Object sender, NSDictionary userInfo) {
		if (haveSignal(key)) {
			mSignals.get(key).dispatch(sender, userInfo);
		}
	}

	public void removeAllSignals() {
		for (Signal signal : mSignals.values()) {
			signal.removeAllListeners();
		}
		mSignals.clear();
	}
}
