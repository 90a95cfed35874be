/*
 * Extends GameCharacter with an ID, a stored position, and drag handling that can animate back to
 * where a drag began. It also manages an optional effect sprite attached as a child of the main
 * sprite. The effect is either a static image or an animated sprite sheet, tracked by
 * mIsAnimatedEffect. The set methods reuse the current effect sprite when its kind matches and
 * rebuild it otherwise, and every placement goes through the stored ratio offset so it follows the
 * main sprite's size. Sprite changes and removal are announced through named signals.
 */
package com.velvovan.prettytemplate;

import com.velvovan.dcgraphicengine.DCAnimatedSprite;
import com.velvovan.dcgraphicengine.DCGraphicEngine;
import com.velvovan.dcgt.gamesystem.GameCharacter;
import com.velvovan.signal.Signal;

import org.cocos2d.actions.ease.CCEaseBackIn;
import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.interval.CCMoveTo;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

public class PrettyObject extends GameCharacter{
	
	public static final String PrettyObjectSpriteChangeSignal = "PrettyObject_SpriteChangeSignal";
	public static final String PrettyObjectRemoveSignal = "PrettyObject_RemoveSignal";
	
	public static final String GameObject_UserInfo_Touch = "GameObject_UserInfo_Touch";
	
	public static final String GameObject_TouchBeganSignal = "GameObject_TouchBeganSignal";
	public static final String GameObject_TouchMovedSignal = "GameObject_TouchMovedSignal";
	public static final String GameObject_TouchEndedSignal = "GameObject_TouchEndedSignal";
	
	public static final String GameObject_DragStartSignal = "GameObject_DragStartSignal";
	public static final String GameObject_DragMoveSignal = "GameObject_DragMoveSignal";
	public static final String GameObject_DragEndSignal = "GameObject_DragEndSignal";
	
	public static final String GameObject_UpdateZSignal = "GameObject_UpdateZSignal";
	
	protected Signal mSpriteChangeSignal = null;
	protected Signal mRemoveSignal = null;
	
	protected int mID = 0;
	
	/**
	 * Kept only here; setPosition does not move mSprite.
	 */
	protected CGPoint mPosition = CGPoint.zero();
	
	// Drag and Drop
	protected boolean mIsRestoringPosition = false;
	/**
	 * Captured when a fresh drag starts and used by both restore methods; it stays null until the
	 * first drag.
	 */
	protected CGPoint mPositionBeforeDragging;
	protected CGPoint mStartingPosition;
	
	// Particle Effect
	protected DCAnimatedSprite mEffectSprite = null;
	protected String mEffectAnimName = null;
	protected boolean mIsAnimatedEffect = false;
	protected boolean mIsShowingEffect = false;
	protected CGPoint mEffectOffsetRatio= CGPoint.zero();
	
	public PrettyObject()
	{
		mBIsDragging=false;
	}
	
	public int getId() {
		return mID;
	}
	public void setId(int id) {
		mID = id;
	}
	
	public CGPoint getPosition() {
		return mPosition;
	}
	public void setPosition(CGPoint p) {
		mPosition = p;
	}
	
	/**
	 * Looks the signal up once and keeps it, whereas spriteChangeSignal looks it up on every call.
	 */
	public Signal getSpriteChangeSignal(){
		if(mSpriteChangeSignal == null)
			mSpriteChangeSignal = getSignal(PrettyObjectSpriteChangeSignal);
		return mSpriteChangeSignal;
	}
	
	public Signal getRemoveSignal(){
		if(mRemoveSignal == null)
			mRemoveSignal = getSignal(PrettyObjectRemoveSignal);
		return mRemoveSignal;
	}
	
	public boolean getIsRestoringPosition() {
		return mIsRestoringPosition;
	}
	
	public void setStartingPosition(CGPoint pos)
	{
		// Stores a copy so later changes to the caller's point leave the starting position alone;
		// the getter returns a copy too.
		mStartingPosition = CGPoint.make(pos.x, pos.y);
	}
	
