/*
 * Provides a sprite built from an image asset path, a sprite frame or a frame name, which
 * registers with the cocos2d touch dispatcher while it is on stage and passes touches to its own
 * delegate list. Touch-began only reaches the delegates when the touch falls inside rect(),
 * measured from the anchor point. Position changes dispatch a named signal through a lazily
 * created SignalPool, but only after something has asked for that signal. On entering the stage, a
 * sprite that has both a texture and a filename fetches its texture again from DCTextureManager.
 */
package com.velvovan.dcgraphicengine;

import android.view.MotionEvent;

import com.velvovan.dcgt.GameSetting;
import com.velvovan.dcgt.gamesystem.GameUnit;
import com.velvovan.iPhoneToAndroid.NSDictionary;
import com.velvovan.signal.Signal;
import com.velvovan.signal.SignalPool;

import java.util.Vector;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.protocols.CCTouchDelegateProtocol;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;

public class DCSprite extends CCSprite implements CCTouchDelegateProtocol
{
	public static final String DCSprite_PositionDidChangeSignal = "DCSprite_PositionDidChangeSignal";
	
	
	protected Vector<DCTouchDelegate> mDelegateArray;
	
	
	/**
	 * Null until setAnchorPoint or a successful reloadTexture calls updateCenterPoint.
	 */
	protected CGPoint mCenterPoint;
	
	
	protected Signal mPositionDidChangeSignal;
	
	
	/**
	 * Holds the full asset path, not the name passed in; stays null for sprites built from frames.
	 */
	protected String mFilename;
	
	
	protected SignalPool mSignalPool;
	
	
	/**
	 * Subtracted from the touch priority computed in onEnter, so it must be set before the sprite
	 * enters the stage.
	 */
	protected int mTouchPriorityOffset;
	
	
	/**
	 * When false, every touch callback returns false and no delegate is called.
	 */
	protected boolean mUserInteractionEnabled;
	
	public DCSprite()
	{		
		super();
		
		mDelegateArray = new Vector<DCTouchDelegate>();
		mFilename = null;
		mSignalPool = null;
		mUserInteractionEnabled = true;
	}
	
	public DCSprite(String filename)
	{
		super(GameSetting.getAssetPath("image", filename));

		mFilename = GameSetting.getAssetPath("image", filename);
		mDelegateArray = new Vector<DCTouchDelegate>();
		mSignalPool = null;
		mUserInteractionEnabled = true;
		// The width of the image scale is used as a uniform scale for both axes.
		setScale(GameUnit.getImageScale().width);
	}
	
	/**
	 * Unlike the other constructors, this one leaves the scale unchanged.
	 */
	public DCSprite(CCSpriteFrame spriteFrame)
	{		
		super( spriteFrame);
		mDelegateArray = new Vector<DCTouchDelegate>();
		mFilename = null;
		mSignalPool = null;
		mUserInteractionEnabled = true;
	}
	
	public DCSprite(String spriteFrameName, boolean isFrame)
	{		
		super( spriteFrameName, isFrame);
		mDelegateArray = new Vector<DCTouchDelegate>();
		mFilename = null;
		mSignalPool = null;
		mUserInteractionEnabled = true;
		setScale(GameUnit.getImageScale().width);
	}
	
	
	public Signal positionDidChangeSignal() {
		return getSignal(DCSprite_PositionDidChangeSignal);
	}
	
	
	public void setPosition(CGPoint pos)
	{
		super.setPosition(pos);
		// Only fires if positionDidChangeSignal has already been requested; otherwise no pool
		// exists and nothing is dispatched.
		dispatchSignal(DCSprite_PositionDidChangeSignal);
	}
	
	@Override
	public void setAnchorPoint(CGPoint anchor) {
		super.setAnchorPoint(anchor);
		updateCenterPoint();
	}
	
	public void setPosition(float x, float y)
	{		
		super.setPosition(x, y);
		dispatchSignal(DCSprite_PositionDidChangeSignal);
	}
	
	
	public boolean userInteractionEnabled() {
		return mUserInteractionEnabled;
	}
	
	public void setUserInteractionEnabled(boolean enabled) {
		mUserInteractionEnabled = enabled;
	}
	
	
	public String filename() {
		return mFilename;
	}
	
	
	public void setTouchPriorityOffset(int offset) {
		mTouchPriorityOffset = offset;
	}
	
	public boolean setTextureWithFilename(String filename) {
		// The new name is stored only when the sprite already has a filename; otherwise the reload
		// uses the current mFilename.
		if (filename != null && mFilename != null) {
			mFilename = GameSetting.getAssetPath("image", filename);
		}
		
		return reloadTexture();
	}
	
	
	public boolean reloadTexture()
	{		
		CCTexture2D texture = DCTextureManager.sharedManager().getTexture(mFilename);
		
		if (texture != null) {
			setTexture(texture);
			
			// The rect starts at the origin and takes the full texture size, e.g. a 128x64 texture
			// gives (0,0,128,64).
			CGRect rect = CGRect.make(0,0,0,0);
			rect.size = texture.getContentSize();
			
			super.setTextureRect(rect);
			
			updateCenterPoint();
		}
				
		// On false the sprite keeps its previous texture and rect.
		return texture != null;
	}
	
