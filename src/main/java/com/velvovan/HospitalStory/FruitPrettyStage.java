/*
 * Runs one playable stage built on PrettyStage. loadStage forces the stage DNA to 4, then either
 * resumes play or opens the between-day prepare phase. During a day, updateGenerators spawns
 * facility users and gives each a route from generateFacilityCycle2: fixed start and end
 * facilities around a weighted random pick of staffed facilities. The finish, timeout and service
 * callbacks add money, score and exp to both the stage totals and the today* counters that
 * displayResult reports. updateStageObjects adds per-frame behaviour: a door obstacle, automatic
 * serving at facility DNA 50, and a music-player facility that spawns notes and holds waiting
 * timers. Day results and stats are written to the current and system profiles, and milestones go
 * to FlurryAgent and TapjoyConnect.
 */
package com.velvovan.HospitalStory;

import android.util.Log;

import com.velvovan.PathFindingSystem.PathFindingManager;
import com.velvovan.PathFindingSystem.PathMap;
import com.velvovan.PathFindingSystem.Waypoint;
import com.velvovan.dcgraphicengine.DCGraphicEngine;
import com.velvovan.dcgraphicengine.DCSprite;
import com.velvovan.dcgt.CHANGE_STYLE;
import com.velvovan.dcgt.FACILITY_USER_STATE;
import com.velvovan.dcgt.GameSetting;
import com.velvovan.dcgt.PROGRAM_STATE;
import com.velvovan.dcgt.STAGEVIEW_BTN_TYPE;
import com.velvovan.dcgt.STAGE_STATE;
import com.velvovan.dcgt.gamesystem.GameUnit;
import com.velvovan.dcgt.storage.dcprofile.DCProfile;
import com.velvovan.dcgt.storage.dcprofile.DCProfileManager;
import com.velvovan.dcgt.storage.dcprofile.DCSystemProfile;
import com.velvovan.gamepointmanager.GamePointManager;
import com.velvovan.iPhoneToAndroid.NSArray;
import com.velvovan.iPhoneToAndroid.NSDictionary;
import com.velvovan.iPhoneToAndroid.NSMutableArray;
import com.velvovan.iPhoneToAndroid.NSMutableDictionary;
import com.velvovan.iPhoneToAndroid.NSNumber;
import com.velvovan.prettytemplate.FACILITY_STATE;
import com.velvovan.prettytemplate.PrettyFacility;
import com.velvovan.prettytemplate.PrettyFacilityUser;
import com.velvovan.prettytemplate.PrettyFacilityUserGenerator;
import com.velvovan.prettytemplate.PrettyManager;
import com.velvovan.prettytemplate.PrettyObject;
import com.velvovan.prettytemplate.PrettyObstacle;
import com.velvovan.prettytemplate.PrettyStaff;
import com.velvovan.prettytemplate.PrettyStage;
import com.velvovan.prettytemplate.STAFF_STATE;
import com.velvovan.sound.SoundEngine;
import com.flurry.android.FlurryAgent;
import com.tapjoy.TapjoyConnect;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCFadeTo;
import org.cocos2d.actions.interval.CCMoveTo;
import org.cocos2d.actions.interval.CCRepeat;
import org.cocos2d.actions.interval.CCRotateBy;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.actions.interval.CCSpawn;
import org.cocos2d.types.CGPoint;

/**
 * Stage subclass that overrides the PrettyStage hooks. Most overrides add their own step and then
 * still call the parent method.
 */
public class FruitPrettyStage extends PrettyStage
{
	/**
	 * Emptied by cleanArrays on every loadStage, before initArrays runs.
	 */
	protected Vector<PrettyFacilityUser> mWaitingOutdoorArray = new Vector<PrettyFacilityUser>();
	
	protected Vector<?> mCustomerArray;
	protected Vector<?> mCustomerGeneratorArray;
	protected PathMap mStaffMap; 
	
	protected float backgroundCarSpawnTimer = 0.0f; 
	/**
	 * Set true when a music-player click is accepted, and false again in stagePrepare and when the
	 * player finishes serving.
	 */
	protected boolean UsedMusicPlayer;
	
	public static final int BG_CAR_BASE_TIME = 2;
	public static final int BG_CAR_OFFSET_TIME = 5;
	
	public static final String TotalMoneyKey = "TotalMoneyKey";
	public static final String TotalCustomersKey = "TotalCustomersServedKey";
	public static final String TotalPurchaseEquipmentKey = "TotalPurchaseEquimentKey";
	

	/**
	 * Ignores pDNAID. When a current profile exists, the profile's currentStageDNAID and mDnaID
	 * are both set to 4. Without a profile, mDnaID keeps whatever value it had.
	 */
	@Override
	public void loadStage(int pDNAID)
	{
		DCProfile profile = DCProfileManager.sharedManager().getCurrentProfile();
		if (profile != null)            
		{
			profile.dict().setObjectForKey("4", "currentStageDNAID");
			mDnaID = 4;
		}
		
		// The old stage's contents are cleared and rebuilt before the menu bar is created. The
		// menu bar exists before loadStageFromProfile, and setExp and setLevel skip the label
		// update while topMenuBar is null.
		cleanArrays();
		initArrays();
		initMenuBar();
		
		// load DNAs and configures params
		loadStageFromProfile();
		
		// Play starts immediately when the saved stage time is past zero, or on day 1 when
		// StageDNA's day1autoStart flag for this stage is true. For example, mDay 1, stageTime 0
		// and the flag true gives setupStage then stageStart. mDay 2 with stageTime 0 goes to
		// stagePrepare.
		if((stageTime > 0)||(mDay==1 && ((NSNumber)PrettyManager.sharedManager().getDNADict("StageDNA.plist").getData(String.format("DNADict/%d/day1autoStart", mDnaID))).boolValue()==true))
		{
			setupStage();
			stageStart();
		}
		else
			stagePrepare();

		Log.d("PrettyStage", "loadStage finished");
	}
	
	/**
	 * Replaces topMenuBar with a new FruitCCStageMenuBar and wires it to the view controller.
	 */
	public void initMenuBar()
	{
		topMenuBar= new FruitCCStageMenuBar();
		topMenuBar.setPosition(0, 0);
		topMenuBar.setStageViewController(stageViewController);
		
		// Z order 0x40000000 is far above the 500000 and 850 that this class uses for stage
		// sprites, so the bar is drawn over them.
		DCGraphicEngine.sharedManager().layer().addChild(topMenuBar, 0x40000000);
	}
	
	
	/**
	 * Parent arrays are cleared first, then this subclass's outdoor queue.
	 */
	public void cleanArrays()
	{
		super.cleanArrays();
		if (mWaitingOutdoorArray != null)
		{
			mWaitingOutdoorArray.clear();
		}
	}
	
	
	public void facilityUserWalkToNextFacilityQueue(PrettyFacilityUser facilityUser)
	{
		// A user heading for facility DNA 50 calls recover() before the parent starts the walk.
		// The cast requires every such user to be a FruitPrettyFacilityUser.
		if (facilityUser.getNextFacilityDNAID() == 50)
		{
			((FruitPrettyFacilityUser) facilityUser).recover();
		}
		super.facilityUserWalkToNextFacilityQueue(facilityUser);
	}
	
	public void facilityUserWalkToNextFacility(PrettyFacilityUser facilityUser)
	{
		// Same DNA 50 recover step as the queue variant, for a walk straight to the facility.
		if (facilityUser.getNextFacilityDNAID() == 50)
		{
			((FruitPrettyFacilityUser) facilityUser).recover();
		}
		super.facilityUserWalkToNextFacility(facilityUser);
	}
	
