// Stand-in for the cocos2d-android engine (org.cocos2d): calls a public method by name with the node running it.
package org.cocos2d.actions.instant;

import org.cocos2d.actions.CCScheduler;

public class CCCallFuncN extends CCCallFunc {
	protected CCCallFuncN(Object t, String name) {
		super(t, name, Object.class);
	}

	public static CCCallFuncN action(Object target, String method) {
		return new CCCallFuncN(target, method);
	}

	public void update(float t) {
		CCScheduler.invoke(method, callTarget, target);
	}
}
