/*
 * Builds the hospital game's main menu on top of MenuViewController. It wires the menu buttons,
 * sizes the title animation, and starts the menu music from the stored sound switches. Each time
 * the view is inflated it also grants the launch-day coin bonuses recorded in the system profile.
 * The settings panel and the help panel are inflated only when first opened, added as children of
 * this layout, and torn down by runnables posted to mUIThreadHandler, so inflateView must run
 * before any of them. Starting a game stores currentStageDNAID on the current profile and asks the
 * root activity to enter the loading state; that same key decides whether Resume or New Game is
 * shown.
 */
package com.velvovan.HospitalStory;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvovan.dcgt.GameSetting;
import com.velvovan.dcgt.PROGRAM_STATE;
import com.velvovan.dcgt.RootActivity;
import com.velvovan.dcgt.gamesystem.GameUnit;
import com.velvovan.dcgt.menu.MenuViewController;
import com.velvovan.dcgt.storage.DataManager;
import com.velvovan.dcgt.storage.dcprofile.DCProfile;
import com.velvovan.dcgt.storage.dcprofile.DCProfileManager;
import com.velvovan.dcgt.storage.dcprofile.DCSystemProfile;
import com.velvovan.gamepointmanager.GamePointManager;
import com.velvovan.iPhoneToAndroid.NSDictionary;
import com.velvovan.iPhoneToAndroid.NSMutableDictionary;
import com.velvovan.iPhoneToAndroid.NSNumber;
import com.velvovan.prettytemplate.PrettyManager;
import com.velvovan.sound.SoundEngine;
import com.tapjoy.TapjoyConnect;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class FruitMenuViewController extends MenuViewController {
	protected Button iGetPetPointButton;
	protected Button iSettingButton;
	protected Button iHelpButton;
	protected Button iNewGameButton;
	protected Button iAchievementsButton;
	protected Button iMoreAppsButton;
	protected Button iProfileButton;
	protected Button iResumeButton;
	
	/**
	 * Keys used inside the CoinBonusData dictionary of the system profile. Each bonus key holds
	 * NSNumber 1.0 once its award has been given, and that is the only value it takes. The
	 * first-login key instead holds a day count as a String.
	 */
	private final String beginningFreeCoins = "beginningFreeCoins20";
	private final String firstLoginDateKey = "firstLoginDateKey";
	private final String day2FreeCoins = "Day2FreeCoins10";
	private final String day3FreeCoins = "Day3FreeCoins10";
	private final String day4FreeCoins = "Day4FreeCoins10";
	private final String coinBonusDataKey = "CoinBonusData";
	private final String day2PPAKey = "Day2PPAKey";
	private final String day3PPAKey = "Day3PPAKey";
	private final String day4PPAKey = "Day4PPAKey";
	/**
	 * Created in inflateView on the thread that runs it. Every deferred dialog, the animation
	 * start and every panel teardown is posted through this handler, so it must exist before any
	 * of them.
	 */
	private Handler mUIThreadHandler;
	
	/**
	 * Taken from the title ImageView's background in inflateView and restarted by animationStart.
	 */
	protected AnimationDrawable frameAnimation;
	protected ImageView imgAnimation;
	private BitmapDrawable imgDrawable;
	
	// enter new profile
	private TextView iEnterNameTextField;
	// setting view
	ViewGroup iSettingView;
	private ViewGroup iSettingNotification;
	private Button iSettingMusicOnButton;
	private Button iSettingMusicOffButton;
	private Button iSettingSoundOnButton;
	private Button iSettingSoundOffButton;
	private ImageView iSettingMusicOnImage;
	private ImageView iSettingMusicOffImage;
	private ImageView iSettingSoundOnImage;
	private ImageView iSettingSoundOffImage;
	private Button iSettingCloseButton;
	private Button iSettingCSButton;
	/**
	 * Music and sound-effect switches, read from DataManager with a default of true and written
	 * back on every settings tap.
	 */
	protected boolean bBgmEnable;
	protected boolean bSfxEnable;
	public static final String BGM_ENABLE_KEY = "BGM_ENABLE_KEY";
	public static final String SFX_ENABLE_KEY = "SFX_ENABLE_KEY";
	private ViewGroup iPopupView;
	
	// help view
	ViewGroup iHelpView;
	private Button iHelpCloseButton;
	private Button iHelpLeftButton;
	private Button iHelpRightButton;
	private TextView iHelpDesc1;
	private TextView iHelpDesc2;
	private ImageView iHelpPage;
	/**
	 * Current help page, from 1 to 9. showHelpView resets it to 1 and the arrow handlers clamp it
	 * to that range.
	 */
	int curHelpPage;
	/**
	 * Becomes true when the help panel opens. It is reset to false only in inflateView.
	 */
	protected boolean showingHelp;
	
	/**
	 * Constructor of FruitMenuViewController
	 * 
	 * @param c
	 *            - Context : context to manage the resources
	 */
	public FruitMenuViewController(Context c) {
		super(c);
	}
	
	/**
	 * Constructor of FruitMenuViewController
	 * 
	 * @param context
	 *            - Context : context to manage the resources
	 * @param attrs
	 *            - AttributeSet : parameter to inflate a view
	 */
	public FruitMenuViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Constructor of FruitMenuViewController
	 * 
	 * @param context
	 *            context : Context to manage the resources
	 * @param attrs
	 *            AttributeSet : parameter to inflate a view
	 * @param defStyle
	 *            int : the style id of the view
	 */
	public FruitMenuViewController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void inflateView() {
		super.inflateView();
		
		// Must be created before the bonus dialogs and the animation start below are posted
		// through it.
		mUIThreadHandler = new Handler();
		
		// mGamePointLabel is declared in the superclass; it is assigned before
		// updateGamePointLabel so the call has a label to write to.
		mGamePointLabel = (TextView) findViewById(R.id.ui_menu_pp_label);
		// show the current game points
		this.updateGamePointLabel();
		
		iSettingButton = (Button) findViewById(R.id.ui_menu_setting_btn);
		iSettingButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				settingOnClick();
			}
		});
		
		iHelpButton = (Button) findViewById(R.id.ui_menu_help_btn);
		iHelpButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				HelpButtonOnClick();
			}
		});
		
		iAchievementsButton = (Button) findViewById(R.id.ui_menu_ach_btn);
		iAchievementsButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (rootViewController != null) {
				}
			}
		});
		
		iAchievementsButton.setVisibility(View.GONE);
		
		iMoreAppsButton = (Button) findViewById(R.id.ui_menu_moreapps_btn);
		iMoreAppsButton.setVisibility(View.GONE);
		
		
		iProfileButton = (Button) findViewById(R.id.ui_menu_profile_btn);
		
		iResumeButton = (Button) findViewById(R.id.ui_menu_resume_btn);
		iResumeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				resumeOnClick();
			}
		});
		
		iGetPetPointButton = (Button) findViewById(R.id.ui_menu_buypp_btn);
		iGetPetPointButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				buyPointOnClick();
			}
		});
		
		// Set the position and size for title image
		final ImageView mTitleImg1 = (ImageView) findViewById(R.id.ui_title_screen_title);
		
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mTitleImg1.getLayoutParams();
		// Layout sizes are given for a 1366 x 768 reference screen and scaled to the device. On a
		// 1366-wide screen xscale is 1, so the title gets 578 x 71 pixels at margins 500, 135.
		float xscale = GameUnit.getDeviceScreenSize().width / 1366;
		float yscale = GameUnit.getDeviceScreenSize().height / 768;
		
		lp.width = (int) (578 * xscale);
		// The height is scaled by xscale rather than yscale, so the title keeps the aspect ratio
		// of its width.
		lp.height = (int) (71 * xscale);
		lp.setMargins((int) (500 * xscale), (int) (135 * xscale), 0, 0);
		mTitleImg1.setLayoutParams(lp);
		mTitleImg1.setVisibility(View.GONE);
		
		imgAnimation = (ImageView) findViewById(R.id.ui_title_animation);
		// The frame-animation drawable is set only when the layout gave the view no background, so
		// a background that is already present is kept.
		if (imgAnimation.getBackground() == null) {
			imgAnimation.setBackgroundResource(R.drawable.title_animation);
		}
		
		RelativeLayout.LayoutParams an_lp = (RelativeLayout.LayoutParams) imgAnimation.getLayoutParams();
		an_lp.width = (int) (395 * xscale);
		an_lp.height = (int) (125 * yscale);
		an_lp.leftMargin = (int) (250 * xscale);
		an_lp.topMargin = (int) (50 * yscale);
		imgAnimation.setLayoutParams(an_lp);
		
		// The cast assumes the background is an AnimationDrawable, which holds when the
		// title_animation resource above was used.
		frameAnimation = (AnimationDrawable) imgAnimation.getBackground();
		
		// Both switches default to true, so sound and music play on a fresh install until the
		// player turns them off.
		bBgmEnable = DataManager.getBoolForKey(BGM_ENABLE_KEY, true);
		bSfxEnable = DataManager.getBoolForKey(SFX_ENABLE_KEY, true);
		
		// Play Music
		SoundEngine.sharedManager().enableMusicTrack(bBgmEnable);
		SoundEngine.sharedManager().enableSound(bSfxEnable);
		
		// The menu track is played at volume 0.3 and set to loop after the enable flags are
		// applied. If music is disabled, enableMusicTrack(false) has already been called before
		// this request.
		SoundEngine.sharedManager().playMusicTrack("menu.mp3");
		SoundEngine.sharedManager().setVolumeMusicTrack(0.3f);
		SoundEngine.sharedManager().setMusicTrackLoop(true);
		
		showingHelp = false;
		
		// coin award on first launch
		DCSystemProfile SysProfile = DCProfileManager.sharedManager().getSystemProfile();
		// The bonus dictionary is read from the system profile, which is shared by all player
		// profiles. Its awards therefore happen once per install, not once per player. A missing
		// dictionary starts as a new empty one.
		NSMutableDictionary bonusDict = null;
		if (SysProfile != null) {
			bonusDict = (NSMutableDictionary)SysProfile.dict().getData(coinBonusDataKey);
			if (bonusDict == null) {
				bonusDict = new NSMutableDictionary();
			}
		}
		// This is the first-launch award of 20 points. The first-login day is recorded only if it
		// is absent, and the marker key and save make sure the award is given once.
		if (bonusDict.getData(beginningFreeCoins) == null) {
			if (bonusDict.getData(firstLoginDateKey) == null) {
				// The time is truncated to local midnight before dividing by 86400000 ms, so every
				// launch on the same calendar day produces the same day number.
				Calendar firstLogin = Calendar.getInstance();
				firstLogin.setTime(new Date());
				firstLogin.set(Calendar.HOUR_OF_DAY, 0);
				firstLogin.set(Calendar.MINUTE, 0);
				firstLogin.set(Calendar.SECOND, 0);
				firstLogin.set(Calendar.MILLISECOND, 0);
				// stored as a day number since the epoch
				bonusDict.setObject(Long.toString(firstLogin.getTimeInMillis() / 86400000L),
						firstLoginDateKey);
			}
			// The award, the marker and the saveAllProfiles call happen together, so a later
			// launch sees the marker and skips the award.
			GamePointManager.sharedManager().addGamePoint(20);
			bonusDict.setObject(new NSNumber(1.0), beginningFreeCoins);
			SysProfile.dict().setObject(bonusDict, coinBonusDataKey);
			DCProfileManager.sharedManager().saveAllProfiles();
		}
		
		// firstLogin stays 0 if no date was stored. The difference then equals the full day count
		// since the epoch and matches none of the day 2 to day 4 checks.
		long firstLogin = 0;
		Calendar current = Calendar.getInstance();
		current.setTime(new Date());
		current.set(Calendar.HOUR_OF_DAY, 0);
		current.set(Calendar.MINUTE, 0);
		current.set(Calendar.SECOND, 0);
		current.set(Calendar.MILLISECOND, 0);
		// The day number is computed the same way as the stored first-login day, so the
		// subtraction counts calendar days. For example, a first launch on day 19000 and a launch
		// on day 19001 give a difference of 1, which is the day-2 case.
		long currentDay = current.getTimeInMillis() / 86400000L;
		
		// The stored day is parsed back from the String written above. A value that is not numeric
		// would make Long.parseLong throw here.
		if (bonusDict.getData(firstLoginDateKey) != null) {
			firstLogin = Long.parseLong((String) bonusDict.getData(firstLoginDateKey));
		}
		System.out.println("firstLogin = " + Long.toString(firstLogin) + " current = " + Long.toString(currentDay));
		
		// coin award on the 2nd day
		if (bonusDict.getData(day2FreeCoins) == null) {
			// The award needs both a missing marker and an exact difference. A day that passes
			// without a launch is therefore not made up later: skipping day 2 and launching on day
			// 3 gives only the day-3 award.
			if (currentDay - firstLogin == 1) {
				GamePointManager.sharedManager().addGamePoint(10);
				bonusDict.setObject(new NSNumber(1.0), day2FreeCoins);
				SysProfile.dict().setObject(bonusDict, coinBonusDataKey);
				DCProfileManager.sharedManager().saveAllProfiles();
				
				// The dialog is posted instead of shown at once, so it appears after inflateView
				// returns. It uses rootViewController as its context at the time the runnable
				// runs.
				mUIThreadHandler.post(new Runnable() {
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(rootViewController);
						builder.setTitle("Received Coins")
							.setMessage(String.format("you received today's bonus %d %s", 10, GamePointManager.sharedManager().nameByPoint(10)))
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									
								}
							});
						AlertDialog d = builder.create();
						d.show();
					}
				});
			}
		}
		// coin award on the 3rd day
		if (bonusDict.getData(day3FreeCoins) == null) {
			// The day-3 bonus follows the same pattern as day 2, with a difference of 2 and its
			// own marker key.
			if (currentDay - firstLogin == 2) {
				GamePointManager.sharedManager().addGamePoint(10);
				bonusDict.setObject(new NSNumber(1.0), day3FreeCoins);
				SysProfile.dict().setObject(bonusDict, coinBonusDataKey);
				DCProfileManager.sharedManager().saveAllProfiles();
				
				mUIThreadHandler.post(new Runnable() {
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(rootViewController);
						builder.setTitle("Received Coins")
							.setMessage(String.format("you received today's bonus %d %s", 10, GamePointManager.sharedManager().nameByPoint(10)))
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									
								}
							});
						AlertDialog d = builder.create();
						d.show();
					}
				});
			}
		}
		// coin award on the 4th day
		if (bonusDict.getData(day4FreeCoins) == null) {
			// The day-4 bonus uses a difference of 3. It also records the after4day marker, which
			// the difference > 3 branch below sets on later launches.
			if (currentDay - firstLogin == 3) {
				GamePointManager.sharedManager().addGamePoint(10);
				bonusDict.setObject(new NSNumber(1.0), day4FreeCoins);
				// after4day is only written by this class and never read in this file.
				bonusDict.setObject(new NSNumber(1.0), "after4day");
				SysProfile.dict().setObject(bonusDict, coinBonusDataKey);
				DCProfileManager.sharedManager().saveAllProfiles();
				
				mUIThreadHandler.post(new Runnable() {
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(rootViewController);
						builder.setTitle("Received Coins")
							.setMessage(String.format("you received today's bonus %d %s", 10, GamePointManager.sharedManager().nameByPoint(10)))
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									
								}
							});
						AlertDialog d = builder.create();
						d.show();
					}
				});
			}
		}
		// Tapjoy pay-per-action tracking
		if (bonusDict.getData(day2PPAKey) == null) {
			// The pay-per-action markers are set on the same days as the coin bonuses, but they
			// are tracked separately and give no points.
			if (currentDay - firstLogin == 1) {
				bonusDict.setObject(new NSNumber(1.0), day2PPAKey);
				SysProfile.dict().setObject(bonusDict, coinBonusDataKey);
				DCProfileManager.sharedManager().saveAllProfiles();
			}
		}
		if (bonusDict.getData(day3PPAKey) == null) {
			if (currentDay - firstLogin == 2) {
				bonusDict.setObject(new NSNumber(1.0), day3PPAKey);
				SysProfile.dict().setObject(bonusDict, coinBonusDataKey);
				DCProfileManager.sharedManager().saveAllProfiles();
			}
		}
		if (bonusDict.getData(day4PPAKey) == null) {
			if (currentDay - firstLogin == 3) {
				bonusDict.setObject(new NSNumber(1.0), day4PPAKey);
				SysProfile.dict().setObject(bonusDict, coinBonusDataKey);
				DCProfileManager.sharedManager().saveAllProfiles();
			}
		}
		
		// A marker that is set stays at 1, so the matching Tapjoy action is reported on this
		// launch and again on every later launch that reaches this code.
		if (bonusDict.getData(day2PPAKey) != null) {
			if (bonusDict.getNSNumber(day2PPAKey).intValue() == 1) {				
				TapjoyConnect.getTapjoyConnectInstance().actionComplete("TAPJOY_DAY2_ACTION_ID");
			}
		}
		if (bonusDict.getData(day3PPAKey) != null) {
			if (bonusDict.getNSNumber(day3PPAKey).intValue() == 1) {				
				TapjoyConnect.getTapjoyConnectInstance().actionComplete("TAPJOY_DAY3_ACTION_ID");
			}
		}
		if (bonusDict.getData(day4PPAKey) != null) {
			if (bonusDict.getNSNumber(day4PPAKey).intValue() == 1) {				
				TapjoyConnect.getTapjoyConnectInstance().actionComplete("TAPJOY_DAY4_ACTION_ID");
			}
		}
		
		// Any launch more than three calendar days after the first login rewrites the after4day
		// marker and saves all profiles again.
		if (currentDay - firstLogin > 3) {
			bonusDict.setObject(new NSNumber(1.0), "after4day");
			SysProfile.dict().setObject(bonusDict, coinBonusDataKey);
			DCProfileManager.sharedManager().saveAllProfiles();
		}
		
		// animation
		mUIThreadHandler.post(new Runnable() {
			
			// The animation is started through the handler, so it begins after the view hierarchy
			// set up here is in place.
			public void run() {
				animationStart();
			}
		});
	}
	
	/**
	 * Stops the title frame animation and then calls its run method. It is called once from
	 * inflateView's posted runnable.
	 */
	public void animationStart() {
		frameAnimation.stop();
		frameAnimation.run();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
	
	/**
	 * Set RootViewController and initialize parameters which need RootViewController
	 * 
	 * @param rootController
	 *            RootViewController
	 */
	@Override
	public void setRootViewController(RootActivity rootController) {
		// The superclass sets rootViewController first, and the ad calls below depend on it.
		// nextInt(10) returns 0 to 9, and the check passes for 0, 1 and 2, so a Tapjoy featured
		// app is shown about 3 times in 10 and an interstitial otherwise. A top banner is
		// requested in both cases.
		super.setRootViewController(rootController);
		Random rand = new Random();
		if(rand.nextInt(10) <= 2)
			rootViewController.showTapjoyFeaturedApp();
		else
			rootViewController.showInterstitial();
		rootViewController.showAdView(android.view.Gravity.TOP);
	}
	
	@Override
	public void buyPointOnClick() {
		// The cast requires the root activity to be a HospitalStoryActivity; any other
		// RootActivity would throw ClassCastException here.
		SoundEngine.sharedManager().playSoundEffect("confirm.ogg");
		((HospitalStoryActivity)rootViewController).showInAppPurchaseView();
		rootViewController.showAdView();
	}
	
	@Override
	public void updateGamePointLabel() {
		super.updateGamePointLabel();
	}
	
	@Override
	public void updateCurrentProfileLabel() {
		// Both buttons are looked up again here, so this method still works if it runs before
		// inflateView has assigned them.
		DCProfile profile = DCProfileManager.sharedManager().getCurrentProfile();
		iNewGameButton = (Button) findViewById(R.id.ui_menu_start_btn);
		iResumeButton = (Button) findViewById(R.id.ui_menu_resume_btn);
		
		if (profile != null) {
			mCurProfile.setText(profile.name);
			// currentStageDNAID marks a game in progress; startGame writes it. When it is present
			// only Resume is shown and enabled, otherwise only New Game is. With no profile at
			// all, the label asks the player to create one and New Game is shown.
			if( profile.dict().objectForKey( "currentStageDNAID" ) != null ) {
				iResumeButton.setEnabled(true);
				iNewGameButton.setEnabled(false);
				iResumeButton.setVisibility(View.VISIBLE);
				iNewGameButton.setVisibility(View.GONE);
			}
			else {
				iResumeButton.setEnabled(false);
				iNewGameButton.setEnabled(true);
				iResumeButton.setVisibility(View.GONE);
				iNewGameButton.setVisibility(View.VISIBLE);
			}
		} else {
			mCurProfile.setText("Create a profile");
			iResumeButton.setEnabled(false);
			iNewGameButton.setEnabled(true);
			iResumeButton.setVisibility(View.GONE);
			iNewGameButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Plays the click sound and then shows the settings panel.
	 */
	private void settingOnClick() {
		playClickSound();
		showSettingView();
	}
	
	/**
	 * New Game hides the ad banner first. With a current profile the game starts at once;
	 * otherwise the name dialog runs first and its OK handler starts the game.
	 */
	@Override
	protected void newGameOnClick() {
		rootViewController.hideAdView();
		SoundEngine.sharedManager().playSoundEffect("confirm.ogg");
		if (DCProfileManager.sharedManager().getCurrentProfile() != null) {
			startGame();
		} else {
			showEnterNameView();
		}
	}
	
	@Override
	protected void resumeOnClick() {
		// Resume hides the banner and plays the confirm sound before the superclass handles the
		// resume.
		rootViewController.hideAdView();
		SoundEngine.sharedManager().playSoundEffect("confirm.ogg");
		super.resumeOnClick();
	}
	
	/**
	 * Default names for a new profile. showEnterNameView puts one of them, chosen at random, in
	 * the name field.
	 */
	private final String[] profileArray = {
			"Doctor", "My Game", "Pixel Man", "Dr. Mellow", "Dr. Fizzle",
			"Nurse Bebe", "Nurse Sally", "Dr. Wiggy", "Nurse Snoozy",
			"Mr. Pincher", "Dr. Home", "Dr. Poker"
			};
	
	/**
	 * Builds a fresh name dialog on each call and stores its layout in iPopupView. The dialog
	 * cannot be cancelled, so OK is the only way out.
	 */
	private void showEnterNameView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		
		iPopupView = (ViewGroup)inflater.inflate(GameSetting.AutoLayout("profile_dialog"), null);
		
		iEnterNameTextField = (EditText)iPopupView.findViewById(R.id.ui_profile_edit_text);
		
		// nextInt(length) gives an index from 0 to 11, which is always a valid position in the
		// array.
		iEnterNameTextField.setText(profileArray[new Random().nextInt(profileArray.length)]);
		
		// The whole default name is selected when the field gets focus, so typing replaces it
		// rather than adding to it.
		iEnterNameTextField.setSelectAllOnFocus(true);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage("Enter New Name")
				.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							String userName = iEnterNameTextField.getText().toString();
							// String.matches tests the whole string against the pattern, so only
							// the exact text "New Profile" is rejected here. In both rejection
							// branches the dialog is closed with a toast and no profile is
							// created; the player has to press New Game again.
							if (userName.matches("New Profile")) {
								Toast inputWarning = Toast.makeText(getContext(),
										"Please enter a custom profile name",
										1000);

									inputWarning.show();
									dialog.dismiss();
							} else if (userName.length() == 0)
								{
									Toast lengthWarning = Toast.makeText(getContext(),
											"A non-empty profile name is required.",
											1000);

										lengthWarning.show();
										dialog.dismiss();
								} else{
									// The new profile is named, timestamped, saved, and made
									// current before the change notification is sent. startGame
									// then reads it back through getCurrentProfile.
									DCProfile profile = DCProfileManager.sharedManager().createProfile();
									profile.name = userName;
									profile.setLastUpdatedDateNow();
									DCProfileManager.sharedManager().saveAllProfiles();
									DCProfileManager.sharedManager().setCurrentProfileIndex(profile.index);
									// The notification is sent only when the index just set is
									// confirmed as the current one.
									if (profile != null && profile.index == DCProfileManager.sharedManager().getCurrentProfileIndex()) {
										DCProfileManager.sharedManager().sendCurrentProfileDidChangeNotification();
									}
									
									dialog.dismiss();
									startGame();
								}
						}
					});
			builder.setView(iPopupView);
			builder.show();
	}
	
	/**
	 * Plays a two-step close effect: the popup grows to 1.2x over 100 ms, then shrinks from 1.2x
	 * to 0 over 200 ms. Only when the shrink ends is the view removed through
	 * releaseEnterNameView.
	 */
	private void hideEnterNameView() {
		if (iPopupView != null) {
			Animation growAnim = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f);
			growAnim.setDuration(100);
			growAnim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// shrink animation
					Animation shrinkAnim = new ScaleAnimation(1.2f, 0.0f, 1.2f, 0.0f);
					shrinkAnim.setDuration(200);
					shrinkAnim.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
							
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							// The removal is posted through the handler instead of being done
							// inside the animation callback.
							releaseEnterNameView();
						}
					});
					iPopupView.startAnimation(shrinkAnim);
				}
			});
			
			iPopupView.startAnimation(growAnim);
		}
	}
	
	private void releaseEnterNameView() {
		// The null check inside the runnable means that several queued releases remove the popup
		// only once.
		mUIThreadHandler.post(new Runnable() {
			public void run() {
				if (iPopupView != null) {
					removeView(iPopupView);
					iPopupView = null;
				}
			}
		});
		
	}
	
	/**
	 * Plays the click sound and then runs the close animation on the name popup.
	 */
	private void enterNameCancelOnClick() {
		playClickSound();
		hideEnterNameView();
	}
	
	/**
	 * Creates and selects a profile from the typed name, then starts the game. Unlike the dialog's
	 * OK handler it does no name checks and sets no timestamp.
	 */
	private void enterNameDidFinish() {
		DCProfile profile = DCProfileManager.sharedManager().createProfile();
		profile.name = iEnterNameTextField.getText().toString();
		DCProfileManager.sharedManager().saveAllProfiles();
		DCProfileManager.sharedManager().setCurrentProfileIndex(profile.index);
		startGame();
	}
	
	private void startGame() {
		// Marks the current profile as having a game in progress before leaving the menu, so
		// updateCurrentProfileLabel shows Resume next time. Without a profile, only the state
		// change is requested.
		DCProfile profile = DCProfileManager.sharedManager().getCurrentProfile();
		if (profile != null) {
			profile.dict().setObjectForKey(new NSNumber(1.0), "currentStageDNAID");
			DCProfileManager.sharedManager().saveAllProfiles();
		}
		if (rootViewController != null) {
			// The state change is requested only when a root activity is attached; without one
			// this method changes nothing beyond the profile.
			rootViewController.setNextProgramState(PROGRAM_STATE.PROGRAM_LOADING_STATE);
		}
	}
	
	private void showSettingView() {
		// The panel is inflated only when no panel exists. Calling this again while it is open
		// only refreshes the button states.
		if (iSettingView == null) {
			// Create ViewGroup iSettingView from fruitsettingview.xml layout file
			iSettingView = (ViewGroup)((LayoutInflater)rootViewController.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.fruitsettingview, this, false);
			// Initialize the field information
			iSettingMusicOffImage = (ImageView)iSettingView.findViewById(R.id.ui_setting_music_off_image);
			iSettingMusicOnImage = (ImageView)iSettingView.findViewById(R.id.ui_setting_music_on_image);
			
			iSettingSoundOffImage = (ImageView)iSettingView.findViewById(R.id.ui_setting_sfx_off_image);
			iSettingSoundOnImage = (ImageView)iSettingView.findViewById(R.id.ui_setting_sfx_on_image);
			
			iSettingCloseButton = (Button)iSettingView.findViewById(R.id.ui_setting_close_btn);
			iSettingCloseButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					settingCloseOnClick();
				}
			});
			
			iSettingMusicOnButton = (Button)iSettingView.findViewById(R.id.ui_setting_music_on);
			iSettingMusicOnButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					settingButtonOnClick(v);
				}
			});
			
			iSettingMusicOffButton = (Button)iSettingView.findViewById(R.id.ui_setting_music_off);
			iSettingMusicOffButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					settingButtonOnClick(v);
				}
			});
			
			iSettingSoundOnButton = (Button)iSettingView.findViewById(R.id.ui_setting_sfx_on);
			iSettingSoundOnButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					settingButtonOnClick(v);
				}
			});
			
			iSettingSoundOffButton = (Button)iSettingView.findViewById(R.id.ui_setting_sfx_off);
			iSettingSoundOffButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					settingButtonOnClick(v);
				}
			});
			// Customer Service Button
			iSettingCSButton = (Button)iSettingView.findViewById(R.id.ui_setting_CS_btn);
			iSettingCSButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					rootViewController.showCustomerServiceReport();
				}
			});
			
			// The notification section of the settings layout is always hidden.
			iSettingNotification = (ViewGroup)iSettingView.findViewById(R.id.ui_setting_notification);
			iSettingNotification.setVisibility(View.GONE);
			
			// Add iSettingView centered on this view
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams
					(RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The panel is centered in this RelativeLayout.
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			this.addView(iSettingView, lp);
		}
		
		// This runs every time, so the on/off buttons match bBgmEnable and bSfxEnable whether the
		// panel is new or reused.
		updateSettingButton();
	}
	
	private void hideSettingView() {
		releaseSettingView();
	}
	
	final void releaseSettingView() {
		// Removal is posted, and every settings widget field is cleared so the next
		// showSettingView builds a fresh panel. updateSettingButton must not be called after the
		// posted runnable runs, because its fields are then null.
		mUIThreadHandler.post(new Runnable() {
			public void run() {
				if (iSettingView != null) {
					removeView(iSettingView);
					iSettingView = null;
					iSettingCloseButton = null;
					
					iSettingMusicOnButton = null;
					iSettingMusicOffButton = null;
					
					iSettingSoundOnButton = null;
					iSettingSoundOffButton = null;
					
					iSettingSoundOnImage = null;
					iSettingSoundOffImage = null;
					
					iSettingMusicOnImage = null;
					iSettingMusicOffImage = null;
					
					iSettingNotification = null;
					
					iSettingCSButton = null;
				}
			}
		});
		
	}
	
	/**
	 * For each switch exactly one of the on and off button/image pairs is visible. The visible
	 * button is the one settingButtonOnClick treats as the current state.
	 */
	private void updateSettingButton() {
		if (bBgmEnable) {
			iSettingMusicOnButton.setVisibility(View.VISIBLE);
			iSettingMusicOnImage.setVisibility(View.VISIBLE);
			iSettingMusicOffButton.setVisibility(View.GONE);
			iSettingMusicOffImage.setVisibility(View.GONE);
		} else {
			iSettingMusicOnButton.setVisibility(View.GONE);
			iSettingMusicOnImage.setVisibility(View.GONE);
			iSettingMusicOffButton.setVisibility(View.VISIBLE);
			iSettingMusicOffImage.setVisibility(View.VISIBLE);
		}
		if (bSfxEnable) {
			iSettingSoundOnButton.setVisibility(View.VISIBLE);
			iSettingSoundOnImage.setVisibility(View.VISIBLE);
			iSettingSoundOffButton.setVisibility(View.GONE);
			iSettingSoundOffImage.setVisibility(View.GONE);
		} else {
			iSettingSoundOnButton.setVisibility(View.GONE);
			iSettingSoundOnImage.setVisibility(View.GONE);
			iSettingSoundOffButton.setVisibility(View.VISIBLE);
			iSettingSoundOffImage.setVisibility(View.VISIBLE);
		}
	}
	
	private void settingCloseOnClick() {
		playClickSound();
		hideSettingView();
	}
	
	private void settingButtonOnClick(View sender) {
		// Tapping the visible On button turns the feature off, and tapping Off turns it on, so
		// each tap flips the matching flag.
		if (sender == iSettingMusicOnButton) {
			playClickSound();
			bBgmEnable = false;
		}
		else if (sender == iSettingMusicOffButton) {
			playClickSound();
			bBgmEnable = true;
		}
		else if (sender == iSettingSoundOnButton) {
			playClickSound();
			bSfxEnable = false;
		}
		else if (sender == iSettingSoundOffButton) {
			playClickSound();
			bSfxEnable = true;
		}
		// The panel is refreshed and both flags are persisted and applied to the sound engine on
		// every call. If the sender is none of the four buttons, the current values are simply
		// saved again.
		updateSettingButton();
		DataManager.setBoolForKey(BGM_ENABLE_KEY, bBgmEnable);
		SoundEngine.sharedManager().enableMusicTrack(bBgmEnable);
		DataManager.setBoolForKey(SFX_ENABLE_KEY, bSfxEnable);
		SoundEngine.sharedManager().enableSound(bSfxEnable);
	}
	
	private void showHelpView() {
		// Like the settings panel, the help panel is inflated once and reused until
		// releaseHelpView clears it. It is added with wrap-content size and no centering rule.
		if (iHelpView == null) {
			// Create ViewGroup iHelpView from fruithelpview.xml layout file
			iHelpView = (ViewGroup)((LayoutInflater)rootViewController.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.fruithelpview, this, false);
			// Initialize the field information
			iHelpPage = (ImageView) iHelpView.findViewById(R.id.ui_help_page);
			
			iHelpCloseButton = (Button) iHelpView.findViewById(R.id.ui_help_close_button);
			iHelpCloseButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					HelpCloseOnClick();
				}
			});
			
			iHelpLeftButton = (Button) iHelpView.findViewById(R.id.ui_help_left_button);
			iHelpLeftButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					HelpLeftOnClick();
				}
			});
			
			iHelpRightButton = (Button) iHelpView.findViewById(R.id.ui_help_right_button);
			iHelpRightButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					HelpRightOnClick();
				}
			});
			
			iHelpDesc1 = (TextView) iHelpView.findViewById(R.id.ui_help_text_up);
			iHelpDesc2 = (TextView) iHelpView.findViewById(R.id.ui_help_text_bottom);
			
			// The text size is 12 scaled by the image scale width, so the text grows with the
			// device.
			iHelpDesc1.setTextSize(GameUnit.getImageScale().width * 12);
			iHelpDesc2.setTextSize(GameUnit.getImageScale().width * 12);
			
			// Add iHelpView on this view
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams
					(RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			this.addView(iHelpView, lp);
		}
		// Every opening starts at page 1, even when the panel was already showing another page.
		curHelpPage = 1;
		updateHelpPage();
		
		showingHelp = true;
		// The banner is hidden while help is open and shown again at the top when the panel is
		// released.
		rootViewController.hideAdView();
	}
	
	private void hideHelpView() {
		releaseHelpView();
	}
	
	final void releaseHelpView() {
		// Removal is posted; the help widget fields are nulled so the next showHelpView inflates a
		// new panel.
		mUIThreadHandler.post(new Runnable() {
			public void run() {
				if (iHelpView != null) {
					rootViewController.showAdView(android.view.Gravity.TOP);
					removeView(iHelpView);
					iHelpView = null;
					iHelpCloseButton = null;
					iHelpLeftButton = null;
					iHelpRightButton = null;
					iHelpDesc1 = null;
					iHelpDesc2 = null;
					iHelpPage = null;
				}
			}
		});
		
	}
	
	private void updateHelpPage() {
		// The left arrow is disabled on page 1 and the right arrow on page 9, which matches the
		// bounds checks in the click handlers.
		if (curHelpPage == 1) {
			iHelpLeftButton.setEnabled(false);
		}
		else {
			iHelpLeftButton.setEnabled(true);
		}
		if (curHelpPage == 9) {
			iHelpRightButton.setEnabled(false);
		}
		else {
			iHelpRightButton.setEnabled(true);
		}
		iHelpDesc1.setVisibility(View.INVISIBLE);
		iHelpDesc2.setVisibility(View.INVISIBLE);
		
		NSDictionary iDict = (NSDictionary)PrettyManager.sharedManager().getDNADict("DialogueDNA.plist")
				.getData(String.format("DNADict/HelpPage/%d", curHelpPage));
			
		// The page dictionary is looked up under DNADict/HelpPage/<page> in DialogueDNA.plist. Its
		// entry count decides how many of the two text fields are filled: 1 fills the upper field
		// only, and 2 or more fill both. Fields without an entry stay invisible.
		if (iDict.count() >= 1) {
			iHelpDesc1.setText(String.format("%s", iDict.getData("1/desc")));
			iHelpDesc1.setVisibility(View.VISIBLE);
		}
		if (iDict.count() >= 2) {
			iHelpDesc2.setText(String.format("%s", iDict.getData("2/desc")));
			iHelpDesc2.setVisibility(View.VISIBLE);
		}
		// The image name comes from the page number, so page 3 loads help_step3.jpg from the image
		// asset path.
		String imageName = String.format("help_step%d.jpg", curHelpPage);
		try {
			imgDrawable = null;
			InputStream imgStream = getContext().getAssets().open(GameSetting.getAssetPath("image", imageName));
			imgDrawable = new BitmapDrawable(getResources(),imgStream);
			imgStream.close();
			imgDrawable.setGravity(android.view.Gravity.FILL);
			iHelpPage.setImageDrawable(imgDrawable);
			iHelpPage.setScaleType(ImageView.ScaleType.FIT_XY);
			iHelpPage.invalidate();
		} catch (IOException e) {
			// If the asset fails to open, the error is printed and the ImageView keeps the
			// drawable it showed before.
			e.printStackTrace();
		}
	}
	
	private void HelpLeftOnClick()	{
		// The page only moves above page 1, but the page is redrawn on every tap.
		if (curHelpPage > 1) {
			playClickSound();
			curHelpPage--;
		}
		updateHelpPage();
	}
	
	private void HelpRightOnClick()	{
		// Same as the left arrow, with the upper bound of 9.
		if (curHelpPage < 9) {
			playClickSound();
			curHelpPage++;
		}
		updateHelpPage();
	}
	
	private void HelpCloseOnClick()	{
		playClickSound();
		hideHelpView();
	}
	
	private void HelpButtonOnClick() {
		playClickSound();
		showHelpView();
	}
}