	/**
	 * Pays out a user who completed every service. VIP users multiply by 15, and money is rounded
	 * while score is not. For example, profit 20, VIP, moneyFactor 1.2 gives round(20*15*1.2) =
	 * 360 added to both the stage money and todayMoney.
	 */
	public void facilityUserOnFinishedAllService(PrettyFacilityUser facilityUser)
	{
		float factor = 1.0f;
		if (facilityUser.isVIP())
		{
			factor = 15.0f;
		}
		if (facilityUser.getPerfect())
		{
			todayPerfectFacilityUser++;
		}
		else
		{
			todayNormalFacilityUser++;
		}
		// The same expression is evaluated for addMoney and todayMoney, so the two always receive
		// equal amounts.
		addMoney(Math.round(facilityUser.getProfit() * factor * facilityUser.getMoneyFactor()));
		todayMoney += Math.round(facilityUser.getProfit() * factor * facilityUser.getMoneyFactor());
		addScore(facilityUser.getScore() * factor * facilityUser.getScoreFactor());
		todayScore += (facilityUser.getScore() * factor * facilityUser.getScoreFactor());
			
		// Exp is rounded to a whole number through setExp, while todayExp accumulates the raw
		// finishedExp.
		this.setExp(Math.round(mExp + facilityUser.getFinishedExp()));
		this.todayExp += facilityUser.getFinishedExp();

	}
	
	/**
	 * Handles a user who waited too long: it adds timeout exp, applies the timeout score without
	 * letting the total go negative, and counts the user as wasted.
	 */
	public void facilityUserOnTimeout(PrettyFacilityUser facilityUser)
	{
		this.setExp(Math.round(mExp + facilityUser.getTimeoutExp()));
		this.todayExp += facilityUser.getTimeoutExp();
		// Score is clamped at zero. With mScore 30 and timeoutScore -50, addScore(-30) leaves the
		// score at 0, and todayScore drops by 30 rather than 50.
		if ((mScore + facilityUser.getTimeoutScore()) < 0.0f)
		{
			todayScore += (mScore * -1.0f);
			addScore((mScore * -1.0f));
		}
		else
		{
			todayScore += facilityUser.getTimeoutScore();
			addScore(facilityUser.getTimeoutScore());
		}
		todayWastedFacilityUser++;
		
		// Non-character users only get the exp, score and counter changes above.
		if (facilityUser.isCharacter())
		{
			// Users timing out at facility DNA 50 just exit. Everyone else, also a user still
			// outside every facility, plays the death animation, walks 3 units down, and
			// disappears when they arrive.
			if (facilityUser.getFacility() != null && facilityUser.getFacility().getDnaID() == 50)
			{
				(facilityUser.reachDestSignal()).removeListener(this);
				// The stage's own arrival listener is removed first, so facilityUserExit's walk is
				// not handled as an ordinary arrival.
				facilityUserExit(facilityUser);
			}
			else
			{
				System.out.println("facilityUser timeout not cashier");
				facilityUser.hideBubble();
				
				// check dragging
				if (facilityUser.isDragging())
				{
					// A user being dragged is snapped back and released, so the death walk starts
					// from a position on the map.
					facilityUser.restorePositionBeforeDraggingImmediate();
					facilityUser.dragEnd();
				}
				
				// The death walk is slow (30 pixels per second), and opacity 180 of 255 makes the
				// user translucent.
				facilityUser.setWalkPPS(30.0f);
				facilityUser.sprite().setOpacity(180);
				
				// The sprite switches to the death animation listed for this DNA in
				// FacilityUserDNA. Without an entry, the current sprite stays.
				NSDictionary dnaDict = (NSDictionary) PrettyManager.sharedManager().getDNADict("FacilityUserDNA.plist").getData("DNADict/" + Integer.toString(facilityUser.getDnaID()));
				if (dnaDict != null)
				{
					facilityUser.setSprite(GameSetting.getAssetPath("image", (String) dnaDict.getData("spriteSheetFile")), (String) dnaDict.getData("animationFile_death"));
				}
				
				// re-order to back
				facilityUser.updateZSignal().removeListener(this);
		
				// The z-update listener is dropped beforehand, so the stage no longer re-sorts
				// this sprite and it stays at z 500000. Touch is turned off so the player can't
				// pick it up again.
				facilityUser.sprite().getParent().reorderChild(facilityUser.sprite(), 500000);			
				facilityUser.sprite().setUserInteractionEnabled(false);
				// The target is 3 map units along +y from the current position. The path is found
				// in unit coordinates and converted back to pixels for the waypoints.
				CGPoint endPoint = CGPoint.make(facilityUser.sprite().getPosition().x, facilityUser.sprite().getPosition().y + GameUnit.pixelLengthFromUnitLength(3.0f));
				Vector<Waypoint> waypointUnitList = PathFindingManager.sharedManager().findPathForMap(map, GameUnit.unitFromPixel(facilityUser.sprite().getPosition()), GameUnit.unitFromPixel(endPoint));
				facilityUser.addWaypointArray(GameUnit.pixelArrayFromUnitArray(waypointUnitList));
				System.out.println("facilityUser timeout ,trying to use selector to call disappear");
				// disappear is bound by reflection to reachDestSignal, so the user is removed when
				// the last waypoint is reached. If the lookup fails, only a stack trace is printed
				// and the user remains.
				try
				{
					(facilityUser.reachDestSignal()).addListener(facilityUser, facilityUser.getClass().getMethod("disappear"));
				}
				catch (SecurityException e) 
				{
					e.printStackTrace();
				}
				catch (NoSuchMethodException e) 
				{
					e.printStackTrace();
				}
				
				
				}
		}
	}
	
