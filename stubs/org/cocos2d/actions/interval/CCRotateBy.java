// Stand-in for the cocos2d-android engine (org.cocos2d): turns a node by an angle (degrees, clockwise).
package org.cocos2d.actions.interval;

import org.cocos2d.nodes.CCNode;

public class CCRotateBy extends CCIntervalAction {
	protected float angle, startAngle;

	protected CCRotateBy(float d, float deg) {
		super(d);
		angle = deg;
	}

	public static CCRotateBy action(float d, float deg) {
		return new CCRotateBy(d, deg);
	}

	public void start(CCNode aTarget) {
		super.start(aTarget);
		startAngle = aTarget.getRotation();
	}

	public void update(float t) {
		target.setRotation(startAngle + angle * t);
	}
}
