// Stand-in for the cocos2d-android engine (org.cocos2d): a text sprite in a system font, sized by Android's text measure.
package org.cocos2d.nodes;

import android.graphics.Paint;

public class CCLabel extends CCSprite {
	protected String string_;

	public static CCLabel makeLabel(String text, String font, float size) {
		CCLabel label = new CCLabel();
		label.string_ = text;
		Paint paint = new Paint();
		paint.setTextSize(size);
		label.setContentSize((float)Math.ceil(paint.measureText(text)), size);
		return label;
	}

	public String getString() {
		return string_;
	}
}