	public CGPoint getStartingPosition()
	{
		return CGPoint.make(mStartingPosition.x, mStartingPosition.y);
	}
	public boolean isDragging()
	{
		return mBIsDragging;
	}
	
	public void update(float delta)
	{
		
	}
	
	/**
	 * Discards any current effect first. The new sprite is added to mSprite only if the main
	 * sprite exists, then placed from the stored ratio.
	 */
	public void initEffectWithFile(String filename)
	{
		releaseEffect();
		mEffectSprite = new DCAnimatedSprite(filename);
		mEffectSprite.addDelegate(this);
		mIsAnimatedEffect = false;
		mIsShowingEffect = false;
		if (mSprite != null)
		{
			mSprite.addChild(mEffectSprite);
		}
		
		reloadEffectOffset();
	}
	
	public void setEffectWithFile(String filename)
	{
		// A rebuild is needed when there is no effect or the current one is animated. Otherwise
		// only the texture is swapped and the offset reapplied.
		if (mEffectSprite == null || mIsAnimatedEffect)
		{
			releaseEffect();
			initEffectWithFile(filename);
		}
		else
		{
			mEffectSprite.setTextureWithFilename(filename);
			reloadEffectOffset();
		}
	}
	
	public void initEffectWithSpriteSheetFile(String spriteSheetFileName, String animFileName)
	{
		releaseEffect();
		mEffectSprite = new DCAnimatedSprite(spriteSheetFileName, animFileName);
		mIsAnimatedEffect = true;
		mIsShowingEffect = false;
		if (mSprite != null)
		{
			mSprite.addChild(mEffectSprite);
		}
		
		reloadEffectOffset();
	}
	
	public void setEffectWithSpriteSheetFile(String spriteSheetFilename, String animFilename)
	{
		// Mirror of setEffectWithFile: rebuilds unless an animated effect already exists, in which
		// case only its sheet and animation are replaced.
		if(mEffectSprite == null || (mIsAnimatedEffect == false))
		{
			releaseEffect();
			initEffectWithSpriteSheetFile(spriteSheetFilename, animFilename);
		}
		else
		{
			mEffectSprite.setSpriteSheetWithFile(spriteSheetFilename);
			mEffectSprite.setAnimationWithFile(animFilename);
			reloadEffectOffset();
		}
	}
	
	public void releaseEffect()
	{
		if (mEffectSprite != null)
		{
			mEffectSprite.removeAllDelegates();
			mEffectSprite.stopAllActions();
			mEffectSprite.removeFromParentAndCleanup(true);
		}
		
		mEffectSprite = null;
		mIsAnimatedEffect = false;
		mIsShowingEffect = false;
	}
	
	public boolean haveEffect()
	{
		return mEffectSprite != null;
	}
	
	public void setEffectAnimationName(String animName)
	{
		if (mEffectAnimName != null)
		{
			mEffectAnimName = null;
		}
		
		mEffectAnimName = animName;
	}
	
	public void setEffectAnimationWithAction(String actionName, String dirName)
	{
		String animName = DCAnimatedSprite.getAnimationNameWithAction(actionName, dirName);
		setEffectAnimationName(animName);
	}
	
	public void setEffectOffsetInRatio(CGPoint offset)
	{
		mEffectOffsetRatio = offset;
		if(mEffectSprite != null && mSprite != null)
		{
			// Converts the ratio to pixels of the main sprite, measured from its center. A 100x40
			// sprite with ratio (0.5, -0.25) places the effect 50 right and 10 below center. The
			// ratio is stored even when a sprite is missing, so reloadEffectOffset can apply it
			// later.
			CGSize size = mSprite.rect().size;
			CGPoint pixelOffset = CGPoint.make(size.width * mEffectOffsetRatio.x, size.height * mEffectOffsetRatio.y);
			CGPoint centerPoint = mSprite.centerPoint();
			mEffectSprite.setPosition(CGPoint.ccpAdd(centerPoint, pixelOffset));
		}
	}
	
