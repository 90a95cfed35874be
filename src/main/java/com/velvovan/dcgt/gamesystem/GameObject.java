package com.velvovan.dcgt.gamesystem;

import android.view.MotionEvent;

import com.velvovan.dcgraphicengine.DCAnimatedSprite;
import com.velvovan.dcgraphicengine.DCGraphicEngine;
import com.velvovan.dcgraphicengine.DCSprite;
import com.velvovan.dcgraphicengine.DCTouchDelegate;
import com.velvovan.iPhoneToAndroid.NSDictionary;
import com.velvovan.signal.Signal;
import com.velvovan.signal.SignalPool;

import java.lang.reflect.Method;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCRotateBy;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

/**
 * An object of the play field: its sprite, a bubble over it, and signals for touches, dragging
 * and z order. It takes its sprite's touches: a touch sends TouchBegan; moving the finger drags
 * the sprite when dragging is enabled and canDrag() allows it.
 */
public class GameObject implements DCTouchDelegate
{
	public static final String GameObject_TouchBeganSignal = "GameObject_TouchBeganSignal";
	public static final String GameObject_DragMoveSignal = "GameObject_DragMoveSignal";
	public static final String GameObject_DragEndSignal = "GameObject_DragEndSignal";
	public static final String GameObject_UpdateZSignal = "GameObject_UpdateZSignal";
	
	
	private static Method mSpritePositionDidChangeMethod = null;
	
	
	protected DCAnimatedSprite mSprite;
	
	
	protected DCSprite mBubbleSprite;
	
	
	protected GAMEOBJECT_BUBBLESTYLE mBubbleStyle = GAMEOBJECT_BUBBLESTYLE.GAMEOBJECT_BUBBLESTYLE_LOOPSCALE;
	
	
	protected CGPoint mBubbleOffset = CGPoint.zero();
	
	
	protected SignalPool mSignalPool;
	
	
	protected boolean mBIsDragging = false;
	
	
	protected boolean mDragEnabled = false;
	
	
	protected CGPoint mDragDefaultOffset = CGPoint.zero();
	
	
	protected CGPoint mDragOffset = CGPoint.zero();
	
	
	/**
	 * Whether the current touch has already been asked to start a drag.
	 */
	protected boolean mDragAsked = false;
	
	
	public GameObject()
	{
	}
	
	
	public DCAnimatedSprite sprite()
	{
		return mSprite;
	}
	
	
	public void initSpriteWithFile(String filename)
	{
		setSpriteObject(new DCAnimatedSprite(filename));
	}
	
	/**
	 * Gives the existing sprite a new picture, so it keeps its place on the layer; creates the
	 * sprite when there is none.
	 */
	public void setSpriteWithFile(String filename)
	{
		if (mSprite == null) {
			initSpriteWithFile(filename);
		} else {
			mSprite.stopAnimation();
			mSprite.setTextureWithFilename(filename);
		}
	}
	
	/**
	 * Takes a new sprite: this object gets its touches and follows its moves.
	 */
	protected void setSpriteObject(DCAnimatedSprite sprite)
	{
		releaseSprite();
		mSprite = sprite;
		mSprite.addDelegate(this);
		try {
			if (mSpritePositionDidChangeMethod == null) {
				mSpritePositionDidChangeMethod = GameObject.class.getMethod("spritePositionDidChange");
			}
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		}
		mSprite.positionDidChangeSignal().addListener(this, mSpritePositionDidChangeMethod);
	}
	
	
	public void releaseSprite()
	{
		if (mSprite != null) {
			mSprite.removeAllDelegates();
			mSprite.positionDidChangeSignal().removeListener(this);
			mSprite.removeFromParentAndCleanup(true);
			mSprite = null;
		}
		mBubbleSprite = null;
	}
	
	
	/**
	 * Listener of the sprite's position signal.
	 */
	public void spritePositionDidChange()
	{
		dispatchSignal(GameObject_UpdateZSignal, this, null);
	}
	
	
	protected SignalPool signalPool()
	{
		if (mSignalPool == null) {
			mSignalPool = new SignalPool();
		}
		return mSignalPool;
	}
	
	public Signal getSignal(String key)
	{
		return signalPool().signalForKey(key);
	}
	
	public void dispatchSignal(String key, Object sender, NSDictionary userInfo)
	{
		if (mSignalPool != null) {
			mSignalPool.dispatchSignal(key, sender, userInfo);
		}
	}
	
	public void removeAllSignal()
	{
		if (mSignalPool != null) {
			mSignalPool.removeAllSignals();
		}
	}
	
	
	public Signal touchBeganSignal()
	{
		return getSignal(GameObject_TouchBeganSignal);
	}
	
	public Signal dragMoveSignal()
	{
		return getSignal(GameObject_DragMoveSignal);
	}
	
	public Signal dragEndSignal()
	{
		return getSignal(GameObject_DragEndSignal);
	}
	
