/*
 * Each test builds its own StagePlay with StagePlay.tutorial or StagePlay.newGame and stores it in
 * play, where the helpers and the @After hook reach it. The tests tap Android views by id and move
 * patients with cocos2d touches made by the StagePlayTest helpers. Time passes through run, and
 * assertions read both the view tree and the PrettyStage fields stageTime and mFacilityUserArray.
 * Facilities are looked up by DNA id: a new patient is first found in facility 1, and 2 is the
 * treatment room that intoTreatment drops patients on.
 */
package com.velvovan.prettytemplate;

import static com.velvovan.prettytemplate.StagePlayTest.middle;
import static com.velvovan.prettytemplate.StagePlayTest.run;
import static com.velvovan.prettytemplate.StagePlayTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.velvovan.HospitalStory.R;
import com.velvovan.dcgraphicengine.DCGraphicEngine;
import com.velvovan.dcgt.stage.StagePlay;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Stage 4's tutorial on a new game's first day: its dialogues and the first patient's tip. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-mdpi")
public class StageTutorialTest {
	StagePlay play;

	/**
	 * JUnit runs this after every test, failed or not, so StagePlay.end is reached even when an
	 * assertion throws midway.
	 */
	@After
	public void end() throws Exception {
		StagePlay.end();
	}

	/**
	 * True only for a view that exists and isShown, which also needs every ancestor to be visible;
	 * an id with no view counts as hidden instead of failing with a null.
	 */
	boolean shown(int id) {
		View v = play.activity.findViewById(id);
		return v != null && v.isShown();
	}

	/** The patient, checked in, dragged onto the treatment room. */
	PrettyFacilityUser intoTreatment(PrettyFacilityUser patient) {
		PrettyFacility treatment = play.stage().findFacilityByDNAID(2);
		// The drop point is 25 points below the room sprite's position; the assertSame next fails
		// the test at once if the drop did not put the patient in that facility.
		touch(middle(patient), CGPoint.make(treatment.sprite().getPosition().x, treatment.sprite().getPosition().y - 25));
		assertSame(treatment, patient.getFacility());
		// Gives the stage a short run after the drop, so callers assert on a settled state.
		run(0.6f);
		return patient;
	}

	@Test
	public void aNewGameOpensWithTheStartedDialogueThatHoldsTheDayUntilItsLastLine() throws Exception {
		play = StagePlay.tutorial("Ann");
		PrettyStage stage = play.stage();
		assertEquals("Good morning, doctor! Patients come in at the reception, and the desk checks them in.", play.text(R.id.ui_dialogue_text_l));
		assertFalse(shown(R.id.ui_dialogue_r));
		// With the first line still open, run(3) must leave stageTime at 0 and spawn no patient:
		// the dialogue holds the day.
		run(3);
		assertEquals(0, stage.stageTime, 0.001f);
		assertTrue(stage.mFacilityUserArray.isEmpty());

		// Each next tap moves one line on; the second line switches the speaker from the left
		// panel to the right one.
		play.tap(R.id.ui_dialogue_next_button);
		assertTrue(shown(R.id.ui_dialogue_r));
		assertFalse(shown(R.id.ui_dialogue_l));
		assertEquals("Then drag each patient to the treatment room and tap them: I come over and treat them.", play.text(R.id.ui_dialogue_text_r));
		// The cast fails the test if the picture is anything but a BitmapDrawable, and the bitmap
		// must be loaded.
		assertNotNull(((BitmapDrawable) ((ImageView) play.activity.findViewById(R.id.ui_dialogue_picimg)).getDrawable()).getBitmap());
		play.tap(R.id.ui_dialogue_next_button);
		assertEquals("After treatment they pay at the cashier. Serve them before they lose patience!", play.text(R.id.ui_dialogue_text_l));
		play.tap(R.id.ui_dialogue_next_button);
		// After the third and last line the next button is gone, and only now does run(4) push
		// stageTime past 3 and bring in a patient.
		assertFalse(shown(R.id.ui_dialogue_next_button));
		run(4);
		assertTrue(stage.stageTime > 3);
		assertFalse(stage.mFacilityUserArray.isEmpty());

		// A dialogue already finished must not return after quitting and resuming.
		play.quitAndResume();
		run(1);
		assertFalse(shown(R.id.ui_dialogue_next_button));
	}