	/**
	 * Runs each generator that may still spawn, and places each new user either at an entry
	 * coordinate or directly inside a facility.
	 */
	public void updateGenerators()
	{
		PrettyFacility facility = null;
		for (PrettyFacilityUserGenerator generator : mFacilityUserGeneratorArray)
		{
			// Once the day is ending, only generators flagged ignoreDayEnd keep producing.
			if ((stageState != STAGE_STATE.STAGE_ENDING) || generator.getIgnoreDayEnd())
			{
				float expValue = 0.0f;
				if (mExp != 0)
				{
					// Exp is scaled down by 10 before being passed to canGenerateFacilityUser,
					// alongside stage time and the current user count.
					expValue = mExp / 10;
				}
				if (generator.canGenerateFacilityUser(stageTime, expValue, mFacilityUserArray.size()))
				{
					int userDNAID;
					if (mIsVIPDay)
					{
						userDNAID = generator.generateVIPFacilityUser(stageTime);
					}
					else
					{
						userDNAID = generator.generateFacilityUser(stageTime);
					}
					
					// When the generator names no entry facility by ID or DNA, the user walks in
					// from its entry coordinate and follows a fresh route from
					// generateFacilityCycle2.
					if ((generator.getEnterFacilityID() == 0) && (generator.getEnterFacilityDNAID() == 0))
					{
						PrettyFacilityUser facilityUser = addFacilityUser(userDNAID, generator.getEnterCoordinate());
						if (facilityUser != null)
						{
							facilityUser.sprite().setPosition(GameUnit.pixelFromUnit(generator.getEnterCoordinate()));
							facilityUser.setFacilityCycle(this.generateFacilityCycle2());
							facilityUserPrepareForNextFacility(facilityUser);
							if (facilityUser.isVIP())
							{
							}
						}
						else
						{
							System.out.println(String.format("[Generate Facility User Error] FacilityUserDNAID = %d", userDNAID));
							// A failed add stops the loop, so later generators don't spawn on this
							// call.
							break;
						}
					}
					else
					{
						// A positive facility ID wins over a DNA ID. facility is declared outside
						// the loop, so a value found for one generator is still held when the next
						// generator finds nothing.
						if (generator.getEnterFacilityID() > 0)
						{
							facility = findFacilityByID(generator.getEnterFacilityID());
						}
						else if (generator.getEnterFacilityDNAID() > 0)
						{
							facility = findFacilityByDNAID(generator.getEnterFacilityDNAID());
						}
						// A user is created only when the facility has a free slot. For example,
						// maxUserCount 2 with 2 users present spawns nothing.
						if ((facility != null) && (facility.getMaxUserCount() > facility.getFacilityUserArray().size()))
						{
							PrettyFacilityUser facilityUser = addFacilityUser(userDNAID, CGPoint.make(0, 0));
							if (facilityUser != null)
							{
								facilityUserEnterFacility(facilityUser, facility);
							}
							else
							{
								System.out.println(String.format("[Generate Facility User Error] FacilityUserDNAID = %d", userDNAID));
								break;
							}
						}					
					}				
				}
			}			
		}
	}
	
	
	/**
	 * Between-day phase. Level-up is checked and applied before saving, so the saved data carries
	 * the new level, and the day counters are reset after the save.
	 */
	public void stagePrepare()
	{
		FlurryAgent.logEvent("State - stagePrepare");
		boolean isLevelup;
		isLevelup = checkLevelUp();
		if (isLevelup)          
		{
			stageLevelUp();
		}
		
		saveStageGameDataToProfile();
		
		stageResetDay();
		
		stageState = STAGE_STATE.STAGE_PREPARE;
		
		// While a servedFacility dialogue is available, only the dialogue is shown (with
		// stagePrepare as its follow-up name), and the upgrade markers and prepare view are
		// skipped on this call.
		if (hasDialogue(String.format("%s", "servedFacility")))
		{
			showDialogue(String.format("%s", "servedFacility"), "stagePrepare");
		}
		else
		{
			hideDialogue();                
			int i;
			
			for (i = 0; i < mObstacleArray.size(); i++)
			{
				PrettyObstacle obstacle = mObstacleArray.elementAt(i);
				// Obstacles show their upgrade marker once the stage level reaches their
				// prerequisite. Obstacle DNA 30 is also moved to z 850.
				if ((obstacle != null) && (mLevel >= obstacle.getUpgradeLevelPrerequisite()))
				{
					obstacle.showFacilityUpgrade();
					if(obstacle.getDnaID()==30)
						obstacle.sprite().getParent().reorderChild(obstacle.sprite(), 850);
				}
			}
			
			// Facilities below the stage level get an upgrade marker.
			for (i = 0; i < mFacilityArray.size(); i++)
			{
				PrettyFacility facility = mFacilityArray.elementAt(i);
				if ((facility != null) && (facility.getLevel() < mLevel))
				{
					facility.showFacilityUpgrade();
				}
				// The music player is reset for the new day: the use count returns to 0 and
				// maxUserCount becomes the facility level. The sprite's suffix shows the uses
				// left; level 3 gives pph_ipad_device9_lv3_3on.png, and levels 5 and above always
				// use lv5_5on.
				if(facility.getSpecialFacilityType().equals("MusicPlayer"))
				{
					UsedMusicPlayer = false;
					mMusicPlayerUsedCount = 0;
					facility.setMaxUserCount(facility.getLevel());
					if(facility.getLevel()>=5)
						facility.setSpriteWithFile("pph_ipad_device9_lv5_5on.png");
					else
						facility.setSpriteWithFile(String.format("pph_ipad_device9_lv%d_%don.png",facility.getLevel(),facility.getLevel()));
				
				}
			}
			
			for (i = 0; i < mStaffArray.size(); i++)
			{
				PrettyStaff staff = mStaffArray.elementAt(i);
				if (staff != null)
				{
					staff.resetPosition();
					// The staff upgrade marker appears only when both the money and game-point
					// costs are zero or more.
					if ((staff.getUpgradeMoney() >= 0) && (staff.getUpgradeGamePoint() >= 0))
					{
						staff.showUpgrade();
					}
				}
			}
			
			// Pause is disabled on both the view controller and the menu bar while the prepare
			// view is up. The map button is wired to stagePrepareEnd.
			if (stageViewController != null)
			{
				stageViewController.setPauseButtonEnabled(false);
				topMenuBar.setPauseEnable(false);
				stageViewController.showPrepareView();
			
				SoundEngine.sharedManager().playMusicTrack("HospitalStory_Upgrade_v1.mp3");
				stageViewController.setPrepareViewButton(STAGEVIEW_BTN_TYPE.STAGEVIEW_BTN_MAP, this, "stagePrepareEnd");
				// On day 1 the prepare view is ended right away, so the first day starts without
				// an upgrade pause.
				if (mDay == 1)
				{
					stagePrepareEnd();
					
				}
			}
		}
	}
	
	/**
	 * Overload taking a sender for button callbacks; the sender is ignored.
	 */
	public void quitGame(Object sender)
	{
		quitGame();
	}
	/**
	 * Signals are removed before the full save. The controller then returns to the main menu
	 * state.
	 */
	public void quitGame()
	{
		removeAllSignal();
		saveStageAllDataToProfile();
		if (stageViewController != null)
		{
			stageViewController.dismissAndBackToProgramState(PROGRAM_STATE.PROGRAM_MAINMENU_STATE);
		}
	}
	
	
	/**
	 * Delegates to PrettyStage. purchaseOKCallBack calls this for facility purchases.
	 */
	public PrettyFacility facilityUpgrade(PrettyFacility facility)
	{
		PrettyFacility newFacility = super.facilityUpgrade(facility);
		
		return newFacility;
	}
	
	/**
	 * Stores the exp and refreshes the menu bar's exp label when the bar exists. Returns the
	 * stored value.
	 */
	public int setExp(int pExp)
	{
	    mExp = pExp;
	    if (topMenuBar != null)
	    {
	    	topMenuBar.setExpDisplay(String.format("%d", mExp));
	    }
	    return mExp;
	}

	/**
	 * Delegates to PrettyStage. updateStageObjects calls it for facilities that auto-summon users.
	 */
	public boolean facilityUserTrytoWalkToNextFacility(PrettyFacilityUser facilityUser)
	{
		return super.facilityUserTrytoWalkToNextFacility(facilityUser);
	}
	
