/*
 * Drives the game activity from a fresh launch. start resets the shared profile, game-point and
 * notification singletons and the pretty manager, builds the activity and idles its looper. The
 * helpers tap views that must be shown, read labels, press dialog buttons and run the looper one
 * task at a time. makeCurrent and firstStartDaysAgo write profile data that the next start reads.
 * The tests cover loading up to the stage state, the first-start and daily bonuses, settings kept
 * across launches, the help pages, naming a new profile, and the points shop, where confirming a
 * package leaves the points unchanged.
 */
package com.velvovan.dcgt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvovan.HospitalStory.HospitalStoryActivity;
import com.velvovan.HospitalStory.R;
import com.velvovan.dcgt.storage.DataManager;
import com.velvovan.dcgt.storage.dcprofile.DCProfile;
import com.velvovan.dcgt.storage.dcprofile.DCProfileManager;
import com.velvovan.dcgt.storage.dcprofile.DCProfileManagerTest;
import com.velvovan.gamepointmanager.GamePointManager;
import com.velvovan.iPhoneToAndroid.NSMutableDictionary;
import com.velvovan.iPhoneToAndroid.NSNotificationCenter;
import com.velvovan.prettytemplate.PrettyManager;
import com.velvovan.sound.SoundEngine;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The loading screen and the main menu with its popups, as the game's activity shows them. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

	/** A launch of the game, up to its main menu. */
	public static HospitalStoryActivity start() throws Exception {
		// A timer left by an earlier launch is cancelled before another activity is built.
		stopSoundTimer();
		// Resets the singletons through their static fields, while stored data survives.
		// startBonusIsPaidOnceAndDayBonusesOnTheirDaysOnly relies on the bonus record carrying
		// over from one start to the next.
		DCProfileManagerTest.restart(DCProfileManager.class, "mSharedManager");
		DCProfileManagerTest.restart(GamePointManager.class, "mGamePointManager");
		DCProfileManagerTest.restart(NSNotificationCenter.class, "defaultctr");
		PrettyManager.releaseManager();
		// Audio is not decoded here: every sound file opens as an hour of sound, so that looping
		// music never wraps within a test (the shadow player's events pile up at each wrap).
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		// setupActivity creates, starts and resumes the activity, and idle then runs what those
		// steps queued.
		HospitalStoryActivity activity = Robolectric.setupActivity(HospitalStoryActivity.class);
		idle();
		return activity;
	}

	/** The sound engine's timer thread outlives its activity and would keep posting to the main looper. */
	@After
	public void stopSound() throws Exception {
		stopSoundTimer();
	}

	/**
	 * Reads the private static engine and its timer by reflection. When no engine exists yet there
	 * is nothing to cancel.
	 */
	public static void stopSoundTimer() throws Exception {
		Field engine = SoundEngine.class.getDeclaredField("sharedSoundEngine");
		Field timer = SoundEngine.class.getDeclaredField("mUpdateTimer");
		engine.setAccessible(true);
		timer.setAccessible(true);
		if (engine.get(null) != null) {
			((Timer) timer.get(engine.get(null))).cancel();
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The view must be shown, so tapping a hidden button fails the test. A missing id fails on the
	 * null view.
	 */
	public static View tap(HospitalStoryActivity activity, int id) {
		View v = activity.findViewById(id);
		assertTrue(v.isShown());
		v.performClick();
		return v;
	}

	public static String text(HospitalStoryActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	public static void press(int which) {
		// Acts on the most recently shown dialog, then idles so the work its handler queued runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
	}

	/** Runs the main looper's tasks one by one until done, so what is queued after stays queued. */
	static void runUntil(BooleanSupplier done) throws InterruptedException {
		// Gives up quietly after 20 seconds of wall-clock time, so callers assert the expected
		// state after the loop.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			// When nothing is due it sleeps 5 ms, giving work on other threads time to post.
			// Otherwise it runs just one task, so later queued tasks wait.
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(5);
			} else {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
	}

	/**
	 * Creates a profile, names it, makes it current and saves it, as the next start expects.
	 */
	static void makeCurrent(String name) {
		DCProfile profile = DCProfileManager.sharedManager().createProfile();
		profile.name = name;
		DCProfileManager.sharedManager().setCurrentProfileIndex(profile.index);
		DCProfileManager.sharedManager().saveAllProfiles();
	}

	@Test
	public void loadingFillsTheBarThenAsksForTheStage() throws Exception {
		HospitalStoryActivity activity = start();
		makeCurrent("Ann");
		tap(activity, R.id.ui_menu_start_btn);
		// Keeps the first bar found, so its progress can still be read after the loop even if the
		// loading view is replaced.
		ProgressBar[] bar = new ProgressBar[1];
		runUntil(() -> {
			bar[0] = bar[0] != null ? bar[0] : (ProgressBar) activity.findViewById(R.id.loading_bar_view);
			return activity.mNextProgramState == PROGRAM_STATE.PROGRAM_STAGE_STATE;
		});
		assertEquals(PROGRAM_STATE.PROGRAM_STAGE_STATE, activity.mNextProgramState);
		// A full bar means progress equals max.
		assertEquals(bar[0].getMax(), bar[0].getProgress());
		assertEquals("Loading 100%", text(activity, R.id.loading_bar_label));
		assertNotNull(PrettyManager.sharedManager().DNADict.objectForKey("StageDNA.plist"));
	}

	/** Moves the stored first-login day back, as if the game had first started days ago. */
	static void firstStartDaysAgo(int days) {
		// The first-login value is stored as a whole number in a string and days are subtracted
		// from it. Moving it back 1 makes the next start count as a later day.
		NSMutableDictionary bonus = (NSMutableDictionary) DCProfileManager.sharedManager().getSystemProfile().dict().getData("CoinBonusData");
		long today = Long.parseLong((String) bonus.getData("firstLoginDateKey"));
		bonus.setObject(Long.toString(today - days), "firstLoginDateKey");
		DCProfileManager.sharedManager().saveAllProfiles();
	}

	@Test
	public void startBonusIsPaidOnceAndDayBonusesOnTheirDaysOnly() throws Exception {
		HospitalStoryActivity activity = start();
		// The first launch pays 20 points and shows no bonus dialog.
		assertEquals("20", text(activity, R.id.ui_menu_pp_label));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// A second launch on the same day pays nothing more.
		assertEquals("20", text(start(), R.id.ui_menu_pp_label));

		firstStartDaysAgo(1);
		// One day on, the day bonus adds 10 to make 30, with a dialog.
		assertEquals("30", text(start(), R.id.ui_menu_pp_label));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("30", text(start(), R.id.ui_menu_pp_label));
		// day 3 missed: day 4 pays its own bonus, day 3's is not paid later
		firstStartDaysAgo(2);
		assertEquals("40", text(start(), R.id.ui_menu_pp_label));
		// Now five days back in total: that day has no bonus, so the total stays 40.
		firstStartDaysAgo(2);
		assertEquals("40", text(start(), R.id.ui_menu_pp_label));
		// The manager's total agrees with the label.
		assertEquals(40, GamePointManager.sharedManager().gamePoint());
	}

	@Test
	public void musicAndSoundSettingsAreKeptForTheNextStart() throws Exception {
		HospitalStoryActivity activity = start();
		tap(activity, R.id.ui_menu_setting_btn);
		// Tapping an "on" button turns that sound off and swaps it for its "off" button.
		tap(activity, R.id.ui_setting_music_on);
		tap(activity, R.id.ui_setting_sfx_on);
		assertTrue(activity.findViewById(R.id.ui_setting_music_off).isShown());
		assertFalse(activity.findViewById(R.id.ui_setting_music_on).isShown());
		tap(activity, R.id.ui_setting_CS_btn);
		// The customer-service button starts a chooser intent.
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
		tap(activity, R.id.ui_setting_close_btn);
		idle();
		assertNull(activity.findViewById(R.id.ui_setting_close_btn));

		activity = start();
		// After a relaunch the music setting is read back as off, even though the default given
		// here is true.
		assertFalse(DataManager.getBoolForKey("BGM_ENABLE_KEY", true));
		tap(activity, R.id.ui_menu_setting_btn);
		assertTrue(activity.findViewById(R.id.ui_setting_music_off).isShown());
		assertTrue(activity.findViewById(R.id.ui_setting_sfx_off).isShown());
		tap(activity, R.id.ui_setting_sfx_off);
		// Tapping sound "off" turns it on again and stores true.
		assertTrue(DataManager.getBoolForKey("SFX_ENABLE_KEY", false));
	}

	@Test
	public void helpShowsNinePagesBoundedAtBothEnds() throws Exception {
		HospitalStoryActivity activity = start();
		tap(activity, R.id.ui_menu_help_btn);
		assertFalse(activity.findViewById(R.id.ui_help_left_button).isEnabled());
		assertTrue(text(activity, R.id.ui_help_text_up).startsWith("Welcome"));
		assertTrue(activity.findViewById(R.id.ui_help_text_bottom).isShown());
		// Eight taps forward from page 1 reach page 9, where the right button is disabled.
		for (int i = 0; i < 8; i++) {
			tap(activity, R.id.ui_help_right_button);
		}
		assertFalse(activity.findViewById(R.id.ui_help_right_button).isEnabled());
		assertTrue(text(activity, R.id.ui_help_text_up).startsWith("Have fun"));
		assertFalse(activity.findViewById(R.id.ui_help_text_bottom).isShown());
		assertNotNull(((ImageView) activity.findViewById(R.id.ui_help_page)).getDrawable());
		tap(activity, R.id.ui_help_left_button);
		assertTrue(activity.findViewById(R.id.ui_help_right_button).isEnabled());
		tap(activity, R.id.ui_help_close_button);
		idle();
		assertNull(activity.findViewById(R.id.ui_help_page));
	}

	static void enterName(HospitalStoryActivity activity, String name) {
		tap(activity, R.id.ui_menu_start_btn);
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) dialog.findViewById(R.id.ui_profile_edit_text)).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void newGameAsksForAGoodNameThenStarts() throws Exception {
		HospitalStoryActivity activity = start();
		assertFalse(activity.findViewById(R.id.ui_menu_resume_btn).isShown());
		// The default name is rejected with a toast.
		enterName(activity, "New Profile");
		idle();
		assertEquals("Please enter a custom profile name", ShadowToast.getTextOfLatestToast());
		enterName(activity, "");
		idle();
		assertEquals("A non-empty profile name is required.", ShadowToast.getTextOfLatestToast());
		// After the empty name no profile exists and the program stays on the main menu.
		assertNull(DCProfileManager.sharedManager().getCurrentProfile());
		assertEquals(PROGRAM_STATE.PROGRAM_MAINMENU_STATE, activity.mNextProgramState);

		enterName(activity, "Dr. Who");
		// A good name moves the program to loading, and the profile keeps that name.
		runUntil(() -> activity.mNextProgramState == PROGRAM_STATE.PROGRAM_LOADING_STATE);
		assertEquals("Dr. Who", DCProfileManager.sharedManager().getCurrentProfile().name);
		assertEquals(PROGRAM_STATE.PROGRAM_LOADING_STATE, activity.mNextProgramState);
	}

	@Test
	public void newGameWithAProfileStartsAtOnceAndResumeShowsAfterwards() throws Exception {
		HospitalStoryActivity activity = start();
		makeCurrent("Bea");
		// The notification refreshes the menu, so the profile button shows the new name.
		DCProfileManager.sharedManager().sendCurrentProfileDidChangeNotification();
		assertEquals("Bea", text(activity, R.id.ui_menu_profile_btn));
		tap(activity, R.id.ui_menu_start_btn);
		// With a profile already current, start opens no name dialog and goes straight to loading.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(PROGRAM_STATE.PROGRAM_LOADING_STATE, activity.mNextProgramState);
		DCProfileManager.sharedManager().sendCurrentProfileDidChangeNotification();
		// After the next profile notification the menu offers resume in place of start.
		assertTrue(activity.findViewById(R.id.ui_menu_resume_btn).isShown());
		assertFalse(activity.findViewById(R.id.ui_menu_start_btn).isShown());
	}

	@Test
	public void buyPointsShowsPackagesThatStayUnpaid() throws Exception {
		HospitalStoryActivity activity = start();
		tap(activity, R.id.ui_menu_buypp_btn);
		idle();
		// 20 is the first-start bonus.
		assertEquals("20", text(activity, R.id.ui_iap_gamepointlabel));
		int[] packages = { R.id.ui_iap_package1, R.id.ui_iap_package2, R.id.ui_iap_package3, R.id.ui_iap_package4, R.id.ui_iap_package5 };
		for (int id : packages) {
			assertTrue(activity.findViewById(id).isShown());
		}
		tap(activity, R.id.ui_iap_package5);
		press(DialogInterface.BUTTON_POSITIVE);
		idle();
		// Confirming package 5 leaves both the total and the label at 20.
		assertEquals(20, GamePointManager.sharedManager().gamePoint());
		assertEquals("20", text(activity, R.id.ui_iap_gamepointlabel));
		tap(activity, R.id.ui_iap_getfreepoint);
		tap(activity, R.id.ui_iap_close);
		assertNull(activity.findViewById(R.id.ui_iap_gamepointlabel));
	}
}