	@Test
	public void skipOnTheFirstLineEndsItAndNoMoreDialogueOfTheLevelShows() throws Exception {
		play = StagePlay.tutorial("Bea");
		// Skip is tapped while the first line is still up.
		play.tap(R.id.ui_dialogue_skip_button);
		assertFalse(shown(R.id.ui_dialogue_next_button));
		run(4);
		// In the next test this move brings up a dialogue; after a skip it brings none.
		intoTreatment(play.stage().mFacilityUserArray.firstElement());
		assertFalse(shown(R.id.ui_dialogue_next_button));
		// stageTime can pass 4 only if time ran through both run(4) and the helper's run(0.6), so
		// nothing held the day after the skip.
		assertTrue(play.stage().stageTime > 4);
	}

	@Test
	public void theFirstPatientIntoTheTreatmentRoomBringsItsDialogueOnce() throws Exception {
		play = StagePlay.tutorial("Cid");
		// Three taps pass the three opening lines checked in the first test.
		for (int line = 0; line < 3; line++) {
			play.tap(R.id.ui_dialogue_next_button);
		}
		run(4);
		PrettyFacilityUser first = intoTreatment(play.stage().mFacilityUserArray.firstElement());
		assertEquals("A patient is waiting in the treatment room: tap them to call me over.", play.text(R.id.ui_dialogue_text_r));
		play.tap(R.id.ui_dialogue_next_button);
		assertFalse(shown(R.id.ui_dialogue_next_button));

		// treated, the first goes to the cashier; the next patient into the room brings none
		touch(middle(first), middle(first));
		run(16);
		// lastElement is taken as the newest patient; the next assertion makes sure a second one
		// has arrived.
		PrettyFacilityUser second = play.stage().mFacilityUserArray.lastElement();
		assertTrue(second != first);
		intoTreatment(second);
		assertFalse(shown(R.id.ui_dialogue_next_button));
	}

	@Test
	public void theFirstPatientsTipSlidesFromTheReceptionTowardTheTreatmentRoomUntilItHasLeft() throws Exception {
		// newGame is used here, not tutorial; no dialogue is tapped before run(4).
		play = StagePlay.newGame("Dan");
		run(4);
		PrettyFacilityUser patient = play.stage().mFacilityUserArray.firstElement();
		assertSame(play.stage().findFacilityByDNAID(1), patient.getFacility());
		CCSprite tip = patient.getTipSprite();
		assertSame(DCGraphicEngine.sharedManager().layer(), tip.getParent());
		assertTrue(tip.getTexture().getName().endsWith("/tip.png"));
		PrettyFacility treatment = play.stage().findFacilityByDNAID(2);
		// The tip's target is the treatment sprite's position plus the facility's offset for its
		// users.
		CGPoint room = CGPoint.ccpAdd(treatment.sprite().getPosition(), treatment.getFacilityUserPosOffset());
		boolean atPatient = false, atRoom = false;
		// Thirty samples 0.05 apart cover 1.5 in all; the tip must come within 1 point of the
		// patient at some sample and of the room at another. The |= keeps a hit once made, so the
		// order of the two is not checked.
		for (int i = 0; i < 30; i++) {
			run(0.05f);
			atPatient |= CGPoint.ccpDistance(tip.getPosition(), patient.sprite().getPosition()) < 1;
			atRoom |= CGPoint.ccpDistance(tip.getPosition(), room) < 1;
		}
		assertTrue(atPatient && atRoom);

		intoTreatment(patient);
		touch(middle(patient), middle(patient));
		// After the tap, run(30) must see the patient removed from mFacilityUserArray.
		run(30);
		assertFalse(play.stage().mFacilityUserArray.contains(patient));
		// No sprite left on the engine layer may still show tip.png; the null check skips sprites
		// that have no texture.
		for (CCNode n : DCGraphicEngine.sharedManager().layer().getChildren()) {
			assertFalse(n instanceof CCSprite && ((CCSprite) n).getTexture() != null && ((CCSprite) n).getTexture().getName().endsWith("/tip.png"));
		}
	}
}
