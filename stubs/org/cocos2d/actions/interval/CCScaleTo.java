// Stand-in for the cocos2d-android engine (org.cocos2d): scales a node to a factor.
package org.cocos2d.actions.interval;

import org.cocos2d.nodes.CCNode;

public class CCScaleTo extends CCIntervalAction {
	protected float endScale, startScaleX, startScaleY;

	protected CCScaleTo(float d, float s) {
		super(d);
		endScale = s;
	}

	public static CCScaleTo action(float d, float s) {
		return new CCScaleTo(d, s);
	}

	public void start(CCNode aTarget) {
		super.start(aTarget);
		startScaleX = aTarget.getScaleX();
		startScaleY = aTarget.getScaleY();
	}

	public void update(float t) {
		// Exact endScale at t = 1; cocos2d-android computes start plus delta times t.
		target.setScaleX(t == 1 ? endScale : startScaleX + (endScale - startScaleX) * t);
		target.setScaleY(t == 1 ? endScale : startScaleY + (endScale - startScaleY) * t);
	}
}