	/**
	 * Per-frame update of every stage object, plus the door, cashier and music-player behaviour
	 * described below.
	 */
	public void updateStageObjects()
	{
		// The new-day banner is hidden once more than 2 seconds of stage time have passed.
		if (stageTime > 2.0f && stageViewController != null)
		{
			stageViewController.hideNewDayView();
		}
		
		for (PrettyObject object : mStageObjectArray)
		{
			// facility users stay frozen on the first day of stage 4
			if (mDnaID != 4 || mDay != 1 ||
				(!(object instanceof PrettyFacilityUser) &&
				!(object instanceof FruitPrettyFacilityUser) ))
			{
				// Every object is updated except, on stage 4 day 1, facility users, which only run
				// the checks below.
				object.update(stageTime);
			}
			
			if ((object instanceof PrettyFacilityUser) || (object instanceof FruitPrettyFacilityUser))
			{
				PrettyFacilityUser facilityUser = (PrettyFacilityUser) object;
				if (facilityUser.isCharacter())
				{
					if ((facilityUser.getFacilityUserState() == FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_NEXT_FACILITY) ||
						(facilityUser.getFacilityUserState() == FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_NEXT_FACILITY_HURRY))
					{
						PrettyFacility facility = findFacilityByDNAID(facilityUser.getNextFacilityDNAID());
						if ((facility != null) && (facility.getAutoSummonUser() == true))
						{
							facilityUserTrytoWalkToNextFacility(facilityUser);
						}
					}
				}
				boolean bOpenDoor = false;
				if (facilityUser.isCharacter())
				{
					CGPoint userPoint = GameUnit.unitFromPixel(facilityUser.sprite().getPosition());
					// A character standing within unit x ≤ 6 and y ≤ 10 counts as near the door.
					if ((userPoint.x <= 6) && (userPoint.y <= 10))
					{
						bOpenDoor = true;
					}				
				}
				
				PrettyObstacle tDoor = findObstacleByID(200);
				boolean doorIsMoving = false;
				if (tDoor != null)
				{
					if (bOpenDoor == true)
					{
						if (doorIsMoving == true)
						{
							return;
						}
						// The door obstacle (ID 200) is closed when it sits exactly at unit (5,6)
						// and open at unit (10,6). Opening happens only from the exact closed
						// spot. The 2-pixel nudge breaks that equality during the 0.4 s slide, so
						// the sound and move are not restarted every frame.
						if (CGPoint.equalToPoint(tDoor.sprite().getPosition(), GameUnit.pixelFromUnit(CGPoint.make(5, 6))))
						{
							SoundEngine.sharedManager().playSoundEffect("door.wav");
							tDoor.sprite().setPosition(tDoor.sprite().getPosition().x + 2, tDoor.sprite().getPosition().y);
							tDoor.sprite().stopAllActions();
							tDoor.sprite().runAction(CCMoveTo.action(0.4f, GameUnit.pixelFromUnit(CGPoint.make(10, 6))));
						}
					}
					else
					{
						// Closing mirrors opening. It starts only when the door is exactly at the
						// open x, and the -0.1 pixel nudge stops the check from matching again
						// while it slides back.
						if (tDoor.sprite().getPosition().x == GameUnit.pixelFromUnit(CGPoint.make(10, 6)).x)
						{
							
							SoundEngine.sharedManager().playSoundEffect("door.wav");
							tDoor.sprite().setPosition(tDoor.sprite().getPosition().x - 0.1f, tDoor.sprite().getPosition().y);
							tDoor.sprite().stopAllActions();
							tDoor.sprite().runAction(CCMoveTo.action(0.4f, GameUnit.pixelFromUnit(CGPoint.make(5, 6))));
						}
					}
				}
			}
			if (object instanceof PrettyFacility)
			{
				PrettyFacility tFacility = (PrettyFacility) object;
				// Facility DNA 50 is clicked automatically every frame while it holds users and
				// staff DNA 7 is not hidden.
				if (tFacility.getDnaID() == 50)
				{
					PrettyStaff tStaff = this.findStaffByDNAID(7); 
					if ((tStaff.getStaffState() != STAFF_STATE.STAFF_HIDDEN) && (tFacility.getFacilityUserArray().size() > 0))
					{
						this.facilityOnClick(tFacility);
					}
				}
				if(tFacility.getSpecialFacilityType().equals("MusicPlayer"))
				{
					if(tFacility.getFacilityState() == FACILITY_STATE.FACILITY_SERVICE_STARTED)
					{
						// While the player is serving, a note spawns at most once every 0.5 s, and
						// only during the first 11 s after service started.
						if(mMusicNoteTimer + 0.5f < stageTime && tFacility.getServiceStartedTimer() + 11 > stageTime)
						{
							System.out.println("Fruit updating Music note");
							mMusicNoteTimer = stageTime;
							PrettyObject musicNote = new PrettyObject();
							Random rand = new Random();
							
							if(rand.nextInt(100) > 50)
								musicNote.initSpriteWithFile("pph_iphone_music_dot.png");
							else
								musicNote.initSpriteWithFile("pph_iphone_music_dot2.png");
							
							// Notes start at the right screen edge. The vertical offset is a
							// random int modulo a quarter of the screen height, and Java's
							// remainder keeps the sign, so the y falls between h/4 and 3h/4. For h
							// = 800 that is 200 to 600.
							musicNote.sprite().setPosition(CGPoint.make(GameUnit.getDeviceScreenSize().width,GameUnit.getDeviceScreenSize().height/2 + (Math.round(rand.nextInt())%Math.round(GameUnit.getDeviceScreenSize().height/4))));
							musicNote.sprite().setOpacity(0);
							musicNote.sprite().setRotation(-30);
							musicNote.sprite().setUserInteractionEnabled(false);
							
							// The note slides to x = -20 over 4 s. Meanwhile it fades to 128 over
							// 0.5 s, holds for 3 s, then fades out over 0.5 s, and rocks ±60° four
							// times (1.2 s each).
							CCSequence action3 = CCSequence.actions(CCRotateBy.action(0.6f, 60), CCRotateBy.action(0.6f, -60));
							CCSequence action2 = CCSequence.actions(CCDelayTime.action(3.0f), CCFadeTo.action(0.5f, 0));
							CCSequence action1 = CCSequence.actions(CCFadeTo.action(0.5f, 128),action2);
							CCSpawn  action0 = CCSpawn.actions(action1,CCRepeat.action(action3, 4));
							
							musicNote.sprite().runAction(CCSpawn.actions(CCMoveTo.action(4,CGPoint.make(-20,musicNote.sprite().getPosition().y)),action0));
							
							DCGraphicEngine.sharedManager().layer().addChild(musicNote.sprite(), 500000);
							// Notes are kept in mMusicNoteArray so that
							// facilityOnFinishedServingFacilityUser can remove them.
							mMusicNoteArray.add(musicNote);
						}
						
						// While the music plays, waiting users don't run out of patience. Calm
						// waiting states have their state timer pushed up to the current time
						// every frame, so no wait builds up from it. Hurry states restart waiting
						// from now.
						for (PrettyFacilityUser facilityUser : mFacilityUserArray)
						{
							if (facilityUser != null)
							{
								
								if (facilityUser.getFacilityUserState() == FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_NEXT_FACILITY)
								{
									facilityUser.setStateTimer(Math.max(facilityUser.getStateTimer(), stageTime));
								}
								else if (facilityUser.getFacilityUserState() == FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_NEXT_FACILITY_HURRY)
								{
									facilityUser.startWaitingForNextFacility(stageTime);
								}
								else if (facilityUser.getFacilityUserState() == FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_SERVICE)
								{
									facilityUser.setStateTimer(Math.max(facilityUser.getStateTimer(), stageTime));
								}
								else if (facilityUser.getFacilityUserState() == FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_SERVICE_HURRY)
								{
									facilityUser.startWaitingForService(stageTime);
								}
							}										
						}
					}
				}
			}
		}
	}
	
	/**
	 * Builds a facility user via the parent, with extra steps. Juice customers can be upgraded to
	 * DNA 51, early stage-4 users get a tip, and every user gets an enlarged touch area.
	 */
	@Override
	public PrettyFacilityUser addFacilityUser(int pDNAID, CGPoint pPosition)
	{
		// Only from level 2, and only for DNA 40 to 50 inclusive.
		if(mLevel >= 2 && pDNAID >= 40 && pDNAID <= 50)
		{
			DCProfile CurProfile = DCProfileManager.sharedManager().getCurrentProfile();
			if(CurProfile != null)
			{
				NSMutableDictionary statsDict = (NSMutableDictionary)CurProfile.dict().getData("stats");
				
				if(statsDict != null && statsDict.getData("perfect_juice_production") != null)
				{
					int profit = ((NSNumber)statsDict.getData("perfect_juice_production")).intValue();
					
					// Each 100 points of the profile stat perfect_juice_production buy one DNA 51
					// user. A stat of 250 becomes 150, and all profiles are saved at once.
					if(profit >= 100)
					{
						pDNAID = 51;
						profit -= 100;
						
						statsDict.setObject(profit, "perfect_juice_production");
						CurProfile.dict().setObject(statsDict, "stats");
						
						DCProfileManager.sharedManager().saveAllProfiles();
					}
				}
			}
		}
		
		PrettyFacilityUser newFacilityUser = super.addFacilityUser(pDNAID, pPosition);
		// During the first 3 s of stage 4 day 1, new users show a tip, and their tip signal is
		// bound to facilityUserOnUpdateTip.
		if (mDnaID == 4 && mDay == 1 && stageTime < 3.0f)
		{
			// getMethod looks up a public facilityUserOnUpdateTip(PrettyFacilityUser), inherited
			// ones included. If it isn't found, the trace is printed and the user stays without
			// the listener.
			Class[] paramTypes = new Class[1];
			newFacilityUser.tipOn(true);
			paramTypes[0] = PrettyFacilityUser.class;
			Class<?> params[] = paramTypes;
			try 
			{
				newFacilityUser.updateTipSignal().addListener(this, this.getClass().getMethod("facilityUserOnUpdateTip", params));
			}
			catch (SecurityException e) 
			{
				e.printStackTrace();
			}
			catch (NoSuchMethodException e) 
			{
				e.printStackTrace();
			}
		}
		// An invisible child sprite, empty.png scaled 48 by 60, widens the area that can be
		// touched. It forwards its touches to the user and sits at z -20, behind the user's own
		// image.
		DCSprite largerTrigger = new DCSprite("empty.png");
		largerTrigger.setScaleX(48);
		largerTrigger.setScaleY(60);
		largerTrigger.setPosition(46, 40);
		largerTrigger.setTouchPriorityOffset(1049600);
		largerTrigger.setUserInteractionEnabled(true);
		newFacilityUser.sprite().addChild(largerTrigger);
		newFacilityUser.sprite().reorderChild(largerTrigger, -20);
		largerTrigger.addDelegate(newFacilityUser);
		return newFacilityUser;
	}
	
