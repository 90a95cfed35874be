// Stand-in for the cocos2d-android engine (org.cocos2d): runs an action a number of times.
package org.cocos2d.actions.interval;

import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.nodes.CCNode;

public class CCRepeat extends CCIntervalAction {
	protected CCFiniteTimeAction other;
	protected int times, cycle;

	protected CCRepeat(CCFiniteTimeAction action, int n) {
		super(action.getDuration() * n);
		other = action;
		times = n;
	}

	public static CCRepeat action(CCFiniteTimeAction action, int times) {
		return new CCRepeat(action, times);
	}

	public void start(CCNode aTarget) {
		super.start(aTarget);
		cycle = 0;
		other.start(aTarget);
	}

	public void stop() {
		if (cycle < times) {
			other.stop();
		}
		super.stop();
	}

	public void update(float t) {
		float pos = t >= 1 ? times : t * times;
		while (cycle < times) {
			if (pos < cycle + 1) {
				other.update(pos - cycle);
				return;
			}
			other.update(1);
			if (target == null) {
				return;
			}
			other.stop();
			if (++cycle < times) {
				other.start(target);
			}
		}
	}
}
