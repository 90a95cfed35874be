/*
 * Plays single days on the stage through StagePlay, which launches the game, plays New Game and
 * advances the main looper's clock so the play field's frames and timers run. The tests follow
 * stageState through STAGE_STARTED, STAGE_PREPARE and STAGE_RESULT, and read the top bar's labels,
 * the report's figures and the level-up. They also check that pause freezes stageTime and that
 * quit and Resume bring back the saved day. The helpers shown and untilReport are package-static,
 * so other stage tests reuse them. After each test the graphic engine and sound timer, which
 * outlive the activity, are released.
 */
package com.velvovan.dcgt.stage;

import static com.velvovan.dcgt.stage.StagePlay.label;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.velvovan.HospitalStory.R;
import com.velvovan.dcgt.STAGE_STATE;
import com.velvovan.dcgt.storage.dcprofile.DCProfileManager;
import com.velvovan.iPhoneToAndroid.NSDictionary;
import com.velvovan.iPhoneToAndroid.NSNumber;
import com.velvovan.prettytemplate.PrettyManager;
import com.velvovan.prettytemplate.PrettyStage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A day on the stage: its start, its end with the report, pause, and Resume from the menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-mdpi")
public class StageDayTest {

	@After
	public void end() throws Exception {
		StagePlay.end();
	}

	/**
	 * Uses View.isShown, so a view counts only if it and all its ancestors are visible; a view
	 * that has been removed gives false instead of throwing.
	 */
	static boolean shown(StagePlay play, int id) {
		View v = play.activity.findViewById(id);
		return v != null && v.isShown();
	}

	/** Runs the day on until its report shows: after 120 s, once the last patient has left. */
	static void untilReport(StagePlay play) {
		// Steps one second of looper time at a time, for at most 60 s, and stops as soon as the
		// report view exists; if it never appears, the loop just ends and the caller's assertions
		// fail.
		for (int s = 0; s < 60 && play.view().mReportView == null; s++) {
			play.waitMs(1000);
		}
	}

	@Test
	public void newGameStartsDayOneAndReadyStartsALaterDay() throws Exception {
		StagePlay play = StagePlay.newGame("Ann");
		PrettyStage stage = play.stage();
		assertEquals(STAGE_STATE.STAGE_STARTED, stage.stageState);
		assertTrue(shown(play, R.id.ui_newday_label));
		// Eight seconds of looper time lets the new-day label go, so the top bar can be read for a
		// fresh game.
		play.waitMs(8000);
		assertEquals("1", label(stage.topMenuBar.mDayLabel));
		assertEquals("LV 1", label(stage.topMenuBar.mLevelLabel));
		assertEquals("0", label(stage.topMenuBar.mMoneyLabel));
		assertEquals("09:36", label(stage.topMenuBar.mTimeLabel));
		// The score label shows the float mScore truncated to an int.
		assertEquals(Integer.toString((int) stage.mScore), label(stage.topMenuBar.mScoreLabel));
		assertFalse(shown(play, R.id.ui_newday_label));

		// prepare replaces the stage through a quit and Resume, so the PrettyStage must be fetched
		// again before use.
		play.prepare(2, 1);
		stage = play.stage();
		assertEquals(STAGE_STATE.STAGE_PREPARE, stage.stageState);
		assertNotNull(play.view().mPrepareView);
		assertFalse(shown(play, R.id.stage_pause_button));
		// The map button starts the day: the prepare view is removed and the pause button appears.
		play.tap(R.id.ui_prepare_map_button);
		assertEquals(STAGE_STATE.STAGE_STARTED, stage.stageState);
		assertNull(play.view().mPrepareView);
		assertTrue(shown(play, R.id.stage_pause_button));
		assertFalse(shown(play, R.id.ui_prepare_map_button));
		assertEquals("2", label(stage.topMenuBar.mDayLabel));
		play.waitMs(4000);
		assertEquals("09:18", label(stage.topMenuBar.mTimeLabel));
	}

	@Test
	public void whenTheTimeRunsOutTheReportShowsTheDayAndOKLeadsToTheNextDay() throws Exception {
		StagePlay play = StagePlay.newGame("Bea");
		play.prepare(2, 1);
		PrettyStage stage = play.stage();
		play.tap(R.id.ui_prepare_map_button);
		stage.setExp(30); // level 1 needs 30 experience
		stage.setMoney(100); // earned on earlier days
		stage.stageTime = 110; // as if the day had run 110 of its 120 seconds
		// At 115 of 120 seconds the report must not show yet.
		play.waitMs(5000);
		assertNull(play.view().mReportView);
		// untilReport waits past the 120 s, until the last patient has left.
		untilReport(play);
		assertEquals(STAGE_STATE.STAGE_RESULT, stage.stageState);
		assertEquals(Integer.toString(stage.todayMoney), play.text(R.id.report_today_money));
		// the money-earned stat gains the day's takings only, not the whole balance as well
		assertEquals(stage.todayMoney, ((NSNumber) DCProfileManager.sharedManager().getSystemProfile().dict().getData("stats/money_earned")).intValue());
		assertEquals(Integer.toString(stage.todayExp), play.text(R.id.report_today_exp));
		assertEquals("0", play.text(R.id.report_happy_customer));
		// The test needs at least one patient who left unserved, so the sad-customer figure is not
		// trivially 0.
		assertTrue(stage.todayWastedFacilityUser > 0);
		assertEquals(Integer.toString(stage.todayWastedFacilityUser), play.text(R.id.report_sad_customer));
		// With 30 experience, exactly level 1's need, the level-up icon shows and mLevel becomes
		// 2.
		assertTrue(shown(play, R.id.report_lv_up_icon));
		assertEquals("Coming soon", play.text(R.id.report_req_exp)); // level 2 is the last
		assertEquals(2, stage.mLevel);

		play.tap(R.id.ui_report_ok_button);
		// 700 ms lets the report's close finish before the next day's prepare phase is checked.
		play.waitMs(700);
		assertNull(play.view().mReportView);
		assertEquals(STAGE_STATE.STAGE_PREPARE, stage.stageState);
		assertEquals("3", label(stage.topMenuBar.mDayLabel));
		assertEquals("LV 2", label(stage.topMenuBar.mLevelLabel));
		assertTrue(shown(play, R.id.ui_prepare_map_button));
	}

