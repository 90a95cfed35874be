/*
 * Tests the graphic engine on a 480x320 dp mdpi screen, moving time forward by advancing the main
 * looper's clock. Each test attaches the shared engine to a new FrameLayout and releases the
 * manager afterwards. The checks are that the update signal passes each frame's delta time, and
 * the deltas add up to the engine's time. Pausing must freeze that time and resuming must not
 * count the paused span. A tap on a sprite must reach its touch delegate, and a tap just past its
 * half-width must not.
 */
package com.velvovan.dcgraphicengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.velvovan.dcgt.GameSetting;
import com.velvovan.iPhoneToAndroid.NSDictionary;
import com.velvovan.iPhoneToAndroid.NSNumber;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-mdpi")
public class DCGraphicEngineTest {
	/**
	 * Serves as both an update listener, summing the delta from userInfo into elapsed, and a touch
	 * delegate, counting touch starts in began.
	 */
	public static class Listener implements DCTouchDelegate {
		public float elapsed;
		public int began;

		public void update(Object sender, NSDictionary userInfo) {
			elapsed += ((NSNumber) userInfo.objectForKey(DCGraphicEngine.DCGraphicEngine_UserInfo_DeltaTime)).floatValue();
		}

		public boolean dcTouchesBegan(MotionEvent event) {
			began++;
			return true;
		}

		public boolean dcTouchesMoved(MotionEvent event) {
			return true;
		}

		public boolean dcTouchesEnded(MotionEvent event) {
			return true;
		}

		public boolean dcTouchesCancelled(MotionEvent event) {
			return true;
		}
	}

	private DCGraphicEngine engine;

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Before
	public void attach() {
		Context context = RuntimeEnvironment.getApplication();
		GameSetting.setContext(context);
		engine = DCGraphicEngine.sharedManager();
		engine.attachToView(new FrameLayout(context), context);
		// Lets 20 ms of queued engine work run before a test starts.
		idle(20);
	}

	@After
	public void release() {
		DCGraphicEngine.releaseManager();
	}

	@Test
	public void updateReachesListenersWithTheElapsedTime() throws Exception {
		Listener listener = new Listener();
		engine.updateSignal().addListener(listener, Listener.class.getMethod("update", Object.class, NSDictionary.class));
		float start = engine.getTime();
		idle(1000);
		// One simulated second should add up to about 1.0 s of deltas, within 0.04.
		assertEquals(1.0f, listener.elapsed, 0.04f);
		// The summed deltas must equal the engine's clock advance over the same span.
		assertEquals(engine.getTime() - start, listener.elapsed, 0.0001f);
	}

	@Test
	public void pausingStopsTheGamesTime() {
		idle(100);
		engine.pause();
		float paused = engine.getTime();
		idle(1000);
		assertTrue(engine.isPausing());
		assertEquals(paused, engine.getTime(), 0.0f);
		engine.resume();
		idle(1000);
		// No jump over the paused second: at most the second since resuming.
		assertTrue(engine.getTime() > paused + 0.7f && engine.getTime() <= paused + 1.0f);
	}

	@Test
	public void aTouchOnASpriteReachesItsDelegateAndATouchBesideItDoesNot() {
		DCSprite sprite = new DCSprite("vfx006.png");
		sprite.setPosition(100, 100);
		Listener delegate = new Listener();
		sprite.addDelegate(delegate);
		engine.layer().addChild(sprite);
		float height = DCGraphicEngine.screenSize().height;
		// Touch y counts from the top and sprite y from the bottom, so the sprite's y of 100 is
		// tapped at height - 100. With a height of 320 that is y 220.
		tap(100, height - 100);
		assertEquals(1, delegate.began);
		// Half the scaled width plus 5 to the right of the sprite's position, so the tap falls
		// just beside it and began stays 1.
		tap(100 + sprite.getContentSize().width * sprite.getScale() / 2 + 5, height - 100);
		assertEquals(1, delegate.began);
	}

	private void tap(float x, float y) {
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			// Sends a down and then an up at the same point through the GL surface view, as a real
			// tap would.
			engine.getCCGLSurfaceView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		}
		idle(20);
	}
}
