// Stand-in for the cocos2d-android engine (org.cocos2d): runs the scene. Instead of a GL renderer, a frame
// runnable on the main Looper reposts itself every animation interval; each frame delivers the
// queued touches, switches to a queued scene and, unless paused or the view is hidden, ticks the
// scheduler (timers, then actions) by the time since the last frame (SystemClock.uptimeMillis).
package org.cocos2d.nodes;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;

import org.cocos2d.actions.CCActionManager;
import org.cocos2d.actions.CCScheduler;
import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.layers.CCScene;
import org.cocos2d.opengl.CCGLSurfaceView;
import org.cocos2d.types.CGSize;

public class CCDirector {
	private static final CCDirector sharedDirector = new CCDirector();

	protected CCGLSurfaceView openGLView_;
	protected Context context_;
	protected CGSize winSize_ = CGSize.make(0, 0);
	protected CCScene runningScene_, nextScene_;
	protected boolean isPaused_, animating_;
	protected double animationInterval_ = 1 / 60.0, oldAnimationInterval_;
	protected long lastFrame_ = -1;
	protected Handler handler_;

	private final Runnable frame_ = new Runnable() {
		public void run() {
			long now = SystemClock.uptimeMillis();
			float dt = lastFrame_ < 0 ? 0 : (now - lastFrame_) / 1000f;
			lastFrame_ = now;
			drawFrame(dt);
			// A start or resume during the frame may have posted one already: keep a single frame pending.
			handler_.removeCallbacks(this);
			if (animating_) {
				handler_.postDelayed(this, (long)Math.ceil(animationInterval_ * 1000));
			}
		}
	};

	public static CCDirector sharedDirector() {
		return sharedDirector;
	}

	/** Shows no frame rate: nothing is drawn. */
	public void setDisplayFPS(boolean show) {
	}

	public void setAnimationInterval(double interval) {
		animationInterval_ = interval;
	}

	/** The view's size once laid out; before that, the display's. */
	public CGSize winSize() {
		return CGSize.make(winSize_.width, winSize_.height);
	}

	public void setWinSize(float w, float h) {
		winSize_ = CGSize.make(w, h);
	}

	public CCGLSurfaceView getOpenGLView() {
		return openGLView_;
	}

	/** The Context assets are read from: the view's, else the application's. */
	public Context getContext() {
		if (context_ == null) {
			try {
				context_ = (Context)Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("no Context: attach a CCGLSurfaceView first", e);
			}
		}
		return context_;
	}

	public boolean attachInView(View view) {
		openGLView_ = (CCGLSurfaceView)view;
		context_ = view.getContext();
		if (view.getWidth() > 0 && view.getHeight() > 0) {
			setWinSize(view.getWidth(), view.getHeight());
		} else {
			DisplayMetrics dm = view.getResources().getDisplayMetrics();
			setWinSize(dm.widthPixels, dm.heightPixels);
		}
		if (runningScene_ != null || nextScene_ != null) {
			startAnimation();
		}
		return true;
	}

	public CCScene getRunningScene() {
		return runningScene_;
	}

	/** The scene starts on the next frame. */
	public void runWithScene(CCScene scene) {
		nextScene_ = scene;
		startAnimation();
	}

	/** Exits and cleans up the running scene, stops the frames and drops all timers, actions, touch delegates and caches. */
	public void end() {
		if (runningScene_ != null) {
			runningScene_.onExit();
			runningScene_.cleanup();
			runningScene_ = null;
		}
		nextScene_ = null;
		stopAnimation();
		CCScheduler.sharedScheduler().unscheduleAllTimers();
		CCActionManager.sharedManager().removeAllActions();
		CCTouchDispatcher.sharedDispatcher().removeAllDelegates();
		CCTextureCache.sharedTextureCache().removeAllTextures();
		CCSpriteFrameCache.sharedSpriteFrameCache().removeAllSpriteFrames();
	}

	/** Stops timers and actions; frames go on at 4 a second and touches are still delivered. */
	public void pause() {
		if (!isPaused_) {
			oldAnimationInterval_ = animationInterval_;
			animationInterval_ = 1 / 4.0;
			isPaused_ = true;
		}
	}

	/** The next frame comes at once, with dt 0. */
	public void resume() {
		if (isPaused_) {
			animationInterval_ = oldAnimationInterval_;
			isPaused_ = false;
			if (animating_) {
				startAnimation();
			}
		}
	}

	public boolean getIsPaused() {
		return isPaused_;
	}

	protected void startAnimation() {
		if (handler_ == null) {
			handler_ = new Handler(Looper.getMainLooper());
		}
		handler_.removeCallbacks(frame_);
		animating_ = true;
		lastFrame_ = -1;
		handler_.post(frame_);
	}

	protected void stopAnimation() {
		animating_ = false;
		if (handler_ != null) {
			handler_.removeCallbacks(frame_);
		}
	}

	/** One frame of dt seconds (also callable directly to step the game). */
	public void drawFrame(float dt) {
		CCTouchDispatcher.sharedDispatcher().update();
		if (nextScene_ != null) {
			if (runningScene_ != null) {
				runningScene_.onExit();
			}
			runningScene_ = nextScene_;
			nextScene_ = null;
			runningScene_.onEnter();
		}
		if (!isPaused_ && (openGLView_ == null || openGLView_.getVisibility() == View.VISIBLE)) {
			CCScheduler.sharedScheduler().tick(dt);
		}
	}
}
