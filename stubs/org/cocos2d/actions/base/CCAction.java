// Stand-in for the cocos2d-android engine (org.cocos2d): base of the actions a node runs over time.
package org.cocos2d.actions.base;

import org.cocos2d.nodes.CCNode;

public class CCAction {
	protected CCNode target;

	public void start(CCNode aTarget) {
		target = aTarget;
	}

	/** Detaches the action; a composite also stops the part it is running. */
	public void stop() {
		target = null;
	}

	public boolean isDone() {
		return true;
	}

	/** One frame of dt seconds. */
	public void step(float dt) {
	}
}
