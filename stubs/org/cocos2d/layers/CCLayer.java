// Stand-in for the cocos2d-android engine (org.cocos2d): a screen-sized node that can take touches as a
// standard delegate of CCTouchDispatcher while it is on stage.
package org.cocos2d.layers;

import android.view.MotionEvent;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.protocols.CCTouchDelegateProtocol;
import org.cocos2d.types.CGSize;

public class CCLayer extends CCNode implements CCTouchDelegateProtocol {
	protected boolean isTouchEnabled_;

	protected CCLayer() {
		relativeAnchorPoint_ = false;
		CGSize s = CCDirector.sharedDirector().winSize();
		setContentSize(s.width, s.height);
	}

	public static CCLayer node() {
		return new CCLayer();
	}

	/** Registers or unregisters at once when on stage, otherwise at onEnter. */
	public void setIsTouchEnabled(boolean enabled) {
		if (isTouchEnabled_ != enabled) {
			isTouchEnabled_ = enabled;
			if (isRunning_) {
				if (enabled) {
					registerWithTouchDispatcher();
				} else {
					CCTouchDispatcher.sharedDispatcher().removeDelegate(this);
				}
			}
		}
	}

	protected void registerWithTouchDispatcher() {
		CCTouchDispatcher.sharedDispatcher().addDelegate(this, 0);
	}

	public void onEnter() {
		if (isTouchEnabled_) {
			registerWithTouchDispatcher();
		}
		super.onEnter();
	}

	public void onExit() {
		if (isTouchEnabled_) {
			CCTouchDispatcher.sharedDispatcher().removeDelegate(this);
		}
		super.onExit();
	}

	public boolean ccTouchesBegan(MotionEvent event) {
		return false;
	}

	public boolean ccTouchesMoved(MotionEvent event) {
		return false;
	}

	public boolean ccTouchesEnded(MotionEvent event) {
		return false;
	}

	public boolean ccTouchesCancelled(MotionEvent event) {
		return false;
	}
}
