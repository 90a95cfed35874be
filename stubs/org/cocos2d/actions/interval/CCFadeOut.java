// Stand-in for the cocos2d-android engine (org.cocos2d): fades a sprite or label from full opacity to 0.
package org.cocos2d.actions.interval;

public class CCFadeOut extends CCFadeTo {
	protected CCFadeOut(float d) {
		super(d, 255, 0);
	}

	public static CCFadeOut action(float d) {
		return new CCFadeOut(d);
	}
}
