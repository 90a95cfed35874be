// Stand-in for the cocos2d-android engine (org.cocos2d): a node showing (part of) a texture; it keeps opacity and colour.
package org.cocos2d.nodes;

import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.protocols.CCRGBAProtocol;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

public class CCSprite extends CCNode implements CCRGBAProtocol {
	protected CCTexture2D texture_;
	protected CGRect rect_ = CGRect.make(0, 0, 0, 0);
	protected CGPoint offset_ = CGPoint.zero();
	protected int opacity_ = 255;
	protected ccColor3B color_ = new ccColor3B(255, 255, 255);

	public CCSprite() {
	}

	/** From an asset image; a missing image gives a sprite of size 0 with no texture. */
	public CCSprite(String assetPath) {
		CCTexture2D tex = CCTextureCache.sharedTextureCache().addImage(assetPath);
		if (tex != null) {
			CGSize s = tex.getContentSize();
			setTexture(tex);
			setTextureRect(CGRect.make(0, 0, s.width, s.height));
		}
	}

	public CCSprite(CCSpriteFrame frame) {
		setDisplayFrame(frame);
	}

	/** From the frame of that name in CCSpriteFrameCache. */
	public CCSprite(String frameName, boolean isFrame) {
		setDisplayFrame(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(frameName));
	}

	public void setDisplayFrame(CCSpriteFrame frame) {
		if (frame != null) {
			texture_ = frame.getTexture();
			offset_ = frame.getOffset();
			setTextureRect(frame.getRect());
		}
	}

	public CCSpriteFrame displayedFrame() {
		return CCSpriteFrame.frame(texture_, rect_, offset_);
	}

	public void setTexture(CCTexture2D texture) {
		texture_ = texture;
	}

	public CCTexture2D getTexture() {
		return texture_;
	}

	/** Also sets the content size to the rect's size. */
	public void setTextureRect(CGRect rect) {
		rect_ = CGRect.make(rect.origin.x, rect.origin.y, rect.size.width, rect.size.height);
		setContentSize(rect.size.width, rect.size.height);
	}

	public CGRect getTextureRect() {
		return CGRect.make(rect_.origin.x, rect_.origin.y, rect_.size.width, rect_.size.height);
	}

	public void setOpacity(int opacity) {
		opacity_ = opacity;
	}

	public int getOpacity() {
		return opacity_;
	}

	public void setColor(ccColor3B color) {
		color_ = color;
	}
}