	/**
	 * Returns, for each facility DNA that needs staff to serve and does not auto-summon users, its
	 * share of the placed facilities. Keys are DNA IDs as strings.
	 */
	public NSDictionary getAttendedFacilityDistribution()
	{
		NSDictionary facilityDNADict = (NSDictionary) PrettyManager.sharedManager().getDNADict("FacilityDNA.plist").getData("DNADict");
	    NSMutableDictionary distribution = NSMutableDictionary.dictionaryWithCapacity(facilityDNADict.count());
	    int totalCount = 0;
	    
	    Iterator<Object> iter = facilityDNADict.allKeys().iterator();
	    String key;
	    int facilityCount;
	    while (iter.hasNext())
	    {
	    	key = (String) iter.next();
	    	// An autoSummonUser entry that is missing counts as false. requireStaffToServe must be
	    	// present and true.
	    	if (((((NSDictionary) facilityDNADict.objectForKey(key)).objectForKey("autoSummonUser") == null) ||
	        	!((NSNumber) ((NSDictionary) facilityDNADict.objectForKey(key)).objectForKey("autoSummonUser")).boolValue()) &&
	        	 ((NSNumber) ((NSDictionary) facilityDNADict.objectForKey(key)).objectForKey("requireStaffToServe")).boolValue())
	    	{
	    		// Raw counts are stored first, and the total of all counts is kept for
	    		// normalizing.
	    		facilityCount = this.countFacilityByDNAID(Integer.parseInt(key));
	    		distribution.setObject(new NSNumber(facilityCount), key);
	    		totalCount += facilityCount;
	    	}
	    }
	    
	    // Counts become fractions. For example, DNA 10 placed twice and DNA 11 and 12 once each
	    // give 0.5, 0.25 and 0.25. With a total of 0, the zero counts are returned unchanged.
	    if (totalCount > 0)
	    {
	    	Iterator<Object> iter2 = facilityDNADict.allKeys().iterator();
	        float ratio;
	        while (iter2.hasNext())
	        {
	        	key = (String) iter2.next();
	        	// only facilities counted above have an entry
	        	if (distribution.objectForKey(key) == null)
	        	{
	        		continue;
	        	}
	            ratio = ((NSNumber) distribution.objectForKey(key)).floatValue();
	            ratio /= (float) totalCount;
	            distribution.setObject(new NSNumber(ratio), key);
	        }
	    }
	    
	    return NSDictionary.dictionaryWithDictionary(distribution);     
	}

	
	public NSMutableArray generateFacilityCycle2()
	{
		NSDictionary facilityCycleDict;
		// Route settings come from StageDNA for this stage and level.
		if(mLevel < 12)
		{
		    facilityCycleDict = (NSDictionary) PrettyManager.sharedManager().getDNADict("StageDNA.plist").getData(String.format("DNADict/%d/level/%d/facilityCycle", mDnaID, mLevel));
		}
		else//from level 12 on, keep using the level 11 facility cycle
		{
			// From level 12 on, the level-11 route of stage 4 is used.
			facilityCycleDict = (NSDictionary) PrettyManager.sharedManager().getDNADict("StageDNA.plist").getData(String.format("DNADict/%d/level/%d/facilityCycle", 4, 11));
		}
	    
	    NSDictionary distribution = this.getAttendedFacilityDistribution();
	    
	    // startDNAID and endDNAID are optional single facilities. The two arrays hold strings of
	    // facility DNA IDs placed before and after the random middle.
	    NSNumber startFacility = (NSNumber) facilityCycleDict.objectForKey("startDNAID");
	    NSNumber endFacility = (NSNumber) facilityCycleDict.objectForKey("endDNAID");
	    NSMutableArray startFacilityArray = (NSMutableArray) facilityCycleDict.objectForKey("startDNAIDArray");
	    NSMutableArray endFacilityArray = (NSMutableArray) facilityCycleDict.objectForKey("endDNAIDArray");
	    
	    NSMutableArray array = (NSMutableArray) facilityCycleDict.objectForKey("order");
	    NSMutableArray facilityCycle = new NSMutableArray();
	    NSMutableArray resultFacilityCycle =new NSMutableArray();
	    NSMutableArray facilityTable = new NSMutableArray();
	    
	    
	    
	    // Builds the middle candidates: each placed facility DNA once, skipping anything in the
	    // start or end arrays and DNA 18. The candidates follow mFacilityArray order, which
	    // stageStart sorts by ID.
	    for(int i = 0;i<mFacilityArray.size();i++)
	    {
	   	 boolean addFacility = true;
	   	 String tmp_str = "" + mFacilityArray.elementAt(i).getDnaID();

	   	 for(int y = 0;y<startFacilityArray.count();y++)
	   	 {
				if(tmp_str.equals(startFacilityArray.objectAtIndex(y)))
				{
					addFacility = false;
					break;
				}
	   	 }
	   	 for(int y = 0;y<endFacilityArray.count();y++)
 	     {
			if(tmp_str.equals(endFacilityArray.objectAtIndex(y)))
			{
				addFacility = false;
				break;
			}
 	     }
	   	 if((findStringInArray(facilityTable,tmp_str))
	   		||(tmp_str.equals("18")))
	   	 {
	   		addFacility = false;
	   	 }
	
	   	 if(addFacility == true)
	   	 {
	   		 resultFacilityCycle.addObject(tmp_str);
	   		 facilityTable.addObject(tmp_str);
	   	 }
	    }
	    
	    
	    
	    
	    NSMutableArray PickCountDistribution = new NSMutableArray();
	    //generate pick count array
	    for(int i = 0;i<facilityTable.count();i++)
	    {
	   	 // Weights for how many facilities to pick: two picks get weight 100 and every other count
	   	 // gets 1.
	   	 if(i==1)
	   		 PickCountDistribution.addObject("100");
	   	 else
	   		 PickCountDistribution.addObject("1");
	    }
	    
	    
	    
	    int serviceCount = 0;
	    //count total count
	    for(int i=0;i<PickCountDistribution.count();i++)
	    	serviceCount += numberWithString((String)PickCountDistribution.objectAtIndex(i)).intValue();
	   
	   
	    //choose the total count range
	    Random rand = new Random();
	    // Weighted draw. With four candidates the weights are [1,100,1,1] and the total is 103. A
	    // draw of 1 picks one facility, 2 to 101 pick two, 102 picks three, and 103 picks four.
	    int randPickCount = rand.nextInt(serviceCount)+1;
	    int pickCount = 1;
	    for(int i=0;i<PickCountDistribution.count();i++)
	    {
	   	 if(randPickCount <= (numberWithString((String)PickCountDistribution.objectAtIndex(i)).intValue()))
	   	 {
	   		 pickCount = i+1;
	   		 break;
	   	 }
	   	 else
	   	 {
	   		 randPickCount -= numberWithString((String)PickCountDistribution.objectAtIndex(i)).intValue();
	   	 }
	    }
	    for(int i = 0;i<pickCount;i++)
	    {
	   	    rand.nextDouble();
	   	    // Each pick draws again over the remaining candidates, weighted by their share from
	   	    // getAttendedFacilityDistribution.
	   	    double cdf = 0.0;
	   	    double norm_sum = 0.0;
	   	    for (int j=0; j<facilityTable.count(); j++) {
	   	    	String key = String.format((String)facilityTable.objectAtIndex(j));
		    	if (distribution.objectForKey(key) == null) {
		    		System.out.println(String.format("facility cycle distribution key = %s", key));
		    	} else {
		    		norm_sum += ((NSNumber) distribution.objectForKey(key)).doubleValue();
		    	}
		    }
	   	   
	   	    // Roulette walk: cdf grows by each candidate's share over the remaining total. The
	   	    // first candidate whose cdf reaches rnd, with a share above zero, is moved to
	   	    // facilityCycle. For remaining DNA 10 (0.5) and 11 (0.25), the cdf runs 0.667 then
	   	    // 1.0, so rnd 0.8 picks 11.
	   	    double rnd = rand.nextDouble();
	   	    
	   	    for (int k=0; k<facilityTable.count(); k++) {
	   	    	String key = String.format((String)facilityTable.objectAtIndex(k));
	    		if (norm_sum > 0) 
	    		{
			    	if (distribution.objectForKey(key) == null) {
			    		System.out.println(String.format("facility cycle distribution key = %s", key));
			    	} else {
			    		cdf += ((NSNumber) distribution.objectForKey(key)).doubleValue() / norm_sum;
			    	}
	    		}
			    
			    if (rnd <= cdf && ((NSNumber) distribution.objectForKey(key)).doubleValue() > 0) {
			    	facilityCycle.addObject(new String((String)facilityTable.objectAtIndex(k)));
				    facilityTable.removeObjectAtIndex(k);
				    break;
			    }
	   	    }
	    }
	    
	    // Non-picked candidates are dropped from resultFacilityCycle, so the middle keeps
	    // facility-array order and not pick order.
	    for (int i = 0; i < resultFacilityCycle.count();i++)
	        if (!findStringInArray(facilityCycle, (String)resultFacilityCycle.objectAtIndex(i))) {
	        	resultFacilityCycle.removeObjectAtIndex(i);
	        	i--;
	        }
	    
	    // Final layout: start-array entries, startDNAID, middle, endDNAID, end-array entries. For
	    // example, start array [1,2], start 3, middle [10,12], end 20 and end array [30] give
	    // [1,2,3,10,12,20,30].
	    if (startFacility != null) {
	        resultFacilityCycle.insertObject(String.format("%d", startFacility.intValue()), 0);
	    } 
	    if (endFacility != null) {
	        resultFacilityCycle.addObject(String.format("%d", endFacility.intValue()));
	    }
	    
	    if (startFacilityArray != null) {
	        // Inserting at index i keeps the start array's order ahead of startDNAID. Parsing and
	        // re-formatting turns a string such as "07" into "7".
	        for (int i = 0; i < startFacilityArray.count(); i++)
	            resultFacilityCycle.insertObject(String.format("%d", Integer.valueOf((String)startFacilityArray.objectAtIndex(i))), i);
	    }
	    
	    if (endFacilityArray != null) {
	        for (int i = 0; i < endFacilityArray.count(); i++)
	            resultFacilityCycle.addObject(String.format("%d", Integer.valueOf((String)endFacilityArray.objectAtIndex(i))));
	    }
	    
	    NSMutableArray resultFacilityCycle_NSNumber = new NSMutableArray();
	    
	    // Converted to NSNumber values, the form passed to setFacilityCycle in updateGenerators.
	    for (int i = 0; i < resultFacilityCycle.count(); i++)
	        resultFacilityCycle_NSNumber.addObject(new NSNumber(Integer.parseInt((String)resultFacilityCycle.objectAtIndex(i))));
	    
	    return resultFacilityCycle_NSNumber;
	}

	
	/**
	 * Users reaching the queue of facility DNA 50 have their effect hidden before the parent
	 * queues them. getFacility() must already be set at this point.
	 */
	public void facilityUserArrivedFacilityQueue(PrettyFacilityUser facilityUser)
	{	
		/**** customize part start ****/
		if (facilityUser.getFacility().getDnaID() == 50)
		{
			facilityUser.hideEffect();
		}
		/**** customize part end ****/	
		super.facilityUserArrivedFacilityQueue(facilityUser);
		 
	}
	
