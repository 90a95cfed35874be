/*
 * Covers what the prepare phase sells, driving the stage with StagePlay. Touching a facility or
 * obstacle opens a purchase view whose cost, currency view and OK button state follow either the
 * stage's money or GamePointManager's points. The point balance is read before each action and
 * checked as a difference, except where a test spends it down to exactly 9. Also tested are the
 * point-to-money transfer view, the VIP-day popup, and an obstacle replaced by a facility with the
 * same ID.
 */
package com.velvovan.dcgt.stage;

import static com.velvovan.dcgt.stage.StageDayTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velvovan.HospitalStory.R;
import com.velvovan.dcgt.STAGE_STATE;
import com.velvovan.gamepointmanager.GamePointManager;
import com.velvovan.prettytemplate.PrettyFacilityUser;
import com.velvovan.prettytemplate.PrettyStage;

import org.cocos2d.types.CGPoint;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The stage's purchases in the prepare phase, the point transfer, VIP days and obstacles. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-mdpi")
public class StageShopTest {

	@After
	public void end() throws Exception {
		StagePlay.end();
	}

	static int points() {
		// Read fresh from the shared singleton at each call, so callers compare balances before
		// and after an action.
		return GamePointManager.sharedManager().gamePoint();
	}

	@Test
	public void aFacilityTappedInPrepareIsUpgradedWithMoneyOrWithPoints() throws Exception {
		StagePlay play = StagePlay.newGame("Ann");
		// Set before prepare, so the 150 must survive the save and reload that prepare does; the
		// later check of 150 relies on that.
		play.stage().setMoney(150);
		play.prepare(2, 2);
		PrettyStage stage = play.stage();
		play.touch(stage.findFacilityByDNAID(2));
		assertEquals("Upgrade", play.text(R.id.ui_purchase_title));
		assertEquals("Treatment Room Lv1", play.text(R.id.ui_purchase_name_label));
		assertEquals("Better equipment: faster treatment, higher fee.", play.text(R.id.ui_purchase_desc_label));
		assertEquals("200", play.text(R.id.ui_purchase_cost_label));
		assertTrue(shown(play, R.id.ui_purchase_money_view));
		assertFalse(shown(play, R.id.ui_purchase_gamepoint_view));
		// 150 of the 200 needed, so OK stays disabled.
		assertFalse(play.activity.findViewById(R.id.ui_purchase_ok_button).isEnabled()); // 150 of 200
		play.tap(R.id.ui_purchase_cancel_button);
		assertNull(play.view().mPurchaseView);
		// Cancel leaves both the level and the money as they were.
		assertEquals(1, stage.findFacilityByDNAID(2).getLevel());
		assertEquals(150, stage.mMoney);

		stage.setMoney(250);
		play.touch(stage.findFacilityByDNAID(2));
		play.tap(R.id.ui_purchase_ok_button);
		assertNull(play.view().mPurchaseView);
		// 250 − 200 = 50 after the upgrade.
		assertEquals(50, stage.mMoney);
		assertEquals(2, stage.findFacilityByDNAID(2).getLevel());

		int points = points();
		// This facility's upgrade is priced in points: the balance appears in the same money
		// label, and the money view is hidden.
		play.touch(stage.findFacilityByDNAID(1));
		assertEquals("10", play.text(R.id.ui_purchase_cost_label));
		assertTrue(shown(play, R.id.ui_purchase_gamepoint_view));
		assertFalse(shown(play, R.id.ui_purchase_money_view));
		assertEquals(Integer.toString(points), play.text(R.id.ui_purchase_money_label));
		play.tap(R.id.ui_purchase_ok_button);
		// Exactly 10 points are spent, and the stage money stays at 50.
		assertEquals(points - 10, points());
		assertEquals(50, stage.mMoney);
		assertEquals(2, stage.findFacilityByDNAID(1).getLevel());
	}

	@Test
	public void tooFewPointsLeaveThePointPriceRefused() throws Exception {
		StagePlay play = StagePlay.newGame("Bea");
		// Spending all but 9 leaves exactly 9 points, one short of the 10 price.
		GamePointManager.sharedManager().spendGamePoint(points() - 9);
		play.prepare(2, 2);
		play.touch(play.stage().findFacilityByDNAID(1));
		assertEquals("9", play.text(R.id.ui_purchase_money_label));
		assertFalse(play.activity.findViewById(R.id.ui_purchase_ok_button).isEnabled());
	}

