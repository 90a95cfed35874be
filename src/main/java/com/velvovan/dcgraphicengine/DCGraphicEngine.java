/*
 * Runs one lazily created, shared engine that owns a cocos2d scene holding a single touch-enabled
 * layer, puts an OpenGL surface into an Android ViewGroup and has the shared CCDirector run that
 * scene. The layer's scheduled tick calls back into update, which adds up elapsed time and, once a
 * listener has asked for the update signal, dispatches it with the delta and total time. Touches
 * reach the layer and are handed to every registered delegate unless dispatching is turned off.
 * Call attachToView before drawing is expected; detachAndStop ends the director and empties the
 * texture and sprite-frame caches, and releaseManager drops the instance entirely.
 */
package com.velvovan.dcgraphicengine;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.velvovan.iPhoneToAndroid.NSMutableDictionary;
import com.velvovan.iPhoneToAndroid.NSNotificationCenter;
import com.velvovan.iPhoneToAndroid.NSNumber;
import com.velvovan.signal.Signal;

import java.util.Vector;

import org.cocos2d.actions.CCActionManager;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.nodes.CCTextureCache;
import org.cocos2d.opengl.CCGLSurfaceView;
import org.cocos2d.types.CGSize;

public class DCGraphicEngine implements DCTouchDelegate
{
	public static final String DCGraphicEngine_UserInfo_CurrentTime = "DCGraphicEngine_UserInfo_CurrentTime";
	public static final String DCGraphicEngine_UserInfo_DeltaTime = "DCGraphicEngine_UserInfo_DeltaTime";
	public static final float DEFAULT_FPS = 60.0f;
	
	
	/**
	 * Static, so it is shared by every instance; the constructor turns it into the director's
	 * frame interval, e.g. 60 gives 1/60 ≈ 0.0167 s.
	 */
	private static float mFPS = DEFAULT_FPS;
	
	
	private static DCGraphicEngine mDCGraphicEngine = null;
	
	
	/**
	 * Kept in insertion order, and addDelegate skips duplicates, so each delegate is asked once
	 * per touch.
	 */
	protected Vector<DCTouchDelegate> mDelegateArray;
	
	
	protected DCScene mDCScene;
	
	
	protected DCLayer mDCLayer;
	
	
	/**
	 * When false, every dcTouches method returns false without asking any delegate.
	 */
	protected boolean dispatchEvents = true;
	
	
	/**
	 * Created only by updateSignal; until then update skips dispatching and allocates no
	 * dictionary.
	 */
	protected Signal mUpdateSignal;
	
	
	/**
	 * Running sum of every delta passed to update; neither clear nor detachAndStop resets it.
	 */
	protected float mCurTime;
	
	
	/**
	 * Stops attachToView from adding a second surface while one is already in use.
	 */
	protected boolean mIsAttached = false;
	
	
	protected CCGLSurfaceView mCCGLSurfaceView;
	
	
	/**
	 * One dictionary reused every tick, so a listener that keeps it sees its values overwritten on
	 * the next tick.
	 */
	protected NSMutableDictionary mUserInfoCache;
	
	
	public static DCGraphicEngine sharedManager()
	{
		if (mDCGraphicEngine == null) {
			mDCGraphicEngine = new DCGraphicEngine();
		}
		
		return mDCGraphicEngine;
	}
	
	
	/**
	 * Detaches first so the surface and caches are torn down, then stops observing notifications;
	 * the next sharedManager call builds a fresh instance that registers again.
	 */
	public static void releaseManager()
	{
		mDCGraphicEngine.detachAndStop();
		NSNotificationCenter.defaultCenter().removeObserver(mDCGraphicEngine);
		mDCGraphicEngine = null;
	}
	
	
	protected DCGraphicEngine()
	{
		// Create a listener for detecting application is on pause
		NSNotificationCenter.defaultCenter().addObserver(this, "ApplicationOnPause", "applicationDidEnterBackground", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "ApplicationOnResume", "applicationWillEnterForeground", null);
		
		// Start CCDirector
		CCDirector director = CCDirector.sharedDirector();
		director.setDisplayFPS(false);
		// Uses whatever mFPS holds now, so a setFPS call made before the first sharedManager call
		// is honoured.
		director.setAnimationInterval(1.0f/mFPS);
		
		// Create unshared data
		mDelegateArray = new Vector<DCTouchDelegate>();
		mCurTime = 0.0f;
		mCCGLSurfaceView = null;
	}
	
	
	public void setDispatchEvents(boolean enabled) {
		this.dispatchEvents = enabled;
	}
	
	
	public static CGSize screenSize()
	{
		return CCDirector.sharedDirector().winSize();
	}
	
	
	/**
	 * For example, 30 gives an interval of 1/30 ≈ 0.0333 s. DCLayer schedules its own update at
	 * 1/DEFAULT_FPS, and this call does not change that schedule.
	 */
	public static void setFPS(float fps) {
		mFPS  = fps;
		CCDirector.sharedDirector().setAnimationInterval(1.0f/mFPS);
		CCDirector.sharedDirector().setDisplayFPS(false);
	}
	
