// Stand-in for the cocos2d-android engine (org.cocos2d): an action with a duration, set by update(t) for t from 0 to 1.
package org.cocos2d.actions.base;

public class CCFiniteTimeAction extends CCAction {
	protected float duration;

	public float getDuration() {
		return duration;
	}

	/** Puts the target in its state at fraction t of the action (t = 1: the exact end state). */
	public void update(float t) {
	}
}
