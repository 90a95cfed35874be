// Stand-in for the cocos2d-android engine (org.cocos2d): eases out (fast start, slow end), rate 2.
package org.cocos2d.actions.ease;

import org.cocos2d.actions.interval.CCIntervalAction;

public class CCEaseOut extends CCEaseAction {
	protected CCEaseOut(CCIntervalAction action) {
		super(action);
	}

	public static CCEaseOut action(CCIntervalAction action) {
		return new CCEaseOut(action);
	}

	protected float ease(float t) {
		return (float)Math.sqrt(t);
	}
}
