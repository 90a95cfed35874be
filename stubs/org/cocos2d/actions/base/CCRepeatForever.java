// Stand-in for the cocos2d-android engine (org.cocos2d): repeats an action until stopped.
package org.cocos2d.actions.base;

import org.cocos2d.actions.interval.CCIntervalAction;
import org.cocos2d.nodes.CCNode;

public class CCRepeatForever extends CCAction {
	protected CCIntervalAction other;

	public static CCRepeatForever action(CCIntervalAction action) {
		CCRepeatForever a = new CCRepeatForever();
		a.other = action;
		return a;
	}

	public void start(CCNode aTarget) {
		super.start(aTarget);
		other.start(aTarget);
	}

	public void stop() {
		other.stop();
		super.stop();
	}

	public void step(float dt) {
		other.step(dt);
		if (target != null && other.isDone()) {
			float over = other.getElapsed() - other.getDuration();
			other.start(target);
			other.step(0);
			if (target != null && over > 0) {
				other.step(over);
			}
		}
	}

	public boolean isDone() {
		return false;
	}
}
