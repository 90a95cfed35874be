package com.velvovan.prettytemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.velvovan.HospitalStory.HospitalStoryActivity;
import com.velvovan.HospitalStory.R;
import com.velvovan.dcgraphicengine.DCGraphicEngine;
import com.velvovan.dcgt.FACILITY_USER_STATE;
import com.velvovan.dcgt.MenuScreensTest;
import com.velvovan.dcgt.PROGRAM_STATE;
import com.velvovan.dcgt.RootActivity;
import com.velvovan.dcgt.STAGE_STATE;
import com.velvovan.dcgt.stage.StageViewController;
import com.velvovan.dcgt.storage.dcprofile.DCProfile;
import com.velvovan.dcgt.storage.dcprofile.DCProfileManager;
import com.velvovan.iPhoneToAndroid.NSDictionary;
import com.velvovan.iPhoneToAndroid.NSMutableArray;
import com.velvovan.iPhoneToAndroid.NSMutableDictionary;
import com.velvovan.iPhoneToAndroid.NSNumber;

import java.lang.reflect.Field;
import java.time.Duration;

import org.cocos2d.types.CGPoint;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A day of play on the stage the game opens (FruitPrettyStage, stage 4), through its play field. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-mdpi")
public class StagePlayTest {
	HospitalStoryActivity activity;
	PrettyStage stage;

	/** A new profile on the given day goes to the stage state; a day after the first starts with Ready. */
	void openStage(int day) throws Exception {
		activity = MenuScreensTest.start();
		DCProfile profile = DCProfileManager.sharedManager().createProfile();
		profile.name = "Ann";
		DCProfileManager.sharedManager().setCurrentProfileIndex(profile.index);
		NSMutableDictionary dialogue = new NSMutableDictionary();
		dialogue.setObject("1", "4.1-skip"); // the tutorial's dialogues skipped
		profile.dict().setObject(dialogue, "dialogue");
		if (day > 1) {
			NSMutableDictionary stage4 = new NSMutableDictionary();
			stage4.setObject(new NSNumber(day), "day");
			NSMutableDictionary stages = new NSMutableDictionary();
			stages.setObject(stage4, "4");
			profile.dict().setObject(stages, "stage");
		}
		activity.setNextProgramState(PROGRAM_STATE.PROGRAM_STAGE_STATE);
		MenuScreensTest.idle();
		Field controller = RootActivity.class.getDeclaredField("mCurrentViewController");
		Field mStage = StageViewController.class.getDeclaredField("mStage");
		controller.setAccessible(true);
		mStage.setAccessible(true);
		stage = (PrettyStage) mStage.get(controller.get(activity));
		if (day > 1) {
			activity.findViewById(R.id.ui_prepare_map_button).performClick();
			MenuScreensTest.idle();
		}
		assertEquals(STAGE_STATE.STAGE_STARTED, stage.stageState);
	}

	@After
	public void closeEngine() {
		DCGraphicEngine.releaseManager();
	}

	static void run(float seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
	}