	public void setEffectOffsetInPixel(CGPoint offset)
	{
		if (mEffectSprite != null && mSprite != null)
		{
			CGSize size = mSprite.rect().size;
			// Stored as a ratio so the offset scales with the sprite: 20 pixels on a 100-wide
			// sprite becomes 0.2. Nothing is stored when either sprite is missing.
			CGPoint ratioOffset = CGPoint.make(offset.x/size.width, offset.y/size.height);
			setEffectOffsetInRatio(ratioOffset);
		}
	}
	
	public void reloadEffectOffset()
	{
		setEffectOffsetInRatio(mEffectOffsetRatio);
	}
	
	public void showEffect()
	{
		if(mEffectSprite != null)
		{
			// Resets scale and rotation, undoing the shrink left by hideEffect. Only an animated
			// effect with a set animation name plays anything.
			mEffectSprite.stopAllActions();
			reloadEffectOffset();
			mEffectSprite.setScale(1.0f);
			mEffectSprite.setRotation(0.0f);
			if(mIsAnimatedEffect){
				int repeatCount = 0;
				if (mEffectAnimName != null){
					mEffectSprite.playAnimation(mEffectAnimName,repeatCount);
				}
			}
			
			mIsShowingEffect = true;
		}
	}
	
	public void hideEffect()
	{
		if (mEffectSprite != null)
		{
			mEffectSprite.stopAnimation();
			mEffectSprite.stopAllActions();
			reloadEffectOffset();
			// Shrinks the effect to near zero over 0.3 seconds rather than removing it, so
			// showEffect can restore it by resetting the scale.
			mEffectSprite.runAction(CCScaleTo.action(0.3f, 0.001f));
		}
		
		mIsShowingEffect = false;
	}
	
	public boolean isShowingEffect()
	{
		return mIsShowingEffect;
	}
	
	public void dragStart(CGPoint touchOffset)
	{
		// Saves the pre-drag point only for a fresh drag: not during a restore, not while already
		// dragging, and not while the engine is paused. This keeps the saved point at the last
		// resting place.
		if (!mIsRestoringPosition && !mBIsDragging){
			if (!DCGraphicEngine.sharedManager().isPausing()){
				mPositionBeforeDragging = mSprite.getPosition();
			}
		}		
		super.dragStart(touchOffset);
	}
	
	public void changeSprite(String filename)
	{
		setSpriteWithFile(filename);
		// The signal is sent only when a sprite was actually set.
		if (mSprite != null)
		{
			dispatchSignal(PrettyObjectSpriteChangeSignal, this, null);
		}	
	}
	
	public void restorePositionBeforeDragging()
	{
		if (mPositionBeforeDragging != null)
		{
			mIsRestoringPosition = true;
			// Eases back over 0.2 seconds. The action then calls
			// restorePositionBeforeDraggingDidFinish by name to clear the flag, so renaming that
			// method breaks the callback; canDrag refuses drags until then.
			mSprite.runAction(CCSequence.actions(
							CCEaseBackIn.action(CCMoveTo.action(0.2f,
									CGPoint.make(mPositionBeforeDragging.x,
											mPositionBeforeDragging.y))),
							CCCallFunc.action(this, "restorePositionBeforeDraggingDidFinish")
							));
		}
	}
	
	public void restorePositionBeforeDraggingImmediate()
	{
		mSprite.setPosition(mPositionBeforeDragging);
	}
	
	public void restorePositionBeforeDraggingDidFinish()
	{
		mIsRestoringPosition = false;
	}
	
	public boolean canDrag()
	{
		// Refuses while a restore runs or the engine is paused; otherwise GameCharacter decides.
		return mIsRestoringPosition ? false : DCGraphicEngine.sharedManager().isPausing() ? false : super.canDrag();
	}
	
	public Signal spriteChangeSignal()
	{
		return getSignal(PrettyObjectSpriteChangeSignal);
	}
	
	public void remove()
	{
		// The remove signal is dispatched before removeAllSignal so listeners are still attached
		// when it fires.
		releaseEffect();
		releaseSprite();
		dispatchSignal(PrettyObjectRemoveSignal, this, null);
		removeAllSignal();
	}
	
	public Signal removeSignal()
	{
		return getSignal(PrettyObjectRemoveSignal);
	}

}
