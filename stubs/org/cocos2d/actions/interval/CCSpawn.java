// Stand-in for the cocos2d-android engine (org.cocos2d): runs actions at the same time; it lasts as long as the longest.
package org.cocos2d.actions.interval;

import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.nodes.CCNode;

public class CCSpawn extends CCIntervalAction {
	protected CCFiniteTimeAction[] actions;
	protected boolean[] finished;

	protected CCSpawn(CCFiniteTimeAction[] list) {
		super(0);
		actions = list;
		for (CCFiniteTimeAction a : list) {
			duration = Math.max(duration, a.getDuration());
		}
	}

	public static CCSpawn actions(CCFiniteTimeAction first, CCFiniteTimeAction... rest) {
		CCFiniteTimeAction[] list = new CCFiniteTimeAction[rest.length + 1];
		list[0] = first;
		System.arraycopy(rest, 0, list, 1, rest.length);
		return new CCSpawn(list);
	}

	public void start(CCNode aTarget) {
		super.start(aTarget);
		finished = new boolean[actions.length];
		for (CCFiniteTimeAction a : actions) {
			a.start(aTarget);
		}
	}

	public void stop() {
		for (int i = 0; i < actions.length; i++) {
			if (!finished[i]) {
				actions[i].stop();
			}
		}
		super.stop();
	}

	public void update(float t) {
		float time = t * duration;
		for (int i = 0; i < actions.length; i++) {
			if (finished[i]) {
				continue;
			}
			float d = actions[i].getDuration();
			float local = (d <= 0 || t >= 1) ? 1 : Math.min(1, time / d);
			actions[i].update(local);
			if (target == null) {
				return;
			}
			if (local >= 1) {
				finished[i] = true;
				actions[i].stop();
			}
		}
	}
}
