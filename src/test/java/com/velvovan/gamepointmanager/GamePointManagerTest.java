/*
 * Checks game-point bookkeeping. Adding and spending change the balance, and each change posts
 * GamePointDidChangeNotification. The balance and a running total of points ever added are both
 * read back after the singletons are rebuilt. setUp points DataManager at a Robolectric
 * shared-preferences file and restarts the singletons, so the test starts from fresh managers over
 * that store.
 */
package com.velvovan.gamepointmanager;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.velvovan.dcgt.storage.DataManager;
import com.velvovan.dcgt.storage.dcprofile.DCProfileManager;
import com.velvovan.dcgt.storage.dcprofile.DCProfileManagerTest;
import com.velvovan.iPhoneToAndroid.NSNotification;
import com.velvovan.iPhoneToAndroid.NSNotificationCenter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GamePointManagerTest {
	/**
	 * Counts notifications delivered to it; it is registered by the method name "changed", so that
	 * method is public and takes one NSNotification.
	 */
	public static class Listener {
		int calls;

		public void changed(NSNotification n) {
			calls++;
		}
	}

	/**
	 * Clears the singleton field of both managers through DCProfileManagerTest.restart, so the
	 * next sharedManager calls build new managers that have only the stored preferences to go on.
	 */
	private static void restart() throws Exception {
		DCProfileManagerTest.restart(DCProfileManager.class, "mSharedManager");
		DCProfileManagerTest.restart(GamePointManager.class, "mGamePointManager");
	}

	@Before
	public void setUp() throws Exception {
		DataManager.setSharedPreferencesReference(RuntimeEnvironment.getApplication().getSharedPreferences("game", Context.MODE_PRIVATE));
		restart();
	}

	@Test
	public void pointsAddSpendNotifyAndSurviveARestart() throws Exception {
		Listener listener = new Listener();
		NSNotificationCenter.defaultCenter().addObserver(listener, GamePointManager.GamePointDidChangeNotification, "changed", null);
		GamePointManager manager = GamePointManager.sharedManager();
		manager.addGamePoint(5);
		manager.spendGamePoint(3);
		// Removed before the asserts, so the addGamePoint(1) further down adds no call to the
		// count.
		NSNotificationCenter.defaultCenter().removeObserver(listener);
		// 5 added then 3 spent leaves 5 - 3 = 2, and one notification for each of the two calls
		// gives calls == 2.
		assertEquals(2, manager.gamePoint());
		assertEquals(2, listener.calls);

		restart();
		manager = GamePointManager.sharedManager();
		assertEquals(2, manager.gamePoint());
		// The overall total counts only points ever added: the spend of 3 left it at 5, it
		// outlived the restart, and adding 1 makes it 6 while the balance goes to 3.
		assertEquals(5, DCProfileManager.sharedManager().getSystemProfile().dict().objectForKey(GamePointManager.OVERALL_GAMEPOINT_KEY));
		manager.addGamePoint(1);
		assertEquals(6, DCProfileManager.sharedManager().getSystemProfile().dict().objectForKey(GamePointManager.OVERALL_GAMEPOINT_KEY));
	}
}
