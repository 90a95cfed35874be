/*
 * Relays a cocos2d layer's scheduled ticks and touch callbacks to a DCGraphicEngine; until one is
 * set, ticks are ignored and touches go to CCLayer's default handling.
 */
package com.velvovan.dcgraphicengine;

import android.view.MotionEvent;

import org.cocos2d.layers.CCLayer;

public class DCLayer extends CCLayer
{
	protected DCGraphicEngine mDCGraphicEngine = null;
	
	protected DCLayer()
	{
		// Schedules the method named "update" every 1/60 ≈ 0.0167 s, whatever rate setFPS gives
		// the director.
		schedule("update", 1.0f/DCGraphicEngine.DEFAULT_FPS);
	}
	
	
	public static DCLayer node()
	{
		return(new DCLayer());
	}
	
	public void update(float deltaTime)
	{ 
		if (mDCGraphicEngine != null) {
			mDCGraphicEngine.update(deltaTime);
		}
	}
	
	public boolean ccTouchesBegan(MotionEvent event) {
		return mDCGraphicEngine != null ? mDCGraphicEngine.dcTouchesBegan(event) : super.ccTouchesBegan(event);
	}
	
	/**
	 * Set by DCGraphicEngine.layer() to the shared engine.
	 */
	public void setDCGraphicEngine(DCGraphicEngine dcge) {
		mDCGraphicEngine = dcge;
	}
	
	public boolean ccTouchesMoved(MotionEvent event) {
		return mDCGraphicEngine != null ? mDCGraphicEngine.dcTouchesMoved(event) : super.ccTouchesMoved(event);
	}
	
	public boolean ccTouchesEnded(MotionEvent event) {
		return mDCGraphicEngine != null ? mDCGraphicEngine.dcTouchesEnded(event) : super.ccTouchesEnded(event);
	}
	
	public boolean ccTouchesCancelled(MotionEvent event) {
		return mDCGraphicEngine != null ? mDCGraphicEngine.dcTouchesCancelled(event) : super.ccTouchesCancelled(event);
	}
}