	/**
	 * A click on an available music player outside the prepare phase starts it when uses remain,
	 * and the parent click handling runs in every case.
	 */
	public void facilityOnClick(PrettyFacility facility)
	{
		if((facility.getSpecialFacilityType().equals("MusicPlayer"))&&(facility.getFacilityState() == FACILITY_STATE.FACILITY_AVAILABLE)&&(stageState != STAGE_STATE.STAGE_PREPARE))
		{
			System.out.println("Fruit Music player state : "+facility.getFacilityState());
			if (facility.getMaxUserCount() > 0)
			{
				System.out.println("Fruit Music player start and remind count : "+facility.getMaxUserCount());

				// The jingle plays as a sound effect, and the music track volume is cut to 0 until
				// the player finishes serving.
				SoundEngine.sharedManager().playSoundEffect("hko_purincafe_v2.ogg");
				SoundEngine.sharedManager().setVolumeMusicTrack(0);
				UsedMusicPlayer = true;
				// The sprite suffix shows maxUserCount - 1, one fewer than before the click. Level
				// 3 with 3 uses shows lv3_2on. From level 5 the suffix is capped at 5.
				if(facility.getLevel()>=5)
					facility.setSpriteWithFile(String.format("pph_ipad_device9_lv5_%don.png",Math.min(5,facility.getMaxUserCount()-1)));
				else
					facility.setSpriteWithFile(String.format("pph_ipad_device9_lv%d_%don.png",facility.getLevel(),facility.getMaxUserCount() - 1));
			}
			else
				System.out.println("Fruit Music player out of use");
		}
		super.facilityOnClick(facility);
	}
	
	/**
	 * Calls PrettyStage's addMoney directly, skipping any subclass override of addMoney.
	 */
	protected int addMoneyWithoutAnimate(int pMoney)
	{
		return super.addMoney(pMoney);
	}
	
	public int addBonusMoney(int pMoney)
	{
		// The menu bar shows "+50" with the up style for 50, "-20" with down for -20, and "0" with
		// up for zero.
		topMenuBar.showChangeMoney(pMoney > 0 ? String.format("+%d", pMoney) : String.format("%d", pMoney), 
				pMoney >= 0 ? CHANGE_STYLE.CHANGE_STYLE_UP : CHANGE_STYLE.CHANGE_STYLE_DOWN);
		return super.addBonusMoney(pMoney);
	}
	
	public void displayResult()
	{
	    boolean isLevelUp;
	   
	    // Checks for a level-up and shows the day's report, then adds the day to the system
	    // profile stats.
	    isLevelUp = checkLevelUp();
	    
	    // Final copies let the anonymous Runnable read these values.
	    final boolean fIsLevelUp = isLevelUp;
	    
	    final FruitPrettyStage stage = this;
	    
	    if (stageViewController != null)
	    {
	        if (isLevelUp)
	        {
	            stageLevelUp();
	        }
	        else                                                        
	        {
	            SoundEngine.sharedManager().playSoundEffect("HospitalStory_DayResultPage_v1.ogg");
	        }
	        
	        // The report view calls are queued through stageViewController.post. The OK button
	        // triggers stageNextDay on this stage.
	        stageViewController.post(new Runnable()
	        {					
				public void run()
				{
					stageViewController.showReportView(fIsLevelUp);
					stageViewController.setReportViewButton(STAGEVIEW_BTN_TYPE.STAGEVIEW_BTN_OK, stage, "stageNextDay");
					stageViewController.setPauseButtonEnabled(false);
				}
			});
	    }
	    
	// The remaining exp shown is -1 when getLevelUpExp reports -1, otherwise never below 0. For
	// example, 500 needed with 420 held shows 80.
	boolean noMoreLevel = false;
	    
	    if (getLevelUpExp() == -1) {
	        noMoreLevel = true;
	    }
	    ((FruitStageViewController) stageViewController).setReportView(todayMoney, todayScore, todayExp, todayPerfectFacilityUser, todayNormalFacilityUser, todayWastedFacilityUser,
	    	   							noMoreLevel ? -1.0f : Math.max(0.0f, getLevelUpExp() - mExp), isLevelUp);
	    
	    
	    // In the result state, the upgrade track restarts silent and is faded with
	    // fadeToVolumeMusicTrack(0.8f, 7.0f).
	    if(stageState == STAGE_STATE.STAGE_RESULT)
	    {
			// play music
			SoundEngine.sharedManager().playMusicTrack("HospitalStory_Upgrade_v1.mp3");
			SoundEngine.sharedManager().setMusicTrackLoop(true);
			SoundEngine.sharedManager().setVolumeMusicTrack(0);
			SoundEngine.sharedManager().fadeToVolumeMusicTrack(0.8f, 7.0f);
	    }
		
		// save stats
		DCSystemProfile sysProfile =  DCProfileManager.sharedManager().getSystemProfile();
		// Stats live in the system profile's stats dictionary, which is created when absent.
		if (sysProfile != null)
		{
			NSMutableDictionary statsDict = (NSMutableDictionary) sysProfile.dict().getData("stats");
			if (statsDict == null)
				statsDict = new NSMutableDictionary();
			
			// total exp
			float total_exp = 0;
			if (statsDict.getData("total_exp") != null)
				total_exp = ((NSNumber) statsDict.getData("total_exp")).floatValue();
			// total_exp is a high-water mark that is only replaced by a larger mExp.
			if (mExp > total_exp)
				statsDict.setObject(new NSNumber(mExp), "total_exp");
			
			// money earned
			int money_earned = 0;
			if (statsDict.getData("money_earned") != null)
				money_earned = ((NSNumber) statsDict.getData("money_earned")).intValue();
			
			// money_earned accumulates each day's todayMoney, and all profiles are saved right
			// after.
			money_earned += todayMoney;
			statsDict.setObject(new NSNumber(money_earned), "money_earned");
			
			sysProfile.dict().setObject(statsDict, "stats");
			DCProfileManager.sharedManager().saveAllProfiles();
			
		}
	    
	    
	}
	
	
	/**
	 * Runs the parent's next-day logic, then records the highest day reached.
	 */
	public void stageNextDay()
	{
		super.stageNextDay();
		DCSystemProfile sysProfile =  DCProfileManager.sharedManager().getSystemProfile();
		if (sysProfile != null)
		{
			NSMutableDictionary statsDict = (NSMutableDictionary) sysProfile.dict().getData("stats");
			if (statsDict == null)
			{	statsDict = new NSMutableDictionary(); }
			
			boolean update = false;
			
			int shopdays = 0;
			if (statsDict.getData("hs_day") != null) { shopdays = ((NSNumber) statsDict.getData("hs_day")).intValue(); }
			// hs_day only rises. For example, stored 7 with mDay 8 writes 8; a lower or equal day
			// leaves it unchanged, and nothing is saved.
			if (mDay > shopdays) { statsDict.setObject(new NSNumber(mDay), "hs_day"); update = true; }
			
			if (update)
			{
				sysProfile.dict().setObject(statsDict, "stats");
				DCProfileManager.sharedManager().saveAllProfiles();
			}
		}
	}
	