	public void addDelegate(DCTouchDelegate delegate) {
		if (!mDelegateArray.contains(delegate)) {
			mDelegateArray.add(delegate);
		}
	}
	
	public void removeDelegate(DCTouchDelegate delegate) {
		mDelegateArray.remove(delegate);
	}
	
	public void removeAllDelegates() {
		mDelegateArray.removeAllElements();
	}
	
	public CGRect rect() {		
		CCSpriteFrame spriteFrame = displayedFrame();
		// Shifts the rect so it is measured from the anchor. For example, a 100x50 sprite with
		// anchor (0.5,0.5) and zero frame offset gives (-50,-25,100,50); with anchor (0,0) the
		// offsets are 50 and 25, giving (0,0,100,50).
		float fOffsetX = (0.5f-anchorPoint_.x) * this.contentSize_.width;
		float fOffsetY = (0.5f-anchorPoint_.y) * this.contentSize_.height;
		return CGRect.make(-getTextureRect().size.width * 0.5f + spriteFrame.getOffset().x + fOffsetX,
			-getTextureRect().size.height * 0.5f + spriteFrame.getOffset().y + fOffsetY,
			getTextureRect().size.width, getTextureRect().size.height);
	}
	
	public CGPoint centerPoint() {
		return mCenterPoint;
	}
	
	public void updateCenterPoint() {
		mCenterPoint = this.anchorPointInPixels_;
	}
	
	
	public SignalPool signalPool()
	{
		if (mSignalPool == null) {
			mSignalPool = new SignalPool();
		}
		return mSignalPool;
	}
	
	
	public Signal getSignal(String key) {
		return signalPool().signalForKey(key);
	}
	
	
	public void removeAllSignal()
	{
		if (mSignalPool != null) {
			mSignalPool.removeAllSignals();
		}
	}
	
	public void dispatchSignal(String key)
	{
		dispatchSignal(key, null);
	}
	
	public void dispatchSignal(String key, NSDictionary userInfo)
	{
		// Checks haveSignal so that dispatching never creates a signal nobody listens to.
		if (mSignalPool != null && mSignalPool.haveSignal(key)) {
			mSignalPool.dispatchSignal(key, this, userInfo);
		}
	}
	
	
	public boolean containsTouch(MotionEvent event)
	{
		// The touch is converted relative to the anchor point so that it matches the space rect()
		// uses.
		return CGRect.containsPoint(rect(), convertTouchToNodeSpaceAR(event));
	}
	
    public void onEnter()
    {
	   if(this.getTexture() != null && mFilename != null){
		   reloadTexture();
	   }
   	   // The priority is computed once from the position at entry, e.g. (10,20) with offset 0
   	   // gives 10+20*1048 = 20970; later moves do not change it. Passing true makes the dispatcher
   	   // swallow touches this sprite claims.
   	   CCTouchDispatcher.sharedDispatcher().addTargetedDelegate(this, (int)(this.getPosition().x + this.getPosition().y*1048 - mTouchPriorityOffset), true);

       super.onEnter();
    }

    public void onExit()
    {
	   	// Unregisters so the dispatcher stops sending touches to a sprite that has left the stage.
	   	CCTouchDispatcher.sharedDispatcher().removeDelegate(this);
        super.onExit();
    }
	
	@Override
	public boolean ccTouchesBegan(MotionEvent event) {
		// Delegates are asked in order until one of them takes the touch
		boolean bTouch = false;
		// Returns false when interaction is off or the touch falls outside rect(), so the
		// dispatcher does not claim the touch for this sprite.
		if (mUserInteractionEnabled && containsTouch(event)) {
			for (DCTouchDelegate delegate : mDelegateArray) {
				bTouch = bTouch || delegate.dcTouchesBegan(event);
			}
		}
		return bTouch;
	}

	@Override
	public boolean ccTouchesCancelled(MotionEvent event) {
		
		if (!mUserInteractionEnabled) {
			return false;
		}
		
		// Every delegate is called and their results are ignored; the method returns true whenever
		// interaction is enabled, wherever the touch is.
		for (DCTouchDelegate delegate : mDelegateArray) {
			delegate.dcTouchesCancelled(event);
		}
		
		return true;
	}

	@Override
	public boolean ccTouchesEnded(MotionEvent event) {
		
		if (!mUserInteractionEnabled) {
			return false;
		}
		
		for (DCTouchDelegate delegate : mDelegateArray) {
			delegate.dcTouchesEnded(event);
		}
		
		return true;
	}
	
	@Override
	public boolean ccTouchesMoved(MotionEvent event) {
		
		if (!mUserInteractionEnabled) {
			return false;
		}
		
		for (DCTouchDelegate delegate : mDelegateArray) {
			delegate.dcTouchesMoved(event);
		}
		
		return true;
	}

}