	/** A finger on the play field from one point of the layer (y up) to another. */
	static void touch(CGPoint from, CGPoint to) {
		View field = DCGraphicEngine.sharedManager().getCCGLSurfaceView();
		float h = DCGraphicEngine.screenSize().height;
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i <= 10; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			float f = Math.max(0, i - 1) / 8f;
			MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, from.x + (to.x - from.x) * f, h - from.y - (to.y - from.y) * f, 0);
			field.dispatchTouchEvent(e);
			e.recycle();
			run(0.02f);
		}
	}

	/** The middle of an object's picture on the layer. */
	static CGPoint middle(PrettyObject o) {
		return CGPoint.make(o.sprite().getPosition().x, o.sprite().getPosition().y + o.sprite().getContentSize().height * (0.5f - o.sprite().getAnchorPoint().y));
	}

	static void assertAt(CGPoint p, PrettyObject o) {
		assertEquals(p.x, o.sprite().getPosition().x, 0.01f);
		assertEquals(p.y, o.sprite().getPosition().y, 0.01f);
	}

	@Test
	public void aPatientIsCheckedInDraggedToTreatmentServedPaysAndLeaves() throws Exception {
		openStage(1);
		run(4);
		stage.mFacilityUserGeneratorArray.clear(); // one patient only
		PrettyFacilityUser patient = stage.mFacilityUserArray.firstElement();
		PrettyFacility reception = stage.findFacilityByDNAID(1), treatment = stage.findFacilityByDNAID(2), cashier = stage.findFacilityByID(15);
		assertSame(reception, patient.getFacility());
		assertEquals(FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_NEXT_FACILITY, patient.getFacilityUserState());

		// dragged by the finger (held 25 px below it) onto the treatment room
		touch(middle(patient), CGPoint.make(treatment.sprite().getPosition().x, treatment.sprite().getPosition().y - 25));
		assertSame(treatment, patient.getFacility());
		assertEquals(FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_SERVICE, patient.getFacilityUserState());

		// tapping the patient calls the doctor, who walks over and treats
		touch(middle(patient), middle(patient));
		PrettyStaff doctor = stage.findStaffByID(1);
		assertSame(treatment, doctor.getFacility());
		run(6);
		assertAt(treatment.getStaffPos(), doctor);
		assertSame(cashier, patient.getFacility());

		// at the cashier its clerk takes the fee; the patient walks out and is gone
		run(10);
		assertAt(cashier.getStaffPos(), stage.findStaffByID(7));
		assertEquals(10 + 5 + 20 + 0, stage.mMoney);
		assertEquals(5 + 1 + 3 + 1, stage.mExp);
		// each service adds its score (reception 1, treatment 3, cashier 1); at the end the patient
		// adds its own 2 and those of its services again
		assertEquals(5 + 2 + 5, stage.mScore, 0.001f);
		assertEquals(1, stage.todayPerfectFacilityUser);
		run(12);
		assertFalse(stage.mFacilityUserArray.contains(patient));
	}

	@Test
	public void aPatientLeftWaitingTooLongLeavesUnhappy() throws Exception {
		openStage(2);
		run(4);
		PrettyFacilityUser patient = stage.mFacilityUserArray.firstElement();
		assertEquals(FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_NEXT_FACILITY, patient.getFacilityUserState());
		run(10);
		assertEquals(FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_NEXT_FACILITY_HURRY, patient.getFacilityUserState());
		run(6);
		assertEquals(1, stage.todayWastedFacilityUser);
		assertEquals(0, stage.mScore, 0.001f);
		run(3);
		assertFalse(stage.mFacilityUserArray.contains(patient));
		// the reception is free again and takes the next patient
		assertTrue(stage.findFacilityByDNAID(1).getFacilityUserArray().size() > 0);
	}

	@Test
	public void eachFacilityCycleDrawsFromTheWholeOrderOfTheStageDNA() throws Exception {
		openStage(1);
		NSMutableArray order = new NSMutableArray();
		order.addObject(new NSNumber(2)); // the treatment room, the one facility there that waits for staff
		// (the parsed plist outlives the test, so the order is taken out again)
		NSDictionary cycleDNA = (NSDictionary) PrettyManager.sharedManager().getDNADict("StageDNA.plist").getData("DNADict/4/level/1/facilityCycle");
		cycleDNA.setObjectForKey(order, "order");
		try {
			for (int i = 0; i < 3; i++) {
				NSMutableArray cycle = stage.generateFacilityCycle();
				assertEquals(1, cycle.count());
				assertEquals(2, ((NSNumber) cycle.objectAtIndex(0)).intValue());
			}
			assertEquals(1, order.count());
		} finally {
			cycleDNA.setObjectForKey(null, "order");
		}
	}

	@Test
	public void aPatientTimingOutBeforeAnyFacilityLeavesToo() throws Exception {
		openStage(2);
		PrettyFacilityUser outside = stage.addFacilityUser(1, CGPoint.make(30, 30));
		outside.timeOut();
		run(5);
		assertFalse(stage.mFacilityUserArray.contains(outside));
	}
}
