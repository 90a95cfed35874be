// Stand-in for the cocos2d-android engine (org.cocos2d): runs an action with its time remapped; the end state stays the same.
package org.cocos2d.actions.ease;

import org.cocos2d.actions.interval.CCIntervalAction;
import org.cocos2d.nodes.CCNode;

public class CCEaseAction extends CCIntervalAction {
	protected CCIntervalAction other;

	protected CCEaseAction(CCIntervalAction action) {
		super(action.getDuration());
		other = action;
	}

	public void start(CCNode aTarget) {
		super.start(aTarget);
		other.start(aTarget);
	}

	public void stop() {
		other.stop();
		super.stop();
	}

	public void update(float t) {
		other.update(t >= 1 ? 1 : ease(t));
	}

	protected float ease(float t) {
		return t;
	}
}