	public static float getFPS() {
		return mFPS;
	}
	
	public static void setOpenGLViewVisible(boolean visible)
	{
		// Acts on whichever view the director is attached to, not on mCCGLSurfaceView.
		CCGLSurfaceView tGLSurfaceView = CCDirector.sharedDirector().getOpenGLView();
		if (visible){
			tGLSurfaceView.setVisibility(View.VISIBLE);
		} else {
			tGLSurfaceView.setVisibility(View.INVISIBLE);
		}
	}
	
	public CCGLSurfaceView getCCGLSurfaceView()
	{
		return mCCGLSurfaceView;
	}
	
	
	public Signal updateSignal() {
		if (mUpdateSignal == null) {
			mUpdateSignal = new Signal();
		}
		return mUpdateSignal;
	}
	
	
	public DCScene scene() {
		if (mDCScene == null) {
			mDCScene = DCScene.node();
			// Building the scene also builds the layer and adds it at z-order 1.
			mDCScene.addChild(layer(), 1);
		}
		return mDCScene;
	}
	
	public DCLayer layer() {
		if (mDCLayer == null) {
			mDCLayer = DCLayer.node();
			mDCLayer.setIsTouchEnabled(true);
			// Passes the shared instance rather than this, so the layer's ticks and touches reach
			// the singleton.
			mDCLayer.setDCGraphicEngine(mDCGraphicEngine);
		}
		return mDCLayer;
	}
	
	
	public void attachToView(ViewGroup parent, Context context) {
		if (!mIsAttached) {
			// Only builds a surface when not attached; a second call while attached does nothing.
			mCCGLSurfaceView = new CCGLSurfaceView(context);
			parent.addView(mCCGLSurfaceView);
			
			CCDirector.sharedDirector().attachInView(mCCGLSurfaceView);
			// scene() also builds the scene and layer lazily; runWithScene is skipped when the
			// director already shows this scene.
			if (CCDirector.sharedDirector().getRunningScene() != scene()) {			
				CCDirector.sharedDirector().runWithScene(scene());
			}
			mIsAttached = true;
		}
	}
	
	public void clear()
	{
		CCActionManager.sharedManager().removeAllActions();
		
		layer().removeAllChildren(true);
		scene().removeAllChildren(true);
		
		// Dropping the field makes the following layer() call build a fresh layer, which is added
		// at the default z-order rather than the 1 used in scene().
		mDCLayer = null;

		scene().addChild(layer());
		
		// Removes the listeners but keeps the signal object, so update keeps dispatching to any
		// listeners added later.
		updateSignal().removeAllListeners();
		
		// Sprite frames are emptied here, but the texture cache is left alone, unlike in
		// detachAndStop.
		CCSpriteFrameCache.sharedSpriteFrameCache().removeAllSpriteFrames();

	}
	
