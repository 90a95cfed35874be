// Stand-in for the cocos2d-android engine (org.cocos2d): eases in with a short pull back before the start.
package org.cocos2d.actions.ease;

import org.cocos2d.actions.interval.CCIntervalAction;

public class CCEaseBackIn extends CCEaseAction {
	protected CCEaseBackIn(CCIntervalAction action) {
		super(action);
	}

	public static CCEaseBackIn action(CCIntervalAction action) {
		return new CCEaseBackIn(action);
	}

	protected float ease(float t) {
		float overshoot = 1.70158f;
		return t * t * ((overshoot + 1) * t - overshoot);
	}
}
