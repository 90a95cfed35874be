/*
 * Tests the game's launch and its point purchase. The first test checks that the splash view
 * shows, and that after 5.5 simulated seconds the game activity's root view is the content view's
 * first child. The second confirms package 1 and checks that no points are added until the in-app
 * adapter, reached by reflection, is told the product was purchased. After that exactly 100 points
 * are added.
 */
package com.velvovan.HospitalStory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;

import java.lang.reflect.Field;

import com.animoca.billing.InAppPurchaseAdapter;
import com.animoca.billing.PURCHASE_STATE;
import com.velvovan.gamepointmanager.GamePointManager;
import com.velvovan.launcher.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void theSplashShowsThenTheGameRunsWithItsRootView() throws Exception {
		Device device = new Device(SplashScreenActivity.class);
		assertNotNull(device.activity().findViewById(R.id.splash_screen));

		// 5.5 simulated seconds must cover the splash screen's wait before the game activity takes
		// over.
		device.waitMs(5500);
		HospitalStoryActivity game = (HospitalStoryActivity) device.activity();
		assertSame(game.mRootUIView, ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0));
	}

	@Test
	public void aPurchaseRequestCreditsNothing() throws Exception {
		HospitalStoryActivity game = (HospitalStoryActivity) new Device(HospitalStoryActivity.class).activity();
		int points = GamePointManager.sharedManager().gamePoint();
		buyPackage1(game);
		// Confirming the dialog alone leaves the total where it was.
		assertEquals(points, GamePointManager.sharedManager().gamePoint());

		// Only a test answers paid, in the store's place: the game then credits the package's 100 points.
		Field adapter = HospitalStoryActivity.class.getDeclaredField("mInAppAdapter");
		adapter.setAccessible(true);
		((InAppPurchaseAdapter) adapter.get(game)).onPurchaseStateChange(PURCHASE_STATE.PURCHASED, "android.hospitalstory.product1", null);
		// Runs the work queued on the main looper by the state change before the total is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(points + 100, GamePointManager.sharedManager().gamePoint());
	}

	/**
	 * Opens the shop, clicks package 1, presses the confirm dialog's positive button, then idles
	 * so queued work runs.
	 */
	static void buyPackage1(HospitalStoryActivity game) {
		game.showInAppPurchaseView();
		game.findViewById(R.id.ui_iap_package1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
