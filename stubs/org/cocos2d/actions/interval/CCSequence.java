// Stand-in for the cocos2d-android engine (org.cocos2d): runs actions one after another; an instant one runs when reached.
package org.cocos2d.actions.interval;

import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.nodes.CCNode;

public class CCSequence extends CCIntervalAction {
	protected CCFiniteTimeAction[] actions;
	/** Parts before done are finished; part started has been started. */
	protected int done, started;

	protected CCSequence(CCFiniteTimeAction[] list) {
		super(0);
		actions = list;
		for (CCFiniteTimeAction a : list) {
			duration += a.getDuration();
		}
	}

	public static CCSequence actions(CCFiniteTimeAction first, CCFiniteTimeAction... rest) {
		CCFiniteTimeAction[] list = new CCFiniteTimeAction[rest.length + 1];
		list[0] = first;
		System.arraycopy(rest, 0, list, 1, rest.length);
		return new CCSequence(list);
	}

	public void start(CCNode aTarget) {
		super.start(aTarget);
		done = 0;
		started = -1;
	}

	public void stop() {
		if (started >= done && started < actions.length) {
			actions[started].stop();
		}
		super.stop();
	}

	public void update(float t) {
		float time = t * duration, begin = 0;
		for (int i = 0; i < actions.length; i++) {
			CCFiniteTimeAction a = actions[i];
			float d = a.getDuration();
			if (i >= done) {
				if (time < begin && t < 1) {
					return;
				}
				if (started < i) {
					started = i;
					a.start(target);
				}
				float local = (d <= 0 || t >= 1) ? 1 : Math.min(1, (time - begin) / d);
				a.update(local);
				if (target == null || local < 1) {
					return;
				}
				a.stop();
				done = i + 1;
			}
			begin += d;
		}
	}
}
