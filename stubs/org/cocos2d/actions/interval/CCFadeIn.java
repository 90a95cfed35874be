// Stand-in for the cocos2d-android engine (org.cocos2d): fades a sprite or label from 0 to full opacity.
package org.cocos2d.actions.interval;

public class CCFadeIn extends CCFadeTo {
	protected CCFadeIn(float d) {
		super(d, 0, 255);
	}

	public static CCFadeIn action(float d) {
		return new CCFadeIn(d);
	}
}
