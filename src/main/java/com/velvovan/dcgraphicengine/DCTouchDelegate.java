package com.velvovan.dcgraphicengine;

import android.view.MotionEvent;

/**
 * Receives the touches of a DCSprite or of the engine; a delegate returning true from
 * dcTouchesBegan takes the touch.
 */
public interface DCTouchDelegate
{
	public boolean dcTouchesBegan(MotionEvent event);
	
	public boolean dcTouchesMoved(MotionEvent event);
	
	public boolean dcTouchesEnded(MotionEvent event);
	
	public boolean dcTouchesCancelled(MotionEvent event);
}