	public void purchaseOKCallBack()
	{
		int requireMoney, requiredGamePoint;
		
		// Completes a confirmed purchase for the selected obstacle, facility or staff. Both costs
		// are checked before anything is spent.
		if (selectedObject instanceof PrettyObstacle)
		{
			PrettyObstacle obstacle = (PrettyObstacle) selectedObject; 
			// An obstacle's price is the level-1 upgrade cost of the facility DNA that it turns
			// into.
			NSDictionary dnaDict = (NSDictionary) PrettyManager.sharedManager().getDNADict("FacilityDNA.plist").getData(String.format("DNADict/%d", obstacle.getUpgradeToFacilityDNAID()));
			requireMoney = dnaDict.getNSNumber("level/1/upgrade/money").intValue();
			requiredGamePoint = dnaDict.getNSNumber("level/1/upgrade/gamePoint").intValue();
			
			// cancel if requireMoney doesn't meet or requireiGamePoint doesn't meet
			if ((mMoney < requireMoney) || (GamePointManager.sharedManager().gamePoint() < requiredGamePoint))
			{
				return;
			}
			
			// available, spend 
			if (requireMoney > 0)
			{
				addMoney(requireMoney * -1);
			}
			if (requiredGamePoint > 0)
			{
				GamePointManager.sharedManager().spendGamePoint(requiredGamePoint);
			}
			
			// The new facility shows its upgrade marker straight away.
			obstacleUpgradeToFacility((PrettyObstacle) selectedObject).showFacilityUpgrade();
		}
		else if (selectedObject instanceof PrettyFacility)
		{
			PrettyFacility facility = (PrettyFacility) selectedObject;

			// Both costs are rounded to whole amounts before the affordability check.
			requireMoney = (int) Math.round(facility.getUpgradeMoney());
			requiredGamePoint = (int) Math.round(facility.getUpgradeGamePoint());
			
			// cancel if requireMoney doesn't meet or requireiGamePoint doesn't meet
			if ((mMoney < requireMoney) || (GamePointManager.sharedManager().gamePoint() < requiredGamePoint))
			{
				return;
			}
			
			// available, spend 
			if (requireMoney > 0)
			{
				addMoney(requireMoney * -1);
			}
			if (requiredGamePoint > 0)
			{
				GamePointManager.sharedManager().spendGamePoint(requiredGamePoint);
			}
			
			// The facility returned by facilityUpgrade replaces the selected one, and it shows
			// another marker only while it is still below the stage level.
			facility = facilityUpgrade((PrettyFacility) selectedObject);
			if (facility.getLevel() < mLevel)
			{
				facility.showFacilityUpgrade();
			}
		}
		else if (selectedObject instanceof PrettyStaff)
		{
			PrettyStaff staff = (PrettyStaff) selectedObject;
			
			requireMoney = (int) Math.round(staff.getUpgradeMoney());
			requiredGamePoint = (int) Math.round(staff.getUpgradeGamePoint());
			
			// cancel if requireMoney doesn't meet or requireiGamePoint doesn't meet
			if ((mMoney < requireMoney) || (GamePointManager.sharedManager().gamePoint() < requiredGamePoint))
			{
				return;
			}
			
			// available, spend 
			if (requireMoney > 0)
			{
				addMoney(requireMoney * -1);
			}
			if (requiredGamePoint > 0)
			{
				GamePointManager.sharedManager().spendGamePoint(requiredGamePoint);
			}
			
			// As in stagePrepare, the marker returns only when both next costs are zero or more.
			staff = staffUpgrade((PrettyStaff) selectedObject);
			if ((staff.getUpgradeMoney() >= 0) && (staff.getUpgradeGamePoint() >= 0))
			{
				staff.showUpgrade();
			}
		}
		
		// The early returns above skip this step, so a purchase that can't be afforded leaves the
		// view open and the selection set.
		if (stageViewController != null)
		{
			stageViewController.hidePurchaseView();
		}
		selectedObject = null;
		
	}
	
	public void facilityOnFinishedServingFacilityUser(PrettyFacility facility)
	{
		// When the music player finishes, its notes are removed, the music volume goes back to 0.8
		// and the flag is cleared.
		if (facility.getSpecialFacilityType().equals("MusicPlayer"))
		{
			for (PrettyObject musicNote : mMusicNoteArray) 
			{
				DCGraphicEngine.sharedManager().layer().removeChild(musicNote.sprite(), true);
			}
			mMusicNoteArray.removeAllElements();
			SoundEngine.sharedManager().setVolumeMusicTrack((float) 0.8);
			UsedMusicPlayer = false;
		}
		if(facility.getSpecialFacilityType().equals("Blocker"))
		{
		}
		// A dialogue keyed servedFacility plus the DNA ID (e.g. servedFacility12) is shown if one
		// exists.
		if (hasDialogue(String.format("%s%d", "servedFacility", facility.getDnaID())))
		{
			showDialogue(String.format("%s%d", "servedFacility", facility.getDnaID()), "hideDialogue");
		}
		// The queue state is read before the users move on, and decides the automatic click at the
		// end.
		boolean hasQueueingFacilityUser = 
				facility.getFacilityUserQueueAble() && facility.getFacilityUserQueueArray().size() > 0;
			
		// The loop runs over a copy, so changes to the facility's user array while users are
		// handled don't disturb it.
		Vector<PrettyFacilityUser> userArray = new Vector<PrettyFacilityUser>(facility.getFacilityUserArray());
		for (int i = 0; i < userArray.size(); i++)
		{
			PrettyFacilityUser facilityUser = userArray.elementAt(i);
			// Only users currently using the service receive its profit, score and exp, and are
			// sent on to their next facility.
			if (facilityUser.getFacilityUserState() == FACILITY_USER_STATE.FACILITY_USER_USING_SERVICE)
			{
				facilityUser.setProfit(facilityUser.getProfit() + facility.getServiceProfit());
		    	facilityUser.setScore(facilityUser.getScore() + facility.getServiceScore());
		    	facilityUser.finishedServiceAtFacility(facility);
		    	facilityUser.setFinishedExp(facilityUser.getFinishedExp() + facility.getServiceFinishedExp());
		    	
		    	// Only the service score is added (the current score was added again with it).
		    	addScore(facility.getServiceScore());
		    	// todayScore receives the same service score as the stage total.
		    	todayScore += facility.getServiceScore();
		    	facilityUserPrepareForNextFacility(facilityUser);                                 
			}
		}
		
		// With users still queued, the facility is clicked again so the next one is served.
		if (hasQueueingFacilityUser)
		{
			this.facilityOnClick(facility);
		}
	}
	
