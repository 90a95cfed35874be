/*
 * Runs the in-game stage screen: an Android view that shows the shared OpenGL surface, a HUD, and
 * the PrettyStage game object it creates, with popup panels (pause, purchase, prepare, report,
 * game-point transfer, dialogue, VIP) added on top of itself. Most panels follow one pattern: a
 * show method inflates the layout once into mInterfaceView and caches its child views in fields,
 * and a release method detaches it and nulls those fields. The purchase, report, dialogue and VIP
 * panels also switch cocos2d touch dispatch off while open and back on when released.
 * Stage-supplied button actions are bound by reflection from a target object and a method-name
 * string. View work that may start off the UI thread goes through mUIThreadHandler, which exists
 * only after inflateView, and dialogue lines wait in mDialogueArray, whose head is the line on
 * screen.
 */
package com.velvovan.dcgt.stage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvovan.dcgraphicengine.DCGraphicEngine;
import com.velvovan.dcgt.DIALOGUE_ANIMATION;
import com.velvovan.dcgt.DIALOGUE_DIR;
import com.velvovan.dcgt.GameSetting;
import com.velvovan.dcgt.PROGRAM_STATE;
import com.velvovan.dcgt.R;
import com.velvovan.dcgt.RootActivity;
import com.velvovan.dcgt.STAGEVIEW_BTN_TYPE;
import com.velvovan.dcgt.standardviewcontroller.StandardViewController;
import com.velvovan.dcgt.storage.dcprofile.DCProfileManager;
import com.velvovan.dcgt.storage.dcprofile.DCSystemProfile;
import com.velvovan.gamepointmanager.GamePointManager;
import com.velvovan.iPhoneToAndroid.NSDictionary;
import com.velvovan.iPhoneToAndroid.NSMutableDictionary;
import com.velvovan.iPhoneToAndroid.NSNotificationCenter;
import com.velvovan.iPhoneToAndroid.NSNumber;
import com.velvovan.prettytemplate.PrettyStage;
import com.velvovan.sound.SoundEngine;
import com.velvovan.viewanim.actions.AnimViewManager;
import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.Vector;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.opengl.CCGLSurfaceView;
import org.cocos2d.types.CGPoint;

public class StageViewController extends StandardViewController {
	public static final boolean STAGEVIEW_ANIMATION_ENABLED = false;
	public static final String isVIPDayKey = "isVIPDayKey";
	/**
	 * Game object built reflectively in viewFirstLoad; the pause, transfer and VIP paths
	 * dereference it without checks, so they assume viewFirstLoad has already run.
	 */
	protected PrettyStage mStage;

	/**
	 * Created at the end of inflateView; every method that posts to it, postToUIThread included,
	 * needs inflateView to have run first.
	 */
	protected Handler mUIThreadHandler;

	protected CCGLSurfaceView mCCGLSurfaceView;

	protected Button mPauseButton;
	protected Button mHelpButton;
	protected Button mQuitButton;
	protected Button mResumeButton;
	protected Button mHelpOnClickButton;

	protected RelativeLayout mInterfaceView;
	protected View mPauseView;

	protected View mPrepareView;
	protected Button mReadyButton;
	protected Button mLotteryButton;
	protected Button mMapButton;

	protected View mPurchaseView;
	protected Button mPurchaseCancelButton;
	protected Button mPurchaseOKButton;
	protected View mPurchaseMoneyView;
	protected View mPurchaseGamePointView;
	protected TextView mPurchaseTitleLabel;
	protected TextView mPurchaseCostLabel;
	protected TextView mPurchaseNameLabel;
	protected TextView mPurchaseDescLabel;
	protected TextView mPurchaseGamePointLabel;
	protected ImageView mPurchaseImageView;
	protected Button mPurchaseBuyPointButton;
	protected Button mPurchaseEarnFreePointButton;
	protected Button mPurchaseTransferPointButton;
	/**
	 * Costs recorded by setPurchaseViewTitle. A positive money cost takes precedence there, and
	 * updateGamePointLabel gates the OK button on mPurchaseReqGamePoint only while it is above
	 * zero.
	 */
	protected int mPurchaseReqMoney;
	protected int mPurchaseReqGamePoint;

	protected View mTransferPointView;
	protected TextView mTransferOutputLabel;
	protected TextView mTransferInputLabel;
	protected TextView mTransferGamePointLabel;
	protected TextView mTransferMoneyLabel;
	protected Button mTransferOKButton;
	protected Button mTransferCancelButton;
	protected Button mTransferBuyPetPoints;

	protected View mNewDayView;
	protected View mReportView;
	protected Button mReportOKButton;

	protected TextView mDayLabel;
	protected TextView mLevelLabel;
	protected TextView mExpLabel;
	protected TextView mScoreLabel;
	protected TextView mMoneyLabel;
	protected TextView mTimeLabel;

	protected View mDialogueView;
	protected View mDialogueBoxL;
	protected View mDialogueBoxR;
	protected ImageView mDialogueCharImageViewL;
	protected ImageView mDialogueCharImageViewR;
	protected TextView mDialogueTextL;
	protected TextView mDialogueTextR;
	protected ImageView mDialoguePicImageView;
	protected Button mDialogueSkipButton;
	protected Button mDialogueOKButton;
	protected Button mDialogueNextButton;
	/**
	 * Queue of pending dialogue dictionaries. Index 0 is the line currently rendered and leaves
	 * the queue only in hideLastDialogue, skipDialogue or cleanDialogue. It is created in
	 * viewFirstLoad, so dialogue calls made before that fail.
	 */
	protected Vector<NSDictionary> mDialogueArray;
	protected Timer mDialogueTimer;
	/**
	 * Side last set by setDialogueDirection; showNextDialogue reads it to choose between the left
	 * and right character image and text view.
	 */
	protected DIALOGUE_DIR mCurDialogueDir;

	protected View mVIPPopUpView;
	protected Button mVIPPopUpYESButton;
	protected Button mVIPPopUpNOButton;

	/**
	 * Keys of each dialogue dictionary. addDialogueByText stores text, char, pic and sfx as
	 * strings, and dir and the two animations as NSNumber ints from DIALOGUE_DIR.toInt and
	 * DIALOGUE_ANIMATION.toInt.
	 */
	public static final String DIALOGUE_TEXT_KEY = "text";
	public static final String DIALOGUE_DIR_KEY = "dir";

	public static final String DIALOGUE_BEGIN_ANIMATION_KEY = "begin animation";
	public static final String DIALOGUE_END_ANIMATION_KEY = "end animation";
	public static final String DIALOGUE_CHAR_KEY = "char";
	public static final String DIALOGUE_PIC_KEY = "pic";
	public static final String DIALOGUE_SFX_KEY = "sfx";

	protected Timer mLockButtonTimer;

	/**
	 * Queues the runnable on the handler's thread and returns at once. It throws
	 * NullPointerException if called before inflateView has created the handler.
	 */
	public void postToUIThread(Runnable runnable) {
		mUIThreadHandler.post(runnable);
	}

