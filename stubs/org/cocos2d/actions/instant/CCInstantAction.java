// Stand-in for the cocos2d-android engine (org.cocos2d): an action that happens at once.
package org.cocos2d.actions.instant;

import org.cocos2d.actions.base.CCFiniteTimeAction;

public class CCInstantAction extends CCFiniteTimeAction {
	public void step(float dt) {
		update(1);
	}
}
