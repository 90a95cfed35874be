// Stand-in for the cocos2d-android engine (org.cocos2d): fades a sprite or label to an opacity (0-255).
package org.cocos2d.actions.interval;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.protocols.CCRGBAProtocol;

public class CCFadeTo extends CCIntervalAction {
	/** fromOpacity < 0: start from the target's opacity. */
	protected int fromOpacity, toOpacity, startOpacity;

	protected CCFadeTo(float d, int from, int to) {
		super(d);
		fromOpacity = from;
		toOpacity = to;
	}

	public static CCFadeTo action(float d, int opacity) {
		return new CCFadeTo(d, -1, opacity);
	}

	public void start(CCNode aTarget) {
		super.start(aTarget);
		startOpacity = fromOpacity >= 0 ? fromOpacity : ((CCRGBAProtocol)aTarget).getOpacity();
	}

	public void update(float t) {
		((CCRGBAProtocol)target).setOpacity((int)(startOpacity + (toOpacity - startOpacity) * t));
	}
}