	@Test
	public void withTooLittleExperienceTheDayEndsWithoutALevelUp() throws Exception {
		StagePlay play = StagePlay.newGame("Cid");
		play.prepare(2, 1);
		PrettyStage stage = play.stage();
		play.tap(R.id.ui_prepare_map_button);
		// One short of the 30 needed, so the report shows the remaining need, "EXP 1", and the
		// level stays 1.
		stage.setExp(29);
		stage.stageTime = 110;
		untilReport(play);
		assertFalse(shown(play, R.id.report_lv_up_icon));
		assertEquals("EXP 1", play.text(R.id.report_req_exp));
		assertEquals(1, stage.mLevel);
	}

	@Test
	public void pauseStopsTheDayResumeGoesOnQuitSavesAndShowsTheMenu() throws Exception {
		StagePlay play = StagePlay.newGame("Dan");
		PrettyStage stage = play.stage();
		play.waitMs(5000);
		play.tap(R.id.stage_pause_button);
		assertTrue(stage.isPausingGame());
		float time = stage.stageTime;
		play.waitMs(5000);
		// A delta of 0: no time at all may pass while paused.
		assertEquals(time, stage.stageTime, 0);

		play.tap(R.id.ui_pause_menu_resume_button);
		assertFalse(shown(play, R.id.ui_pause_menu_resume_button));
		play.waitMs(5000);
		// More than 4 of the 5 seconds must count after Resume, which leaves slack for the tap's
		// own 20 ms.
		assertTrue(stage.stageTime > time + 4);

		play.tap(R.id.stage_pause_button);
		// Taken after the pause, so the saved time has to equal it exactly.
		time = stage.stageTime;
		// a staff DNA without the shareLevelBetweenStages flag keeps no shared level, and saves
		// (the parsed plist outlives the test, so the flag goes back)
		NSDictionary doctor = (NSDictionary) PrettyManager.sharedManager().getDNADict("StaffDNA.plist").getData("DNADict/1");
		Object share = doctor.objectForKey("shareLevelBetweenStages");
		doctor.setObjectForKey(null, "shareLevelBetweenStages");
		// finally restores the flag even if the tap throws, since the shared plist is reused by
		// later tests.
		try {
			play.tap(R.id.ui_pause_menu_quit_button);
		} finally {
			doctor.setObjectForKey(share, "shareLevelBetweenStages");
		}
		// Quitting removes the stage view and shows the menu with its Resume button.
		assertNull(play.view());
		assertTrue(shown(play, R.id.ui_menu_resume_btn));
		NSNumber saved = (NSNumber) DCProfileManager.sharedManager().getCurrentProfile().dict().getData("stage/4/time");
		assertEquals(time, saved.floatValue(), 0);
	}

	@Test
	public void resumeBringsTheStageBackAtItsSavedDayMoneyAndLevel() throws Exception {
		StagePlay play = StagePlay.newGame("Eve");
		play.waitMs(3000);
		play.stage().setDay(4);
		play.stage().setMoney(321);
		play.stage().setLevel(2);
		float time = play.stage().stageTime;
		play.quitAndResume();

		PrettyStage stage = play.stage();
		assertEquals(STAGE_STATE.STAGE_STARTED, stage.stageState);
		// The reload may shift the time by up to 0.1 s.
		assertEquals(time, stage.stageTime, 0.1f);
		assertEquals("4", label(stage.topMenuBar.mDayLabel));
		assertEquals("321", label(stage.topMenuBar.mMoneyLabel));
		assertEquals("LV 2", label(stage.topMenuBar.mLevelLabel));
		// A resumed day does not show the new-day label again.
		assertFalse(shown(play, R.id.ui_newday_label));
	}

	@Test
	public void theReportButtonShowsTodaySoFarAndOKGoesOn() throws Exception {
		StagePlay play = StagePlay.newGame("Fay");
		PrettyStage stage = play.stage();
		play.waitMs(3000);
		play.tap(R.id.stageview_report_button);
		assertTrue(stage.isPausingGame());
		// A fresh game has no experience, so the whole 30 for level 1 is still required.
		assertEquals("EXP 30", play.text(R.id.report_req_exp));
		play.tap(R.id.ui_report_ok_button);
		// OK here unpauses the same day, unlike the end-of-day OK, which moves on to prepare.
		assertFalse(stage.isPausingGame());
		assertNull(play.view().mReportView);
		assertEquals(STAGE_STATE.STAGE_STARTED, stage.stageState);
	}
}