	/**
	 * Starts a day: facilities are sorted by ID, the parent start runs, the cashier staff is sent
	 * out, and the days-played count rises.
	 */
	public void stageStart()
	{
		Vector<PrettyFacility> mFacilityArraySort = new Vector<PrettyFacility>();
		// Selection sort by ascending ID. IDs [15,3,8] become [3,8,15]. The starting min_id of
		// 9999 only matters for IDs at or above it, and then the first remaining facility is
		// taken.
		while(mFacilityArray.size()>0)
		{
			int min_id=9999,min_index=0;
			
			for(int j=0;j<mFacilityArray.size();j++)
			{
				if(mFacilityArray.elementAt(j).getId()<min_id)
				{
					min_index=j;
					min_id=mFacilityArray.elementAt(j).getId();
				}
			}
			
			mFacilityArraySort.add(mFacilityArray.elementAt(min_index));
			mFacilityArray.remove(min_index);

		}
		
		// The sorted order is what generateFacilityCycle2 follows for the middle of each route.
		mFacilityArray = (Vector)mFacilityArraySort.clone();
		
		super.stageStart();

		// From day 2 on, every stage start reports the day-2 action.
		if(mDay >= 2)
		{
			System.out.println(String.format(	"reach day 2 key : %s","TAPJOY_ACTION_ID_DAY_2"));
			TapjoyConnect.getTapjoyConnectInstance().actionComplete("TAPJOY_ACTION_ID_DAY_2");
		}

		// Staff ID 7, when not hidden, is summoned to facility ID 15.
		PrettyStaff tStaff = findStaffByID(7);
		if (tStaff.getStaffState() != STAFF_STATE.STAFF_HIDDEN)
		{
			PrettyFacility tCashier = this.findFacilityByID(15);
			summonStaffToFacility(tStaff, tCashier);
		}
		
		DCSystemProfile sysProfile = DCProfileManager.sharedManager().getSystemProfile();
		if (sysProfile != null)
		{
			
		    NSMutableDictionary statsDict = (NSMutableDictionary) sysProfile.dict().getData("stats");
		    if (statsDict == null) {
		        statsDict = new NSMutableDictionary();
		    }
		    
		    int total_day = 0;
		    if (statsDict.getData("total_day") != null) {
		        total_day = ((NSNumber)statsDict.getData("total_day")).intValue();
		    }
		    
		    // total_day rises by one per stage start. This method doesn't call saveAllProfiles,
		    // and a later save, such as the one in displayResult, writes it out.
		    total_day++;
		    statsDict.setObject(new NSNumber(total_day), "total_day");
		    
		    sysProfile.dict().setObjectForKey(statsDict, "stats");
		}
	}
	
	public void stageEnd()
	{
		// save stats
		DCSystemProfile sysProfile =  DCProfileManager.sharedManager().getSystemProfile();
		// Ends the day: stats are updated, the count of users served goes into the current
		// profile, and PrettyStage's stageEnd runs last.
		if (sysProfile != null)
		{
			NSMutableDictionary statsDict = (NSMutableDictionary) sysProfile.dict().getData("stats");
			if (statsDict == null)
				statsDict = new NSMutableDictionary();
			
			// total exp
			int total_exp = 0;
			if (statsDict.getData("total_exp") != null)
				total_exp = ((NSNumber) statsDict.getData("total_exp")).intValue();
			// As in displayResult, total_exp only rises, but here it is read as an int.
			if (mExp > total_exp)
				statsDict.setObject(new NSNumber(mExp), "total_exp");
			
			// money earned
			int money_earned = 0;
			if (statsDict.getData("money_earned") != null)
				money_earned = ((NSNumber) statsDict.getData("money_earned")).intValue();
			
			// Not raised here: displayResult adds the day's todayMoney (adding mMoney here as well
			// counted the money twice).
			statsDict.setObject(new NSNumber(money_earned), "money_earned");
			
			// The stats dictionary is put back into the system profile, and the saveAllProfiles
			// call below writes it out.
			sysProfile.dict().setObjectForKey(statsDict, "stats");

		}
		DCProfile CurProfile = DCProfileManager.sharedManager().getCurrentProfile();
		if(CurProfile != null)
		{
			int profit = 0;
			if(CurProfile.dict().getData("patients_saved") != null)
				profit = ((NSNumber)CurProfile.dict().getData("patients_saved")).intValue();
			
			// patients_saved grows by every user served today, perfect and normal alike. Wasted
			// users are not counted.
			profit += (todayPerfectFacilityUser+todayNormalFacilityUser);
			CurProfile.dict().setObject(new NSNumber(profit), "patients_saved");
			
			DCProfileManager.sharedManager().saveAllProfiles();
		}
		
		// Five or more users served in one day reports the served-5 action.
		if((todayNormalFacilityUser+todayPerfectFacilityUser)>=5)
			TapjoyConnect.getTapjoyConnectInstance().actionComplete("TAPJOY_ACTION_ID_SERVED_5");


		super.stageEnd();
	}
	
	/**
	 * Raises the level by one, applies that level's changes, and reports the new level.
	 */
	public void stageLevelUp()
	{
		setLevel(mLevel + 1);
		
		applyChangesToStage(mLevel);
		
		System.out.println("level jor la");
		SoundEngine.sharedManager().playSoundEffect("levelUp.ogg");
		
		Map<String,String> para;
		para = new HashMap<String,String>();
		para.put("level",String.format("%d", mLevel));
        para.put("stage",String.format("%d", mDnaID));
		// The Flurry event carries the new level and the stage DNA as strings.
		FlurryAgent.logEvent("stage_level_up",para);
		
		// Each threshold is reported again on every later level-up. Reaching level 6 reports the
		// level-2 and level-5 actions again.
		if(mLevel >= 2)
			TapjoyConnect.getTapjoyConnectInstance().actionComplete("TAPJOY_ACTION_ID_LEVEL_2");

		if (mLevel>=5)
			TapjoyConnect.getTapjoyConnectInstance().actionComplete("TAPJOY_ACTION_ID_LEVEL_5");
		
		if (mLevel>=9)
			TapjoyConnect.getTapjoyConnectInstance().actionComplete("TAPJOY_ACTION_ID_LEVEL_9");
	}
	
	/**
	 * Stores the level and shows it as, e.g., "LV 3" when the menu bar exists.
	 */
	public int setLevel(int pLevel)
	{
	    mLevel = pLevel;
	    if (topMenuBar != null) 
	    {
	    	topMenuBar.setLevelDisplay(String.format("LV %d", mLevel));
	    }
	    

	    return mLevel;
	}
	
	//helper function
	private NSNumber numberWithString(String s)
	{
		// Parses as a double, so "100" becomes 100.0 and callers take intValue(). Text that isn't
		// numeric throws NumberFormatException.
		double n=Double.parseDouble(s);
		
		NSNumber result = new NSNumber(n);
		
		return result;
	}
	
	/**
	 * Linear search by equals. Every element must be a String for the cast.
	 */
	private boolean findStringInArray(NSArray array, String target) {
	    for (int i = 0; i < array.count(); i++) {
	    	
	        if (((String)array.objectAtIndex(i)).equals(target)) {
	        	
	            return true;
	        }
	    }
	    
	    return false;
	}
	
	/**
	 * Delegates to PrettyStage.
	 */
	public boolean hasDialogue(String dialogueType)
	{
		return super.hasDialogue(dialogueType);
	}
	
	/**
	 * The BGM cycles with the day: day 1 uses bgm1, day 2 bgm2, day 3 bgm0, then it repeats.
	 */
	public String getBGM()
	{
		String bgmFile = null;
		if (mDay % 3 == 0)
		{
			bgmFile = (String) PrettyManager.sharedManager().getDNADict("StageDNA.plist").getData("DNADict/bgm/bgm0");
		}
		else if (mDay % 3 == 1)
		{
			bgmFile = (String) PrettyManager.sharedManager().getDNADict("StageDNA.plist").getData("DNADict/bgm/bgm1");
		}
		else if (mDay % 3 == 2)
		{
			bgmFile = (String) PrettyManager.sharedManager().getDNADict("StageDNA.plist").getData("DNADict/bgm/bgm2");
		}
		return bgmFile;
	}
	
}