	public void detachAndStop() {		
		if (mIsAttached) {
			// The full teardown only runs while the surface still has a ViewGroup parent;
			// mIsAttached is cleared either way, so the next attachToView builds a new surface.
			if (mCCGLSurfaceView.getParent() != null && mCCGLSurfaceView.getParent() instanceof ViewGroup){
				mDCScene.cleanup();
				// Nulling the scene and layer lets scene() and layer() rebuild them on the next
				// attach.
				mDCScene = null;
				mDCLayer.cleanup();
				mDCLayer = null;
				CCDirector.sharedDirector().end();
				
				CCTextureCache.sharedTextureCache().removeAllTextures();
				CCSpriteFrameCache.sharedSpriteFrameCache().removeAllSpriteFrames();
				
				((ViewGroup)mCCGLSurfaceView.getParent()).removeView(mCCGLSurfaceView);
				mCCGLSurfaceView = null;
			}
			
			mIsAttached = false;
		}
	}
	
	
	public void addDelegate(DCTouchDelegate delegate) {
		if (!mDelegateArray.contains(delegate)) {
			mDelegateArray.add(delegate);
		}
	}
	
	public void removeDelegate(DCTouchDelegate delegate) {
		mDelegateArray.remove(delegate);
	}
	
	
	/**
	 * Called by DCLayer on each scheduled tick. For example, with mCurTime at 1.0 and a delta of
	 * 0.016, the total becomes 1.016 and both numbers go out in the dictionary.
	 */
	protected void update(float deltaTime) {
		mCurTime += deltaTime;
		
		if (mUpdateSignal != null) {
			if (mUserInfoCache == null) {
				mUserInfoCache = new NSMutableDictionary();
			}
			mUserInfoCache.setObject(new NSNumber(deltaTime), DCGraphicEngine_UserInfo_DeltaTime);
			mUserInfoCache.setObject(new NSNumber(mCurTime), DCGraphicEngine_UserInfo_CurrentTime);
        	mUpdateSignal.dispatch(this, mUserInfoCache);
		}
	}
	
	
	public float getTime() {
		return mCurTime;
	}
	
	
	public void pause() {
		CCDirector.sharedDirector().pause();
	}
	
	public void resume() {
		CCDirector.sharedDirector().resume();
	}
	
	public boolean isPausing() {
		return CCDirector.sharedDirector().getIsPaused();
	}
	
	
	public boolean dcTouchesBegan(MotionEvent event) {
		if(!this.dispatchEvents){
			return false;
		}
		
		boolean ret = false;
		for (DCTouchDelegate delegate : mDelegateArray) {
			// Uses |= rather than ||, so every delegate sees the touch even after one has handled
			// it; the result is true if any of them returned true.
			ret |= delegate.dcTouchesBegan(event);
		}
		return ret;
	}
	
	public boolean dcTouchesCancelled(MotionEvent event) {
		if(!this.dispatchEvents){
			return false;
		}
		boolean ret = false;
		for (DCTouchDelegate delegate : mDelegateArray) {
			ret |= delegate.dcTouchesCancelled(event);
		}
		return ret;
	}
	
	public boolean dcTouchesEnded(MotionEvent event) {
		if(!this.dispatchEvents){
			return false;
		}
		boolean ret = false;
		for (DCTouchDelegate delegate : mDelegateArray) {
			ret |= delegate.dcTouchesEnded(event);
		}
		return ret;
	}
	
	public boolean dcTouchesMoved(MotionEvent event) {
		if(!this.dispatchEvents){
			return false;
		}
		boolean ret = false;
		for (DCTouchDelegate delegate : mDelegateArray) {
			ret |= delegate.dcTouchesMoved(event);
		}
		return ret;
	}
	
	public void applicationDidEnterBackground()
	{
		// Stop running scene drawing
		if (CCDirector.sharedDirector().getRunningScene() != null) {
			CCDirector.sharedDirector().getRunningScene().setVisible(false);
		}
		
		if (CCDirector.sharedDirector().getOpenGLView() != null) {
			CCDirector.sharedDirector().getOpenGLView().setVisibility(View.INVISIBLE);
		}
		
	}
	
	public void applicationWillEnterForeground()
	{
		// Resume running scene drawing
		if (CCDirector.sharedDirector().getRunningScene() != null) {
			CCDirector.sharedDirector().getRunningScene().setVisible(true);
		}
		
		if (CCDirector.sharedDirector().getOpenGLView() != null) {
			CCDirector.sharedDirector().getOpenGLView().setVisibility(View.VISIBLE);
		}
	}
}