	public StageViewController(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public StageViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StageViewController(Context context) {
		super(context);
	}

	/**
	 * Takes the OpenGL surface held by the graphic engine. When the engine has none, it asks the
	 * root activity to reattach one, so mCCGLSurfaceView comes from whichever source supplies it.
	 */
	@Override
	public void setRootViewController(RootActivity rootActivity) {
		super.setRootViewController(rootActivity);

		mCCGLSurfaceView = DCGraphicEngine.sharedManager()
				.getCCGLSurfaceView();

		if (mCCGLSurfaceView == null) {
			mCCGLSurfaceView = rootViewController.reattachOpenGLView();
		}
	}

	/**
	 * Inflates the stage layout directly into this view, so the controller itself is
	 * mInterfaceView, the container that every popup is added to. HUD labels are looked up once
	 * here, and the pause button is routed to pauseOnClick.
	 */
	protected void inflateView() {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(GameSetting.AutoLayout("stageviewcontroller"), this);

		mInterfaceView = this;

		mPauseButton = (Button) findViewById(R.id.stage_pause_button);

		mScoreLabel = (TextView) findViewById(R.id.stage_score_label);
		mMoneyLabel = (TextView) findViewById(R.id.stage_money_label);
		mTimeLabel = (TextView) findViewById(R.id.stage_time_label);
		mDayLabel = (TextView) findViewById(R.id.stage_day_label);

		mLevelLabel = (TextView) findViewById(R.id.stage_level_label);
		mExpLabel = (TextView) findViewById(R.id.stage_exp_label);

		mPauseButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				pauseOnClick(v);

			}
		});

		// A no-argument Handler binds to the looper of the calling thread, so the name
		// mUIThreadHandler holds only if inflateView runs on the main thread.
		mUIThreadHandler = new Handler();
	}

	/**
	 * Prepares the dialogue queue and subscribes to notifications. Only when no stage exists yet
	 * does it build PrettyStage by reflection through GameSetting.getClassByName, link it back to
	 * this controller and load stage 1.
	 */
	public void viewFirstLoad() {
		super.viewFirstLoad();

		mDialogueArray = new Vector<NSDictionary>();

		// The second registration routes game-point changes to updateGamePointLabel. That method
		// can therefore run on whatever thread posts the notification, which is why it does its
		// view work through the handler.
		NSNotificationCenter.defaultCenter().addObserver(this,
				"ApplicationOnPause", "applicationWillResignActive", null);
		NSNotificationCenter.defaultCenter().addObserver(this,
				GamePointManager.GamePointDidChangeNotification, "updateGamePointLabel", null);

		if (this.mStage == null) {
			// Every reflection exception is printed and swallowed, and execution continues to the
			// lines below, which assume mStage was constructed.
			try {
				try {
					this.mStage = (PrettyStage) GameSetting.getClassByName(
							"PrettyStage",
							"com.velvovan.prettytemplate.PrettyStage")
							.getConstructor().newInstance();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				}
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}

			// The back-reference is assigned before loadStage(1), so the stage already holds its
			// controller while it loads.
			this.mStage.stageViewController = this;
			this.mStage.loadStage(1);
		}
	}

	@Override
	public void viewWillAppear() {
		// Ties the OpenGL surface's visibility to this screen's appear and disappear events.
		DCGraphicEngine.setOpenGLViewVisible(true);
	}

	@Override
	public void viewDidDisappear() {
		DCGraphicEngine.setOpenGLViewVisible(false);
	}

	@Override
	public void cleanup() {
		// Base cleanup runs first, then the graphic engine's shared state is cleared.
		super.cleanup();
		DCGraphicEngine.sharedManager().clear();

	}

	/**
	 * Refreshes every open panel that shows the player's game points. The work is posted to the UI
	 * thread because this method is also the notification target registered in viewFirstLoad. Each
	 * panel is null-checked because it may not be open.
	 */
	@Override
	public void updateGamePointLabel() {
		super.updateGamePointLabel();
		mUIThreadHandler.post(new Runnable() {
			public void run() {
				// The count is formatted once and reused for the purchase and transfer labels; for
				// example, 37 points becomes "37".
				String d = Integer.toString(GamePointManager.sharedManager()
						.gamePoint());

				if (mPurchaseGamePointLabel != null) {
					mPurchaseGamePointLabel.setText(d);
				}

				// Only game-point purchases are gated here. With a cost of 20 and 15 points the OK
				// button is disabled; with 20 points it is enabled.
				if (mPurchaseReqGamePoint > 0 && mPurchaseOKButton != null) {
					mPurchaseOKButton.setEnabled(GamePointManager
							.sharedManager().gamePoint() >= mPurchaseReqGamePoint);
				}
				// showTransferPointView fills the transfer panel's child fields together with
				// mTransferPointView, so testing the panel is enough. Its OK button needs at least
				// 10 points, the amount transferGamePointToMoney spends.
				if (mTransferPointView != null) {
					mTransferGamePointLabel.setText(d);
					mTransferOKButton.setEnabled(GamePointManager
							.sharedManager().gamePoint() >= 10);

					// Reuses d for the stage's money, read directly from mStage, so the transfer
					// panel shows both balances after a change.
					d = Integer.toString(mStage.mMoney);
					mTransferMoneyLabel.setText(d);
				}

			}
		});

	}

	// 控制
	public void dismiss() {
		// The default exit returns to the map state.
		dismissAndBackToProgramState(PROGRAM_STATE.PROGRAM_MAP_STATE);
	}

	/**
	 * Detaches this controller from the engine's update signal whether or not a root activity is
	 * set. The next program state is requested only when one is.
	 */
	public void dismissAndBackToProgramState(PROGRAM_STATE state) {
		DCGraphicEngine.sharedManager().updateSignal().removeListener(this);
		if (rootViewController != null) {
			rootViewController.setNextProgramState(state);
		}
	}

	// 動畫
	public void setEAGLViewTouchEnable() {
		// Touch dispatch changes at once on the calling thread, while the prepare panel's enabled
		// flag changes later on the UI thread. Modal panels pair this with setEAGLViewTouchDisable
		// in their show and release methods.
		CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
		mUIThreadHandler.post(new Runnable() {
			public void run() {
				if (mPrepareView != null) {
					mPrepareView.setEnabled(true);
				}
			}
		});
	}

	public void setEAGLViewTouchDisable() {
		// Stops cocos2d from delivering touches to the OpenGL scene while a panel is up, and
		// disables the prepare panel if one exists.
		CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
		mUIThreadHandler.post(new Runnable() {
			public void run() {
				if (mPrepareView != null) {
					mPrepareView.setEnabled(false);
				}
			}
		});

	}

	/**
	 * Centre in this view's own pixel coordinates; for example, an 800x480 view gives (400, 240),
	 * and an unlaid-out view gives (0, 0).
	 */
	public CGPoint getInterfaceCenter() {
		return CGPoint.make(mInterfaceView.getWidth() * 0.5f,
				mInterfaceView.getHeight() * 0.5f);
	}

	public void scaleAppear(View view) {

	}

	public void scaleDisappear(View view) {

	}

	public void fadeAppear(View view) {

	}

	public void fadeDisappear(View view) {

	}

	/**
	 * Stops the animations that AnimViewManager runs for the view; animations set directly on the
	 * view are not cleared here.
	 */
	public void stopAllActions(View view) {
		AnimViewManager.sharedManager().stopAllAnimationForView(view);
	}

	// 遊戲事件
	public void pause() {
		mStage.pauseGameWithAnimation(true);
	}

	/**
	 * Toggles pause: a paused stage resumes, and otherwise it pauses with animation.
	 */
	public void pauseOnClick(Object sender) {
		if (this.mStage.isPausingGame()) {
			this.mStage.resumeGame();
		} else {
			this.mStage.pauseGameWithAnimation(true);
		}

	}

	public void setTime(float inTimeString) {

	}

	public void setDay(int inDay) {

	}

	public void setLevel(int inLevel) {

	}

	public void setMoney(int inMoney) {

	}

	public void setExp(int inExp) {

	}

	public void setScore(float inScore) {

	}

	public void reportOnClick(Object sender) {

	}

	/**
	 * The captured final flag is applied on the UI thread, so callers on other threads can use
	 * this method.
	 */
	public void setPauseButtonEnabled(final boolean enabled) {
		mUIThreadHandler.post(new Runnable() {
			public void run() {

				mPauseButton.setEnabled(enabled);
			}
		});

	}

	// PauseView
	public void pauseViewButtonOnClick(Object sender) {
		// Dispatches by identity against the cached pause-panel buttons. Resume resumes only if
		// the stage is still paused and removes the panel in either case. Quit hands control to
		// the stage, and help does nothing.
		this.playClickSound();
		if (sender == mResumeButton) {
			if (this.mStage.isPausingGame()) {
				this.mStage.resumeGame();
			}
			this.hidePauseView(true);
		} else if (sender == mQuitButton) {
			this.mStage.quitGame();
		} else if (sender == mHelpButton) {

		}

	}

	/**
	 * Builds and centres the pause panel only when none is cached, so repeated calls never stack
	 * panels. Unlike the modal panels, it leaves OpenGL touch dispatch unchanged.
	 */
	public void showPauseView(boolean animated) {
		if (mPauseView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			mPauseView = inflater.inflate(
					GameSetting.AutoLayout("pauseview"), null);

			mResumeButton = (Button) mPauseView
					.findViewById(R.id.ui_pause_menu_resume_button);
			mResumeButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					pauseViewButtonOnClick(v);

				}
			});

			mQuitButton = (Button) mPauseView
					.findViewById(R.id.ui_pause_menu_quit_button);
			mQuitButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					pauseViewButtonOnClick(v);

				}
			});

			// Popups wrap their content and are centred in the stage view; the dialogue panel
			// instead fills it.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);

			mInterfaceView.addView(mPauseView, lp);
			// The root activity is asked to show its ad view whenever a new pause panel is added.
			rootViewController.showAdView();
		}
	}

	public void hidePauseView(boolean animated) {
		// Removal is posted rather than done directly, so it happens on the UI thread even when
		// hidePauseView is called from another thread.
		mUIThreadHandler.post(new PauseReleaseRunnable(this));
	}

	/**
	 * Carries an explicit controller reference and calls releasePauseView when run.
	 */
	private class PauseReleaseRunnable implements Runnable {
		final StageViewController stageViewController;

		PauseReleaseRunnable(StageViewController c) {
			this.stageViewController = c;
		}

		public void run() {
			stageViewController.releasePauseView();
		}
	}

	/**
	 * Reaches the controller through the listener's PauseReleaseRunnable and releases the pause
	 * panel.
	 */
	private class PauseViewReleaseRunnable implements Runnable {
		final PauseViewAnimationListener listener;

		PauseViewReleaseRunnable(PauseViewAnimationListener l) {
			listener = l;
		}

		public void run() {
			listener.task.stageViewController.releasePauseView();
		}
	}

	/**
	 * When its animation ends, the pause panel is hidden immediately and removal is deferred by 1
	 * ms through the handler, so the view leaves its parent in a later message rather than inside
	 * the animation callback.
	 */
	private class PauseViewAnimationListener implements AnimationListener {
		final PauseReleaseRunnable task;

		PauseViewAnimationListener(PauseReleaseRunnable t) {
			task = t;
		}

		public void onAnimationStart(Animation anim) {
		}

		public void onAnimationEnd(Animation anim) {
			task.stageViewController.mPauseView.setVisibility(View.INVISIBLE);
			task.stageViewController.mUIThreadHandler.postDelayed(
					new PauseViewReleaseRunnable(PauseViewAnimationListener.this),
					1);
		}

		public void onAnimationRepeat(Animation anim) {
		}
	}

	/**
	 * Removes the panel only while it is attached; a detached cached panel keeps its reference, so
	 * showPauseView will not rebuild it.
	 */
	public void releasePauseView() {
		if (mPauseView != null && mPauseView.getParent() != null) {
			mInterfaceView.removeView(mPauseView);
			mPauseView = null;
		}
	}

	// 購買
	public void showPurchaseView() {

		if (mPurchaseView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			mPurchaseView = inflater.inflate(
					GameSetting.AutoLayout("purchaseview"), null);

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);

			mInterfaceView.addView(mPurchaseView, lp);

			mPurchaseOKButton = (Button) mPurchaseView
					.findViewById(R.id.ui_purchase_ok_button);
			mPurchaseCancelButton = (Button) mPurchaseView
					.findViewById(R.id.ui_purchase_cancel_button);

			mPurchaseGamePointView = mPurchaseView
					.findViewById(R.id.ui_purchase_gamepoint_view);
			mPurchaseMoneyView = mPurchaseView
					.findViewById(R.id.ui_purchase_money_view);

			mPurchaseTitleLabel = (TextView) mPurchaseView
					.findViewById(R.id.ui_purchase_title);
			mPurchaseCostLabel = (TextView) mPurchaseView
					.findViewById(R.id.ui_purchase_cost_label);
			mPurchaseNameLabel = (TextView) mPurchaseView
					.findViewById(R.id.ui_purchase_name_label);
			mPurchaseDescLabel = (TextView) mPurchaseView
					.findViewById(R.id.ui_purchase_desc_label);
			mPurchaseImageView = (ImageView) mPurchaseView
					.findViewById(R.id.ui_purchase_thumbnail);

			mPurchaseOKButton = (Button) mPurchaseView
					.findViewById(R.id.ui_purchase_ok_button);
			mPurchaseCancelButton = (Button) mPurchaseView
					.findViewById(R.id.ui_purchase_cancel_button);
			mPurchaseBuyPointButton = (Button) mPurchaseView
					.findViewById(R.id.ui_purchase_buypp_button);
			mPurchaseEarnFreePointButton = (Button) mPurchaseView
					.findViewById(R.id.ui_purchase_earnpp_button);
			mPurchaseTransferPointButton = (Button) mPurchaseView
					.findViewById(R.id.ui_purchase_transfer_button);

			mPurchaseGamePointLabel = (TextView) mPurchaseView
					.findViewById(R.id.ui_purchase_money_label);

		}
		mPurchaseOKButton.setEnabled(true);
		mPurchaseCancelButton.setEnabled(true);
		mPurchaseGamePointView.setVisibility(View.INVISIBLE);
		mPurchaseMoneyView.setVisibility(View.INVISIBLE);

		// The matching re-enable happens in releasePurchaseView.
		setEAGLViewTouchDisable();
	}

	public void hidePurchaseView() {
		// Releases synchronously, unlike hidePauseView, so it must be called on the UI thread.
		releasePurchaseView();
	}

	/**
	 * Reaches the controller through its listener and releases the purchase panel.
	 */
	private class PurchaseViewReleaseRunnable implements Runnable {
		final PurchaseViewAnimationListener listener;

		PurchaseViewReleaseRunnable(PurchaseViewAnimationListener l) {
			listener = l;
		}

		public void run() {
			listener.stageViewController.releasePurchaseView();
		}
	}

	/**
	 * Same scheme as the pause listener: hide at once, then remove 1 ms later in a separate
	 * handler message.
	 */
	private class PurchaseViewAnimationListener implements AnimationListener {
		final StageViewController stageViewController;

		PurchaseViewAnimationListener(StageViewController c) {
			stageViewController = c;
		}

		public void onAnimationStart(Animation anim) {
		}

		public void onAnimationEnd(Animation anim) {
			stageViewController.mPurchaseView.setVisibility(View.INVISIBLE);
			stageViewController.mUIThreadHandler.postDelayed(
					new PurchaseViewReleaseRunnable(
							PurchaseViewAnimationListener.this), 1);
		}

		public void onAnimationRepeat(Animation anim) {
		}
	}

	/**
	 * Detaches the panel from whatever parent holds it and drops every cached child, so the null
	 * checks in updateGamePointLabel skip it afterwards. Touches are re-enabled even when no panel
	 * was attached.
	 */
	public void releasePurchaseView() {
		if (mPurchaseView != null && mPurchaseView.getParent() != null) {
			((ViewGroup) mPurchaseView.getParent())
					.removeView(mPurchaseView);
			mPurchaseView = null;
			mPurchaseOKButton = null;
			mPurchaseCancelButton = null;
			mPurchaseGamePointView = null;
			mPurchaseMoneyView = null;
			mPurchaseTitleLabel = null;
			mPurchaseCostLabel = null;
			mPurchaseNameLabel = null;
			mPurchaseDescLabel = null;
			mPurchaseImageView = null;
			mPurchaseOKButton = null;
			mPurchaseCancelButton = null;
			mPurchaseBuyPointButton = null;
			mPurchaseEarnFreePointButton = null;
			mPurchaseTransferPointButton = null;
			mPurchaseGamePointLabel = null;
		}
		setEAGLViewTouchEnable();
	}

	/**
	 * Binds OK or Cancel on the purchase panel to the method named by selector on target. It must
	 * follow showPurchaseView, because before that the buttons are null and nothing is bound. If
	 * no matching public method exists, only log lines are written and no listener is set.
	 */
	public void setPurchaseViewButton(STAGEVIEW_BTN_TYPE type, Object target,
			String selector) {
		Method m = null;

		try {
			// The one-Object-parameter form is tried first. For example, selector "buyOnClick"
			// matches buyOnClick(Object), and if only buyOnClick() exists, the
			// NoSuchMethodException branch finds that.
			m = target.getClass().getMethod(selector, new Class[] { Object.class });
		} catch (SecurityException e) {
			Log.e("StageViewController", "Failed to find selector method");
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			try {
				m = target.getClass().getMethod(selector, (Class[]) null);
			} catch (SecurityException e2) {
				Log.e("StageViewController", "Failed to find selector method");
				e2.printStackTrace();
			} catch (NoSuchMethodException e2) {
				Log.e("StageViewController", "Failed to find selector method");
				e2.printStackTrace();
			}
		}

		if (m != null) {
			final Method _m = m;

			switch (type) {
			case STAGEVIEW_BTN_OK:
				if (mPurchaseOKButton != null) {
					mPurchaseOKButton
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									try {
										// getParameterTypes returns an empty array for a
										// no-argument method, so the length test chooses an
										// argument-free invoke; otherwise the clicked View is
										// passed as the Object parameter.
										if (_m.getParameterTypes() == null || _m.getParameterTypes().length <= 0)
											_m.invoke(target, (Object[]) null);
										else
											_m.invoke(target, v);

									} catch (IllegalArgumentException e) {
										e.printStackTrace();
									} catch (IllegalAccessException e) {
										e.printStackTrace();
									} catch (InvocationTargetException e) {
										e.printStackTrace();
									}
								}
							});
				}

				break;
			case STAGEVIEW_BTN_CANCEL:
				if (mPurchaseCancelButton != null) {

					mPurchaseCancelButton
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									try {
										if (_m.getParameterTypes() == null || _m.getParameterTypes().length <= 0)
											_m.invoke(target, (Object[]) null);
										else
											_m.invoke(target, v);
									} catch (IllegalArgumentException e) {
										e.printStackTrace();
									} catch (IllegalAccessException e) {
										e.printStackTrace();
									} catch (InvocationTargetException e) {
										e.printStackTrace();
									}
								}
							});
				}

				break;
			default:
				// Only OK and Cancel have purchase buttons to bind; any other type is logged and
				// ignored.
				Log.w("StageViewController", "Button type not found");
				break;
			}
		}
	}

	/**
	 * Fills the panel text, records both costs and loads an optional thumbnail; every field is
	 * used unchecked, so showPurchaseView must come first. Money wins: with money 300 and
	 * gamePoint 5, only the money row shows, and OK is enabled when mStage.mMoney is at least 300.
	 * With money 0 and gamePoint 5, the game-point row shows and updateGamePointLabel sets OK.
	 * With both 0, neither row shows and OK stays enabled.
	 */
	public void setPurchaseViewTitle(String title, String imageName,
			String name, String desc, int money, int gamePoint) {
		mPurchaseTitleLabel.setText(title);
		mPurchaseNameLabel.setText(name);
		mPurchaseDescLabel.setText(desc);

		mPurchaseReqMoney = money;
		mPurchaseReqGamePoint = gamePoint;

		if (imageName != null) {
			try {
				// If the asset cannot be opened, the exception is only printed and the previous
				// thumbnail stays on screen.
				InputStream imgStream = getContext().getAssets().open(
						GameSetting.getAssetPath("image", imageName));
				// This constructor decodes the whole stream up front, which is why the stream can
				// be closed on the next line.
				BitmapDrawable imgDrawable = new BitmapDrawable(getResources(), imgStream);
				imgStream.close();
				imgDrawable.setGravity(Gravity.FILL);
				mPurchaseImageView.setImageDrawable(imgDrawable);
				mPurchaseImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				mPurchaseImageView.invalidate();
			} catch (IOException e) {
				e.printStackTrace();
			}

		} else {
			// A null image name clears any thumbnail left from an earlier purchase.
			mPurchaseImageView.setImageBitmap(null);
		}

		if (mPurchaseReqMoney > 0) {
			mPurchaseCostLabel.setText(Integer.toString(mPurchaseReqMoney));
			mPurchaseMoneyView.setVisibility(View.VISIBLE);
			mPurchaseCostLabel.setVisibility(View.VISIBLE);
			if (mStage != null) {
				mPurchaseOKButton.setEnabled(mStage.mMoney >= mPurchaseReqMoney);
			}

		} else if (mPurchaseReqGamePoint > 0) {
			mPurchaseCostLabel.setText(Integer.toString(mPurchaseReqGamePoint));
			mPurchaseGamePointView.setVisibility(View.VISIBLE);
			// The OK state for a game-point cost is decided asynchronously by
			// updateGamePointLabel, not here.
			this.updateGamePointLabel();
		}
	}

	/**
	 * Clicks Cancel programmatically, so whatever action setPurchaseViewButton bound there closes
	 * the purchase flow before the transfer panel opens. The purchase panel must be open, because
	 * mPurchaseCancelButton is dereferenced directly.
	 */
	public void transferPointOnClick(Object sender) {
		mPurchaseCancelButton.performClick();
		this.showTransferPointView();
	}

	/**
	 * Adds the prepare panel once and leaves it GONE. Its enabled state is later toggled by the
	 * touch enable and disable helpers, which check it for null.
	 */
	public void showPrepareView() {
		if (this.mPrepareView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			mPrepareView = inflater.inflate(
					GameSetting.AutoLayout("prepareview"), null);

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);

			mInterfaceView.addView(mPrepareView, lp);

			mReadyButton = (Button) mPrepareView
					.findViewById(R.id.ui_prepare_ready_button);
			mLotteryButton = (Button) mPrepareView
					.findViewById(R.id.ui_prepare_lottery_button);
			mMapButton = (Button) mPrepareView
					.findViewById(R.id.ui_prepare_map_button);

			mPrepareView.setVisibility(View.GONE);
		}
	}

	public void hidePrepareView() {
		releasePrepareView();
	}

	/**
	 * Stops both manager-driven and view-level animations before detaching, then drops the panel
	 * and its three buttons so setPrepareViewButton binds nothing until the panel is shown again.
	 */
	public void releasePrepareView() {
		if (mPrepareView != null) {
			AnimViewManager.sharedManager()
					.stopAllAnimationForView(mPrepareView);
			mPrepareView.clearAnimation();
			if (mPrepareView.getParent() != null) {
				((ViewGroup) mPrepareView.getParent())
						.removeView(mPrepareView);
			}
			mPrepareView = null;
			mReadyButton = null;
			mLotteryButton = null;
			mMapButton = null;
		}
	}

	/**
	 * Only OK is supported, mapped to the ready button. The selector must name a public method
	 * taking one Object, with no no-argument fallback as in setPurchaseViewButton. Lookup failures
	 * are printed and nothing is bound.
	 */
	public void setPrepareViewButton(STAGEVIEW_BTN_TYPE type, final Object target,
			String selector) {

		try {
			final Method m = target.getClass()
					.getMethod(selector, new Class[] { Object.class });

			switch (type) {
			case STAGEVIEW_BTN_OK:
				if (mReadyButton != null) {
					mReadyButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							try {
								m.invoke(target, v);
							} catch (IllegalArgumentException e) {
								Log.wtf("StageViewController",
										"this should not happen. Fix it please");
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								Log.e("StageViewController",
										"attempted invocation of private/protected scope method");
								e.printStackTrace();
							} catch (InvocationTargetException e) {
								e.printStackTrace();
							}
						}
					});
				}

				break;
			default:
				Log.w("StageViewController",
						"setPrepareViewButton::Button type not found");
				break;
			}
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
		}

	}

	public void showNewDayView() {
	}

	/**
	 * Clears the new-day panel's animation and removes it from the stage view; the null check
	 * covers a panel already released by another path.
	 */
	private class NewDayRemoveRunnable implements Runnable {
		final NewDayAnimationListener listener;

		NewDayRemoveRunnable(NewDayAnimationListener l) {
			listener = l;
		}

		public void run() {
			if (listener.stageViewController.mNewDayView != null) {
				listener.stageViewController.mNewDayView.clearAnimation();
				listener.stageViewController.mInterfaceView
						.removeView(listener.stageViewController.mNewDayView);
				listener.stageViewController.mNewDayView = null;
			}
		}
	}

	private class NewDayAnimationListener implements AnimationListener {

		final StageViewController stageViewController;

		NewDayAnimationListener(StageViewController c) {
			this.stageViewController = c;
		}

		public void onAnimationEnd(Animation arg0) {
			// Removal waits 100 ms after the animation ends and runs as a separate handler
			// message.
			this.stageViewController.mUIThreadHandler.postDelayed(
					new NewDayRemoveRunnable(this), 100);

		}

		public void onAnimationRepeat(Animation arg0) {
		}

		public void onAnimationStart(Animation arg0) {

		}

	}

	/**
	 * Removal is posted to the UI thread. Unlike releaseNewDayView, it does not test for a parent,
	 * so it expects the panel to be attached.
	 */
	public void hideNewDayView() {
		mUIThreadHandler.post(new Runnable() {
			public void run() {
				if (mNewDayView != null) {
					AnimViewManager.sharedManager()
							.stopAllAnimationForView(mNewDayView);
					((ViewGroup) mNewDayView.getParent())
							.removeView(mNewDayView);
					mNewDayView = null;
				}
			}
		});
	}

	/**
	 * Synchronous removal that tolerates a detached panel by checking its parent first.
	 */
	public void releaseNewDayView() {
		if (mNewDayView != null) {
			AnimViewManager.sharedManager()
					.stopAllAnimationForView(mNewDayView);
			if (mNewDayView.getParent() != null) {
				((ViewGroup) mNewDayView.getParent()).removeView(mNewDayView);
			}
			mNewDayView = null;
		}
	}

	public void showReportView() {
		showReportView(false);
	}

	/**
	 * An attached report panel is torn down first, so each call inflates a fresh panel with a new
	 * OK button. Any action bound earlier by setReportViewButton is lost and must be bound again
	 * after this call.
	 */
	public void showReportView(boolean levelup) {
		if (mReportView != null && mReportView.getParent() != null) {
			mReportView.clearAnimation();
			((ViewGroup) mReportView.getParent()).removeView(mReportView);
			mReportView = null;
		}

		if (mReportView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			mReportView = inflater.inflate(
					GameSetting.AutoLayout("reportview"), null);

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);

			mInterfaceView.addView(mReportView, lp);

			mReportOKButton = (Button) mReportView
					.findViewById(R.id.ui_report_ok_button);

		}

		setEAGLViewTouchDisable();
	}

	public void hideReportView() {
		releaseReportView();
	}

	/**
	 * When its animation ends, restores OpenGL touches and releases the report panel.
	 */
	private class ReportAnimationListener implements AnimationListener {

		final StageViewController stageViewController;

		ReportAnimationListener(StageViewController c) {
			this.stageViewController = c;
		}

		public void onAnimationStart(Animation anim) {
		}

		public void onAnimationEnd(Animation anim) {

			stageViewController.setEAGLViewTouchEnable();
			stageViewController.releaseReportView();
		}

		public void onAnimationRepeat(Animation anim) {
		}
	}

	/**
	 * Re-enables touches even when no report panel existed, matching the disable in
	 * showReportView.
	 */
	public void releaseReportView() {
		if (mReportView != null) {
			AnimViewManager.sharedManager()
					.stopAllAnimationForView(mReportView);
			mReportView.clearAnimation();
			if (mReportView.getParent() != null) {
				((ViewGroup) mReportView.getParent()).removeView(mReportView);
			}
			mReportView = null;
		}
		setEAGLViewTouchEnable();
	}

	/**
	 * Same binding rules as setPrepareViewButton: only OK is supported, and only a public
	 * one-Object-parameter method matches. It must follow showReportView, which replaces the
	 * button on every call.
	 */
	public void setReportViewButton(STAGEVIEW_BTN_TYPE type, final Object target,
			final String selector) {
		try {
			final Method m = target.getClass()
					.getMethod(selector, new Class[] { Object.class });

			switch (type) {
			case STAGEVIEW_BTN_OK:
				if (mReportOKButton != null) {
					mReportOKButton
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									try {
										m.invoke(target, v);
									} catch (IllegalArgumentException e) {
										Log.wtf("StageViewController",
												"setReportViewButton::OnClickListener you should not be here - please fix it.");
										e.printStackTrace();
									} catch (IllegalAccessException e) {
										Log.e("StageViewController",
												"attempted access of private/protected scope method");
										e.printStackTrace();
									} catch (InvocationTargetException e) {
										e.printStackTrace();
									}
								}
							});
				}

				break;
			default:
				Log.w("StageViewController", "Button type not found");
				break;
			}
		} catch (SecurityException e) {
			Log.wtf("StageViewController",
					"setReportViewButton - this should not normally happen - please fix it.");
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			Log.e("StageViewController", "setReportViewButton - method not found");
			e.printStackTrace();
		}
	}

	/**
	 * Builds the transfer panel once and wires its OK and Cancel buttons to this controller's own
	 * handlers, so no external binding is needed. Every call then refreshes both balances.
	 */
	public void showTransferPointView() {

		if (mTransferPointView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			mTransferPointView = inflater.inflate(
					GameSetting.AutoLayout("transferpointview"), null);

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);

			mInterfaceView.addView(mTransferPointView, lp);

			mTransferInputLabel = (TextView) mTransferPointView
					.findViewById(R.id.ui_transfer_xfr_input);
			mTransferOutputLabel = (TextView) mTransferPointView
					.findViewById(R.id.ui_transfer_xfr_output);
			mTransferGamePointLabel = (TextView) mTransferPointView
					.findViewById(R.id.ui_transfer_xfr_gamepoint);
			mTransferMoneyLabel = (TextView) mTransferPointView
					.findViewById(R.id.ui_transfer_xfr_money);

			mTransferBuyPetPoints = (Button) mTransferPointView
					.findViewById(R.id.ui_transfer_buypp_button);
			mTransferCancelButton = (Button) mTransferPointView
					.findViewById(R.id.ui_transfer_cancel_button);

			mTransferOKButton = (Button) mTransferPointView
					.findViewById(R.id.ui_transfer_ok_button);

			// The fixed rate shown, 10 points in and 500 money out, matches what
			// transferGamePointToMoney applies.
			mTransferInputLabel.setText(Integer.toString(10));
			mTransferOutputLabel.setText(Integer.toString(500));

			mTransferOKButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					transferOKOnClick(v);

				}
			});

			mTransferCancelButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					transferCancelOnClick(v);

				}
			});

		}

		// HUD text gives an immediate money value; the posted updateGamePointLabel later
		// overwrites it with mStage.mMoney and fills in the game points.
		mTransferMoneyLabel.setText(mMoneyLabel.getText());
		this.updateGamePointLabel();

	}

	public void hideTransferPointView() {
		releaseTransferPointView();
	}

	/**
	 * Stops animations, detaches and nulls the panel and its children, so updateGamePointLabel
	 * skips the transfer section afterwards.
	 */
	public void releaseTransferPointView() {
		if (mTransferPointView != null) {
			AnimViewManager.sharedManager()
					.stopAllAnimationForView(mTransferPointView);
			if (mTransferPointView.getParent() != null) {
				((ViewGroup) mTransferPointView.getParent())
						.removeView(mTransferPointView);
			}
			mTransferPointView = null;
			mTransferInputLabel = null;
			mTransferOutputLabel = null;
			mTransferGamePointLabel = null;
			mTransferMoneyLabel = null;

			mTransferBuyPetPoints = null;
			mTransferCancelButton = null;
			mTransferOKButton = null;

			mTransferInputLabel = null;
			mTransferOutputLabel = null;
			mTransferOKButton = null;
			mTransferCancelButton = null;
		}

	}

	/**
	 * Exchanges exactly 10 game points for 500 stage money and saves the stage data. For example,
	 * 25 points become 15 and money rises by 500. With 9 points nothing changes and false is
	 * returned. The save runs after addMoney, so the new balance is what gets stored.
	 */
	public boolean transferGamePointToMoney() {
		if (GamePointManager.sharedManager().gamePoint() >= 10) {
			GamePointManager.sharedManager().spendGamePoint(10);

			mStage.addMoney(500);
			mStage.saveStageGameDataToProfile();
			return true;
		}
		return false;
	}

	public void playTransferAnimation() {
	}

	/**
	 * Only a successful exchange counts. It increments the CoinsTransferCount entry in the system
	 * profile dictionary, starting from 0 when the entry is absent, and logs the new total as an
	 * analytics event. The panel stays open.
	 */
	public void transferOKOnClick(Object sender) {

		boolean ret = transferGamePointToMoney();
		if (ret) {
			this.playTransferAnimation();

			DCSystemProfile sysProfile = DCProfileManager.sharedManager()
					.getSystemProfile();
			int transferCount = 0;
			if (sysProfile.dict() != null
					&& sysProfile.dict().getData("CoinsTransferCount") != null) {
				transferCount = sysProfile.dict().getNSNumber(
						"CoinsTransferCount").intValue();
			}

			// Pre-increment happens before boxing, so the stored value and the logged string
			// agree; for example, a stored 4 becomes 5 and "5" is logged.
			sysProfile.dict().setObjectForKey(
					new NSNumber(++transferCount), "CoinsTransferCount");

			Map<String, String> para = new HashMap<String, String>();
			para.put("Coins Transfer Count",
					String.format("%d", transferCount));

			FlurryAgent.logEvent("Game Points", para);

		}

	}

	public void transferCancelOnClick(Object sender) {
		this.hideTransferPointView();
	}

	/**
	 * Builds the full-screen dialogue panel once. Next advances through hideLastDialogue, while OK
	 * and Skip act only after setDialogueViewButton binds them. It must run before dialogue is
	 * added to an empty queue, because adding renders into these views immediately.
	 */
	public void showDialogueView() {
		if (mDialogueView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			mDialogueView = inflater.inflate(
					GameSetting.AutoLayout("dialogueview"), null);

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);

			mInterfaceView.addView(mDialogueView, lp);

			mDialogueBoxL = mDialogueView
					.findViewById(R.id.ui_dialogue_l);
			mDialogueBoxR = mDialogueView
					.findViewById(R.id.ui_dialogue_r);

			mDialogueCharImageViewL = (ImageView) mDialogueView
					.findViewById(R.id.ui_dialogue_charimg_l);
			mDialogueCharImageViewR = (ImageView) mDialogueView
					.findViewById(R.id.ui_dialogue_charimg_r);

			mDialogueTextL = (TextView) mDialogueView
					.findViewById(R.id.ui_dialogue_text_l);
			mDialogueTextR = (TextView) mDialogueView
					.findViewById(R.id.ui_dialogue_text_r);

			mDialoguePicImageView = (ImageView) mDialogueView
					.findViewById(R.id.ui_dialogue_picimg);

			mDialogueSkipButton = (Button) mDialogueView
					.findViewById(R.id.ui_dialogue_skip_button);
			mDialogueOKButton = (Button) mDialogueView
					.findViewById(R.id.ui_dialogue_ok_button);
			mDialogueNextButton = (Button) mDialogueView
					.findViewById(R.id.ui_dialogue_next_button);

			mDialogueNextButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					StageViewController.this.hideLastDialogue();
				}
			});

		}
		// Touches are disabled on every call; hideLastDialogue re-enables them when the last line
		// is dismissed.
		setEAGLViewTouchDisable();

	}

	public void hideDialogueView() {
		this.releaseDialogueView();
	}

	/**
	 * Posted to the UI thread. It detaches the panel, drops its reference and empties the queue,
	 * but leaves the child view fields and touch dispatch as they are.
	 */
	public void releaseDialogueView() {
		mUIThreadHandler.post(new Runnable() {
			public void run() {
				if (StageViewController.this.mDialogueView != null) {
					if (StageViewController.this.mDialogueView.getParent() != null) {
						((ViewGroup) StageViewController.this.mDialogueView
								.getParent())
								.removeView(StageViewController.this.mDialogueView);
					}
					StageViewController.this.mDialogueView = null;
					cleanDialogue();
				}
			}
		});

	}

	/**
	 * Any direction other than DIALOGUE_LEFT shows the right-hand box.
	 */
	public void setDialogueDirection(DIALOGUE_DIR dir) {
		mCurDialogueDir = dir;
		if (mCurDialogueDir == DIALOGUE_DIR.DIALOGUE_LEFT) {

			mDialogueBoxL.setVisibility(View.VISIBLE);
			mDialogueBoxR.setVisibility(View.INVISIBLE);
		} else {
			mDialogueBoxL.setVisibility(View.INVISIBLE);
			mDialogueBoxR.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns the duration reported by the chosen helper. STATIC and unlisted values return 0, and
	 * both current helpers also return 0.
	 */
	public long processDialogueAnimation(DIALOGUE_ANIMATION animation) {
		long duration = 0;
		switch (animation) {
		case DIALOGUE_STATIC:

			break;

		case DIALOGUE_WALKIN:
			duration = dialogueWalkIn();
			break;
		case DIALOGUE_WALKOUT:
			duration = dialogueWalkOut();
			break;
		default:
			break;
		}

		return duration;
	}

	public long dialogueWalkIn() {

		// Re-applies the box visibility for the side already stored in mCurDialogueDir.
		setDialogueDirection(mCurDialogueDir);
		return 0;
	}

	public long dialogueWalkOut() {

		return 0;
	}

	public long dialogueDidChangeToNextText() {
		return 0;
	}

	/**
	 * Simulates an OK tap on the UI thread, so the action bound by setDialogueViewButton closes
	 * the conversation; with nothing bound, the tap has no effect.
	 */
	public void dialogueDidEnd() {
		mUIThreadHandler.post(new Runnable() {
			public void run() {
				mDialogueOKButton.performClick();
			}
		});
	}

	/**
	 * True while any line is queued, including the one currently on screen.
	 */
	public boolean canShowNextDialogue() {

		if (this.mDialogueArray.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Runs on the Timer's thread, which must not touch views, so it hands the button re-enable to
	 * the UI thread.
	 */
	private class DialogueEnableTimerTask extends java.util.TimerTask {
		final StageViewController stageViewController;

		DialogueEnableTimerTask(StageViewController c) {
			stageViewController = c;
		}

		public void run() {
			stageViewController.mUIThreadHandler.post(new DialogueEnableRunnable(
					DialogueEnableTimerTask.this));
		}
	}

	/**
	 * Advances the conversation. With two or more lines queued, it drops the head, plays the
	 * head's end animation and shows the new head. With one or none, it keeps the queue, restores
	 * touches and calls dialogueDidEnd. For example, 3 lines become 2, then 1, and a third tap
	 * ends the dialogue with 1 still queued until cleanDialogue runs.
	 */
	public void hideLastDialogue() {

		processDialogueAnimation(DIALOGUE_ANIMATION.DIALOGUE_STATIC);

		if (mDialogueArray.size() > 1) {
			// The end animation is read before removal. addDialogueByText always stores this key,
			// and dictionaries added directly must carry it too, because no default is applied
			// here as there is in showNextDialogue.
			DIALOGUE_ANIMATION animation = DIALOGUE_ANIMATION
					.fromInt(((NSNumber) mDialogueArray.get(0).objectForKey(
							DIALOGUE_END_ANIMATION_KEY)).intValue());
			mDialogueArray.remove(0);
			processDialogueAnimation(animation);
			showNextDialogue();
		} else {
			this.setEAGLViewTouchEnable();
			this.dialogueDidEnd();
		}

	}

	/**
	 * Re-enables the dialogue's OK and Next buttons. The null checks cover a panel released before
	 * the posted runnable runs.
	 */
	private class DialogueEnableRunnable implements Runnable {

		final DialogueEnableTimerTask task;

		DialogueEnableRunnable(DialogueEnableTimerTask t) {
			task = t;
		}

		public void run() {

			if (task.stageViewController.mDialogueOKButton != null) {
				task.stageViewController.mDialogueOKButton.setEnabled(true);
			}

			if (task.stageViewController.mDialogueNextButton != null) {
				task.stageViewController.mDialogueNextButton.setEnabled(true);
			}
		}
	}

	private class ShowNextDialogueRunnable implements Runnable {
		final DialogueNextTimerTask task;

		ShowNextDialogueRunnable(DialogueNextTimerTask tt) {
			task = tt;
		}

		public void run() {
			task.stageViewController.showNextDialogue();
		}
	}

	/**
	 * Timer task whose run posts showNextDialogue to the UI thread instead of calling it on the
	 * Timer's thread.
	 */
	private class DialogueNextTimerTask extends java.util.TimerTask {
		final StageViewController stageViewController;

		DialogueNextTimerTask(StageViewController c) {
			stageViewController = c;
		}

		public void run() {
			stageViewController.mUIThreadHandler.post(new ShowNextDialogueRunnable(
					DialogueNextTimerTask.this));
		}
	}

	/**
	 * Renders the queue head without removing it: it sets the side, fills that side's text, and
	 * loads optional character and picture images from assets. Missing dir or begin-animation
	 * entries fall back to fromInt(0). An empty queue leaves the views untouched.
	 */
	public void showNextDialogue() {

		if (this.mDialogueArray.size() > 0) {
			NSDictionary dict = this.mDialogueArray.get(0);

			String text = (String) dict.objectForKey(DIALOGUE_TEXT_KEY);
			String charName = (String) dict.objectForKey(DIALOGUE_CHAR_KEY);
			String picName = (String) dict.objectForKey(DIALOGUE_PIC_KEY);
			DIALOGUE_DIR dir;
			NSNumber ddn = (NSNumber) dict.objectForKey(DIALOGUE_DIR_KEY);
			if (ddn == null) {
				dir = DIALOGUE_DIR.fromInt(0);
			} else {
				dir = DIALOGUE_DIR.fromInt(ddn
						.intValue());
			}
			ddn = (NSNumber) dict.objectForKey(DIALOGUE_BEGIN_ANIMATION_KEY);
			DIALOGUE_ANIMATION animation;
			if (ddn == null) {
				animation = DIALOGUE_ANIMATION.fromInt(0);
			} else {
				animation = DIALOGUE_ANIMATION
						.fromInt(ddn.intValue());
			}

			setDialogueDirection(dir);

			ImageView charImageView;
			TextView dialogueText;
			// Uses the direction just stored by setDialogueDirection, so the box made visible and
			// the views filled always match.
			if (mCurDialogueDir == DIALOGUE_DIR.DIALOGUE_LEFT) {

				charImageView = mDialogueCharImageViewL;
				dialogueText = mDialogueTextL;
			} else {
				charImageView = mDialogueCharImageViewR;
				dialogueText = mDialogueTextR;
			}

			dialogueText.setText(text);

			// Images are cleared first, so a line without a character or picture never shows the
			// previous line's image.
			charImageView.setImageBitmap(null);
			if (charName != null && charName.length() > 0) {

				try {
					InputStream bmpis = this.getContext().getAssets()
							.open(GameSetting.getAssetPath("image", charName));

					// decodeStream returns null for data it cannot decode, which simply leaves the
					// image empty.
					Bitmap bmp = BitmapFactory.decodeStream(bmpis);
					bmpis.close();
					charImageView.setImageBitmap(bmp);
				} catch (IOException e) {
					charImageView.setImageBitmap(null);
					e.printStackTrace();
				}
			}

			this.mDialoguePicImageView.setImageBitmap(null);
			if (picName != null && picName.length() > 0) {
				try {
					InputStream bmpis = this.getContext().getAssets()
							.open(GameSetting.getAssetPath("image", picName));

					Bitmap bmp = BitmapFactory.decodeStream(bmpis);
					bmpis.close();
					this.mDialoguePicImageView.setImageBitmap(bmp);
				} catch (IOException e) {
					this.mDialoguePicImageView.setImageBitmap(null);
					e.printStackTrace();
				}
			}

			// A static line only signals a text change; any other begin animation goes through
			// processDialogueAnimation.
			if (animation == DIALOGUE_ANIMATION.DIALOGUE_STATIC) {
				dialogueDidChangeToNextText();
			} else {
				this.processDialogueAnimation(animation);
			}
		}
	}

	/**
	 * Plays the head line's sound effect when the attached animation ends.
	 */
	private class DialogueSfxEndAnimationListener implements AnimationListener {

		final StageViewController stageViewController;

		DialogueSfxEndAnimationListener(StageViewController c) {
			this.stageViewController = c;
		}

		public void onAnimationStart(Animation arg0) {
		}

		public void onAnimationEnd(Animation arg0) {
			stageViewController.playDialogueSfx();
		}

		public void onAnimationRepeat(Animation arg0) {
		}
	}

	/**
	 * Same behaviour as DialogueSfxEndAnimationListener: plays the head line's sound when the
	 * animation ends.
	 */
	private class DialogueSfxAnimationListener implements AnimationListener {

		final StageViewController stageViewController;

		DialogueSfxAnimationListener(StageViewController c) {
			this.stageViewController = c;
		}

		public void onAnimationStart(Animation arg0) {
		}

		public void onAnimationEnd(Animation arg0) {
			stageViewController.playDialogueSfx();
		}

		public void onAnimationRepeat(Animation arg0) {
		}
	}

	/**
	 * Plays the sound named by the head line's sfx entry; empty queues, absent names and empty
	 * names are skipped.
	 */
	public void playDialogueSfx() {
		if (this.mDialogueArray.size() > 0) {
			NSDictionary dict;
			dict = this.mDialogueArray.get(0);
			String sfxName = (String) dict.objectForKey(DIALOGUE_SFX_KEY);

			if (sfxName != null && sfxName.length() > 0) {
				SoundEngine.sharedManager().playSoundEffect(sfxName);
			}
		}
	}

	/**
	 * Null strings are left out rather than stored, so showNextDialogue treats them as absent.
	 * Direction and both animations are always stored as ints. The resulting dictionary goes
	 * through addDialogueByDict, so the show-on-empty rule applies.
	 */
	public void addDialogueByText(String text, String charName, String picName,
			DIALOGUE_DIR dir, DIALOGUE_ANIMATION beginAnimation,
			DIALOGUE_ANIMATION endAnimation, String sfxName) {

		NSMutableDictionary dict = NSMutableDictionary.dictionaryWithCapacity(10);

		if (text != null) {
			dict.setObject(text, DIALOGUE_TEXT_KEY);
		}
		if (charName != null) {
			dict.setObject(charName, DIALOGUE_CHAR_KEY);
		}
		if (picName != null) {
			dict.setObject(picName, DIALOGUE_PIC_KEY);
		}
		dict.setObject(NSNumber.numberWithInt(DIALOGUE_DIR.toInt(dir)), DIALOGUE_DIR_KEY);
		dict.setObject(NSNumber.numberWithInt(DIALOGUE_ANIMATION
				.toInt(beginAnimation)), DIALOGUE_BEGIN_ANIMATION_KEY);
		dict.setObject(NSNumber.numberWithInt(DIALOGUE_ANIMATION
				.toInt(endAnimation)), DIALOGUE_END_ANIMATION_KEY);
		if (sfxName != null) {
			dict.setObject(sfxName, DIALOGUE_SFX_KEY);
		}

		this.addDialogueByDict(dict);
	}

	/**
	 * Only an addition to an empty queue is rendered at once; later additions wait until
	 * hideLastDialogue reaches them. For example, adding to a queue of 2 just makes 3.
	 */
	public void addDialogueByDict(NSDictionary dict) {
		int count = mDialogueArray.size();
		mDialogueArray.add(dict);
		if (count == 0) {
			showNextDialogue();
		}
	}

	/**
	 * Same rule for a batch: with an empty queue, the batch's first line is shown, and an empty
	 * batch leaves nothing to show.
	 */
	public void addDialogueByArrayOfDict(Vector<NSDictionary> array) {

		int count = mDialogueArray.size();
		mDialogueArray.addAll(array);

		if (count == 0) {
			showNextDialogue();
		}
	}

	/**
	 * Empties the queue only; the panel and its views stay as they are.
	 */
	public void cleanDialogue() {
		this.mDialogueArray.clear();
	}

	/**
	 * Trims every line after the head, then hideLastDialogue sees at most one line and ends the
	 * dialogue. For example, 5 queued lines become 1 and dialogueDidEnd fires.
	 */
	public void skipDialogue() {
		while (mDialogueArray.size() > 1) {
			mDialogueArray.remove(mDialogueArray.size() - 1);
		}
		hideLastDialogue();
	}

	/**
	 * The selector must name a public no-argument method, unlike the purchase binder. OK maps to
	 * the OK button and CANCEL to the Skip button. setAccessible(true) is applied once at bind
	 * time. It must follow showDialogueView, or the buttons are null and nothing is bound.
	 */
	public void setDialogueViewButton(STAGEVIEW_BTN_TYPE type, final Object target,
			String selector) {
		try {
			final Method m = target.getClass().getMethod(selector, (Class[]) null);
			m.setAccessible(true);
			switch (type) {
			case STAGEVIEW_BTN_OK:
				if (mDialogueOKButton != null) {
					mDialogueOKButton
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									try {
										m.invoke(target, (Object[]) null);
									} catch (IllegalArgumentException e) {
										Log.wtf("StageViewController",
												"this should not happen - please fix");
										e.printStackTrace();
									} catch (IllegalAccessException e) {
										Log.e("StageViewController",
												"attempt to access a private method");
										e.printStackTrace();
									} catch (InvocationTargetException e) {
										e.printStackTrace();
									}
								}
							});
				}

				break;
			case STAGEVIEW_BTN_CANCEL:

				if (mDialogueSkipButton != null) {
					mDialogueSkipButton
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									try {
										m.invoke(target, (Object[]) null);
									} catch (IllegalArgumentException e) {
										Log.wtf("StageViewController",
												"this should not happen - please fix");
										e.printStackTrace();
									} catch (IllegalAccessException e) {
										Log.e("StageViewController",
												"attempt to access a private method");
										e.printStackTrace();
									} catch (InvocationTargetException e) {
										e.printStackTrace();
									}
								}
							});
				}

				break;
			default:
				break;
			}
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
			Log.e("StageViewController", "Method not found:" + selector);
			e1.printStackTrace();
		}
	}

	public void dialogueNextOnClick(Object sender) {
		hideLastDialogue();
	}

	/**
	 * Builds the yes/no popup once and disables touches only when it is created. Either answer
	 * sets mStage.mIsVIPDay and goes through releaseVIPPopUpView, which sets up and starts the
	 * stage.
	 */
	public void showVIPPopUp() {
		if (this.mVIPPopUpView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			this.mVIPPopUpView = inflater.inflate(
					GameSetting.AutoLayout("vippopupview"), null);

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);

			mInterfaceView.addView(this.mVIPPopUpView, lp);

			this.mVIPPopUpYESButton = (Button) this.mVIPPopUpView
					.findViewById(R.id.ui_vippopup_yes_btn);
			this.mVIPPopUpYESButton
					.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							StageViewController.this.VIPPopUpYesOnClick();
						}
					});

			this.mVIPPopUpNOButton = (Button) this.mVIPPopUpView
					.findViewById(R.id.ui_vippopup_no_btn);
			this.mVIPPopUpNOButton
					.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							StageViewController.this.VIPPopUpNoOnClick();

						}
					});

			setEAGLViewTouchDisable();
		}
	}

	public void hideVIPPopUpView() {
		this.releaseVIPPopUpView();
	}

	/**
	 * Always restores touches and then calls setupStage before stageStart, even when no popup was
	 * attached.
	 */
	public void releaseVIPPopUpView() {
		if (this.mVIPPopUpView != null && this.mVIPPopUpView.getParent() != null) {
			((ViewGroup) this.mVIPPopUpView.getParent())
					.removeView(this.mVIPPopUpView);
			this.mVIPPopUpView = null;
		}
		this.setEAGLViewTouchEnable();
		this.mStage.setupStage();
		this.mStage.stageStart();
	}

	public void VIPPopUpYesOnClick() {
		// The flag is set before hiding, so the stage already holds the answer when setupStage
		// runs inside releaseVIPPopUpView.
		this.mStage.mIsVIPDay = true;
		this.hideVIPPopUpView();
	}

	public void VIPPopUpNoOnClick() {
		this.mStage.mIsVIPDay = false;
		this.hideVIPPopUpView();
	}
}
