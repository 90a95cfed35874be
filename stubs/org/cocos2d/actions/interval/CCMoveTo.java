// Stand-in for the cocos2d-android engine (org.cocos2d): moves a node to a point.
package org.cocos2d.actions.interval;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;

public class CCMoveTo extends CCIntervalAction {
	protected CGPoint endPosition, startPosition;

	protected CCMoveTo(float d, CGPoint to) {
		super(d);
		endPosition = CGPoint.make(to.x, to.y);
	}

	public static CCMoveTo action(float d, CGPoint to) {
		return new CCMoveTo(d, to);
	}

	public void start(CCNode aTarget) {
		super.start(aTarget);
		startPosition = aTarget.getPosition();
	}

	public void update(float t) {
		// Exact end point at t = 1; cocos2d-android computes start plus delta times t.
		if (t == 1) {
			target.setPosition(endPosition.x, endPosition.y);
		} else {
			target.setPosition(startPosition.x + (endPosition.x - startPosition.x) * t,
				startPosition.y + (endPosition.y - startPosition.y) * t);
		}
	}
}