	public Signal updateZSignal()
	{
		return getSignal(GameObject_UpdateZSignal);
	}
	
	
	public void dragEnable(boolean enabled)
	{
		mDragEnabled = enabled;
	}
	
	/**
	 * Where the dragged sprite sits from the finger, e.g. (0, 25) keeps it above the finger.
	 */
	public void dragDefaultOffset(CGPoint offset)
	{
		mDragDefaultOffset = offset;
	}
	
	public boolean canDrag()
	{
		return mDragEnabled;
	}
	
	public boolean getIsDragging()
	{
		return mBIsDragging;
	}
	
	public void dragStart(CGPoint touchOffset)
	{
		mDragOffset = touchOffset;
		mBIsDragging = true;
		dispatchSignal(GameObject_UpdateZSignal, this, null);
	}
	
	/**
	 * Ends a drag once; a DragMove listener may call it.
	 */
	public void dragEnd()
	{
		if (mBIsDragging) {
			mBIsDragging = false;
			dispatchSignal(GameObject_DragEndSignal, this, null);
			dispatchSignal(GameObject_UpdateZSignal, this, null);
		}
	}
	
	
	public boolean dcTouchesBegan(MotionEvent event)
	{
		mDragAsked = false;
		dispatchSignal(GameObject_TouchBeganSignal, this, null);
		return true;
	}
	
	public boolean dcTouchesMoved(MotionEvent event)
	{
		if (!mDragAsked) {
			mDragAsked = true;
			if (canDrag()) {
				dragStart(mDragDefaultOffset);
			}
		}
		if (mBIsDragging && mSprite != null) {
			// Touches come in view coordinates, y down; the sprite's layer has y up.
			mSprite.setPosition(event.getX() + mDragOffset.x, DCGraphicEngine.screenSize().height - event.getY() + mDragOffset.y);
			dispatchSignal(GameObject_DragMoveSignal, this, null);
		}
		return true;
	}
	
	public boolean dcTouchesEnded(MotionEvent event)
	{
		dragEnd();
		return true;
	}
	
	public boolean dcTouchesCancelled(MotionEvent event)
	{
		dragEnd();
		return true;
	}
	
	
	public DCSprite bubbleSprite()
	{
		return mBubbleSprite;
	}
	
	/**
	 * The bubble is a child of the sprite, hidden until showBubble.
	 */
	public void setBubbleWithFile(String filename)
	{
		if (mBubbleSprite == null) {
			mBubbleSprite = new DCSprite(filename);
			// The sprite it sits on is already scaled to the screen.
			mBubbleSprite.setScale(1.0f);
			mBubbleSprite.setVisible(false);
			mSprite.addChild(mBubbleSprite, 1);
		} else {
			mBubbleSprite.setTextureWithFilename(filename);
		}
		setBubbleOffsetInPixel(mBubbleOffset);
	}
	
	public void setBubbleStyle(GAMEOBJECT_BUBBLESTYLE style)
	{
		mBubbleStyle = style;
	}
	
	/**
	 * The offset is from the centre of the sprite.
	 */
	public void setBubbleOffsetInPixel(CGPoint offset)
	{
		mBubbleOffset = offset;
		if (mBubbleSprite != null) {
			CGSize size = mSprite.getContentSize();
			mBubbleSprite.setPosition(size.width / 2 + offset.x, size.height / 2 + offset.y);
		}
	}
	
	public void showBubble()
	{
		if (mBubbleSprite != null) {
			mBubbleSprite.stopAllActions();
			mBubbleSprite.setScale(1.0f);
			mBubbleSprite.setRotation(0.0f);
			mBubbleSprite.setVisible(true);
			if (mBubbleStyle == GAMEOBJECT_BUBBLESTYLE.GAMEOBJECT_BUBBLESTYLE_LOOPSCALE) {
				mBubbleSprite.runAction(CCRepeatForever.action(CCSequence.actions(CCScaleTo.action(0.4f, 1.2f), CCScaleTo.action(0.4f, 1.0f))));
			} else {
				mBubbleSprite.runAction(CCRepeatForever.action(CCSequence.actions(CCRotateBy.action(0.2f, 15.0f), CCRotateBy.action(0.4f, -30.0f), CCRotateBy.action(0.2f, 15.0f))));
			}
		}
	}
	
	public void hideBubble()
	{
		if (mBubbleSprite != null) {
			mBubbleSprite.stopAllActions();
			mBubbleSprite.setVisible(false);
		}
	}
	
	/**
	 * Shows the picture as a bubble; a null or empty name leaves the bubble as it is.
	 */
	public void displayBubble(String bubbleFile, GAMEOBJECT_BUBBLESTYLE bubbleStyle)
	{
		if (bubbleFile != null && bubbleFile.length() > 0) {
			setBubbleWithFile(bubbleFile);
			setBubbleStyle(bubbleStyle);
			showBubble();
		}
	}
}
