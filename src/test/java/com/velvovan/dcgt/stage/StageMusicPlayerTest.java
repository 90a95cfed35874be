package com.velvovan.dcgt.stage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.velvovan.HospitalStory.R;
import com.velvovan.dcgraphicengine.DCGraphicEngine;
import com.velvovan.dcgt.FACILITY_USER_STATE;
import com.velvovan.dcgt.STAGE_STATE;
import com.velvovan.prettytemplate.PrettyFacility;
import com.velvovan.prettytemplate.PrettyFacilityUser;
import com.velvovan.prettytemplate.PrettyStage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The music player on stage 4: a tap in the day plays it, and waiting patients wait anew. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-mdpi")
public class StageMusicPlayerTest {

	@After
	public void end() throws Exception {
		StagePlay.end();
	}

	/** The image file the facility's sprite shows. */
	static String pic(PrettyFacility facility) {
		String path = facility.sprite().getTexture().getName();
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** Runs the day until a patient served at the reception waits in a hurry for the next room. */
	static PrettyFacilityUser hurryingAtReception(StagePlay play) {
		for (int s = 0; s < 400; s++) {
			for (PrettyFacilityUser user : play.stage().mFacilityUserArray) {
				if (user.getFacilityUserState() == FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_NEXT_FACILITY_HURRY
						&& user.getFacility() != null && user.getFacility().getDnaID() == 1) {
					return user;
				}
			}
			play.waitMs(100);
		}
		throw new AssertionError("no patient hurries at the reception");
	}

	@Test
	public void aTapPlaysTheMusicOncePerPlayLeftAndTheNextPrepareGivesThePlaysBack() throws Exception {
		StagePlay play = StagePlay.newGame("Ann");
		play.prepare(4, 1); // patients wait without end on day 1; days 3 and 6 ask for VIPs
		PrettyStage stage = play.stage();
		play.tap(R.id.ui_prepare_map_button);
		PrettyFacility player = stage.findFacilityByDNAID(18);
		assertEquals("pph_ipad_device9_lv1_1on.png", pic(player));
		PrettyFacilityUser patient = hurryingAtReception(play);

		play.touch(player);
		play.waitMs(1000);
		assertEquals(FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_NEXT_FACILITY, patient.getFacilityUserState());
		assertFalse(stage.mMusicNoteArray.isEmpty());
		assertSame(DCGraphicEngine.sharedManager().layer(), stage.mMusicNoteArray.get(0).sprite().getParent());
		assertEquals(0, player.getMaxUserCount());
		assertEquals("pph_ipad_device9_lv1_0on.png", pic(player));
		play.waitMs(13000); // the hurrying patient had 5 s left
		assertEquals(FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_NEXT_FACILITY, patient.getFacilityUserState());
		play.waitMs(2000); // the music has played its 15 s
		assertTrue(stage.mMusicNoteArray.isEmpty());

		play.touch(player); // no plays left
		play.waitMs(1000);
		assertTrue(stage.mMusicNoteArray.isEmpty());
		assertEquals(0, player.getMaxUserCount());
		assertEquals("pph_ipad_device9_lv1_0on.png", pic(player));

		stage.stageTime = 119;
		StageDayTest.untilReport(play);
		play.tap(R.id.ui_report_ok_button);
		play.waitMs(700);
		assertEquals(STAGE_STATE.STAGE_PREPARE, stage.stageState);
		player = stage.findFacilityByDNAID(18);
		assertEquals(1, player.getMaxUserCount());
		assertEquals("pph_ipad_device9_lv1_1on.png", pic(player));
		play.tap(R.id.ui_prepare_map_button);
		play.waitMs(1000);
		play.quitAndResume(); // the day before's play is not taken off this day
		assertEquals(1, play.stage().findFacilityByDNAID(18).getMaxUserCount());
	}
}
