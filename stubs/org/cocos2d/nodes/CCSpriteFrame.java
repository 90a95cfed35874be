// Stand-in for the cocos2d-android engine (org.cocos2d): a rectangle of a texture, with its offset.
package org.cocos2d.nodes;

import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;

/**
 * Unlike the engine's sprite frame, this one keeps no rotated flag or original size.
 */
public class CCSpriteFrame {
	protected CCTexture2D texture;
	protected CGRect rect;
	protected CGPoint offset;

	public static CCSpriteFrame frame(CCTexture2D texture, CGRect rect, CGPoint offset) {
		CCSpriteFrame f = new CCSpriteFrame();
		f.texture = texture;
		f.rect = CGRect.make(rect.origin.x, rect.origin.y, rect.size.width, rect.size.height);
		f.offset = CGPoint.make(offset.x, offset.y);
		return f;
	}

	public CCTexture2D getTexture() {
		return texture;
	}

	public CGRect getRect() {
		return CGRect.make(rect.origin.x, rect.origin.y, rect.size.width, rect.size.height);
	}

	public CGPoint getOffset() {
		return CGPoint.make(offset.x, offset.y);
	}
}
