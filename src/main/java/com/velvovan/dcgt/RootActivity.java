package com.velvovan.dcgt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.tapjoy.TapjoyConnect;
import com.velvovan.dcgraphicengine.DCGraphicEngine;
import com.velvovan.dcgt.standardviewcontroller.StandardViewController;
import com.velvovan.iPhoneToAndroid.NSNotificationCenter;

import org.cocos2d.opengl.CCGLSurfaceView;

/**
 * The game's activity: holds the root view and switches the screens by program state. Each screen
 * class is looked up through GameSetting, so a game's own subclass replaces the default one.
 */
public class RootActivity extends Activity {

	public ViewGroup mRootUIView;

	public int selectedPaymentMethod;
	public int selectedPackage;
	protected Button mInAppPurchaseLoadingScreen;

	protected PROGRAM_STATE mNextProgramState;
	protected StandardViewController mCurrentViewController;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mRootUIView = new RelativeLayout(this);
		setContentView(mRootUIView);

		setNextProgramState(PROGRAM_STATE.PROGRAM_MAINMENU_STATE);
	}

	@Override
	public void onPause() {
		super.onPause();
		NSNotificationCenter.defaultCenter().postNotification("ApplicationOnPause", this, null);
	}

	@Override
	public void onResume() {
		super.onResume();
		NSNotificationCenter.defaultCenter().postNotification("ApplicationOnResume", this, null);
	}

	// *****************************************************************************************************
	//
	//	Program states
	//

	/**
	 * The switch runs later on the UI thread, so a screen may ask for the next state from inside its
	 * own handlers.
	 */
	public void setNextProgramState(PROGRAM_STATE state) {
		mNextProgramState = state;
		mRootUIView.post(new Runnable() {
			public void run() {
				gotoNextProgramState();
			}
		});
	}

	public void gotoNextProgramState() {
		if (mCurrentViewController != null) {
			mCurrentViewController.viewDidDisappear();
			mCurrentViewController.cleanup();
			mRootUIView.removeView(mCurrentViewController);
		}

		mCurrentViewController = createViewController(mNextProgramState);
		if (mCurrentViewController != null) {
			mCurrentViewController.setRootViewController(this);
			mCurrentViewController.viewFirstLoad();
			mRootUIView.addView(mCurrentViewController, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			mCurrentViewController.viewWillAppear();
		}
	}

	/**
	 * Null for a state without a screen, or when the screen's class is not in the build.
	 */
	protected StandardViewController createViewController(PROGRAM_STATE state) {
		String name;
		String defaultClass;
		switch (state) {
		case PROGRAM_MAINMENU_STATE:
			name = "MenuViewController";
			defaultClass = "com.velvovan.dcgt.menu.MenuViewController";
			break;
		case PROGRAM_LOADING_STATE:
			name = "LoadingViewController";
			defaultClass = "com.velvovan.dcgt.Loading.LoadingViewController";
			break;
		case PROGRAM_STAGE_STATE:
			name = "StageViewController";
			defaultClass = "com.velvovan.dcgt.stage.StageViewController";
			break;
		default:
			return null;
		}

		Class<?> c;
		try {
			c = GameSetting.getClassByName(name, defaultClass);
		} catch (RuntimeException e) {
			return null;
		}
		try {
			return (StandardViewController) c.getConstructor(Context.class).newInstance(this);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	public CCGLSurfaceView reattachOpenGLView() {
		DCGraphicEngine.sharedManager().attachToView(mRootUIView, this);
		return DCGraphicEngine.sharedManager().getCCGLSurfaceView();
	}

	// *****************************************************************************************************
	//
	//	Ads, offers and payment: no ad network is in this build; offers go to Tapjoy and Flurry
	//

	public void showAdView() {
	}

	public void showAdView(int gravity) {
	}

	public void hideAdView() {
	}

	public void showInterstitial() {
	}

	public void showTapjoyFeaturedApp() {
		TapjoyConnect.getTapjoyConnectInstance().showFeaturedApp();
	}

	public void showTapjoyOffers() {
		TapjoyConnect.getTapjoyConnectInstance().showOffers();
	}

	public void showFlurryOffers() {
		FlurryAgent.showOffers(this);
	}

	public void showCustomerServiceReport() {
		startActivity(Intent.createChooser(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), null));
	}

	/**
	 * No PayPal service in this build: nothing is paid.
	 */
	public void payByPayPal(int packageID) {
	}
}