	@Test
	public void theTransferTurnsTenPointsIntoFiveHundredMoney() throws Exception {
		StagePlay play = StagePlay.newGame("Cid");
		play.prepare(2, 2);
		PrettyStage stage = play.stage();
		int points = points();
		play.touch(stage.findFacilityByDNAID(2));
		play.tap(R.id.ui_purchase_transfer_button);
		// The transfer button replaces the purchase view with the transfer view.
		assertNull(play.view().mPurchaseView);
		assertEquals("10", play.text(R.id.ui_transfer_xfr_input));
		// One exchange turns 10 points into 500 money.
		assertEquals("500", play.text(R.id.ui_transfer_xfr_output));
		assertEquals(Integer.toString(points), play.text(R.id.ui_transfer_xfr_gamepoint));
		assertEquals("0", play.text(R.id.ui_transfer_xfr_money));

		// A single OK applies one exchange: points drop by 10, money goes from 0 to 500, and the
		// transfer labels and top bar refresh.
		play.tap(R.id.ui_transfer_ok_button);
		assertEquals(points - 10, points());
		assertEquals(500, stage.mMoney);
		assertEquals(Integer.toString(points - 10), play.text(R.id.ui_transfer_xfr_gamepoint));
		assertEquals("500", play.text(R.id.ui_transfer_xfr_money));
		assertEquals("500", StagePlay.label(stage.topMenuBar.mMoneyLabel));

		// Cancel closes the view without undoing the exchange.
		play.tap(R.id.ui_transfer_cancel_button);
		assertNull(play.view().mTransferPointView);
		assertEquals(points - 10, points());
		assertEquals(500, stage.mMoney);
	}

	@Test
	public void belowTenPointsTheTransferIsRefused() throws Exception {
		StagePlay play = StagePlay.newGame("Dan");
		GamePointManager.sharedManager().spendGamePoint(points() - 9);
		play.prepare(2, 2);
		play.touch(play.stage().findFacilityByDNAID(2));
		play.tap(R.id.ui_purchase_transfer_button);
		assertFalse(play.activity.findViewById(R.id.ui_transfer_ok_button).isEnabled());
		// A direct call returns false and changes nothing, so the refusal lives in the method
		// itself and not only in the disabled button.
		assertFalse(play.view().transferGamePointToMoney());
		assertEquals(9, points());
		assertEquals(0, play.stage().mMoney);
	}

	@Test
	public void onADayTheVIPIntervalDividesReadyAsksForAVIPDay() throws Exception {
		StagePlay play = StagePlay.newGame("Eve");
		play.prepare(3, 1); // the stage's VIP interval is 3
		play.tap(R.id.ui_prepare_map_button);
		// Ready shows the VIP popup instead of starting the day; the state stays STAGE_PREPARE
		// until the popup is answered.
		assertTrue(shown(play, R.id.ui_vippopup_yes_btn));
		assertEquals(STAGE_STATE.STAGE_PREPARE, play.stage().stageState);
		play.tap(R.id.ui_vippopup_yes_btn);
		PrettyStage stage = play.stage();
		assertFalse(shown(play, R.id.ui_vippopup_yes_btn));
		assertEquals(STAGE_STATE.STAGE_STARTED, stage.stageState);
		assertTrue(stage.mIsVIPDay);
		// Ten seconds lets patients arrive; on a VIP day every one of them has DNA 2.
		play.waitMs(10000);
		assertFalse(stage.mFacilityUserArray.isEmpty());
		for (PrettyFacilityUser user : stage.mFacilityUserArray) {
			assertEquals(2, user.getDnaID()); // the VIP patient
		}

		// The same day 3 again, answered No this time, starts an ordinary day.
		play.prepare(3, 1);
		play.tap(R.id.ui_prepare_map_button);
		play.tap(R.id.ui_vippopup_no_btn);
		assertEquals(STAGE_STATE.STAGE_STARTED, play.stage().stageState);
		assertFalse(play.stage().mIsVIPDay);
	}

	@Test
	public void anObstacleBoughtInPrepareTurnsIntoItsFacility() throws Exception {
		StagePlay play = StagePlay.newGame("Fay");
		play.stage().setMoney(150);
		play.prepare(2, 1);
		PrettyStage stage = play.stage();
		// Taken before the purchase, so the replacing facility's position can be compared with it.
		CGPoint at = stage.findObstacleByID(100).sprite().getPosition();
		play.touch(stage.findObstacleByID(100));
		assertEquals("Purchase", play.text(R.id.ui_purchase_title));
		assertEquals("Treatment Room Lv1", play.text(R.id.ui_purchase_name_label));
		assertEquals("A room where the doctor treats patients.", play.text(R.id.ui_purchase_desc_label));
		// The cost is 100, so 150 − 100 leaves 50.
		assertEquals("100", play.text(R.id.ui_purchase_cost_label));
		play.tap(R.id.ui_purchase_ok_button);
		assertNull(play.view().mPurchaseView);
		assertEquals(50, stage.mMoney);
		// The obstacle is gone, and a facility with the same ID 100, DNA 2, stands at its x.
		assertNull(stage.findObstacleByID(100));
		assertEquals(2, stage.findFacilityByID(100).getDnaID());
		assertEquals(at.x, stage.findFacilityByID(100).sprite().getPosition().x, 0.01f);
	}
}
