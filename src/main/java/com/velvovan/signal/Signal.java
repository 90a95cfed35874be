package com.velvovan.signal;

import com.velvovan.iPhoneToAndroid.NSDictionary;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Listeners are (target, public method) pairs. A method gets no argument, the sender, or the
 * sender and userInfo, by its parameter count.
 */
public class Signal {
	private ArrayList<Object[]> mListeners = new ArrayList<Object[]>();

	public void addListener(Object target, Method method) {
		mListeners.add(new Object[] { target, method });
	}

	public void removeListener(Object target) {
		for (int i = mListeners.size() - 1; i >= 0; i--) {
			if (mListeners.get(i)[0] == target) {
				mListeners.remove(i);
			}
		}
	}

	public void removeAllListeners() {
		mListeners.clear();
	}

	public void dispatchWithSender(Object sender) {
		dispatch(sender, null);
	}

	public void dispatch(Object sender, NSDictionary userInfo) {
		// Listeners may add or remove listeners meanwhile: walk a copy, skipping entries removed
		// since the dispatch began.
		for (Object[] listener : new ArrayList<Object[]>(mListeners)) {
			if (!mListeners.contains(listener)) {
				continue;
			}
			Method method = (Method) listener[1];
			Object[] args = new Object[] { sender, userInfo };
			try {
				method.invoke(listener[0], Arrays.copyOf(args, method.getParameterTypes().length));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
