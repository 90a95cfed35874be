// Stand-in for the cocos2d-android engine (org.cocos2d): the game's view. It draws nothing; touches on it are
// queued for CCTouchDispatcher, which delivers them on the next frame.
package org.cocos2d.opengl;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class CCGLSurfaceView extends View {
	public CCGLSurfaceView(Context context) {
		super(context);
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (CCDirector.sharedDirector().getOpenGLView() == this && w > 0 && h > 0) {
			CCDirector.sharedDirector().setWinSize(w, h);
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		CCTouchDispatcher.sharedDispatcher().queueMotionEvent(event);
		return true;
	}
}
