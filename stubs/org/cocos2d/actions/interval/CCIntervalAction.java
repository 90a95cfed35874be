// Stand-in for the cocos2d-android engine (org.cocos2d): an action spread over its duration; its first frame is t = 0.
package org.cocos2d.actions.interval;

import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.nodes.CCNode;

public class CCIntervalAction extends CCFiniteTimeAction {
	protected float elapsed;
	protected boolean firstTick;

	protected CCIntervalAction(float d) {
		duration = d;
	}

	public float getElapsed() {
		return elapsed;
	}

	public void start(CCNode aTarget) {
		super.start(aTarget);
		elapsed = 0;
		firstTick = true;
	}

	public boolean isDone() {
		return elapsed >= duration;
	}

	public void step(float dt) {
		if (firstTick) {
			firstTick = false;
			elapsed = 0;
		} else {
			elapsed += dt;
		}
		update(duration <= 0 ? 1 : Math.min(1, elapsed / duration));
	}
}
