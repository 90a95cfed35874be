package com.velvovan.HospitalStory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;

import com.animoca.billing.InAppPurchaseAdapter;
import com.velvovan.gamepointmanager.GamePointManager;
import com.velvovan.launcher.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void unpaid() {
		InAppPurchaseAdapter.paid = false;
	}

	@Test
	public void theSplashShowsThenTheGameRunsWithItsRootView() throws Exception {
		Device device = new Device(SplashScreenActivity.class);
		assertNotNull(device.activity().findViewById(R.id.splash_screen));

		device.waitMs(5500);
		HospitalStoryActivity game = (HospitalStoryActivity) device.activity();
		assertSame(game.mRootUIView, ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0));
	}

	@Test
	public void aPurchaseRequestCreditsNothing() {
		HospitalStoryActivity game = (HospitalStoryActivity) new Device(HospitalStoryActivity.class).activity();
		int points = GamePointManager.sharedManager().gamePoint();
		buyPackage1(game);
		assertEquals(points, GamePointManager.sharedManager().gamePoint());

		// Only a test lets the store answer paid: the same request then credits its 100 points.
		InAppPurchaseAdapter.paid = true;
		buyPackage1(game);
		assertEquals(points + 100, GamePointManager.sharedManager().gamePoint());
	}

	static void buyPackage1(HospitalStoryActivity game) {
		game.showInAppPurchaseView();
		game.findViewById(R.id.ui_iap_package1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
