// Stand-in for the cocos2d-android engine (org.cocos2d): calls a public no-argument method by name.
package org.cocos2d.actions.instant;

import java.lang.reflect.Method;

import org.cocos2d.actions.CCScheduler;

public class CCCallFunc extends CCInstantAction {
	protected Object callTarget;
	protected Method method;

	protected CCCallFunc(Object t, String name, Class<?>... params) {
		callTarget = t;
		try {
			// Throws when the method is missing; cocos2d-android only prints the stack trace.
			method = t.getClass().getMethod(name, params);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException("no public " + name + " on " + t.getClass(), e);
		}
	}

	public static CCCallFunc action(Object target, String method) {
		return new CCCallFunc(target, method);
	}

	public void update(float t) {
		CCScheduler.invoke(method, callTarget);
	}
}
