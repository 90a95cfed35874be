/*
 * Checks that preloading two textures sends one progress notification per texture, carrying the
 * fraction done, and then a finish notification. The observer records each progress value as text
 * and "finished" for the end. Nothing arrives during startPreloadTextureQueue itself. Once the
 * main looper idles, the record reads 0.5, 1.0, finished.
 */
package com.velvovan.dcgraphicengine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velvovan.dcgt.GameSetting;
import com.velvovan.iPhoneToAndroid.NSNotification;
import com.velvovan.iPhoneToAndroid.NSNotificationCenter;
import com.velvovan.iPhoneToAndroid.NSNumber;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DCTextureManagerTest {
	public static class Observer {
		public ArrayList<String> got = new ArrayList<String>();

		public void progress(NSNotification notification) {
			got.add(String.valueOf(((NSNumber) notification.userInfo()).floatValue()));
		}

		public void finished() {
			got.add("finished");
		}
	}

	@Test
	public void thePreloadReportsProgressPerTextureThenItsEnd() {
		GameSetting.setContext(RuntimeEnvironment.getApplication());
		Observer observer = new Observer();
		NSNotificationCenter.defaultCenter().addObserver(observer, DCTextureManager.TEXTURE_PRELOAD_PROGRESS_NOTIFICATION, "progress", null);
		NSNotificationCenter.defaultCenter().addObserver(observer, DCTextureManager.TEXTURE_PRELOAD_DID_FINISH_NOTIFICATION, "finished", null);
		// Releasing first gives a new manager whose queue holds just the two files added next, so
		// each one counts as half.
		DCTextureManager.releaseManager();
		DCTextureManager.sharedManager().addFileToPreloadTextureQueue(GameSetting.getAssetPath("image", "vfx006.png"));
		DCTextureManager.sharedManager().addFileToPreloadTextureQueue(GameSetting.getAssetPath("image", "help_step1.jpg"));

		DCTextureManager.sharedManager().startPreloadTextureQueue();
		// Progress is reported only through work posted to the main looper.
		assertEquals(0, observer.got.size());
		shadowOf(Looper.getMainLooper()).idle();
		// The observer is removed so it does not collect notifications after this test.
		NSNotificationCenter.defaultCenter().removeObserver(observer);
		assertEquals("[0.5, 1.0, finished]", observer.got.toString());
	}
}
