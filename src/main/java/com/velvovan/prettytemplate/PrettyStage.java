/*
 * Runs one stage of a cocos2d management game. It builds the stage's obstacles, facilities, staff
 * and facility-user generators from the stage DNA plist and the player's saved profile, then
 * drives a day cycle of prepare, start, ending and result. Objects are created by reflection and
 * wired through signal listeners that call back into this class by method name, so handler names
 * and parameter types must match those lookups exactly. The per-frame updateUserInfo advances
 * stageTime, updates the stage objects and spawns users, while event handlers move users between
 * facilities along map paths. Money, score, level, exp and day sit in fields that the setters
 * mirror to the top menu bar and that the save methods persist under the profile's stage/<dnaID>
 * subtree.
 */
package com.velvovan.prettytemplate;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.velvovan.PathFindingSystem.PathFindingManager;
import com.velvovan.PathFindingSystem.PathMap;
import com.velvovan.PathFindingSystem.Waypoint;
import com.velvovan.dcgraphicengine.DCGraphicEngine;
import com.velvovan.dcgraphicengine.DCLayer;
import com.velvovan.dcgraphicengine.DCSprite;
import com.velvovan.dcgt.FACILITY_USER_STATE;
import com.velvovan.dcgt.GameSetting;
import com.velvovan.dcgt.PROGRAM_STATE;
import com.velvovan.dcgt.STAGEVIEW_BTN_TYPE;
import com.velvovan.dcgt.STAGE_STATE;
import com.velvovan.dcgt.gamesystem.GameObject;
import com.velvovan.dcgt.gamesystem.GameUnit;
import com.velvovan.dcgt.stage.CCStageMenuBar;
import com.velvovan.dcgt.stage.StageViewController;
import com.velvovan.dcgt.storage.dcprofile.DCProfile;
import com.velvovan.dcgt.storage.dcprofile.DCProfileManager;
import com.velvovan.gamepointmanager.GamePointManager;
import com.velvovan.iPhoneToAndroid.NSArray;
import com.velvovan.iPhoneToAndroid.NSDictionary;
import com.velvovan.iPhoneToAndroid.NSMutableArray;
import com.velvovan.iPhoneToAndroid.NSMutableDictionary;
import com.velvovan.iPhoneToAndroid.NSNumber;
import com.velvovan.sound.SoundEngine;
import com.flurry.android.FlurryAgent;
import com.velvovan.dcgt.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import junit.framework.Assert;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.instant.CCCallFuncN;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCFadeIn;
import org.cocos2d.actions.interval.CCFadeOut;
import org.cocos2d.actions.interval.CCFadeTo;
import org.cocos2d.actions.interval.CCMoveTo;
import org.cocos2d.actions.interval.CCRepeat;
import org.cocos2d.actions.interval.CCRotateBy;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.actions.interval.CCSpawn;
import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.ccColor3B;

public class PrettyStage
{
	/**
	 * Written as the version of a newly created stage dictionary; updateStageProfile compares the
	 * saved version against it.
	 */
	public static final String STAGE_PROFILE_VERSION = "1.0.0";
	/**
	 * Dialogue keys looked up under the level's dialogue dictionary by hasDialogue. The prepare
	 * dialogue is shown in stagePrepare, preStart in stageStart before the day runs, and started
	 * once the day is running.
	 */
	public static final String preparationDialogue = "prepare";
	public static final String preStartDialogue = "preStart";
	public static final String startedDialogue = "started";
	/**
	 * Prefix of the per-picture counters kept in the profile's vipData dictionary; displayVIP
	 * appends an underscore and the VIP picture name.
	 */
	public static final String VIP_SHOWN_COUNT_KEY = "VIPShowncountKey";
	/**
	 * displayVIP shows a given VIP picture at most this many times per profile, because the count
	 * is checked before it is incremented.
	 */
	public static final int VIP_SHOWN_TIMES = 2;
	/**
	 * While false, stageNextDay may redirect to another stage when the level asks for it; while
	 * true it never redirects.
	 */
	public static final boolean DEBUG_SKIP = false;
	public static final int DEBUG_MAX_LEVEL = 12;
	/**
	 * Plist holding per-stage DNA under DNADict/<dnaID>, with per-level data under level/<n> used
	 * for maps, backgrounds, generators, dialogues and level-up rules.
	 */
	public static final String STAGE_DNA_FILE = "StageDNA.plist";
	public static final boolean DRAW_MAP = false;

	/**
	 * Every object on the stage, used for per-frame updates and teardown. Each obstacle, facility,
	 * staff member and user is also kept in one of the typed vectors below, so additions and
	 * removals must touch both lists.
	 */
	public Vector<PrettyObject> mStageObjectArray;
	/**
	 * Sprites spawned while a music player serves. They are cleared when it finishes serving and
	 * in cleanArrays; mMusicNoteTimer holds the stageTime of the last spawn so notes come at most
	 * every half second.
	 */
	public Vector<PrettyObject> mMusicNoteArray;
	public float mMusicNoteTimer;
	/**
	 * Facilities in creation order; the find methods scan it linearly and return the first or best
	 * match.
	 */
	public Vector<PrettyFacility> mFacilityArray;
	public Vector<PrettyFacilityUser> mFacilityUserArray;
	public Vector<PrettyFacilityUser> mFacilityUserPool;
	public Vector<PrettyFacilityUserGenerator> mFacilityUserGeneratorArray;
	public Vector<PrettyStaff> mStaffArray;
	public Vector<PrettyObstacle> mObstacleArray;

	/**
	 * Walkable grid for path finding, rebuilt from the level's map file in setupStage; every walk
	 * in this class asks it for waypoints in map units.
	 */
	public PathMap map;
	public STAGE_STATE stageState;
	public CCStageMenuBar topMenuBar;
	/**
	 * Seconds elapsed in the current day. The day closes at 120, and saveStageGameDataToProfile
	 * stores the value so a day interrupted mid-way resumes where it stopped.
	 */
	public float stageTime;
	public boolean mBPause;

	public StageViewController stageViewController;
	/**
	 * While true, generators spawn from their VIP lists instead of the normal ones; it is restored
	 * from the profile and cleared in stageEnd.
	 */
	public boolean mIsVIPDay;
	/**
	 * The today* fields hold totals for the current day only. stageResetDay zeroes them, and
	 * stageEnd grants the perfect-day bonus when the normal and wasted counts are both zero.
	 */
	public int todayMoney;
	public float todayScore;
	public int todayExp;
	public int todayPerfectFacilityUser;
	public int todayNormalFacilityUser;
	public int todayWastedFacilityUser;
	/**
	 * Engine time recorded when the day starts.
	 */
	public float startTimeOffSet;
	/**
	 * The level's dayLength DNA value, read again at each stageStart.
	 */
	public float dayLength;
	/**
	 * Stage DNA id. It selects every DNADict/<id> lookup in the stage plist and the profile
	 * subtree stage/<id>.
	 */
	public int mDnaID;
	/**
	 * Uses of music players and blockers in the current day. loadStageFromProfile subtracts them
	 * from those facilities' maxUserCount so a resumed day keeps the lowered counts, and
	 * stagePrepare resets them to zero.
	 */
	public int mMusicPlayerUsedCount;
	public int mBlockerUsedCount;
	public boolean mIsEntryBlocked;

	public int mLevel;
	public int mExp;
	public int mMoney;
	public int mDay;
	public float mScore;
	/**
	 * The obstacle, facility or staff member whose purchase view is open; purchaseOKCallBack reads
	 * it and clears it when the purchase goes through.
	 */
	public GameObject selectedObject;

	/**
	 * Leaves every object list null, so loadStage must run before any method that iterates them.
	 */
	public PrettyStage()
	{
		// Called for its side effect of obtaining the shared engine; the returned object is
		// discarded.
		DCGraphicEngine.sharedManager();

		stageViewController = null;
		map = null;

		mBPause = false;
		mIsVIPDay = false;
		mMusicPlayerUsedCount = 0;
		mBlockerUsedCount = 0;
		mIsEntryBlocked = false;

		mLevel = 1;
		mExp = 0;
		mMoney = 0;
		mDay = 0;
		mScore = 0;

		// Stays STAGE_LOADING until loadStage moves the stage to preparation or straight into a
		// running day.
		stageState = STAGE_STATE.STAGE_LOADING;
	}

	/**
	 * Detaches the per-frame update listener and the signals of each stage object, so no callback
	 * reaches this stage after quitGame.
	 */
	public void removeAllSignal()
	{
		DCGraphicEngine.sharedManager().updateSignal().removeListener(this);
		for(PrettyObject o : mStageObjectArray) {
			o.removeAllSignal();
		}
	}

	//Loading Stage
	public void loadStage(int pDNAID)
	{
		// The stage id comes from the profile's currentStageDNAID, defaulting to 1; without a
		// profile, mDnaID keeps its previous value.
		DCProfile profile = DCProfileManager.sharedManager().getCurrentProfile();
		if (profile != null)
		{
			mDnaID = ((NSNumber)profile.dict().objectForKey("currentStageDNAID", new NSNumber(1))).intValue();		
		}

		// Old objects are torn down before new vectors and a new menu bar are made, and
		// loadStageFromProfile below fills those vectors, so this order cannot change.
		cleanArrays();
		initArrays();
		initMenuBar();

		/*
		 * 1.	if there is a save, load stage data from save
			1.	time>0, setup stage and directly go to stageStart
			2.	time==0 & day1autoStart==true, setup stage and directly go to stageStart

		 * 2.	if there is no save. init a new save
		 	1. save data from dna to profile, then load stage data from save
		 	1.	if day1autoStart==true, setup stage and directly go to stageStart
		 */
		loadStageFromProfile();
		// A day starts immediately when a saved day was in progress (stageTime above zero), or on
		// day 1 when the stage DNA sets day1autoStart. For example, a fresh profile on day 1 with
		// day1autoStart true skips the preparation view. On day 1 the cast needs day1autoStart to
		// be present.
		if (stageTime>0 || (mDay==1 && ((NSNumber)PrettyManager.sharedManager().getDNADict(STAGE_DNA_FILE).getData(String.format("DNADict/%d/day1autoStart", mDnaID))).boolValue()))
		{
			setupStage();
			stageStart();
		}
		else
			stagePrepare();

		Log.d("PrettyStage", "loadStage finished");
	}

	/**
	 * A new bar is made on every loadStage and added to the scene at z order 200000; cleanArrays
	 * removes the previous bar first.
	 */
	public void initMenuBar()
	{
		topMenuBar = new CCStageMenuBar();
		topMenuBar.setPosition(0, 0);
		topMenuBar.setStageViewController(stageViewController);
		DCGraphicEngine.sharedManager().scene().addChild(topMenuBar, 200000);
	}

	/**
	 * Tears down the previous stage's objects. It removes the menu bar from its parent, empties
	 * each facility's user list, detaches the music notes, hides and unhooks every stage object,
	 * and then nulls each vector. Every step checks for null, so on the first load it does
	 * nothing.
	 */
	public void cleanArrays()
	{
		if (topMenuBar != null)
		{
			if (topMenuBar.getParent() != null)
				topMenuBar.getParent().removeChild(topMenuBar, true);
			topMenuBar = null;	
		}

		if (mFacilityArray != null)
		{
			//release data in seat
			for(int i = 0; i<mFacilityArray.size(); i++)
			{
				PrettyFacility facility = mFacilityArray.elementAt(i);
				if (facility != null)
					facility.getFacilityUserArray().removeAllElements();
			}
			mFacilityArray = null;
		}

		if (mFacilityUserArray != null)
		{			
			mFacilityUserArray = null;	
		}
		if (mFacilityUserPool != null)
		{
			mFacilityUserPool = null;	
		}
		if (mFacilityUserGeneratorArray != null)
		{
			mFacilityUserGeneratorArray.removeAllElements();
			mFacilityUserGeneratorArray = null;
		}
		if (mStaffArray != null)
		{
			mStaffArray = null;
		}
		if (mObstacleArray != null)
		{
			mObstacleArray = null;
		}
		if (mMusicNoteArray != null)
		{
			// Notes are detached from whatever parent currently holds their sprite, then the list
			// is emptied.
			for(PrettyObject musicNote : mMusicNoteArray)
				musicNote.sprite().getParent().removeChild(musicNote.sprite(), true);
			
			mMusicNoteArray.removeAllElements();
			mMusicNoteArray = null;	
		}
		if (mStageObjectArray != null)
		{
			for (int i = 0; i < mStageObjectArray.size(); i++) {
				GameObject object = mStageObjectArray.elementAt(i);
				hideStageObject(object);
				object.removeAllSignal();
				// Only objects whose exact class is PrettyObject are sent remove() here; instances
				// of subclasses are hidden and unhooked but not removed.
				if (object.getClass()==PrettyObject.class)
					((PrettyObject)object).remove();
			}
			mStageObjectArray = null;	
		}
	}

	/**
	 * Fresh empty vectors. They must be created after cleanArrays and before any add call.
	 */
	public void initArrays()
	{
		mStageObjectArray = new Vector<PrettyObject>();
		mFacilityArray = new Vector<PrettyFacility>();
		mFacilityUserArray = new Vector<PrettyFacilityUser>();
		mFacilityUserPool = new Vector<PrettyFacilityUser>();
		mFacilityUserGeneratorArray = new Vector<PrettyFacilityUserGenerator>();
		mStaffArray = new Vector<PrettyStaff>();
		mObstacleArray = new Vector<PrettyObstacle>();
		mMusicNoteArray = new Vector<PrettyObject>();
	}

	/**
	 * Applies the stage DNA's change set for the given level, then saves all objects as the
	 * profile's changes, so a later reload rebuilds the stage from the profile rather than from
	 * the DNA.
	 */
	public void applyChangesToStage(int pLevel)
	{
		applyChangesToStage((NSDictionary)(PrettyManager.sharedManager().getDNADict(STAGE_DNA_FILE).getData(String.format("DNADict/%d/level/%d/changes", mDnaID, pLevel))));
		saveStageObjectsToProfile();
	}

	/**
	 * Redraws the background for the current level, then applies a change dictionary in a fixed
	 * order: remove obstacles, add obstacles, turn obstacles into facilities, add facilities, add
	 * staff. obstaclesToFacilities looks obstacles up by ID, so it also sees obstacles added
	 * earlier in the same set. A null dictionary only redraws the background.
	 */
	public void applyChangesToStage(NSDictionary pDict)
	{
		displayBG();
		if (pDict != null)
		{
			//Remove Obstacle
			NSArray obstacleArray = (NSArray)pDict.objectForKey("removeObstacles");
			if (obstacleArray != null)
			{
				for(int i = 0; i < obstacleArray.count(); i++)
				{
					NSDictionary itemDict = (NSDictionary)obstacleArray.objectAtIndex(i);
					// An entry names its obstacle either by x and y, matched exactly, or by ID; x
					// takes priority when both keys exist, and an entry with neither is ignored.
					if (itemDict.objectForKey("x") != null)
						removeObstacleAtPosition(CGPoint.make(itemDict.getNSNumber("x").floatValue(), itemDict.getNSNumber("y").floatValue()));
					else if (itemDict.objectForKey("ID") != null)
						removeObstacleByID(((NSNumber)itemDict.objectForKey("ID")).intValue());
				}
			}
			//Add Obstacle
			NSArray addObstacleArray = (NSArray)pDict.objectForKey("addObstacles");
			if (addObstacleArray != null)
			{
				for(int i = 0; i < addObstacleArray.count(); i++)
				{
					NSDictionary itemDict = (NSDictionary)addObstacleArray.objectAtIndex(i);
					// Each add entry must carry every key read here; a missing key yields a null
					// that fails on the cast or the value call.
					addObstacle(((NSNumber)itemDict.objectForKey("dnaID")).intValue(), 
								((NSNumber)itemDict.objectForKey("ID")).intValue(), 
								((NSNumber)itemDict.objectForKey("upgradeToFacilityDNAID")).intValue(), 
								((NSNumber)itemDict.objectForKey("upgradeLevelPrerequisite")).intValue(), 
								CGPoint.make((((NSNumber)itemDict.objectForKey("x")).floatValue()), ((NSNumber)itemDict.objectForKey("y")).floatValue()));
				}
			}
			//obstacle to facility
			NSArray obstacleToFacilityArray = (NSArray)pDict.objectForKey("obstaclesToFacilities");
			if (obstacleToFacilityArray != null)
			{
				for(int i = 0; i < obstacleToFacilityArray.count(); i++)
				{
					// An ID with no matching obstacle is skipped without notice.
					PrettyObstacle obstacle = findObstacleByID(((NSNumber)((NSDictionary)obstacleToFacilityArray.objectAtIndex(i)).objectForKey("obstacleID")).intValue());
					if (obstacle != null)
						obstacleUpgradeToFacility(obstacle);
				}
			}
			
			//Add Facility
			NSArray facilityArray = (NSArray)pDict.objectForKey("addFacilities");
			if (facilityArray != null)
			{
				for(int i = 0; i < facilityArray.count(); i++)
				{
					NSDictionary itemDict = (NSDictionary)facilityArray.objectAtIndex(i);
					addFacility(((NSNumber)itemDict.objectForKey("dnaID")).intValue(), 
								((NSNumber)itemDict.objectForKey("ID")).intValue(),
								((NSNumber)itemDict.objectForKey("level")).intValue(),
								CGPoint.make((((NSNumber)itemDict.objectForKey("x")).floatValue()), ((NSNumber)itemDict.objectForKey("y")).floatValue()));
				}
			}
			//Add Staff
			NSArray staffArray = (NSArray)pDict.objectForKey("addStaffs");
			if (staffArray != null)
			{
				for(int i = 0; i < staffArray.count(); i++)
				{
					NSDictionary itemDict = (NSDictionary)staffArray.objectAtIndex(i);
					addStaff(((NSNumber)itemDict.objectForKey("dnaID")).intValue(), 
								((NSNumber)itemDict.objectForKey("ID")).intValue(),
								((NSNumber)itemDict.objectForKey("level")).intValue(),
								CGPoint.make((((NSNumber)itemDict.objectForKey("x")).floatValue()), ((NSNumber)itemDict.objectForKey("y")).floatValue()));
				}
			}
		}
	}

	/**
	 * Rebuilds the level's runtime setup before a day starts. It reloads the path map and creates
	 * one generator per entry of the level's facilityUserGenerator array, so generator settings
	 * follow level changes.
	 */
	public void setupStage()
	{
		// Clearing first keeps repeated calls on later days from stacking extra generators.
		mFacilityUserGeneratorArray.removeAllElements();
		loadMap(getMapFile());
		NSArray facilityUserGeneratorArray = (NSArray)(((NSDictionary)PrettyManager.sharedManager().getDNADict(STAGE_DNA_FILE).getData(String.format("DNADict/%d/level/%d", mDnaID, mLevel))).objectForKey("facilityUserGenerator"));
		for (int i = 0; i < facilityUserGeneratorArray.count(); i++)
		{
			addFacilityUserGenerator( ((NSDictionary)facilityUserGeneratorArray.objectAtIndex(i)) );
		}
	}

	/**
	 * Returns the level saved under sharedStaff/<dnaID> in the profile when the staff DNA sets
	 * shareLevelBetweenStages, and 0 otherwise. The saved value may be a String, as
	 * saveStageObjectsToProfile writes it, or an NSNumber; for example a stored "3" yields 3.
	 */
	public int sharedStaffLevel(int pDNAID)
	{
		if (PrettyManager.sharedManager().getDNADict("StaffDNA.plist").getData(String.format("DNADict/%d/shareLevelBetweenStages", pDNAID)) == null )
			return 0;

		if (((NSNumber)PrettyManager.sharedManager().getDNADict("StaffDNA.plist").getData(String.format("DNADict/%d/shareLevelBetweenStages", pDNAID))).boolValue())
		{
			DCProfile profile = DCProfileManager.sharedManager().getCurrentProfile();
			if(profile != null && profile.dict().getData(String.format("sharedStaff/%d", pDNAID)) !=  null)
			{
				Object sharedStaffObj = profile.dict().getData(String.format("sharedStaff/%d", pDNAID));

				if (sharedStaffObj instanceof String)
				{
					return Integer.parseInt((String)sharedStaffObj);
				}
				else if(sharedStaffObj instanceof NSNumber)
				{
					return ((NSNumber)sharedStaffObj).intValue();
				}
			}
		}
		return 0;
	}

	/**
	 * Creates a staff member through the class GameSetting resolves for PrettyStaff. pLevel is
	 * raised to the shared level when that is higher, so level 1 with a shared level of 3 gives 3.
	 * Reflection failures are printed and then fail the assertion. The new staff is hooked for z
	 * updates and taps, added to both lists and shown.
	 */
	public PrettyStaff addStaff(int pDNAID, int pID, int pLevel, CGPoint pPosition)
	{
		int sharedStaffLevel = sharedStaffLevel(pDNAID);
		if (pLevel <  sharedStaffLevel) {
			pLevel = sharedStaffLevel;
		}

		Class<?>[] params = {int.class, int.class, int.class, CGPoint.class};
		Class<?> tmpClass;
		PrettyStaff staff = null;
		Constructor<?> ctr;
		try {
			// The resolved class must expose a public constructor taking (int, int, int, CGPoint)
			// in that order.
			tmpClass = GameSetting.getClassByName("PrettyStaff", "com.velvovan.prettytemplate.PrettyStaff");
			ctr = tmpClass.getConstructor(params);
			staff = (PrettyStaff) ctr.newInstance(pDNAID, pID, pLevel, pPosition);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		
		Assert.assertNotNull(staff);

		params = new Class<?>[]{GameObject.class};
		try {
			// Listener methods are found by name and parameter type. Renaming updateObjectZ or
			// changing its GameObject parameter breaks the lookup, and the failure only prints a
			// stack trace.
			staff.updateZSignal().addListener(this, getClass().getMethod("updateObjectZ", params));
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		staff.resetPosition();

		params = new Class<?>[]{PrettyStaff.class};
		try {
			// Taps on the staff reach staffOnClick, which opens the hire or upgrade view.
			staff.touchBeganSignal().addListener(this, getClass().getMethod("staffOnClick", params));
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		mStageObjectArray.add(staff);
		mStaffArray.add(staff);
		displayStageObject(staff);
		return staff;
	}

	/**
	 * Returns false when no obstacle sits at exactly this position. Otherwise it hides the
	 * obstacle, calls remove() on it and drops it from both lists.
	 */
	public boolean removeObstacleAtPosition(CGPoint pPosition)
	{
		PrettyObstacle existingObstacle= findObstacleByPosition(pPosition);
		if (existingObstacle != null)
		{
			hideStageObject(existingObstacle);
			existingObstacle.remove();
			mStageObjectArray.remove(existingObstacle);
			mObstacleArray.remove(existingObstacle);
			return true;
		}
		return false;
	}

	/**
	 * Same removal as removeObstacleAtPosition, but matched by obstacle ID.
	 */
	public boolean removeObstacleByID(int pID)
	{
		PrettyObstacle existingObstacle= findObstacleByID(pID);
		if (existingObstacle != null)
		{
			hideStageObject(existingObstacle);
			existingObstacle.remove();
			mStageObjectArray.remove(existingObstacle);
			mObstacleArray.remove(existingObstacle);
			return true;
		}
		return false;
	}

	/**
	 * The constructor's parameter order differs from this method's: the position comes third,
	 * before the upgrade DNA id and the level prerequisite.
	 */
	public PrettyObstacle addObstacle(int pDNAID, int pID, int pUpgradeToFacilityDNAID, int pUpgradeLevelPrerequisite, CGPoint pPosition)
	{
		Class<?>[] params = {int.class, int.class, CGPoint.class, int.class, int.class};
		Class<?> tmpClass;
		PrettyObstacle obstacle = null;
		Constructor<?> ctr;
		try {
			tmpClass = GameSetting.getClassByName("PrettyObstacle", "com.velvovan.prettytemplate.PrettyObstacle");
			ctr = tmpClass.getConstructor(params);
			obstacle = (PrettyObstacle) ctr.newInstance(pDNAID, pID, pPosition, pUpgradeToFacilityDNAID, pUpgradeLevelPrerequisite);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		
		Assert.assertNotNull(obstacle);

		try {
			Class<?>[] params2 = {GameObject.class};
			obstacle.updateZSignal().addListener(this, getClass().getMethod("updateObjectZ", params2));
			obstacle.updateZSignal().dispatchWithSender(obstacle);

			params2 = new Class<?>[]{PrettyObstacle.class};
			// Taps reach obstacleOnClick, which opens the purchase view only during preparation.
			obstacle.touchBeganSignal().addListener(this, getClass().getMethod("obstacleOnClick", params2));
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		mStageObjectArray.add(obstacle);
		mObstacleArray.add(obstacle);
		displayStageObject(obstacle);
		return obstacle;
	}

	/**
	 * Works like sharedStaffLevel but reads sharedFacility/<dnaID> and expects a String there. A
	 * saved level of 0 or less counts as unshared and gives 0.
	 */
	public int sharedFacilityLevel(int pDNAID)
	{
		if(PrettyManager.sharedManager().getDNADict("FacilityDNA.plist").getData(String.format("DNADict/%d/shareLevelBetweenStages", pDNAID)) != null &&
				((NSNumber)PrettyManager.sharedManager().getDNADict("FacilityDNA.plist").getData(String.format("DNADict/%d/shareLevelBetweenStages", pDNAID))).boolValue())
		{
			DCProfile profile = DCProfileManager.sharedManager().getCurrentProfile();
			if(profile != null && profile.dict().getData(String.format("sharedFacility/%d", pDNAID)) !=  null &&
					Integer.parseInt((String)profile.dict().getData(String.format("sharedFacility/%d", pDNAID))) > 0)
			{
				return Integer.parseInt((String)profile.dict().getData(String.format("sharedFacility/%d", pDNAID)));	
			}
		}
		return 0;
	}

	/**
	 * Follows the same pattern as addStaff, using the shared facility level as a floor for pLevel,
	 * and adds a listener for finishedServingFacilityUser.
	 */
	public PrettyFacility addFacility(int pDNAID, int pID, int pLevel, CGPoint pPosition)
	{
		int sharedFacilityLevel = sharedFacilityLevel(pDNAID);
		if (pLevel <  sharedFacilityLevel) {
			pLevel = sharedFacilityLevel;
		}

		Class<?>[] params = {int.class, int.class, int.class, CGPoint.class};
		Class<?> tmpClass;
		PrettyFacility facility = null;
		Constructor<?> ctr;
		try {
			tmpClass = GameSetting.getClassByName("PrettyFacility", "com.velvovan.prettytemplate.PrettyFacility");
			ctr = tmpClass.getConstructor(params);
			facility = (PrettyFacility) ctr.newInstance(pDNAID, pID, pLevel, pPosition);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}

		Assert.assertNotNull(facility);

		try {
			Class<?>[] params2 = {GameObject.class};
			facility.updateZSignal().addListener(this, getClass().getMethod("updateObjectZ", params2));
			facility.updateZSignal().dispatchWithSender(facility);

			params2 = new Class<?>[]{PrettyFacility.class};
			facility.touchBeganSignal().addListener(this, getClass().getMethod("facilityOnClick", params2));

			// End of service is handled by facilityOnFinishedServingFacilityUser, which pays out
			// and moves users on.
			facility.finishedServingFacilityUserSignal().addListener(this, getClass().getMethod("facilityOnFinishedServingFacilityUser", params2));
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		mStageObjectArray.add(facility);
		mFacilityArray.add(facility);
		displayStageObject(facility);
		return facility;
	}
	/**
	 * Builds a facility user at pPosition, hooks its signals to the handlers in this class, adds
	 * it to both lists and shows it. Depending on its DNA and the day, it then also spawns a pet,
	 * shows the VIP banner and turns on the tutorial tip.
	 */
	public PrettyFacilityUser addFacilityUser(int pDNAID, CGPoint pPosition)
	{
		Class<?>[] params = {int.class, CGPoint.class};
		Class<?>[] params2 = new Class<?>[]{GameObject.class};
		Class<?> tmpClass;
		PrettyFacilityUser facilityUser = null;
		Constructor<?> ctr;
		try {
			tmpClass = GameSetting.getClassByName("PrettyFacilityUser", "com.velvovan.prettytemplate.PrettyFacilityUser");
			ctr = tmpClass.getConstructor(params);
			facilityUser = (PrettyFacilityUser) ctr.newInstance(pDNAID, pPosition);
			
			// The listeners are attached inside the same try block as the construction, so any
			// construction failure skips all of them.
			facilityUser.updateZSignal().addListener(this, getClass().getMethod("updateObjectZ", params2));
			facilityUser.updateZSignal().dispatchWithSender(facilityUser);

			params2 = new Class<?>[]{PrettyFacilityUser.class};
			facilityUser.touchBeganSignal().addListener(this, getClass().getMethod("facilityUserOnClick", params2));
			facilityUser.dragMoveSignal().addListener(this, getClass().getMethod("facilityUserOnDrag", params2));
			facilityUser.dragEndSignal().addListener(this, getClass().getMethod("facilityUserOnDragEnd", params2));
			facilityUser.removeSignal().addListener(this, getClass().getMethod("facilityUserOnRemove", params2));
			facilityUser.timeoutSignal().addListener(this, getClass().getMethod("facilityUserOnTimeout", params2));
			facilityUser.finishedAllServiceSignal().addListener(this, getClass().getMethod("facilityUserOnFinishedAllService", params2));

			params2 = new Class<?>[]{PrettyObject.class};
			facilityUser.spriteChangeSignal().addListener(this, getClass().getMethod("onSpriteChange", params2));

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}

		Assert.assertNotNull(facilityUser);
		if (facilityUser == null) {
			Log.e("PrettyStage", "FacilityUser failed to load");
		}
		mStageObjectArray.add(facilityUser);
		mFacilityUserArray.add(facilityUser);
		displayStageObject(facilityUser);

		// The user's DNA entry must exist; the pet list inside it is optional.
		NSDictionary dnaDict = (NSDictionary)PrettyManager.sharedManager().getDNADict("FacilityUserDNA.plist").getData(String.format("DNADict/%d", pDNAID));
		if (dnaDict.getData("PetDNAIDArray") != null)
		{
			NSArray petDNAIDArray = (NSArray)dnaDict.getData("PetDNAIDArray");
			// A pet is another facility user spawned on the same spot. It is made non-interactive
			// and set to follow its master. Any entry of the array may be picked (a rounded random
			// number picked only the first two, as a long the index did not compile).
			facilityUser.setPet(addFacilityUser(((NSNumber)petDNAIDArray.objectAtIndex((int)(Math.random() * petDNAIDArray.count()))).intValue(), pPosition));
			// The pet is itself a full user with its own listeners and list entries; only the
			// master link, disabled touch and follow state set it apart.
			facilityUser.getPet().setMaster(facilityUser);
			facilityUser.getPet().sprite().setUserInteractionEnabled(false);
			facilityUser.getPet().setFacilityUserState(FACILITY_USER_STATE.FACILITY_USER_FOLLOW_MASTER);
		}

		// The banner is shown only on ordinary days, for users whose DNA marks them as VIP.
		if (mIsVIPDay == false && facilityUser.isVIP())
		{
			displayVIP(facilityUser);
		}

		// Tutorial tips go only to users spawned in the first three seconds of day 1 on stage 1;
		// facilityUserOnUpdateTip then keeps each tip pointing at the user's next step.
		if (mDnaID == 1 && mDay == 1 && stageTime < 3)
		{
			facilityUser.tipOn(true);

			params2 = new Class<?>[]{PrettyFacilityUser.class};
			try {
				facilityUser.updateTipSignal().addListener(this, getClass().getMethod("facilityUserOnUpdateTip", params2));
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
		return facilityUser;
	}

	/**
	 * Configures a generator from a DNA dictionary in which only spawnInterval is required. User
	 * DNA ids come from dnaIDArray or, failing that, from a weighted dnaIDDict. With neither, the
	 * method returns null without registering the generator.
	 */
	public PrettyFacilityUserGenerator addFacilityUserGenerator(NSDictionary generatorDict)
	{
		Class<?> tmpClass;
		PrettyFacilityUserGenerator facilityUserGenerator  = null;
		Constructor<?> ctr;
		try {
			tmpClass = GameSetting.getClassByName("PrettyFacilityUserGenerator", "com.velvovan.prettytemplate.PrettyFacilityUserGenerator");
			ctr = tmpClass.getConstructor();
			facilityUserGenerator = (PrettyFacilityUserGenerator) ctr.newInstance();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		
		Assert.assertNotNull(facilityUserGenerator);

		// Read unconditionally, so every generator entry must define spawnInterval.
		facilityUserGenerator.spawnInterval = ((NSNumber)generatorDict.objectForKey("spawnInterval")).floatValue();

		if (generatorDict.objectForKey("affectByScore") != null)
			facilityUserGenerator.setAffectByScore(((NSNumber)generatorDict.objectForKey("affectByScore")).floatValue());

		if (generatorDict.objectForKey("minSpawnInterval") != null)  	//set Min Spawn Interval
			facilityUserGenerator.setMinSpawnInterval(((NSNumber)generatorDict.objectForKey("minSpawnInterval")).floatValue());
		if (generatorDict.objectForKey("enterFacilityDNAID") != null)  //setup Enter FacilityDNAID
			facilityUserGenerator.setEnterFacilityDNAID(((NSNumber)generatorDict.objectForKey("enterFacilityDNAID")).intValue());
		if (generatorDict.objectForKey("enterFacilityID") != null)  	//setup Enter FacilityID
			facilityUserGenerator.setEnterFacilityID(((NSNumber)generatorDict.objectForKey("enterFacilityID")).intValue());

		if (generatorDict.objectForKey("enterCoordinate") != null)  	//setup Enter Coordinate
			facilityUserGenerator.setEnterCoordinate(CGPoint.make((float)(((NSNumber)generatorDict.getData("enterCoordinate/x")).intValue()), (float)(((NSNumber)generatorDict.getData("enterCoordinate/y")).intValue())));

		if (generatorDict.objectForKey("ignoreDayEnd") != null)
			facilityUserGenerator.setIgnoreDayEnd(((NSNumber)generatorDict.objectForKey("ignoreDayEnd")).boolValue());

		if (generatorDict.objectForKey("maxFacilityUserCount") != null)
			facilityUserGenerator.setMaxFacilityUserCount(((NSNumber)generatorDict.objectForKey("maxFacilityUserCount")).intValue());

		// dnaIDArray wins when both forms are present, and the other form is cleared so the
		// generator holds only one.
		if (generatorDict.objectForKey("dnaIDArray") != null)
		{
			facilityUserGenerator.setDnaIDArray((NSArray)generatorDict.objectForKey("dnaIDArray"));
			facilityUserGenerator.setDnaIDDict(null);
		}
		else if(generatorDict.objectForKey("dnaIDDict") != null)
		{
			facilityUserGenerator.setDnaIDDict((NSDictionary)generatorDict.objectForKey("dnaIDDict"));
			facilityUserGenerator.setDnaIDArray( null);

			facilityUserGenerator.setMaxWeight(0);
			// maxWeight becomes the sum of all weights; for example {"3":2, "5":6} gives 8.
			// Iterating the dictionary yields its keys, which are cast to String.
			for(Object dnaIDKeyObject : facilityUserGenerator.getDnaIDDict())
			{
				String key = (String)dnaIDKeyObject;
				facilityUserGenerator.maxWeight += ((NSNumber)facilityUserGenerator.dnaIDDict.objectForKey(key)).intValue();
			}
		}
		else
		{
			System.out.println("[Customer Generator Error] dnaIDArray and dnaIDDict not found!");
			return null;
		}

		// The VIP list is optional; it is used only on VIP days through generateVIPFacilityUser.
		if (generatorDict.objectForKey("VIPdnaIDArray") != null)
		{
			facilityUserGenerator.setVIPdnaIDArray((NSArray)generatorDict.objectForKey("VIPdnaIDArray"));
		}
		mFacilityUserGeneratorArray.add(facilityUserGenerator);

		return facilityUserGenerator;
	}

	/**
	 * Replaces the path map; every path query after this call uses the new grid.
	 */
	public void loadMap(String pMap)
	{
		if (map != null)
			map = null;
		map = new PathMap(pMap);
	}

	/**
	 * Puts a label showing each cell's path type at that cell's pixel position, at a very high z
	 * order so the labels sit above the stage sprites.
	 */
	public void drawMapPath()
	{
		if (map != null)
		{
			for (int y = 0; y < map.getHeight(); y++)
			{
				for (int x = 0; x < map.getWidth(); x++)
				{
					CCLabel pLabel;
					pLabel = CCLabel.makeLabel(map.pathTypeDesc(map.getPathTypeAtPoint(x, y)), "arial", 16);
					pLabel.setPosition(GameUnit.pixelFromUnit(CGPoint.make(x, y)));
					pLabel.setColor(ccColor3B.ccBLACK);
					DCGraphicEngine.sharedManager().layer().addChild(pLabel, 10000000);
				}
			}
		}
	}

	/**
	 * Replaces the background sprite tagged 99 with the current level's image. The image is
	 * centred and scaled by the larger of the width and height ratios so it covers the screen; a
	 * 480x320 image on an 800x480 screen scales by max(1.667, 1.5) = 1.667, cropping the height.
	 */
	public void displayBG()
	{
		if (DCGraphicEngine.sharedManager().layer().getChildByTag(99) != null)
		{
			DCGraphicEngine.sharedManager().layer().removeChildByTag(99, true);
		}
		DCSprite bg = new DCSprite(getBGImg());
		bg.setPosition(CGPoint.make(GameUnit.getDeviceScreenSize().width/2, GameUnit.getDeviceScreenSize().height/2));
		bg.setScale(Math.max(GameUnit.getDeviceScreenSize().width/bg.getContentSize().width, GameUnit.getDeviceScreenSize().height/bg.getContentSize().height));
		bg.setTag(99);
		DCGraphicEngine.sharedManager().layer().addChild(bg, 0);
	}

	/**
	 * Counts how often each VIP picture has been shown and returns before showing it once the
	 * count reaches VIP_SHOWN_TIMES. Counts 0 and 1 show the banner and become 1 and 2; at 2 it
	 * stops. Without a profile the banner shows with no counting. The sprite starts centred on the
	 * right edge, slides in flush with the corner, stays for two seconds, then fades and removes
	 * itself.
	 */
	public void displayVIP(PrettyFacilityUser facilityUser)
    {
		DCProfile curProfile = DCProfileManager.sharedManager().getCurrentProfile();
		if(curProfile != null && curProfile.dict()!= null)
		{
			NSMutableDictionary VIPProfile = (NSMutableDictionary)curProfile.dict().getData("vipData");
			String VIPKey = String.format("%s_%s", VIP_SHOWN_COUNT_KEY, facilityUser.getVIP_pic());
			int VIPShownCount = 0;

			if (VIPProfile != null)
			{    
				if (VIPProfile.getData(VIPKey) != null)
				{
					VIPShownCount = ((NSNumber)VIPProfile.getData(VIPKey)).intValue();
				}
			}
			else
				VIPProfile = new NSMutableDictionary();

			if (VIPShownCount >= VIP_SHOWN_TIMES)
				return;
			VIPShownCount++;
			VIPProfile.setObject(new NSNumber(VIPShownCount), VIPKey);
			curProfile.dict().setObject(VIPProfile, "vipData");

			DCProfileManager.sharedManager().saveAllProfiles();
		}

		// Tag 102 marks the single banner; an older one is stopped and removed so only one is ever
		// visible.
		if (DCGraphicEngine.sharedManager().layer().getChildByTag(102) != null)
		{
			DCGraphicEngine.sharedManager().layer().getChildByTag(102).stopAllActions();
			DCGraphicEngine.sharedManager().layer().removeChildByTag(102, true);
		}

		DCSprite VIPSprite = new DCSprite(facilityUser.getVIP_pic());
		VIPSprite.setPosition(CGPoint.make(GameUnit.getDeviceScreenSize().width, (GameUnit.getImageScale().height*VIPSprite.getContentSize().height)/2));
		DCGraphicEngine.sharedManager().layer().addChild(VIPSprite, 9999999, 102);

		// The actions are built inside out: slide for 0.1 s, wait 2 s, fade for 0.1 s, then call
		// removeVIP(Object) with the sprite.
		CCSequence action2 = CCSequence.actions(CCFadeOut.action(0.1f), CCCallFuncN.action(this, "removeVIP"));
     	CCSequence action1 = CCSequence.actions(CCDelayTime.action(2f), action2);
		CCSequence action0 = CCSequence.actions(CCMoveTo.action(0.1f, CGPoint.make(GameUnit.getDeviceScreenSize().width - (GameUnit.getImageScale().width*VIPSprite.getContentSize().width)/2, (GameUnit.getImageScale().height*VIPSprite.getContentSize().height)/2)), action1);		
		VIPSprite.runAction(action0);

		SoundEngine.sharedManager().playSoundEffect("PetSalon_Obama_v1.wav");
    }

	/**
	 * Entry point for CCCallFuncN, which passes the sprite; the sender is not needed because the
	 * banner is found by tag.
	 */
	public void removeVIP(Object sender)
	{
		removeVIP();
	}

	public void removeVIP()
	{
		if (DCGraphicEngine.sharedManager().layer().getChildByTag(102) != null)
		{
			DCGraphicEngine.sharedManager().layer().getChildByTag(102).stopAllActions();
			DCGraphicEngine.sharedManager().layer().removeChildByTag(102, true);
		}
    }
	
	/**
	 * The sprite is added to the layer before updateObjectZ, which skips any sprite that has no
	 * parent.
	 */
	public void displayStageObject(GameObject gameObject)
	{
		DCLayer pLayer = DCGraphicEngine.sharedManager().layer();
		pLayer.addChild(gameObject.sprite());
		updateObjectZ(gameObject);
	}

	/**
	 * Only detaches the sprite; the object stays in its lists until the caller removes it.
	 */
	public void hideStageObject(GameObject gameObject)
	{
		DCLayer pLayer = DCGraphicEngine.sharedManager().layer();
		pLayer.removeChild(gameObject.sprite(), true);
	}

	/**
	 * Re-adds every stage object's sprite and restores its z order.
	 */
	public void displayStageObjects()
	{
		DCLayer pLayer = DCGraphicEngine.sharedManager().layer();
		for (PrettyObject object : mStageObjectArray)
		{
			pLayer.addChild(object.sprite());
			updateObjectZ(object);
		}
	}

	/**
	 * Checks for a level-up before the report opens, so the report view receives the outcome. The
	 * view calls are posted to the view controller, and the report's OK button calls stageNextDay
	 * by name. checkLevelUp returns true only in the result state.
	 */
	public void displayResult()
	{
		if (stageViewController != null)
		{
			final boolean fIsLevelUp = checkLevelUp();
			System.out.println("Fruit displayResult - stageBar clicked");
			if (fIsLevelUp)
			{
				stageLevelUp();
			}
			else
			{
				SoundEngine.sharedManager().playSoundEffect("report.wav");
			}

			final PrettyStage stage = this;
			// The pause button is disabled while the report is open.
			stageViewController.post(new Runnable()
			{
				public void run(){
					stageViewController.showReportView(fIsLevelUp);
					stageViewController.setReportViewButton(STAGEVIEW_BTN_TYPE.STAGEVIEW_BTN_OK, stage, "stageNextDay");
					stageViewController.setPauseButtonEnabled(false);
				}
			});
		}
	}
	
	/**
	 * Closing the report has the same effect as pressing its OK button.
	 */
	public void closeResult()
	{
		stageNextDay();
	}

	/**
	 * Re-sends the stored values to the menu bar, then reopens the view that belongs to the
	 * current state: the prepare view in preparation or the result report in the result state.
	 * Other states reopen nothing.
	 */
	public void reloadInterface()
	{
		setDay(mDay);
		setLevel(mLevel);
		setExp(mExp);
		setMoney(mMoney);
		setScore(mScore);
		if (stageState == STAGE_STATE.STAGE_PREPARE)
		{
			if (stageViewController != null)
			{
				stageViewController.setPauseButtonEnabled(false);
				topMenuBar.setPauseEnable(false);
				stageViewController.showPrepareView();
				stageViewController.setPrepareViewButton(STAGEVIEW_BTN_TYPE.STAGEVIEW_BTN_OK, this, "stagePrepareEnd");
			}
		}
		else if (stageState == STAGE_STATE.STAGE_RESULT)
		{
			displayResult();
		}
	}

	/**
	 * Raises the level and zeroes exp, then applies that level's change set from the stage DNA,
	 * which also saves the objects to the profile. It finally logs an analytics event with the new
	 * level and the stage id.
	 */
	public void stageLevelUp()
	{
		setLevel(mLevel+1);
		setExp(0);
		applyChangesToStage(mLevel);
		
		SoundEngine.sharedManager().playSoundEffect("levelUp.wav");

		Map<String, String> para = new HashMap<String, String>();
		para.put("level", String.format("%d", mLevel));
		para.put("stage", String.format("%d", mDnaID));
		FlurryAgent.logEvent("stage_level_up", para);
	}

	/**
	 * Entry point for view buttons that call stageNextDay by name with a sender.
	 */
	public void stageNextDay(Object sender)
	{
		stageNextDay();
	}

	//After stage report, next day
	public void stageNextDay()
	{
		// Advances the day and zeroes the day's totals. It then either redirects to another stage,
		// when the current level names a redirect not yet taken, or hides the report and opens
		// preparation 600 ms later through the view controller.
		setDay(mDay+1);
		stageResetDay();

		if (checkRedirect() && DEBUG_SKIP==false)
		{
			stageViewController.releaseReportView();
			stageRedirect();
		}
		else
		{
			if (stageViewController != null)
			{
				stageViewController.hideReportView();
			}

			stageViewController.postDelayed(
				new Runnable()
				{
					public void run()
					{
						stagePrepare();
					}
				}, 600);
		}
	}

	/**
	 * Writes the level's redirect target as the profile's currentStageDNAID and marks
	 * level<n>redirected under this stage, so checkRedirect later returns false for this level. It
	 * then saves everything and returns to the loading state, so a following loadStage picks up
	 * the new stage id. Without a profile nothing happens.
	 */
	public void stageRedirect()
	{
		DCProfile profile = DCProfileManager.sharedManager().getCurrentProfile();
		if (profile != null)
		{
			profile.dict().setObject(PrettyManager.sharedManager().getDNADict(STAGE_DNA_FILE).getData(String.format("DNADict/%d/level/%d/redirectStageDNAID", mDnaID, mLevel)), "currentStageDNAID");
			((NSMutableDictionary)profile.dict().getData(String.format("stage/%d", mDnaID))).setObject("1", String.format("level%dredirected", mLevel));
			saveStageAllDataToProfile();
			
			if (stageViewController != null)
			{
				stageViewController.dismissAndBackToProgramState(PROGRAM_STATE.PROGRAM_LOADING_STATE);
			}
		}
	}

	/**
	 * Resets the clock and the per-day totals only; money, score, level and exp carry over.
	 */
	public void stageResetDay()
	{
		stageTime = 0;
		todayMoney = 0;
		todayScore = 0;
		todayExp = 0;
		todayPerfectFacilityUser = 0;
		todayNormalFacilityUser = 0;
		todayWastedFacilityUser = 0;
	}

	/**
	 * Enters preparation: it may level up, saves game data and resets the day. If a prepare
	 * dialogue is pending, it shows that dialogue, whose button calls stagePrepare again; by then
	 * hasDialogue is false because showDialogue marked it seen. Otherwise it marks upgradable
	 * objects, refreshes music player and blocker charges and opens the prepare view.
	 */
	public void stagePrepare()
	{
		boolean isLevelUp = checkLevelUp();
		if (isLevelUp)
		{
			stageLevelUp();
		}

		saveStageGameDataToProfile();
		stageResetDay();

		// The state changes after checkLevelUp, which only passes in the result state, so the
		// re-entry from the dialogue button cannot level up a second time.
		stageState = STAGE_STATE.STAGE_PREPARE;

		if (hasDialogue(preparationDialogue))
		{
			showDialogue(preparationDialogue, "stagePrepare");
		}
		else
		{
			hideDialogue();

			int i;
			//show all obstacles that can be upgraded
			for (i = 0; i < mObstacleArray.size(); i++)
			{
				PrettyObstacle obstacle = mObstacleArray.elementAt(i);
				// An obstacle offers its facility upgrade once mLevel reaches its prerequisite; a
				// prerequisite of 3 shows the offer from level 3 onward.
				if (obstacle != null && mLevel >= obstacle.getUpgradeLevelPrerequisite())
				{
					obstacle.showFacilityUpgrade();
				}
			}
			//show all facilities that can be upgraded
			for (i = 0; i < mFacilityArray.size(); i++)
			{
				PrettyFacility facility = mFacilityArray.elementAt(i);
				// A negative money or game-point cost hides the upgrade offer.
				if (facility != null && facility.upgradeMoney >= 0 && facility.upgradeGamePoint >= 0)
				{
					facility.showFacilityUpgrade();
				}
				// Music players and blockers get their daily charges back from the DNA's
				// maxUserCount for their level, undoing the decrements facilityOnClick makes on
				// each use.
				if (facility.specialFacilityType.equals("MusicPlayer"))
				{
					NSDictionary dnaDict = (NSDictionary)PrettyManager.sharedManager().getDNADict("FacilityDNA.plist").getData(String.format("DNADict/%d", facility.getDnaID()));
					facility.maxUserCount = ((NSNumber)dnaDict.getData(String.format("level/%d/maxUserCount", facility.getLevel()))).intValue();
					mMusicPlayerUsedCount = 0;
				}
				if (facility.specialFacilityType.equals("Blocker"))
				{
					NSDictionary dnaDict = (NSDictionary)PrettyManager.sharedManager().getDNADict("FacilityDNA.plist").getData(String.format("DNADict/%d", facility.getDnaID()));
					facility.maxUserCount = dnaDict.getNSNumber(String.format("level/%d/maxUserCount", facility.getLevel())).intValue();
					mBlockerUsedCount = 0;
					mIsEntryBlocked = false;
					removeBlockerAction(facility);
				}
			}
			//show all staff that can be upgraded
			for (i = 0; i < mStaffArray.size(); i++)
			{
				PrettyStaff staff = mStaffArray.elementAt(i);
				if (staff != null)
				{
					// Staff return to their starting positions at every preparation.
					staff.resetPosition();
					if (staff.upgradeMoney >= 0 && staff.upgradeGamePoint >= 0)
					{
						staff.showUpgrade();
					}
				}
			}

			if (stageViewController != null)
			{
				stageViewController.setPauseButtonEnabled(false);
				topMenuBar.setPauseEnable(false);
				
				stageViewController.showPrepareView();
				stageViewController.setPrepareViewButton(STAGEVIEW_BTN_TYPE.STAGEVIEW_BTN_OK, this, "stagePrepareEnd");
			}
		}
	}

	/**
	 * Debug dialog. Yes sets day 210 and money 9000000, adds 10000 game points, levels up and sets
	 * the score to the levelUpScore for the current level, then redirects or prepares. No only
	 * closes the dialog.
	 */
	protected void showDebugPopUp() {
		
		try{
	       AlertDialog.Builder builder = new AlertDialog.Builder(GameSetting.getContext());
	       builder.setMessage("Lv UP")
	              .setCancelable(false)
	              .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	                  public void onClick(DialogInterface dialog, int id) {
	                	  setDay(210);
	              		  setMoney(9000000);
	              		  GamePointManager.sharedManager().addGamePoint(10000);
	              		  stageLevelUp();
	              		  List<Float> lv_score_array = new ArrayList<Float>();
	              		  NSDictionary stageDNADict = (NSDictionary)PrettyManager.sharedManager().getDNADict(STAGE_DNA_FILE).getData(String.format("DNADict/%d/level", PrettyStage.this.mDnaID));
	              		  // i runs from 0 through count inclusive, so a level dictionary with 3
	              		  // entries gives 4 list entries, one per i, with 0 wherever levelUpScore
	              		  // is missing.
	              		  for(int i = 0; i<=stageDNADict.count(); i++)
	              		  {
	              			  if (stageDNADict.getData(String.format("%d/levelUpScore", i)) == null)
	              				  lv_score_array.add(0.0f);
	              			  else
	              			  {
	              				  lv_score_array.add(stageDNADict.getNSNumber(String.format("%d/levelUpScore", i)).floatValue());
	              			  }	  
	              		  }

	              		  // The list is read at mLevel-1; at level 4 with four entries it reads
	              		  // entry 3, the score stored under key 3. Past the end of the list it
	              		  // uses the last entry.
	              		  if (mLevel <= lv_score_array.size())
	              			  setScore(lv_score_array.get(mLevel-1));
	              		  else
	              			  setScore(lv_score_array.get(lv_score_array.size()-1));

	              			dialog.dismiss();
	              			if (checkRedirect())
	              			{
	              				stageViewController.releaseReportView();
	              				stageRedirect();
	              			}
	              			else
	              				stagePrepare();
	                  }
	              })
	              .setNegativeButton("No", new DialogInterface.OnClickListener() {
	                  public void onClick(DialogInterface dialog, int id) {
	                       dialog.cancel();
	                  }
	              });
	       AlertDialog alert = builder.create();
	       alert.show();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Entry point for the prepare view's OK button, which calls stagePrepareEnd by name.
	 */
	public void stagePrepareEnd(Object sender)
	{
		stagePrepareEnd();
	}

	/**
	 * Withdraws every upgrade offer and closes the prepare view before the day begins. On a VIP
	 * interval day it shows the VIP popup and does not call setupStage or stageStart itself; on
	 * other days it builds the level's setup and starts.
	 */
	public void stagePrepareEnd()
	{
		for (int i = 0; i < mObstacleArray.size(); i++)
		{
			PrettyObstacle obstacle = mObstacleArray.elementAt(i);
			if (obstacle != null)
			{
				obstacle.cancelFacilityUpgrade();
			}
		}
		for (int i = 0; i < mFacilityArray.size(); i++)
		{
			PrettyFacility facility = mFacilityArray.elementAt(i);
			if (facility != null)
			{
				facility.cancelFacilityUpgrade();
			}
		}
		for (int i = 0; i < mStaffArray.size(); i++)
		{
			PrettyStaff staff = mStaffArray.elementAt(i);
			if (staff != null)
			{
				staff.cancelUpgrade();
			}
		}
		if (stageViewController != null)
		{
			stageViewController.hidePrepareView();
		}

		int VIPDay;	
		// VIPDayInterval is optional. When set, each day number divisible by it shows the popup;
		// for example, interval 5 does so on days 5, 10 and 15.
		if (PrettyManager.sharedManager().getDNADict(STAGE_DNA_FILE).getData(String.format("DNADict/%d/VIPDayInterval", mDnaID)) != null)
			VIPDay = ((NSNumber)PrettyManager.sharedManager().getDNADict(STAGE_DNA_FILE).getData(String.format("DNADict/%d/VIPDayInterval", mDnaID))).intValue();
		else
			VIPDay = -1;

		if (VIPDay >= 0 && (mDay % VIPDay) == 0)
			stageViewController.showVIPPopUp();
		else
		{
			setupStage();
			stageStart();
		}
	}

	/**
	 * Refreshes the bar and reads the day length. If a preStart dialogue is pending, it shows it,
	 * and the dialogue's button calls stageStart again. Otherwise it starts the day: generators
	 * are reset, the state becomes STARTED, the level's music loops and the per-frame listener is
	 * registered.
	 */
	public void stageStart()
	{
		setDay(mDay);
		setScore(mScore);
		setLevel(mLevel);
		setExp(mExp);
		setMoney(mMoney);

		dayLength = getDayLengthValue();

		if (hasDialogue(preStartDialogue))
		{
			showDialogue(preStartDialogue, "stageStart");
		}
		else
		{
			hideDialogue();
			for(PrettyFacilityUserGenerator generator : mFacilityUserGeneratorArray)
			{
				generator.resetSpawnTimer(-9999);
			}
			stageState = STAGE_STATE.STAGE_STARTED;
			startTimeOffSet = DCGraphicEngine.sharedManager().getTime();

			SoundEngine.sharedManager().playMusicTrack(this.getBGM());
			SoundEngine.sharedManager().setVolumeMusicTrack(0.8f);
			SoundEngine.sharedManager().setMusicTrackLoop(true);
			// Removing the listener before adding it keeps repeated stageStart calls from
			// registering updateUserInfo twice.
			DCGraphicEngine.sharedManager().updateSignal().removeListener(this);
			
			Class<?>[] params;
			params = new Class<?>[]{Object.class, NSDictionary.class};
			try {
				// updateUserInfo must keep the (Object, NSDictionary) signature, because the
				// lookup uses those exact types.
				DCGraphicEngine.sharedManager().updateSignal().addListener(this, getClass().getMethod("updateUserInfo", params));
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}



			if (stageViewController != null)
			{
				// The new-day view only shows on a fresh day, not when resuming a day that was
				// saved mid-way.
				if (stageTime == 0)		stageViewController.showNewDayView();
				stageViewController.setPauseButtonEnabled(true);
				topMenuBar.setPauseEnable(true);
			}

			if (hasDialogue(startedDialogue))
			{
				showDialogue(startedDialogue, "hideDialogue");
			}

			Log.d("StageProfileVersion", String.format("Current Profile Version: %s", STAGE_PROFILE_VERSION));
		}
	}

	/**
	 * Runs once the ending phase has drained. Remaining users disappear, the VIP flag clears and
	 * the state becomes RESULT. A day with no normal and no wasted users earns the perfect-day
	 * bonus on both money and score before the report opens.
	 */
	public void stageEnd()
	{
		//reset facilityUserArray
		for (int j = 0; j < mFacilityUserArray.size(); j++) {
			mFacilityUserArray.elementAt(j)
					.disappear();
		}

		mIsVIPDay = false;
		stageState = STAGE_STATE.STAGE_RESULT;
		if (todayNormalFacilityUser+todayWastedFacilityUser == 0)
		{
			//bonus for perfect day
			int bonus = Math.round((todayMoney * PrettyManager.PERFECT_DAY_BONUS_PERCENTAGE)/100.0f);
			addBonusMoney(bonus);
			todayMoney += bonus;

			// todayScore is a float, so the division stays in floating point; a score of 45 at 10
			// percent rounds 4.5 to 5.
			bonus = Math.round((todayScore * PrettyManager.PERFECT_DAY_BONUS_PERCENTAGE)/100);
			addBonusScore(bonus);
			todayScore += bonus;
		}
		displayResult();
	}
	
	/**
	 * Per-frame handler for the engine's update signal; the time step comes from the userInfo
	 * entry. STARTED advances time, updates objects and spawns users until stageTime reaches 120,
	 * then switches to ENDING, mutes the music and fades it toward 0.8. ENDING keeps updating and
	 * calls stageEnd once isStageEndable holds. Other states do nothing.
	 */
	public void updateUserInfo(Object sender, NSDictionary userInfo)
	{
		float deltaTime = ((NSNumber)userInfo.objectForKey("DCGraphicEngine_UserInfo_DeltaTime")).floatValue();
		switch (stageState) {
		case STAGE_STARTED:
			stageTime += deltaTime;
			updateStageObjects();
			if (stageViewController != null)
				stageViewController.setTime(stageTime);
			setTime(stageTime);

			// The frame that crosses 120 skips spawning; from then on only generators flagged
			// ignoreDayEnd can spawn.
			if (stageTime >= 120)
			{
				stageState = STAGE_STATE.STAGE_ENDING;

				SoundEngine.sharedManager().setVolumeMusicTrack(0.0f);
				SoundEngine.sharedManager().fadeToVolumeMusicTrack(0.8f, 3);
				SoundEngine.sharedManager().playSoundEffect("dayEnd.wav");
			}
			else
			{
				updateGenerators();
			}
			break;
		case STAGE_ENDING:
			stageTime += deltaTime;
			updateStageObjects();

			if (stageViewController != null)
				stageViewController.setTime(stageTime);
			setTime(stageTime);
			// In ENDING, updateGenerators lets only ignoreDayEnd generators through, so most
			// spawning has stopped while the remaining users are served.
			updateGenerators();
			if (isStageEndable())
			{
				stageEnd();
			}
			break;
		}
	}

	/**
	 * Updates each object with stageTime and lets waiting characters walk on when their next
	 * facility auto-summons. While a music player is serving, it also spawns notes and holds the
	 * timers of waiting users.
	 */
	public void updateStageObjects()
	{
		for(PrettyObject object : mStageObjectArray)
		{
			object.update(stageTime);

			if (object instanceof PrettyFacilityUser)
			{
				PrettyFacilityUser facilityUser = (PrettyFacilityUser) object;
				if(facilityUser.isCharacter() && (facilityUser.getFacilityUserState() == FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_NEXT_FACILITY || facilityUser.getFacilityUserState() == FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_NEXT_FACILITY_HURRY))
				{
					PrettyFacility facility = findFacilityByDNAID(facilityUser.getNextFacilityDNAID());
					if(facility != null && facility.autoSummonUser)
					{
						facilityUserTrytoWalkToNextFacility(facilityUser);
					}
				}
			}

			if (object instanceof PrettyFacility ) 
			{
				PrettyFacility tFacility = (PrettyFacility)object;
				if (tFacility.specialFacilityType.equals("MusicPlayer") && tFacility.facilityState == FACILITY_STATE.FACILITY_SERVICE_STARTED)
				{
					// A note spawns when more than half a second has passed since the last one and
					// stageTime is within 11 seconds of the service start; a start at 40 gives
					// notes up to stageTime 51.
					if (mMusicNoteTimer+0.5f < stageTime && tFacility.serviceStartedTimer + 11 > stageTime)
					{
						mMusicNoteTimer = stageTime;
						PrettyObject musicNote = new PrettyObject();
						// nextInt(100) above 50 picks the first image, which happens for 49 of the
						// 100 possible values.
						if (new Random().nextInt(100) > 50)
							musicNote.initSpriteWithFile("music_dot01.png");
						else
							musicNote.initSpriteWithFile("music_dot02.png");
						// The y position is half the screen height plus a remainder that keeps the
						// sign of nextInt(); on a 480-high screen the quarter is 120, so y falls
						// between 121 and 359.
						musicNote.sprite().setPosition(CGPoint.make(GameUnit.getDeviceScreenSize().width, (GameUnit.getDeviceScreenSize().height)/2 + new Random().nextInt()%Math.round(GameUnit.getDeviceScreenSize().height/4)));
						musicNote.sprite().setOpacity(0);
						musicNote.sprite().setRotation(-30);
						musicNote.sprite().setUserInteractionEnabled(false);

						CCSequence action3 = CCSequence.actions(CCRotateBy.action(0.6f, 60), CCRotateBy.action(0.6f, -60));
						CCSequence action2 = CCSequence.actions(CCDelayTime.action(3f), CCFadeTo.action(0.5f, 0));
						CCSequence action1 = CCSequence.actions(CCFadeTo.action(0.5f, 128), action2);
						CCSpawn action0 = CCSpawn.actions(action1, CCRepeat.action(action3, 4)); 
						// Each note drifts to x = -20 over 4 s. At the same time it fades in to
						// half opacity over 0.5 s, waits 3 s and fades out, while rocking 60
						// degrees each way four times.
						musicNote.sprite().runAction(CCSpawn.actions(CCMoveTo.action(4 * 1.0f, CGPoint.make(-20, musicNote.sprite().getPosition().y)), action0));

						DCGraphicEngine.sharedManager().layer().addChild(musicNote.sprite(), 500000);
						mMusicNoteArray.add(musicNote);

					}
					// While the music plays, the timers of waiting users are held at no earlier
					// than stageTime, and users already in a hurry state restart their wait from
					// now.
					for(PrettyFacilityUser facilityUser : mFacilityUserArray)
					{
						if (facilityUser != null)
						{
							if(facilityUser.getFacilityUserState() == FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_NEXT_FACILITY)
								facilityUser.setStateTimer(Math.max(facilityUser.getStateTimer(), stageTime));
							else if(facilityUser.getFacilityUserState() == FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_NEXT_FACILITY_HURRY)
								facilityUser.startWaitingForNextFacility(stageTime);
							else if(facilityUser.getFacilityUserState() == FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_SERVICE)
								facilityUser.setStateTimer(Math.max(facilityUser.getStateTimer(), stageTime));
							else if(facilityUser.getFacilityUserState() == FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_SERVICE_HURRY)
								facilityUser.startWaitingForService(stageTime);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Each generator may spawn if the day is not ending (or it ignores day end) and
	 * canGenerateFacilityUser accepts the time, score and current user count; it then picks a DNA
	 * id from its VIP or normal list. With no entry facility set, the user appears at the enter
	 * coordinate and heads for its next facility. Otherwise it enters the facility found by ID or
	 * DNA id, if that facility has room. A null user stops the loop for this frame.
	 */
	public void updateGenerators()
	{
		PrettyFacility facility = null;
		for(PrettyFacilityUserGenerator generator : mFacilityUserGeneratorArray)
		{
			if (!(stageState == STAGE_STATE.STAGE_ENDING && !generator.getIgnoreDayEnd()) && generator.canGenerateFacilityUser(stageTime, mScore, mFacilityUserArray.size()))
			{
				int facilityUserDNAID;
				if (this.mIsVIPDay)
				{
					facilityUserDNAID = generator.generateVIPFacilityUser(stageTime);
				}
				else
				{
					facilityUserDNAID = generator.generateFacilityUser(stageTime);
				}
				if (generator.getEnterFacilityID() == 0 && generator.getEnterFacilityDNAID() == 0)
				{
					PrettyFacilityUser facilityUser = addFacilityUser(facilityUserDNAID, generator.enterCoordinate);
					if (facilityUser != null)
					{
						// enterCoordinate is in map units; the sprite is moved to its pixel
						// equivalent before the user starts moving.
						facilityUser.sprite().setPosition(GameUnit.pixelFromUnit(generator.enterCoordinate));
						facilityUserPrepareForNextFacility(facilityUser);
					}
					else
					{
						System.out.println(String.format("[Generate Facility User Error] FacilityUserDNAID = %d", facilityUserDNAID));
						break;
					}
				}
				else
				{
					if (generator.enterFacilityID > 0)
					{
						facility = findFacilityByID(generator.enterFacilityID);
					}
					else if (generator.enterFacilityDNAID > 0)
					{
						facility = findFacilityByDNAID(generator.enterFacilityDNAID);
					}
					// When the entry facility is full, the generator's pick is discarded for this
					// frame and no user is created.
					if (facility != null && facility.getMaxUserCount() > facility.facilityUserArray.size())
					{
						PrettyFacilityUser facilityUser = addFacilityUser(facilityUserDNAID, CGPoint.make(0, 0));
						if (facilityUser != null)
						{
							facilityUserEnterFacility(facilityUser, facility);
						}
						else
						{
							System.out.println(String.format("[Generate Facility User Error] FacilityUserDNAID = %d", facilityUserDNAID));
							break;
						}
					}
				}
			}
		}
	}

	public boolean isPausingGame()
	{
		return mBPause;
	}

	public void pauseGame()
	{
		DCGraphicEngine.sharedManager().pause();
		mBPause = true;
	}

	/**
	 * Pauses only during a running day, whether started or ending; in preparation or the result
	 * state the call does nothing.
	 */
	public void pauseGameWithAnimation(boolean animated)
	{
		if (this.stageState == STAGE_STATE.STAGE_STARTED || this.stageState == STAGE_STATE.STAGE_ENDING)
		{
			DCGraphicEngine.sharedManager().pause();
			mBPause = true;

			if (stageViewController != null)
				stageViewController.showPauseView(animated);			
		}
	}

	/**
	 * Resumes the engine unconditionally and hides the pause view with animation.
	 */
	public void resumeGame()
	{
		DCGraphicEngine.sharedManager().resume();
		mBPause = false;
		
		if (stageViewController != null)
			stageViewController.hidePauseView(true);
	}

	/**
	 * Entry point for view buttons that call quitGame by name with a sender.
	 */
	public void quitGame(Object sender)
	{
		quitGame();
	}

	/**
	 * Detaches every listener, saves game data and objects, then returns to the map state.
	 */
	public void quitGame()
	{
		removeAllSignal();
		saveStageAllDataToProfile();

		if (stageViewController != null)
		{
			stageViewController.dismissAndBackToProgramState(PROGRAM_STATE.PROGRAM_MAP_STATE);
		}
	}

	/**
	 * Also called with negative amounts to pay for purchases; the total is not clamped.
	 */
	public int addMoney(int pMoney)
	{
		return setMoney(mMoney + pMoney);
	}
	public int addBonusMoney(int pMoney)
	{
		return setMoney(mMoney + pMoney);
	}

	/**
	 * Every money change goes through here so the bar shows the new value; the null check lets the
	 * setters run before any bar exists.
	 */
	public int setMoney(int pMoney)
	{
		mMoney = pMoney;
		if (topMenuBar != null)
		{
			topMenuBar.setMoneyDisplay(Integer.toString(mMoney));
		}
		return mMoney;
	}

	public float addScore(float pScore)
	{
		return setScore((mScore + pScore));
	}
	public float addBonusScore(float pScore)
	{
		return setScore(mScore + pScore);
	}
	/**
	 * The bar shows the score truncated to an int, so 12.9 is shown as 12.
	 */
	public float setScore(float pScore)
	{
		mScore = pScore;
		
		if (topMenuBar != null)
		{
			topMenuBar.setScoreDisplay(Integer.toString((int)mScore));
		}
		return mScore;
	}

	/**
	 * Shown on the bar with an "Lv " prefix.
	 */
	public int setLevel(int pLevel)
	{
		mLevel = pLevel;
		if (topMenuBar != null)
		{
			topMenuBar.setLevelDisplay("Lv " + Integer.toString(mLevel));			
		}
		return mLevel;
	}

	public int setExp(int pExp)
	{
		mExp = pExp;
		if (topMenuBar != null)
		{
			topMenuBar.setExpDisplay("EXP" + Integer.toString(mExp));			
		}
		return mExp;
	}

	public int setDay(int pDay)
	{
		mDay = pDay;
		if (topMenuBar != null)
		{
			topMenuBar.setDayDisplay(Integer.toString(mDay));
		}
		return mDay;
	}

	/**
	 * Maps the 120-second day onto a 9:00 to 18:00 clock, 9 clock hours spread over 120 seconds.
	 * For pTime 60, duration is 4.5, hour 13 and minute 30, shown as 13:30. From stageTime 120 on,
	 * the bar shows the closed string instead. The argument is returned unchanged.
	 */
	public float setTime(float pTime)
	{
		float duration = pTime/120*9;
		int hour = (int)duration+9;
		// hour-9 equals the whole part of duration, so only the fractional hour becomes minutes.
		int minute = (int)((duration-(hour-9)) * 60);
		String hourStr;
		String minuteStr;
		if (hour < 10)
			hourStr = "0"+Integer.toString(hour);
		else
			hourStr = Integer.toString(hour);

		if (minute < 10) 
			minuteStr = "0"+Integer.toString(minute);
		else
			minuteStr = Integer.toString(minute);

		if (topMenuBar != null)
		{
			if (stageTime >= 120)
				topMenuBar.setTimeDisplay(GameSetting.getContext().getString(R.string.stage_ui_shop_closed));
			else
				topMenuBar.setTimeDisplay(hourStr+":"+minuteStr);
		}
		return pTime;
	}

	/**
	 * Plans a path from the staff's current cell to the facility's staff spot, both converted to
	 * map units, and assigns the staff to the facility. If both points fall in the same cell there
	 * is no walk, so arrival is handled at once. Otherwise staffReachedDestination runs on arrival
	 * and removes its own listener.
	 */
	public void summonStaffToFacility(PrettyStaff staff, PrettyFacility facility)
	{
		CGPoint destUnit = GameUnit.unitFromPixel(facility.getStaffPos());
		CGPoint startUnit = GameUnit.unitFromPixel(staff.sprite().getPosition());

		Vector<Waypoint> waypointUnitList = PathFindingManager.sharedManager().findPathForMap(map, startUnit, destUnit);
		staff.addWaypointArray(GameUnit.pixelArrayFromUnitArray(waypointUnitList));
		staff.gotoFacility(facility);
		if (destUnit.x==startUnit.x && destUnit.y==startUnit.y)
		{
			staffReachedDestination(staff);
		}
		else
		{
			Class<?>[] params = {PrettyStaff.class};
			try {
				staff.reachDestSignal().addListener(this, getClass().getMethod("staffReachedDestination", params));
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Decides what a user does after a facility. With no next DNA id (0 or less), completion is
	 * signalled, then characters walk out and other users disappear. If a character's next
	 * facility auto-summons, its current facility's queue advances and the user tries to walk on.
	 * If that fails, or the next facility waits for the player, the user starts waiting.
	 */
	public void facilityUserPrepareForNextFacility(PrettyFacilityUser facilityUser)
	{
		int facilityDNAID = facilityUser.getNextFacilityDNAID();
		if (facilityDNAID <= 0)
		{
			// Signals completion before leaving; addFacilityUser registered
			// facilityUserOnFinishedAllService for this user's finished-all-service signal, and
			// that handler does the payout.
			facilityUser.dispatchSignal(PrettyFacilityUser.PrettyFacilityUser_FinishedAllServiceSignal, facilityUser, null);
			if (facilityUser.isCharacter())
				facilityUserExit(facilityUser);
			else
				facilityUser.disappear();
		}
		else
		{
			if (facilityUser.isCharacter())
			{
				PrettyFacility facility = findFacilityByDNAID(facilityDNAID);
				if (facility != null && facility.autoSummonUser)
				{
					// The current facility's queue moves up first, while this user still counts as
					// being there.
					if (facilityUser.getFacility() != null && facilityUser.getFacility().getFacilityUserQueueAble())
						facilityQueueShiftNext(facilityUser.getFacility());
					if (facilityUserTrytoWalkToNextFacility(facilityUser))
						return;
				}
			}
			facilityUser.startWaitingForNextFacility(stageTime);
		}
	}
	/**
	 * Picks the nearest facility of the next DNA id that is open or has queue room, then leaves
	 * the current facility. A user joins the queue when others are already waiting, so it does not
	 * pass them. Otherwise it enters when allowed, or queues when queueing is enabled. Returns
	 * false when no facility qualifies or none of these cases apply; in the last case the user has
	 * still left its old facility.
	 */
	public boolean facilityUserTrytoWalkToNextFacility(PrettyFacilityUser facilityUser)
	{
		PrettyFacility facility = findNearestAvailableFacility(facilityUser.sprite().getPosition(), facilityUser.getNextFacilityDNAID());
		if (facility != null)
		{
			if (facilityUser.getFacility() != null)	facilityUser.getFacility().facilityUserLeft(facilityUser);
			if(facility.getFacilityUserQueueAble() && facility.facilityUserQueueArray.size() > 0)
			{
				facilityUserWalkToNextFacilityQueue(facilityUser);
				return true;
			}
			else if(facility.canFacilityUserEnter(facilityUser))
			{
				facilityUserWalkToNextFacility(facilityUser);
				return true;
			}
			else if (facility.getFacilityUserQueueAble())
			{
				facilityUserWalkToNextFacilityQueue(facilityUser);
				return true;
			}
		}
		return false;
	}

	/**
	 * Moves only characters heading to an auto-summoning facility; other calls do nothing. The
	 * user is stopped and sent along a path to the facility's starting cell plus the user offset.
	 * It is marked as going, the facility is told it is coming, and facilityUserArrivedFacility
	 * runs on arrival. A pet walks to the same spot plus the pet offset.
	 */
	public void facilityUserWalkToFacility(PrettyFacilityUser facilityUser, PrettyFacility facility) {
		if (facilityUser.isCharacter() && facility != null && facility.autoSummonUser) {
			// Each walk adds a new arrival listener, so the old one is removed first to keep a
			// single handler.
			facilityUser.reachDestSignal().removeListener(this);
			facilityUser.forceStop();
			Vector<Waypoint> waypointUnitList = PathFindingManager
					.sharedManager()
					.findPathForMap(
							map,
							GameUnit.unitFromPixel(facilityUser.sprite().getPosition()),
							GameUnit.unitFromPixel(CGPoint.ccpAdd(GameUnit.pixelFromUnit(facility.getStartingPosition()), facility.facilityUserPosOffset)));
			facilityUser.addWaypointArray(GameUnit.pixelArrayFromUnitArray(waypointUnitList));
			facilityUser.setFacilityUserState(FACILITY_USER_STATE.FACILITY_USER_GOING_TO_FACILITY);
			facility.facilityUserComing(facilityUser, stageTime);
			
			Class<?>[] params = {PrettyFacilityUser.class};
			try {
				facilityUser.reachDestSignal().addListener(this, getClass().getMethod("facilityUserArrivedFacility", params));
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
			if (facilityUser.getPet() != null) {
				facilityUser.getPet().forceStop();
				waypointUnitList = PathFindingManager.sharedManager()
						.findPathForMap(
								map,
								GameUnit.unitFromPixel(facilityUser.getPet().sprite().getPosition()),
								GameUnit.unitFromPixel(CGPoint.ccpAdd(GameUnit.pixelFromUnit(facility.getStartingPosition()), facility.facilityUserPetPosOffset)));
				facilityUser.getPet().addWaypointArray(GameUnit.pixelArrayFromUnitArray(waypointUnitList));
			}
		}
	}

	/**
	 * Looks up the target again from the user's current position before walking.
	 */
	public void facilityUserWalkToNextFacility(PrettyFacilityUser facilityUser) {
		facilityUserWalkToFacility(facilityUser,
				findNearestAvailableFacility(facilityUser.sprite().getPosition(), facilityUser.getNextFacilityDNAID()));
	}

	/**
	 * Removes the arrival listener, enters whichever facility the user now holds, and starts
	 * service if the facility is able to.
	 */
	public void facilityUserArrivedFacility(PrettyFacilityUser facilityUser)
	{
		facilityUser.reachDestSignal().removeListener(this);
		facilityUser.enterFacility(facilityUser.getFacility(), stageTime);
		facilityTryToStartService(facilityUser.getFacility());
	}

	/**
	 * The queue spot is the facility's starting pixel plus queuePos plus one queueGap for each
	 * user already queued. With queuePos (1,0), gap (1,0) and two users waiting, the unit offset
	 * is (3,0). The user is then registered with facilityUserQueueing, and
	 * facilityUserArrivedFacilityQueue runs on arrival.
	 */
	public void facilityUserWalkToFacilityQueue(PrettyFacilityUser facilityUser, PrettyFacility facility) {
		if (facilityUser.isCharacter() && facility != null && facility.getAutoSummonUser()) {
			facilityUser.reachDestSignal().removeListener(this);
			facilityUser.forceStop();
			CGPoint endpoint = CGPoint
					.ccpAdd(
							GameUnit.pixelFromUnit(facility.getStartingPosition()),
							GameUnit.relativePixelFromUnit(CGPoint.make(
									facility.getFacilityUserQueuePos().x + facility.getFacilityUserQueueGap().x * facility.getFacilityUserQueueArray().size(),
									facility.getFacilityUserQueuePos().y
											+ facility.getFacilityUserQueueGap().y * facility.facilityUserQueueArray.size())));
			Vector<Waypoint> waypointUnitList = PathFindingManager
					.sharedManager().findPathForMap(map,
							GameUnit.unitFromPixel(facilityUser.sprite().getPosition()), GameUnit.unitFromPixel(endpoint));
			facilityUser.addWaypointArray(GameUnit.pixelArrayFromUnitArray(waypointUnitList));
			facilityUser.setFacilityUserState(FACILITY_USER_STATE.FACILITY_USER_GOING_TO_FACILITY_QUEUE);
			facility.facilityUserQueueing(facilityUser, stageTime);
			
			Class<?>[] params = {PrettyFacilityUser.class};
			try {
				facilityUser.reachDestSignal().addListener(this, getClass().getMethod("facilityUserArrivedFacilityQueue", params));
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
			// The pet's spot uses the pet queue position and gap with the same queue count, so it
			// lines up beside its master.
			if (facilityUser.getPet() != null) {
				facilityUser.getPet().forceStop();
				endpoint = CGPoint
						.ccpAdd(
								GameUnit.pixelFromUnit(facility.getStartingPosition()),
								GameUnit.relativePixelFromUnit(CGPoint.make(
										facility.getFacilityUserPetQueuePos().x
												+ facility.getFacilityUserPetQueueGap().x * facility.getFacilityUserQueueArray().size(),
										facility.getFacilityUserPetQueuePos().y
												+ facility.getFacilityUserPetQueueGap().y * facility.facilityUserQueueArray.size())));
				waypointUnitList = PathFindingManager.sharedManager()
						.findPathForMap(map, GameUnit.unitFromPixel(facilityUser.getPet().sprite().getPosition()), GameUnit.unitFromPixel(endpoint));
				facilityUser.getPet().addWaypointArray(GameUnit.pixelArrayFromUnitArray(waypointUnitList));
			}
		}
	}

	public void facilityUserWalkToNextFacilityQueue(PrettyFacilityUser facilityUser) {
		facilityUserWalkToFacilityQueue(facilityUser, findNearestAvailableFacility(facilityUser.sprite().getPosition(), facilityUser.getNextFacilityDNAID()));
	}

	/**
	 * Applies the optional queueing action and facing from the characterBehaviour section of the
	 * facility DNA; non-characters and users without a facility are left unchanged.
	 */
	public void facilityUserArrivedFacilityQueue(PrettyFacilityUser facilityUser)
	{
		if (facilityUser.isCharacter() && facilityUser.getFacility() != null)
		{
			NSDictionary dnaDict = (NSDictionary)PrettyManager.sharedManager().getDNADict("FacilityDNA.plist").getData(String.format("DNADict/%d", facilityUser.getFacility().getDnaID()));
			if (dnaDict.getData("characterBehaviour") != null){
				if (dnaDict.getData("characterBehaviour/facilityUserQueueingAction") != null)
				{
					facilityUser.setAction((String)dnaDict.getData("characterBehaviour/facilityUserQueueingAction"));
				}
				if (dnaDict.getData("characterBehaviour/facilityUserQueueingDirection") != null)
				{
					facilityUser.setDirection((String)dnaDict.getData("characterBehaviour/facilityUserQueueingDirection"));
				}
			}
		}
	}

	/**
	 * Leaves the current facility and advances its queue, and cancels any drag by snapping the
	 * user back. It then walks from the current cell to the user's starting position, already in
	 * map units, and a listener calls the user's own disappear() on arrival. A pet does the same.
	 */
	public void facilityUserExit(PrettyFacilityUser facilityUser)
	{
		if (facilityUser.getFacility() != null)
		{
			facilityUser.getFacility().facilityUserLeft(facilityUser);
			if (facilityUser.getFacility().getFacilityUserQueueAble())
				facilityQueueShiftNext(facilityUser.getFacility());
			facilityUser.setFacility(null);
		}

		if (facilityUser.isDragging())
		{
			facilityUser.restorePositionBeforeDraggingImmediate();
			facilityUser.dragEnd();
		}

		Vector<Waypoint> waypointUnitList = PathFindingManager.sharedManager().findPathForMap(map, GameUnit.unitFromPixel(facilityUser.sprite().getPosition()), facilityUser.getStartingPosition());
		facilityUser.addWaypointArray(GameUnit.pixelArrayFromUnitArray(waypointUnitList));
		try {
			facilityUser.reachDestSignal().addListener(facilityUser, facilityUser.getClass().getMethod("disappear"));
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		if (facilityUser.getPet() != null) {
			facilityUser.getPet().forceStop();
			waypointUnitList = PathFindingManager.sharedManager().findPathForMap(map, GameUnit.unitFromPixel(facilityUser.getPet().sprite().getPosition()), facilityUser.getStartingPosition());
			facilityUser.getPet().addWaypointArray(GameUnit.pixelArrayFromUnitArray(waypointUnitList));
			try {
				facilityUser.getPet().reachDestSignal().addListener(facilityUser.getPet(), facilityUser.getPet().getClass().getMethod("disappear"));
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Both sides must agree: the facility accepts the user and the user accepts the facility. On
	 * entry, a one-time enterFacility<dnaID> dialogue may show. Returns whether the user entered.
	 */
	public boolean facilityUserEnterFacility(PrettyFacilityUser facilityUser, PrettyFacility facility) {
		if (facility != null && facilityUser != null && facility.canFacilityUserEnter(facilityUser) && facilityUser.canEnterFacility(facility)) {
			facilityUser.enterFacility(facility, stageTime);
			if (hasDialogue(String.format("%s%d", "enterFacility", facility.getDnaID()))) {
					showDialogue(String.format("%s%d", "enterFacility", facility.getDnaID()), "hideDialogue");
			}
			return true;
		}
		return false;
	}

	/**
	 * Upgrades by replacement: a new staff member is created with the same DNA id, ID and starting
	 * position at level+1, and the old one is hidden, removed from both lists and saved out.
	 * Callers must carry on with the returned object.
	 */
	public PrettyStaff staffUpgrade(PrettyStaff staff)
	{
		SoundEngine.sharedManager().playSoundEffect("moneyUp.wav");
		PrettyStaff newStaff = addStaff(staff.getDnaID(), staff.getId(), staff.getLevel()+1, staff.getStartingPosition());
		hideStageObject(staff);
		staff.remove();
		mStageObjectArray.remove(staff);
		mStaffArray.remove(staff);
		
		saveStageAllDataToProfile();

		Map<String, String> para = new HashMap<String, String>();
		para.put("name", newStaff.getName());
		para.put("level", String.format("%d",newStaff.getLevel()));
		para.put("name+level", String.format("%s %d",newStaff.getName(), newStaff.getLevel()));
		FlurryAgent.logEvent("Staff", para);
		return newStaff;
	}

	/**
	 * Upgrades a facility by replacement, keeping its DNA id, ID and position at level+1, then
	 * saves and logs an analytics event; callers must use the returned facility.
	 */
	public PrettyFacility facilityUpgrade(PrettyFacility facility)
	{
		SoundEngine.sharedManager().playSoundEffect("moneyUp.wav");
		PrettyFacility newFacility = addFacility(facility.getDnaID(), facility.getId(), facility.getLevel()+1, facility.getPosition());
		hideStageObject(facility);
		facility.remove();
		mStageObjectArray.remove(facility);
		mFacilityArray.remove(facility);
		
		saveStageAllDataToProfile();

		Map<String, String> para = new HashMap<String, String>();
		para.put("name", newFacility.getName());
		para.put("level", String.format("%d",newFacility.getLevel()));
		para.put("name+level", String.format("%s %d",newFacility.getName(), newFacility.getLevel()));
		FlurryAgent.logEvent("Facility", para);
		return newFacility;
	}

	/**
	 * The new facility starts at level 1, or at the shared level if that is higher, and keeps the
	 * obstacle's ID and position.
	 */
	public PrettyFacility obstacleUpgradeToFacility(PrettyObstacle obstacle)
	{
		SoundEngine.sharedManager().playSoundEffect("moneyUp.wav");
		PrettyFacility newFacility = addFacility(obstacle.getUpgradeToFacilityDNAID(), obstacle.getId(), 1, obstacle.getPosition());
		hideStageObject(obstacle);
		obstacle.remove();
		mStageObjectArray.remove(obstacle);
		mObstacleArray.remove(obstacle);
		
		saveStageAllDataToProfile();
		Map<String, String> para = new HashMap<String, String>();
		para.put("name", newFacility.getName());
		para.put("level", String.format("%d",newFacility.getLevel()));
		para.put("name+level", String.format("%s %d",newFacility.getName(), newFacility.getLevel()));
		FlurryAgent.logEvent("Facility", para);
		return newFacility;
	}
	/**
	 * Level-up is checked only in the result state and only below the stage's maxLevel, if one is
	 * set. Four conditions must all hold: exp reaches levelUpExp, the next level is unlocked,
	 * money reaches levelUpMoney and score reaches levelUpScore. A levelUpExp of -1 blocks
	 * level-up, while missing money or score entries count as 0. Example: exp 120 of 100, money
	 * 500 of 400 and score 30 of 25, with the level unlocked, gives true.
	 */
	public boolean checkLevelUp()
	{
		if (stageState != STAGE_STATE.STAGE_RESULT)
			return false;
		else if (PrettyManager.sharedManager().getDNADict(STAGE_DNA_FILE).getData(String.format("DNADict/%d/maxLevel", mDnaID)) != null &&
				mLevel >= ((NSNumber)PrettyManager.sharedManager().getDNADict(STAGE_DNA_FILE).getData(String.format("DNADict/%d/maxLevel", mDnaID))).intValue())
			return false;

		// Check exp, unlock, money, special restriction ( Score )
		
		float requiredEXP = this.getLevelUpExp();
		boolean expSatisfied;
		if (requiredEXP!=-1 && this.mExp>=requiredEXP)
			expSatisfied = true;
		else
			expSatisfied = false;
		
		// ------------ Unlock Reqirement ------------------

		boolean stageLevelSatisfied = PrettyManager.sharedManager().isStageLevelUnlocked(mDnaID, (mLevel+1));

		// ------------ Money ------------------
		int requiredMoney = this.getLevelUpMoney();
		boolean moneySatisfied;
		if (requiredMoney!=-1 && this.mMoney>=requiredMoney)
			moneySatisfied = true;
		else
			moneySatisfied = false;

		// ------------ Score ------------------
		float requiredScore = this.getLevelUpScore();
		boolean scoreSatisfied; 
		if (requiredScore>=0 && this.mScore>=requiredScore)
			scoreSatisfied = true;
		else
			scoreSatisfied = false;
		
		return expSatisfied && stageLevelSatisfied && moneySatisfied && scoreSatisfied;
	}
	/**
	 * levelUpExp must exist for every level below maxLevel, because the value is cast without a
	 * null check.
	 */
	public float getLevelUpExp()
	{
		return ((NSNumber)PrettyManager.sharedManager().getDNADict(STAGE_DNA_FILE).getData(String.format("DNADict/%d/level/%d/levelUpExp", mDnaID, mLevel))).floatValue();
	}
	/**
	 * A missing entry returns 0, which any money of 0 or more satisfies.
	 */
	public int getLevelUpMoney()
	{
		return PrettyManager.sharedManager().getDNADict(STAGE_DNA_FILE).getData(String.format("DNADict/%d/level/%d/levelUpMoney", mDnaID, mLevel)) != null ? ((NSNumber)PrettyManager.sharedManager().getDNADict(STAGE_DNA_FILE).getData(String.format("DNADict/%d/level/%d/levelUpMoney", mDnaID, mLevel))).intValue() : 0;
	}
	public float getLevelUpScore()
	{
		return PrettyManager.sharedManager().getDNADict(STAGE_DNA_FILE).getData(String.format("DNADict/%d/level/%d/levelUpScore", mDnaID, mLevel))!= null?((NSNumber)PrettyManager.sharedManager().getDNADict(STAGE_DNA_FILE).getData(String.format("DNADict/%d/level/%d/levelUpScore", mDnaID, mLevel))).floatValue() : 0;
	}
	/**
	 * Per-level values from the stage DNA; an absent key returns null.
	 */
	public String getBGImg()
	{
		return (String)(PrettyManager.sharedManager().getDNADict(STAGE_DNA_FILE).getData(String.format("DNADict/%d/level/%d/bg", mDnaID, mLevel)));
	}
	public String getMapFile()
	{
		return (String)(PrettyManager.sharedManager().getDNADict(STAGE_DNA_FILE).getData(String.format("DNADict/%d/level/%d/map", mDnaID, mLevel)));
	}
	public float getDayLengthValue()
	{
		return ((NSNumber)PrettyManager.sharedManager().getDNADict(STAGE_DNA_FILE).getData(String.format("DNADict/%d/level/%d/dayLength", mDnaID, mLevel))).floatValue();
	}
	public String getBGM()
	{
		return (String)(PrettyManager.sharedManager().getDNADict(STAGE_DNA_FILE).getData(String.format("DNADict/%d/level/%d/bgm", mDnaID, mLevel)));
	}
	/**
	 * True when the level names a redirect stage that this profile has not yet taken; the
	 * level<n>redirected mark set by stageRedirect turns it off for that level.
	 */
	public boolean checkRedirect()
	{
		DCProfile profile = DCProfileManager.sharedManager().getCurrentProfile();
		if ( profile != null && profile.dict().getData(String.format("stage/%d/level%dredirected", mDnaID, mLevel)) != null)
			return false;

		return PrettyManager.sharedManager().getDNADict(STAGE_DNA_FILE).getData(String.format("DNADict/%d/level/%d/redirectStageDNAID", mDnaID, mLevel)) != null;
	}
	/**
	 * Returns the first match in list order, or null.
	 */
	public PrettyStaff findStaffByID(int pID)
	{
		for (int i = 0; i < mStaffArray.size(); i++)
		{
			PrettyStaff staff = mStaffArray.elementAt(i);
			if (staff.getId() == pID)
				return staff;
		}
		return null;
	}

	public PrettyStaff findStaffByDNAID(int pDNAID)
	{
		for (int i = 0; i < mStaffArray.size(); i++)
		{
			PrettyStaff staff = mStaffArray.elementAt(i);
			if (staff.getDnaID() == pDNAID)
				return staff;
		}
		return null;
	}

	public PrettyObstacle findObstacleByID(int pID)
	{
		for (int i = 0; i < mObstacleArray.size(); i++)
		{
			PrettyObstacle obstacle = mObstacleArray.elementAt(i);
			if (obstacle != null && pID == obstacle.getId())
				return obstacle;
		}
		return null;
	}

	public PrettyObstacle findObstacleByPosition(CGPoint pPosition)
	{
		for (int i = 0; i < mObstacleArray.size(); i++)
		{
			PrettyObstacle obstacle = mObstacleArray.elementAt(i);
			if (obstacle != null && pPosition.x == obstacle.getPosition().x && pPosition.y == obstacle.getPosition().y)
				return obstacle;
		}
		return null;
	}

	public PrettyFacility findFacilityByID(int pID)
	{
		for (int i = 0; i < mFacilityArray.size(); i++)
		{
			PrettyFacility facility = mFacilityArray.elementAt(i);
			if (facility.getId() == pID)
				return facility;
		}
		return null;
	}

	/**
	 * With several facilities of one DNA id, returns the one with the highest level; on a tie the
	 * earliest wins. Returns null when none match.
	 */
	public PrettyFacility findFacilityByDNAID(int pDNAID)
	{
		PrettyFacility highestLevelFacility = null;
		for (int i = 0; i < mFacilityArray.size(); i++)
		{
			PrettyFacility facility = mFacilityArray.elementAt(i);
			if (facility.getDnaID() == pDNAID && (highestLevelFacility == null ||  highestLevelFacility.getLevel() < facility.getLevel()))
			{
				highestLevelFacility = facility;
			}
		}
		return highestLevelFacility;
	}

	/**
	 * Counts placed facilities of one DNA id at any level.
	 */
	public int countFacilityByDNAID(int pDNAID)
	{
		int count = 0;
		for (int i = 0; i < mFacilityArray.size(); i++)
		{
			PrettyFacility facility = mFacilityArray.elementAt(i);
			if (facility.getDnaID() == pDNAID)
				count++;
		}
		return count;
	}
	
	// sum of count = 1
	public NSDictionary getAttendedFacilityDistribution() {

    	// Counts only facility DNA entries that do not auto-summon and that require staff, and
    	// every DNA entry must define both flags. For those it counts placed facilities and, when
    	// the total is positive, turns the counts into shares: counts 2, 1 and 1 become 0.5, 0.25
    	// and 0.25. With none placed, the entries stay at 0.
    	NSDictionary facilityDNADict = (NSDictionary)PrettyManager.sharedManager().getDNADict("FacilityDNA.plist").getData("DNADict");
        NSMutableDictionary distribution = NSMutableDictionary.dictionaryWithCapacity(facilityDNADict.count());
    	
        int totalCount = 0;
        
        Iterator<Object> iter = facilityDNADict.allKeys().iterator();
        while (iter.hasNext())
        {
            String key = (String)iter.next();
            boolean autoSummon = ((NSNumber)((NSDictionary)facilityDNADict.objectForKey(key)).objectForKey("autoSummonUser")).boolValue();
            boolean requireStaff = ((NSNumber)((NSDictionary)facilityDNADict.objectForKey(key)).objectForKey("requireStaffToServe")).boolValue();

            if(autoSummon == false && requireStaff == true)
            {
            	int facilityCount = this.countFacilityByDNAID(Integer.parseInt(key));
            	distribution.setObject(new NSNumber(facilityCount), key);
                totalCount += facilityCount;
            }
        }
        
        if (totalCount > 0)
        {
            Iterator<Object> iter2 = facilityDNADict.allKeys().iterator();
            while (iter2.hasNext())
            {
                String key = (String)iter2.next();
                // only facilities counted above have an entry
                if (distribution.objectForKey(key) == null)
                    continue;
                float ratio = ((NSNumber)distribution.objectForKey(key)).floatValue();
                ratio /= totalCount;
                distribution.setObject(new NSNumber(ratio),key);
            }
        }
        return NSDictionary.dictionaryWithDictionary(distribution);
    }
    
    /**
     * Builds a user's route. It draws between 1 and n facilities from the level's order list, each
     * with probability proportional to its share, and wraps them in the optional start and end DNA
     * ids. Each pick drops the chosen entry and every entry before it, so picks keep the order
     * list's sequence; a later draw may find the table empty and add nothing.
     */
    public NSMutableArray generateFacilityCycle() {
    	
    	NSDictionary facilityCycleDict = (NSDictionary)
                PrettyManager.sharedManager().getDNADict(STAGE_DNA_FILE).getData(String.format("DNADict/%d/level/%d/facilityCycle", mDnaID, mLevel));
        NSDictionary distribution = getAttendedFacilityDistribution();
        
        NSNumber startFacility = (NSNumber)facilityCycleDict.objectForKey("startDNAID");
        NSNumber endFacility = (NSNumber)facilityCycleDict.objectForKey("endDNAID");
        // A copy: the picks below remove entries, and "order" belongs to the cached stage DNA.
        NSMutableArray facilityTable = new NSMutableArray();
        // The DNA list is copied before picks remove entries, so the cached stage DNA stays
        // unchanged.
        for (Object o : (NSArray)facilityCycleDict.objectForKey("order"))
            facilityTable.addObject(o);
        NSMutableArray facilityCycle = new NSMutableArray();
    	
        int ServiceCount = facilityTable.count();
        
        Random rand = new Random();
		// nextInt(n)+1 gives 1 to n; an order list of 4 allows 1 to 4 picks.
		int pickCount = rand.nextInt(ServiceCount)+1;   // 1 ~ ServiceCount
        for(int i=0;i<pickCount;i++)
        {
            double rnd = rand.nextDouble();
            double cdf = 0;
            double norm_sum = 0;
            int j=0;
            // norm_sum rescales over the entries still left so their shares add up to 1; remaining
            // shares of 0.5 and 0.25 give cumulative steps of 0.667 and 1.0.
            for (j = 0; j<facilityTable.count(); ++j) {
                String key = String.format("%d", ((NSNumber)facilityTable.objectAtIndex(j)).intValue());
                norm_sum += ((NSNumber)distribution.objectForKey(key)).doubleValue();
            }
            for (int k = 0; k<facilityTable.count(); ++k) {
            	String key = String.format("%d", ((NSNumber)facilityTable.objectAtIndex(k)).intValue());
            	if (norm_sum > 0) {
            		cdf += ((NSNumber)distribution.objectForKey(key)).doubleValue()/norm_sum;
            	}
                // The first entry whose cumulative share reaches rnd and whose own share is
                // positive is chosen. Every id in the order list must have a distribution entry,
                // meaning it must be a counted facility type, or the cast fails.
                if (rnd <= cdf && ((NSNumber)distribution.objectForKey(key)).doubleValue() > 0) {
                    facilityCycle.addObject(facilityTable.objectAtIndex(k));
                    for(int m=0;m<=k;m++){
                        facilityTable.removeObjectAtIndex(0);
                    }
                    break;
                }
            }
        }
        
    	if (startFacility != null) {
    		facilityCycle.insertObject(startFacility, 0);
    	}
    	if (endFacility != null) {
    		facilityCycle.addObject(endFacility);
    	}
        
        return facilityCycle;
    }
    
    /**
     * Variant that draws the number of picks from PickCountDistribution weights and returns the
     * picks in the order list's original sequence, whatever the draw order. Here the order list
     * holds strings, whereas generateFacilityCycle reads NSNumbers. Each pick removes only the
     * chosen entry, so any entry left can still be drawn later.
     */
    public NSMutableArray generateFacilityCycle2() {
    	
    	NSDictionary facilityCycleDict = (NSDictionary)PrettyManager.sharedManager().getDNADict(STAGE_DNA_FILE).getData(String.format("DNADict/%d/level/%d/facilityCycle", mDnaID, mLevel));
    	NSDictionary distribution = this.getAttendedFacilityDistribution();
    	
    	NSNumber startFacility = (NSNumber)facilityCycleDict.objectForKey("startDNAID");
    	NSNumber endFacility = (NSNumber)facilityCycleDict.objectForKey("endDNAID");
    	// Only read here; the two copies below are the lists that get modified.
    	NSMutableArray const_facilityTable = (NSMutableArray)facilityCycleDict.objectForKey("order");
    	NSMutableArray facilityCycle = new NSMutableArray();
    	NSMutableArray resultFacilityCycle = new NSMutableArray();
    	NSMutableArray facilityTable = new NSMutableArray();
    	
    	for (int i = 0; i < const_facilityTable.count(); i++) {
    		String tmp_str = new String((String)const_facilityTable.objectAtIndex(i));
    		String tmp_str2 = new String((String)const_facilityTable.objectAtIndex(i)); 
    		
    		resultFacilityCycle.addObject(tmp_str);
    		facilityTable.addObject(tmp_str2);
    	}
    	
    	NSArray PickCountDistribution = (NSArray)facilityCycleDict.objectForKey("PickCountDistribution");
    	
    	int serviceCount = 0;
    	int randPickCount;
    	int pickCount = 1;
    	
    	// The weights decide the count: weights [2,3,5] sum to 10; a draw of 4 passes the first
    	// weight (4 > 2, leaving 2) and stops at the second (2 <= 3), giving two picks.
    	for (int i = 0; i < PickCountDistribution.count(); i++) {
    		serviceCount += ((NSNumber)PickCountDistribution.objectAtIndex(i)).intValue();
    	}
    	Random rand = new Random();
    	randPickCount = rand.nextInt(serviceCount)+1;
    	for (int i = 0; i < PickCountDistribution.count(); i++) {
    		if (randPickCount <= ((NSNumber)PickCountDistribution.objectAtIndex(i)).intValue()) {
				pickCount = i+1;
				break;
			}
    		else {
    			randPickCount -= ((NSNumber)PickCountDistribution.objectAtIndex(i)).intValue();
    		}
    	}
    	
    	// Get pickcount numbers of facility from facilityTable
    	for (int i = 0; i < pickCount; i++) {
    		double rnd = rand.nextDouble();
            double cdf = 0;
            double norm_sum = 0;
            for (int j = 0; j<facilityTable.count(); ++j) {
                String key = String.format((String)facilityTable.objectAtIndex(j));
                norm_sum += ((NSNumber)distribution.objectForKey(key)).doubleValue();
            }
            rnd = rand.nextDouble();
            for (int k = 0; k<facilityTable.count(); ++k) {
            	String key = String.format((String)facilityTable.objectAtIndex(k));
            	if (norm_sum > 0) {
            		cdf += ((NSNumber)distribution.objectForKey(key)).doubleValue()/norm_sum;
            	}
                if (rnd <= cdf && ((NSNumber)distribution.objectForKey(key)).doubleValue() > 0) {
                	facilityCycle.addObject(new String((String)facilityTable.objectAtIndex(k)));
                	facilityTable.removeObjectAtIndex(k);
                    break;
                }
            }
    	}
    	
    	// Delete Empty service member (in result) that has not been selected
    	for (int i = 0; i < resultFacilityCycle.count(); i++) {
    		if (findStringInArray(facilityCycle, (String)resultFacilityCycle.objectAtIndex(i)) == false) {
    			resultFacilityCycle.removeObjectAtIndex(i);
    			i--;
    		}
    	} 
    	
    	if (startFacility != null) {
    		resultFacilityCycle.insertObject(String.format("%d",startFacility.intValue()), 0);
    	}
    	if (endFacility != null) {
    		resultFacilityCycle.addObject(String.format("%d", endFacility.intValue()));
    	}
    	
    	// Converted to NSNumbers so callers get the same element type as from
    	// generateFacilityCycle.
    	NSMutableArray resultFacilityCycle_NSNumber = new NSMutableArray();
    	for (int i = 0; i < resultFacilityCycle.count(); i++) {
    		resultFacilityCycle_NSNumber.addObject(new NSNumber(Integer.parseInt((String)resultFacilityCycle.objectAtIndex(i))));
    	}
    	
    	return resultFacilityCycle_NSNumber;
    }
    
    /**
     * Linear search using equals; every element of the array must be a String.
     */
    private boolean findStringInArray(NSArray array, String target) {
		for (int i = 0; i < array.count(); i++) {
			if ( ((String)array.objectAtIndex(i)).equals(target)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A facility counts as available when canFacilityUserEnter(null) holds or its queue is below
	 * the maximum; among available facilities of this DNA id, the highest level wins.
	 */
	public PrettyFacility findAvailableFacilityByDNAID(int pDNAID) {
		PrettyFacility highestLevelFacility = null;
		for (int i = 0; i < mFacilityArray.size(); i++)
		{
			PrettyFacility facility = mFacilityArray.elementAt(i);
			if (facility.getDnaID() == pDNAID) {
				if (facility.canFacilityUserEnter(null) == true || (facility.getFacilityUserQueueAble() && (facility.getFacilityUserQueueArray().size() < facility.getFacilityUserQueueMaxCount()))) {
					if(highestLevelFacility == null || highestLevelFacility.getLevel() < facility.getLevel()) {
						highestLevelFacility = facility;
					}
				}
			}
		}
		return highestLevelFacility;
	}
	/**
	 * Uses the same availability test as findAvailableFacilityByDNAID but chooses by distance from
	 * pPoint; returns null when no facility of the DNA id is available.
	 */
	public PrettyFacility findNearestAvailableFacility(CGPoint pPoint, int pDNAID) {

		PrettyFacility nearestFacility = null;
		float fNearestDistance=0;
		for (int i = 0; i < mFacilityArray.size(); i++) {
			PrettyFacility facility = mFacilityArray.elementAt(i);
			if (facility.getDnaID() == pDNAID) {
				if (facility.canFacilityUserEnter(null) == true
						|| (facility.getFacilityUserQueueAble() && (facility.getFacilityUserQueueArray().size() < facility.getFacilityUserQueueMaxCount()))) {
					float fDistance;
					fDistance = CGPoint.ccpDistance(pPoint, facility.sprite().getPosition());
					if (nearestFacility == null || fDistance < fNearestDistance) {
						nearestFacility = facility;
						fNearestDistance = CGPoint.ccpDistance(pPoint, GameUnit.pixelFromUnit(facility.getStartingPosition()));
					}
				}
			}
		}
		return nearestFacility;
	}
	/**
	 * Like findNearestAvailableFacility without the availability test; the tip animation falls
	 * back to it.
	 */
	public PrettyFacility findNearestFacility(CGPoint pPoint, int pDNAID) {

		PrettyFacility nearestFacility = null;
		float fNearestDistance=0;
		for (int i=0 ; i < mFacilityArray.size(); i++) {
			PrettyFacility facility = mFacilityArray.elementAt(i);
			if (facility.getDnaID() == pDNAID) {
				float fDistance;
				fDistance = CGPoint.ccpDistance(pPoint, facility.sprite().getPosition());
				if (nearestFacility == null || fDistance < fNearestDistance) {
					nearestFacility = facility;
					fNearestDistance = CGPoint.ccpDistance(pPoint, GameUnit.pixelFromUnit(facility.getStartingPosition()));
				}
			}
		}
		return nearestFacility;
	}
	/**
	 * Plays the cue and starts serving only when the facility reports that it can; otherwise
	 * nothing happens.
	 */
	public void facilityTryToStartService(PrettyFacility facility)
	{
		if (facility.canStartService())
		{
			SoundEngine.sharedManager().playSoundEffect("bubble.wav");
			facility.startServingFacilityUser(stageTime);
		}
	}
	/**
	 * Sends the front user in the queue into the facility, then empties the queue and re-queues
	 * the rest in their old order. Each queue spot is computed from the queue's current size, so
	 * clearing first makes the first re-queued user take slot 0. Returns false when queueing is
	 * off or the queue is empty.
	 */
	public boolean facilityQueueShiftNext(PrettyFacility facility) {
		if (facility.getFacilityUserQueueAble() == false || facility.getFacilityUserQueueArray().size() == 0) {
			return false;
		}
		PrettyFacilityUser facilityUser = facility.facilityUserQueueArray.elementAt(0);
		facilityUserWalkToFacility(facilityUser, facility);
		facility.facilityUserQueueArray.remove(facilityUser);
		
		Vector<PrettyFacilityUser> copiedArray = (Vector<PrettyFacilityUser>)facility.getFacilityUserQueueArray().clone();
		facility.getFacilityUserQueueArray().removeAllElements();
		for (int i = 0; i < copiedArray.size(); i++) {
			facilityUserWalkToFacilityQueue(copiedArray.elementAt(i), facility);
		}
		return true;
	}
	/**
	 * Considers facilities whose snap point (sprite position plus the snap offset converted from
	 * units) lies within the facility's snap distance of the user. Each must be the user's current
	 * facility or accept the user both ways. Returns the closest one, or null.
	 */
	public PrettyFacility checkSnappingFacility(PrettyFacilityUser facilityUser) {

		PrettyFacility closestFacility = null;
		for (PrettyFacility facility : mFacilityArray) {
			if (facility.sprite() != null && CGPoint.ccpDistance(CGPoint.ccpAdd(facility.sprite().getPosition(),GameUnit.relativePixelFromUnit(facility.getSnapPosOffset())),
							facilityUser.sprite().getPosition()) <= facility.getSnapDistance()
					&& (facilityUser.getFacility() == facility || (facility.canFacilityUserEnter(facilityUser) && facilityUser.canEnterFacility(facility)))) {
				if (closestFacility == null
						|| CGPoint.ccpDistance(CGPoint.ccpAdd(facility.sprite().getPosition(), GameUnit.relativePixelFromUnit(facility.getSnapPosOffset())),
								facilityUser.sprite().getPosition()) < CGPoint.ccpDistance(CGPoint.ccpAdd(closestFacility.sprite().getPosition(), GameUnit.relativePixelFromUnit(closestFacility.getSnapPosOffset())), facilityUser.sprite().getPosition())) {
					closestFacility = facility;
				}
			}
		}
		return closestFacility;
	}
	/**
	 * Returns null when the facility is missing, already staffed or has no sprite; otherwise
	 * returns the closest staff member that is available, unassigned and able to serve it.
	 */
	public PrettyStaff findNearestStaffFromFacility(PrettyFacility facility) {
		PrettyStaff nearestStaff = null;
		if (facility == null || facility.getStaff() != null || facility.sprite() == null) {
			return null;
		}
		float fNearestDistance = 0;
		
		for (PrettyStaff staff : mStaffArray) {
			if (staff.isAvailable() && staff.getFacility() == null && staff.canServeFacility(facility)) {
				float fDistance;
				fDistance = CGPoint.ccpDistance(staff.sprite().getPosition(), facility.sprite().getPosition());
				if (nearestStaff == null || fDistance < fNearestDistance) {
					nearestStaff = staff;
					fNearestDistance = fDistance;
				}
			}
		}
		return nearestStaff;
	}	

	//Utility Functions
	public void onSpriteChange(PrettyObject object)
	{
		// Z order falls as y rises: z = round(height*10 - y*10). On a 480-high screen, a sprite at
		// y 100 gets 3800 and one at y 200 gets 2800, so lower sprites draw in front. A dragged
		// object adds height*10 to stay above all the others.
		if (object.sprite() != null && object.sprite().getParent() != null) {
			int nZPos = Math.round(GameUnit.getDeviceScreenSize().height*10 - object.sprite().getPosition().y*10);
			if (object.isDragging() == true)
				nZPos += Math.round(GameUnit.getDeviceScreenSize().height*10);
			object.sprite().getParent().reorderChild(object.sprite(), nZPos);
		}
	}

	/**
	 * Applies the same rule as onSpriteChange, using the engine's screen size and getIsDragging;
	 * every object's updateZ signal is routed here.
	 */
	public void updateObjectZ(GameObject object)
	{
		if (object.sprite() != null && object.sprite().getParent() != null) {
			int nZPos = Math.round(DCGraphicEngine.sharedManager().screenSize()
					.getHeight() * 10
					- object.sprite().getPosition().y * 10);
			if (object.getIsDragging() == true)
				nZPos += DCGraphicEngine.sharedManager().screenSize()
						.getHeight() * 10;
			object.sprite().getParent().reorderChild(object.sprite(), nZPos);
		}
	}

	//Stage Event Handler
	public void facilityOnFinishedServingFacilityUser(PrettyFacility facility)
	{
		// When a music player finishes, its notes are removed and the music volume is restored.
		// Each user in USING_SERVICE gets the facility's profit added, finishes service, earns exp
		// and score for the stage and moves on. The loop runs over a clone because moving users on
		// may change the facility's list. If users were queued beforehand, the facility is tapped
		// again to summon staff or start the next service.
		if (facility.specialFacilityType.equals("MusicPlayer"))
		{
			for(PrettyObject musicNote : mMusicNoteArray)
			{
				DCGraphicEngine.sharedManager().layer().removeChild(musicNote.sprite(), true);
			}
			mMusicNoteArray.removeAllElements();
			
			SoundEngine.sharedManager().setVolumeMusicTrack(0.8f);
			System.out.println("music box end");
		}
		
		if (hasDialogue(String.format("%s%d", "servedFacility", facility.getDnaID())))
		{
			showDialogue(String.format("%s%d", "servedFacility", facility.getDnaID()), "hideDialogue");
		}
		
		boolean hasQueueingFacilityUser = (facility.getFacilityUserQueueAble() && facility.getFacilityUserQueueArray().size() != 0);
		Vector<PrettyFacilityUser> userArray = (Vector<PrettyFacilityUser>) facility.getFacilityUserArray().clone();	
		for (int i = 0; i < userArray.size(); i++) {
			PrettyFacilityUser facilityUser = userArray.elementAt(i);
			if (facilityUser.getFacilityUserState() == FACILITY_USER_STATE.FACILITY_USER_USING_SERVICE) {
				facilityUser.setProfit(facilityUser.getProfit() + facility.getServiceProfit());
				facilityUser.finishedServiceAtFacility(facility);
				// mExp gets the rounded value, while todayExp gets the raw value truncated by the
				// int compound assignment: 2.6 adds 3 to mExp and 2 to todayExp from zero.
				setExp(mExp + Math.round(facility.getServiceFinishedExp()));
				todayExp += facility.getServiceFinishedExp();
				addScore(facility.getServiceScore());
				todayScore += facility.getServiceScore();
				facilityUserPrepareForNextFacility(facilityUser);
			}
		}
		if (hasQueueingFacilityUser) {
			facilityOnClick(facility);
		}
	}

	public void removeBlockerAction(PrettyFacility facility)
	{
		
	}
	
	public void startBlockerAction(PrettyFacility facility)
	{
		
	}

	/**
	 * Handles a user's remove signal: it frees the user's facility slot and drops the user from
	 * both lists.
	 */
	public void facilityUserOnRemove(PrettyFacilityUser facilityUser)
	{
		if (facilityUser.getFacility() != null)
			facilityUser.getFacility().facilityUserLeft(facilityUser);
		
		mStageObjectArray.remove(facilityUser);
		mFacilityUserArray.remove(facilityUser);
	}
	/**
	 * Applies the timeout exp and score but never lets the total score fall below 0; a penalty
	 * that would do so drops the score to exactly 0. With score 5 and a timeout score of -8, only
	 * 5 is subtracted. The user counts as wasted, and characters walk out after their stage
	 * arrival listener is removed.
	 */
	public void facilityUserOnTimeout(PrettyFacilityUser facilityUser)
	{
		setExp(Math.round(mExp + facilityUser.getTimeoutExp()));
		todayExp += facilityUser.getTimeoutExp();
		if (mScore + facilityUser.getTimeoutScore() < 0)
		{
			todayScore += mScore * -1;
			addScore(mScore * -1);
		}
		else
		{
			todayScore += facilityUser.getTimeoutScore();
			addScore(facilityUser.getTimeoutScore());
		}
		todayWastedFacilityUser++;
		if (facilityUser.isCharacter())
		{
			facilityUser.reachDestSignal().removeListener(this);
			facilityUserExit(facilityUser);
		}
	}
	/**
	 * Pays out a finished user. A perfect user adds the perfect bonus percentage to the factor, so
	 * 20 percent makes it 1.2. Money is round(profit * factor * moneyFactor), so profit 50 with
	 * moneyFactor 1 gives 60. Score is scaled by the score factor the same way, and exp is added
	 * unscaled.
	 */
	public void facilityUserOnFinishedAllService(PrettyFacilityUser facilityUser)
	{
			float factor = 1;
			
			if (facilityUser.getPerfect())
			{
				todayPerfectFacilityUser++;
				factor += PrettyManager.PERFECT_FACILITY_USER_BONUS_PERCENTAGE / 100.0f;
			}
			else
			{
				todayNormalFacilityUser++;
			}
			addMoney(Math.round(facilityUser.getProfit() * factor * facilityUser.getMoneyFactor()));
			todayMoney += Math.round(facilityUser.getProfit() * factor * facilityUser.getMoneyFactor());
			addScore(Math.round(facilityUser.getScore() * factor * facilityUser.getScoreFactor()));
			todayScore += Math.round(facilityUser.getScore() * factor * facilityUser.getScoreFactor());
			setExp(Math.round(mExp + facilityUser.getFinishedExp()));
			todayExp += facilityUser.getFinishedExp();
	}

	/**
	 * Keeps the tutorial tip pointing at the user's next step. It blinks in place while the user
	 * waits for service, is switched off for good once no next facility is left, and is removed
	 * when the next facility auto-summons. Otherwise it is animated toward the next facility.
	 */
	public void facilityUserOnUpdateTip(PrettyFacilityUser facilityUser)
	{
		if (facilityUser == null || facilityUser.isTipOn() == false)
			return;
		
		if (facilityUser.getFacilityUserState() == FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_SERVICE || facilityUser.getFacilityUserState() == FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_SERVICE_HURRY)
		{
			facilityUserAnimateTip(facilityUser, 0);
		}
		else
		{
			int facilityDNAID = facilityUser.getNextFacilityDNAID();
			if (facilityDNAID <= 0)
			{
				facilityUser.tipOn(false);
				facilityUser.updateTipSignal().removeListener(this);
			}
			else
			{
				if (facilityUser.isCharacter())
				{
					PrettyFacility facility = findFacilityByDNAID(facilityDNAID);
					if (facility != null && facility.getAutoSummonUser())
					{
						facilityUser.removeTip();
						return;
					}
				}
				facilityUserAnimateTip(facilityUser, facilityDNAID);
			}
		}
	}
	/**
	 * Removes the old tip and re-adds the tip sprite at the user's position, transparent, on every
	 * call. Waiting users get an endless half-second blink. Users bound for a different facility
	 * get an endless loop of recentre, show, slide to the facility's user spot and hide,
	 * preferring an available facility.
	 */
	public void facilityUserAnimateTip(PrettyFacilityUser facilityUser, int facilityDNAID)
	{
		if (facilityUser == null || facilityUser.isTipOn() == false)
			return;

		facilityUser.removeTip();
		if (facilityUser.getTipSprite() == null)
		{
			facilityUser.initTip();
		}

		DCGraphicEngine.sharedManager().layer().addChild(facilityUser.getTipSprite(), 9999999);
		facilityUser.getTipSprite().setOpacity(0);
		facilityUser.getTipSprite().setPosition(facilityUser.sprite().getPosition());

		if(facilityUser.getFacilityUserState() == FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_SERVICE || facilityUser.getFacilityUserState() == FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_SERVICE_HURRY)
		{
			CCSequence action3 = CCSequence.actions(CCFadeOut.action(0), CCDelayTime.action(0.5f));
			CCSequence action2 = CCSequence.actions(CCDelayTime.action(0.5f), action3);
			CCSequence action1 = CCSequence.actions(CCFadeIn.action(0), action2);
			facilityUser.getTipSprite().runAction(CCRepeatForever.action(action1));
		}//if facilityUser is coming to another facility
		else if (facilityUser.getFacility() == null || facilityUser.getFacility().getDnaID() != facilityDNAID)
		{
			facilityUser.getTipSprite().setOpacity(0);

			PrettyFacility facility = findNearestAvailableFacility(facilityUser.sprite().getPosition(), facilityDNAID);
			if (facility == null)	facility = findNearestFacility(facilityUser.sprite().getPosition(), facilityDNAID);
			if (facility != null)
			{
				CCSequence action6 = CCSequence.actions(CCFadeOut.action(0), CCDelayTime.action(0.5f));
				CCSequence action5 = CCSequence.actions(CCDelayTime.action(0.25f), action6);
				CCSequence action4 = CCSequence.actions(CCMoveTo.action(0.5f, CGPoint.ccpAdd(facility.sprite().getPosition(), facility.getFacilityUserPosOffset())), action5);
				CCSequence action3 = CCSequence.actions(CCDelayTime.action(0.25f), action4);
				CCSequence action2 = CCSequence.actions(CCFadeIn.action(0), action3);
				CCSequence action1 = CCSequence.actions(CCCallFunc.action(facilityUser, "centerTip"), action2);
				facilityUser.getTipSprite().runAction(CCRepeatForever.action(action1));
			}
		}
	}
	//Staff Event Handler
	public void staffReachedDestination(PrettyStaff pPrettyStaff)
	{
		// Handles staff arrival once and removes the listener. It acts only while the facility
		// still names this staff member. A staff-requiring, available facility starts service if
		// it can; otherwise it keeps the staff only while its first user is still walking over.
		// Facilities that need no staff, or are busy, free the staff at once.
		if (pPrettyStaff != null)
		{
			pPrettyStaff.reachDestSignal().removeListener(this);
			if (pPrettyStaff.getFacility() != null && pPrettyStaff.getFacility().getStaff() == pPrettyStaff)
			{
				pPrettyStaff.arriveFacility(pPrettyStaff.getFacility());
				if (pPrettyStaff.getFacility().getRequireStaffToServe() && pPrettyStaff.getFacility().getFacilityState() == FACILITY_STATE.FACILITY_AVAILABLE)
				{
					if (pPrettyStaff.getFacility().canStartService())
						pPrettyStaff.getFacility().startServingFacilityUser(stageTime);
					else if (pPrettyStaff.getFacility().getFacilityUserArray().size() <= 0 || pPrettyStaff.getFacility().getFacilityUserArray().elementAt(0).getFacilityUserState() != FACILITY_USER_STATE.FACILITY_USER_GOING_TO_FACILITY)
						pPrettyStaff.getFacility().freeUpStaff();
				}
				else
					pPrettyStaff.getFacility().freeUpStaff();
			}
		}
	}

	/**
	 * The day can end only when every facility is available, no users remain and every staff
	 * member above level 0 is available. Level 0 staff, such as those not yet hired, are ignored.
	 */
	public boolean isStageEndable()
	{
		for (int i = 0; i < mFacilityArray.size(); i++)
		{
			PrettyFacility facility = mFacilityArray.elementAt(i);
			if (facility != null && facility.getFacilityState() != FACILITY_STATE.FACILITY_AVAILABLE)
				return false;
		}
		
		if (mFacilityUserArray.size() <= 0)
		{
			for (int i = 0; i < mStaffArray.size(); i++) 
			{
				PrettyStaff staff = mStaffArray.elementAt(i);  
				if (staff != null && staff.getLevel() > 0 && staff.getStaffState() != STAFF_STATE.STAFF_AVAILABLE)
					return false;
			}
			return true;
		}
		return false;
	}

	//Input Event Handler
	public void purchaseOKCallBack()
	{
		// Confirms the open purchase for selectedObject. If money or game points fall short, it
		// returns with the view still open and the selection kept. Otherwise it pays, upgrades by
		// replacement and shows the next upgrade offer on the new object when both its costs are
		// non-negative. A facility made from an obstacle always shows its next offer.
		int requireMoney, requiredGamePoint;
		if (selectedObject instanceof PrettyObstacle)
		{
			PrettyObstacle obstacle = (PrettyObstacle)selectedObject;
			
			NSDictionary dnaDict = (NSDictionary)PrettyManager.sharedManager().getDNADict("FacilityDNA.plist").getData(String.format("DNADict/%d", obstacle.getUpgradeToFacilityDNAID()));
			// An obstacle is priced at level 1 of the facility it turns into.
			requireMoney =  dnaDict.getNSNumber("level/1/upgrade/money").intValue();
			requiredGamePoint = dnaDict.getNSNumber("level/1/upgrade/gamePoint").intValue();
			if (mMoney < requireMoney || GamePointManager.sharedManager().gamePoint() < requiredGamePoint) {
				
				return;
			}
			
			// Only positive costs are charged, so a zero or negative cost takes nothing.
			if (requireMoney > 0) addMoney(requireMoney*-1);
			if (requiredGamePoint > 0) GamePointManager.sharedManager().spendGamePoint(requiredGamePoint);
			obstacleUpgradeToFacility((PrettyObstacle) selectedObject).showFacilityUpgrade();
		}
		else if (selectedObject instanceof PrettyFacility)
		{
			PrettyFacility facility = (PrettyFacility)selectedObject;
			
			requireMoney =	Math.round(facility.getUpgradeMoney());
			requiredGamePoint =	Math.round(facility.getUpgradeGamePoint());
			if (mMoney < requireMoney || GamePointManager.sharedManager().gamePoint() < requiredGamePoint) {
				return;
			}
			
			if (requireMoney > 0) addMoney(requireMoney*-1);
			if (requiredGamePoint > 0) GamePointManager.sharedManager().spendGamePoint(requiredGamePoint);
			facility = facilityUpgrade((PrettyFacility)selectedObject);
			if (facility.getUpgradeMoney() >= 0 && facility.getUpgradeGamePoint() >= 0) {
				facility.showFacilityUpgrade();
			}
		}
		else if (selectedObject instanceof PrettyStaff)
		{
			PrettyStaff staff = (PrettyStaff)selectedObject;
			
			requireMoney =	Math.round(staff.getUpgradeMoney());
			requiredGamePoint =	Math.round(staff.getUpgradeGamePoint());
			if (mMoney < requireMoney || GamePointManager.sharedManager().gamePoint() < requiredGamePoint) {
				return;
			}
			
			if (requireMoney > 0) addMoney(requireMoney*-1);
			if (requiredGamePoint > 0) GamePointManager.sharedManager().spendGamePoint(requiredGamePoint);
			staff = staffUpgrade((PrettyStaff)selectedObject);
			if (staff.getUpgradeMoney() >= 0 && staff.getUpgradeGamePoint() >= 0) {
				staff.showUpgrade();
			}
		}
		
		if (stageViewController!= null)
			stageViewController.hidePurchaseView();
		selectedObject = null;
	}

	/**
	 * Acts only during preparation and only for obstacles currently offering their upgrade. It
	 * opens the purchase view with level 1 data of the target facility; OK calls
	 * purchaseOKCallBack and cancel calls hidePurchaseView, both by name.
	 */
	public void obstacleOnClick(PrettyObstacle obstacle)
	{
		if (stageState == STAGE_STATE.STAGE_PREPARE)
		{
			final PrettyObstacle f_obstacle = obstacle;
			if (obstacle != null)
			{
				switch (obstacle.getObstacleState())
				{
				case OBSTACLE_SHOWING_FACILITY_UPGRADE:
					if (stageViewController != null)
					{
						selectedObject = obstacle;
						stageViewController.post(new Runnable()
						{
							public void run()
							{
								stageViewController.showPurchaseView();
								NSDictionary dnaDict = (NSDictionary)PrettyManager.sharedManager().getDNADict("FacilityDNA.plist").getData(String.format("DNADict/%d", f_obstacle.getUpgradeToFacilityDNAID()));

								stageViewController.setPurchaseViewTitle("Purchase", (String)dnaDict.getData("level/1/pic"), String.format("%s Lv1" , dnaDict.getData("name")), (String)dnaDict.getData("level/1/upgrade/desc"), dnaDict.getNSNumber("level/1/upgrade/money").intValue(), dnaDict.getNSNumber("level/1/upgrade/gamePoint").intValue());
								stageViewController.setPurchaseViewButton(STAGEVIEW_BTN_TYPE.STAGEVIEW_BTN_OK, PrettyStage.this, "purchaseOKCallBack");
								stageViewController.setPurchaseViewButton(STAGEVIEW_BTN_TYPE.STAGEVIEW_BTN_CANCEL, stageViewController, "hidePurchaseView");
							}
						});
					}
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * Ignored while the engine is paused. Outside preparation, a tap on an available music player
	 * with charges left starts it, mutes the track and uses a charge. A tap on a blocker toggles
	 * entry blocking and uses a charge only when switching it on. An upgrade offer then opens the
	 * purchase view; otherwise, outside preparation, the tap summons the nearest free staff or
	 * starts service directly.
	 */
	public void facilityOnClick(PrettyFacility facility)
	{
		if (DCGraphicEngine.sharedManager().isPausing() == false)
		{
			if (facility.getSpecialFacilityType().equals("MusicPlayer") && facility.getFacilityState() == FACILITY_STATE.FACILITY_AVAILABLE
				&& stageState != STAGE_STATE.STAGE_PREPARE && facility.getMaxUserCount() > 0)
			{
				mMusicNoteTimer = stageTime;
				facility.startServingFacilityUser(stageTime);
				SoundEngine.sharedManager().setVolumeMusicTrack(0.0f);
				
				// The lowered maxUserCount holds the day's remaining charges; stagePrepare
				// restores it.
				facility.setMaxUserCount(facility.getMaxUserCount() - 1);
				mMusicPlayerUsedCount++;
			}
			
			if (facility.specialFacilityType.equals("Blocker") && stageState != STAGE_STATE.STAGE_PREPARE)
			{
				// With no charges left, or blocking already on, the tap switches blocking off
				// instead.
				if (mIsEntryBlocked == false && facility.maxUserCount > 0)
				{
					mIsEntryBlocked = true;
					startBlockerAction(facility);
					facility.maxUserCount--;
					mBlockerUsedCount++;
					
				}
				else
				{
					removeBlockerAction(facility);
					mIsEntryBlocked = false;
				}
			}
			
			if (facility.getFacilityState() == FACILITY_STATE.FACILITY_SHOWING_UPGRADE)
			{
				if (stageViewController != null)
				{
					selectedObject = facility;
					final PrettyFacility f_facility = facility;
					stageViewController.post(new Runnable()
					{
						public void run()
						{
							stageViewController.showPurchaseView();
							
							int requiredMoney = Math.round(f_facility.getUpgradeMoney());
							int requiredGamePoint = Math.round(f_facility.getUpgradeGamePoint());

							stageViewController.setPurchaseViewTitle("Upgrade", f_facility.getUpgradePic(), String.format("%s Lv%d" , f_facility.getName(), f_facility.getLevel()), f_facility.getUpgradeDesc(), requiredMoney, requiredGamePoint);
							stageViewController.setPurchaseViewButton(STAGEVIEW_BTN_TYPE.STAGEVIEW_BTN_OK, PrettyStage.this, "purchaseOKCallBack");
							stageViewController.setPurchaseViewButton(STAGEVIEW_BTN_TYPE.STAGEVIEW_BTN_CANCEL, stageViewController, "hidePurchaseView");
						}
					});
				}
			}
			else if (stageState != STAGE_STATE.STAGE_PREPARE)
			{
				if (facility.getRequireStaffToServe())
				{
					if (facility.getStaff() == null)
					{
						PrettyStaff staff = findNearestStaffFromFacility(facility);
						if (staff != null)
						{
							SoundEngine.sharedManager().playSoundEffect("bubble.wav");
							summonStaffToFacility(staff, facility);
							// If the first user is waiting for service, it is told that service is
							// coming.
							if (facility.getFacilityUserArray().size() > 0) {
								PrettyFacilityUser user = facility.getFacilityUserArray().elementAt(0);
								if(user.getFacilityUserState() == FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_SERVICE || user.getFacilityUserState() == FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_SERVICE_HURRY)
								{
									user.serviceComing();
								}
							}
						}
					}
				}
				else
				{
					facilityTryToStartService(facility);
				}
			}
		}
	}
	/**
	 * Ignored while paused. Tapping a timed-out non-character removes it, and tapping a waiting
	 * user acts as a tap on its facility.
	 */
	public void facilityUserOnClick(PrettyFacilityUser facilityUser)
	{
		if (DCGraphicEngine.sharedManager().isPausing() == false)
		{
			SoundEngine.sharedManager().playSoundEffect("dragStart.wav");

			switch (facilityUser.getFacilityUserState()) {
			case FACILITY_USER_TIMEOUT:
				if (facilityUser.isCharacter() == false)
					facilityUser.disappear();
				break;

			case FACILITY_USER_WAIT_FOR_SERVICE:
			case FACILITY_USER_WAIT_FOR_SERVICE_HURRY:
				if(facilityUser.getFacility() != null)
					facilityOnClick(facilityUser.getFacility());
				break;
			default:
				break;
			}			
		}
	}

	/**
	 * Level 0 staff are offered as a hire shown at level 1; others are offered as an upgrade
	 * showing their current level.
	 */
	public void staffOnClick(PrettyStaff staff)
	{
		if (DCGraphicEngine.sharedManager().isPausing() == false)
		{
			if (staff.getStaffState() == STAFF_STATE.STAFF_SHOWING_UPGRADE && stageViewController != null)
			{
				selectedObject = staff;
				final PrettyStaff fstaff = staff;
				stageViewController.post(new Runnable()
				{
					public void run()
					{
						stageViewController.showPurchaseView();
						int requiredMoney = Math.round(fstaff.getUpgradeMoney());
						int requiredGamePoint = Math.round(fstaff.getUpgradeGamePoint());
						stageViewController.setPurchaseViewTitle(fstaff.getLevel() != 0 ? "Upgrade" : "Hire", fstaff.getUpgradePic(), String.format("%s Lv%d" , fstaff.getName(), Math.max(fstaff.getLevel(), 1)), fstaff.getUpgradeDesc(), requiredMoney, requiredGamePoint);
						stageViewController.setPurchaseViewButton(STAGEVIEW_BTN_TYPE.STAGEVIEW_BTN_OK, PrettyStage.this, "purchaseOKCallBack");
						stageViewController.setPurchaseViewButton(STAGEVIEW_BTN_TYPE.STAGEVIEW_BTN_CANCEL, stageViewController, "hidePurchaseView");
					}
				});
			}
		}
	}

	/**
	 * Only users waiting for their next facility react to dragging, and if that facility
	 * auto-summons the drag is ended. While dragging, the user snaps onto the user spot of the
	 * closest accepting facility, and the snap sound plays only when that spot changes. Away from
	 * every facility, the snap point resets to zero.
	 */
	public void facilityUserOnDrag(PrettyFacilityUser facilityUser)
	{
		if (DCGraphicEngine.sharedManager().isPausing() == false && facilityUser != null && (facilityUser.getFacilityUserState() == FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_NEXT_FACILITY || facilityUser.getFacilityUserState() == FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_NEXT_FACILITY_HURRY))
		{
			PrettyFacility facility = findFacilityByDNAID(facilityUser.getNextFacilityDNAID());
			if (facility != null && facility.getAutoSummonUser())
				facilityUser.dragEnd();
			
			if (facilityUser.sprite() != null)
			{
				facility = checkSnappingFacility(facilityUser);
				if (facility != null)
				{
					if (facilityUser.getSnappingPosition().x != facility.sprite().getPosition().x+facility.getFacilityUserPosOffset().x ||
						facilityUser.getSnappingPosition().y != facility.sprite().getPosition().y+facility.getFacilityUserPosOffset().y)
					{
						SoundEngine.sharedManager().playSoundEffect("dragSnap.wav");
						
					}
					facilityUser.sprite().setPosition(CGPoint.make(facility.sprite().getPosition().x + facility.getFacilityUserPosOffset().x, facility.sprite().getPosition().y + facility.facilityUserPosOffset.y));
					facilityUser.setSnappingPosition(facilityUser.sprite().getPosition());
				}
				else
					facilityUser.setSnappingPosition(CGPoint.zero());
			}
		}
	}

	/**
	 * Recomputes z when the drag ends. If the engine is paused, the user goes back and the cancel
	 * sound plays. Otherwise the user enters the snapped facility when both sides accept, and its
	 * pet walks to that facility's pet spot; failing that, the user returns to where dragging
	 * began.
	 */
	public void facilityUserOnDragEnd(PrettyFacilityUser facilityUser)
	{
		updateObjectZ(facilityUser);
		if (DCGraphicEngine.sharedManager().isPausing())
		{
			facilityUser.restorePositionBeforeDragging();

			SoundEngine.sharedManager().playSoundEffect("dragCancel.wav");
		}
		else if (facilityUser != null && facilityUser.sprite() != null)
		{
			PrettyFacility facility = checkSnappingFacility(facilityUser);
			if (facilityUserEnterFacility(facilityUser, facility))
			{
				SoundEngine.sharedManager().playSoundEffect("dragSuccess.wav");
				if (facilityUser.getPet()!= null) {
					facilityUser.getPet().forceStop();
					Vector<Waypoint> waypointUnitList = PathFindingManager
							.sharedManager().findPathForMap(
									map,
									GameUnit.unitFromPixel(facilityUser.getPet().sprite()
											.getPosition()),
									GameUnit.unitFromPixel(CGPoint.ccpAdd(
											GameUnit.pixelFromUnit(facility
													.getStartingPosition()),
											facility.facilityUserPetPosOffset)));
					facilityUser.getPet().addWaypointArray(
							GameUnit.pixelArrayFromUnitArray(waypointUnitList));
				}
			}
			else
			{
				facilityUser.restorePositionBeforeDragging();
				SoundEngine.sharedManager().playSoundEffect("dragCancel.wav");
			}
		}
	}
	
	//profile
	// return whether init or not
	public boolean initStageInProfile()
	{
		// Creates the profile's stage dictionary, with its version, and this stage's empty subtree
		// when either is missing, then saves. Returns whether anything was created; without a
		// profile it returns false.
		boolean hasInited = false;
		
		DCProfile profile = DCProfileManager.sharedManager().getCurrentProfile();
		if (profile != null)
		{
			if (profile.dict().objectForKey("stage") == null)
			{
				NSMutableDictionary stageDict = new NSMutableDictionary();
				stageDict.setObject(STAGE_PROFILE_VERSION, "version");
				profile.dict().setObject(stageDict, "stage");

				hasInited = true;
			}

			NSMutableDictionary stageDict = (NSMutableDictionary)profile.dict().objectForKey("stage");
			if (stageDict.objectForKey(String.format("%d", mDnaID)) == null)
			{
				NSMutableDictionary stageDNADict = new NSMutableDictionary();
	
				stageDict.setObject(stageDNADict, String.format("%d", mDnaID));
				profile.dict().setObject(stageDict, "stage");

				hasInited = true;
			}

			DCProfileManager.sharedManager().saveAllProfiles();
		}
		return hasInited;
	}
	/**
	 * Makes sure the profile subtree exists, then restores score, level, time, exp, money, day,
	 * today's totals and the VIP flag. It rebuilds objects from the saved changes, or from level
	 * 1's DNA changes on a first visit. Finally it reapplies used music player and blocker charges
	 * and saves. The level is restored before applyChangesToStage because displayBG picks the
	 * level's image.
	 */
	public void loadStageFromProfile()
	{
		DCProfile profile = DCProfileManager.sharedManager().getCurrentProfile();
		if (profile != null)
		{
			NSMutableDictionary stageDict = (NSMutableDictionary)profile.dict().objectForKey("stage");
			NSMutableDictionary stageDNADict = (NSMutableDictionary)profile.dict().getData(String.format("stage/%d", mDnaID));

			if (stageDict == null || stageDNADict == null)
			{
				//new to this stage
				System.out.println("new arrival to this stage");
				initStageInProfile();
			}
			else
				updateStageProfile(stageDict);

			// Score is kept at the profile root, so it is shared across stages.
			setScore(((NSNumber)profile.dict().objectForKey("score", new NSNumber(0.0))).floatValue());
			
			stageDict = (NSMutableDictionary)profile.dict().objectForKey("stage");
			NSMutableDictionary stageDNADict1 = (NSMutableDictionary)stageDict.objectForKey(String.format("%d", mDnaID));
			
			setLevel(((NSNumber)stageDNADict1.objectForKey("level", new NSNumber(1.0))).intValue());
			stageTime = ((NSNumber)stageDNADict1.objectForKey("time", new NSNumber(0.0))).floatValue();
			setExp(((NSNumber)stageDNADict1.objectForKey("exp", new NSNumber(0.0))).intValue());
			setMoney(((NSNumber)stageDNADict1.objectForKey("money", new NSNumber(0.0))).intValue());
			setDay(((NSNumber)stageDNADict1.objectForKey("day", new NSNumber(1.0))).intValue());

			todayMoney = ((NSNumber)stageDNADict1.objectForKey("todayMoney", new NSNumber(0.0))).intValue();
			todayScore = ((NSNumber)stageDNADict1.objectForKey("todayScore", new NSNumber(0.0))).floatValue();
			todayExp = ((NSNumber)stageDNADict1.objectForKey("todayExp", new NSNumber(0.0))).intValue();
			todayPerfectFacilityUser = ((NSNumber)stageDNADict1.objectForKey("todayPerfectFacilityUser", new NSNumber(0.0))).intValue();
			todayNormalFacilityUser = ((NSNumber)stageDNADict1.objectForKey("todayNormalFacilityUser", new NSNumber(0.0))).intValue();
			// The key spelling todayWastedfacilityUser must match the one
			// saveStageGameDataToProfile writes.
			todayWastedFacilityUser = ((NSNumber)stageDNADict1.objectForKey("todayWastedfacilityUser", new NSNumber(0.0))).intValue();
			if (((NSNumber)stageDNADict1.objectForKey("isVIPDayKey", new NSNumber(0.0))).intValue() == 1)
				mIsVIPDay = true;
			else
				mIsVIPDay = false;

			NSDictionary changes = (NSDictionary)stageDNADict1.objectForKey("changes");
			if (changes != null)
				applyChangesToStage(changes);
			else
				applyChangesToStage(1);
			
			mMusicPlayerUsedCount = ((NSNumber)stageDNADict1.objectForKey("musicPlayerUsedCount", new NSNumber(0.0))).intValue();
			mBlockerUsedCount = ((NSNumber)stageDNADict1.objectForKey("blockerUsedCount", new NSNumber(0.0))).intValue();
			mIsEntryBlocked = ((NSNumber)stageDNADict1.objectForKey("blockerState", NSNumber.numberWithBoolean(false))).boolValue();
			
			for (PrettyFacility facility : mFacilityArray)
			{
				if(facility.getSpecialFacilityType().equals("MusicPlayer"))
				{
					// The saved use counts are subtracted from the DNA maxUserCount the facility
					// was built with; 3 charges with 1 used leaves 2.
					facility.setMaxUserCount(facility.getMaxUserCount() - mMusicPlayerUsedCount);
				}
				if (facility.specialFacilityType.equals("Blocker"))
				{
					facility.setMaxUserCount(facility.getMaxUserCount() - mBlockerUsedCount);
					if (mIsEntryBlocked)
					{
						startBlockerAction(facility);
					}
					else
					{
						removeBlockerAction(facility);
					}
				}
					
				
			}
			saveStageGameDataToProfile();
		}
	}

	public void updateStageProfile(NSMutableDictionary pStageDict)
	{
		if (pStageDict != null)
		{
			// A missing version reads as "0"; any version other than STAGE_PROFILE_VERSION is
			// passed on together with the old and new versions.
			String version = (String)pStageDict.objectForKey("version", "0");
			if (!version.equals(STAGE_PROFILE_VERSION))
			{
				updateStageProfile(pStageDict, version, STAGE_PROFILE_VERSION);
			}
		}
	}

	public void updateStageProfile(NSMutableDictionary pStageDict, String pOldVersion, String pNewVersion)
	{
		
		
	}

	/**
	 * Game data is saved first because it creates the stage subtree that saveStageObjectsToProfile
	 * writes into.
	 */
	public void saveStageAllDataToProfile()
	{		
		saveStageGameDataToProfile();
		saveStageObjectsToProfile();
	}

	/**
	 * Writes every day value under stage/<dnaID> and the score at the profile root, then saves all
	 * profiles. The VIP flag is stored as 1 or 0 and read back by comparing with 1.
	 */
	public void saveStageGameDataToProfile()
	{
		DCProfile profile = DCProfileManager.sharedManager().getCurrentProfile();
		if (profile != null)
		{
			if (profile.dict().getData(String.format("stage/%d", mDnaID)) == null)
				initStageInProfile();
			
			NSMutableDictionary stageDict = (NSMutableDictionary)profile.dict().objectForKey("stage");
			NSMutableDictionary stageDNADict = (NSMutableDictionary)profile.dict().getData(String.format("stage/%d", mDnaID));

			stageDNADict.setObject(new NSNumber(mMoney), "money");
			stageDNADict.setObject(new NSNumber(mLevel), "level");
			stageDNADict.setObject(new NSNumber(stageTime), "time");
			stageDNADict.setObject(new NSNumber(mExp), "exp");
			stageDNADict.setObject(new NSNumber(mDay), "day");
			
			stageDNADict.setObject(new NSNumber(todayMoney), "todayMoney");
			stageDNADict.setObject(new NSNumber(todayScore), "todayScore");
			stageDNADict.setObject(new NSNumber(todayExp), "todayExp");
			stageDNADict.setObject(new NSNumber(todayPerfectFacilityUser), "todayPerfectFacilityUser");
			stageDNADict.setObject(new NSNumber(todayNormalFacilityUser), "todayNormalFacilityUser");
			stageDNADict.setObject(new NSNumber(todayWastedFacilityUser), "todayWastedfacilityUser");
			if (mIsVIPDay)
				stageDNADict.setObject(new NSNumber(1.0), "isVIPDayKey");
			else
				stageDNADict.setObject(new NSNumber(0.0), "isVIPDayKey");
			
			stageDNADict.setObject(new NSNumber(mMusicPlayerUsedCount), "musicPlayerUsedCount");
			stageDNADict.setObject(new NSNumber(mBlockerUsedCount), "blockerUsedCount");
			stageDNADict.setObject(NSNumber.numberWithBoolean(mIsEntryBlocked), "blockerState");
			
			stageDict.setObject(stageDNADict, String.format("%d", mDnaID));

			profile.dict().setObject(stageDict, "stage");

			profile.dict().setObject(new NSNumber(mScore), "score");

			DCProfileManager.sharedManager().saveAllProfiles();
		}
	}

	/**
	 * Rewrites the stage's changes entry as a snapshot in applyChangesToStage format, with every
	 * obstacle, facility and staff member in the add lists and no removals. Facilities and staff
	 * whose DNA shares levels also raise their sharedFacility or sharedStaff entries, stored as
	 * strings, to the highest level seen; those levels never go down. stage/<dnaID> must already
	 * exist.
	 */
	public void saveStageObjectsToProfile()
	{
		DCProfile profile = DCProfileManager.sharedManager().getCurrentProfile();
		if (profile != null)
		{
			NSMutableDictionary changesDict = new NSMutableDictionary();
			//Obstacle to Dict
			NSMutableArray obstacleArray = new NSMutableArray();
			for (int i = 0; i < mObstacleArray.size(); i++) {
				PrettyObstacle obstacle = mObstacleArray.elementAt(i);
				if (obstacle != null) {
					
					NSMutableDictionary tDict = new NSMutableDictionary();
					
					tDict.setObject(new NSNumber(obstacle.getId()), "ID");
					tDict.setObject(new NSNumber(obstacle.getDnaID()), "dnaID");
					tDict.setObject(new NSNumber(obstacle.getUpgradeLevelPrerequisite()), "upgradeLevelPrerequisite");
					tDict.setObject(new NSNumber(obstacle.getUpgradeToFacilityDNAID()), "upgradeToFacilityDNAID");
					tDict.setObject(new NSNumber(obstacle.getPosition().x), "x");
					tDict.setObject(new NSNumber(obstacle.getPosition().y), "y");
					obstacleArray.addObject(tDict);
				}
			}
			changesDict.setObject(obstacleArray, "addObstacles");
			
			NSMutableDictionary sharedFacility = (NSMutableDictionary)profile.dict().getData("sharedFacility");
			if(sharedFacility == null){
				sharedFacility = new NSMutableDictionary();
			}

			//Facility to Dict
			NSMutableArray facilityArray = new NSMutableArray();
			for (int i = 0; i < mFacilityArray.size(); i++) {
				PrettyFacility facility = mFacilityArray
						.elementAt(i);
				if (facility != null) {
					
					NSMutableDictionary tDict = new NSMutableDictionary();
					
					tDict.setObject(new NSNumber(facility.getId()), "ID");
					tDict.setObject(new NSNumber(facility.getDnaID()), "dnaID");
					tDict.setObject(new NSNumber(facility.getLevel()), "level");
					tDict.setObject(new NSNumber(facility.getId()), "ID");
					// Facilities and staff store their starting positions, which addFacility and
					// addStaff take back on reload.
					tDict.setObject(new NSNumber(facility.getStartingPosition().x), "x");
					tDict.setObject(new NSNumber(facility.getStartingPosition().y), "y");
					
					facilityArray.addObject(tDict);

					
					// save the shared Facility to profile
					boolean shareLv = false;
					if (PrettyManager.sharedManager().getDNADict("FacilityDNA.plist").getData(String.format("DNADict/%d/shareLevelBetweenStages", facility.getDnaID())) != null)
						shareLv = ((NSNumber)PrettyManager.sharedManager().getDNADict("FacilityDNA.plist").getData(String.format("DNADict/%d/shareLevelBetweenStages", facility.getDnaID()))).boolValue();
					
					// A stored "2" with a facility at level 3 updates the entry to "3"; a level 1
					// facility leaves it at "2".
					if(shareLv && facility.getLevel()> 0 ){
						if(sharedFacility.getData(String.format("%d", facility.getDnaID())) == null){
							// Need to update
							sharedFacility.setObject(String.format("%d", facility.getLevel()), String.format("%d", facility.getDnaID()));
							
						}else{
							// compare which level
							
							int sharedLevel = Integer.parseInt((String)sharedFacility.getData(String.format("%d", facility.getDnaID())));
							if (facility.getLevel() > sharedLevel) {
								// Need to Update
								sharedFacility.setObject(String.format("%d", facility.getLevel()), String.format("%d", facility.getDnaID()));

							}
						}
					}
				}
			}
			profile.dict().setObject(sharedFacility, "sharedFacility");
			
			changesDict.setObject(facilityArray, "addFacilities");


			//Staff to Dict
			NSMutableDictionary sharedStaff = (NSMutableDictionary)profile.dict().getData("sharedStaff");
			if(sharedStaff == null){
				sharedStaff = new NSMutableDictionary();
			}
			NSMutableArray staffArray = new NSMutableArray();
			for (int i = 0; i < mStaffArray.size(); i++) {
				PrettyStaff staff = mStaffArray.elementAt(i);
				if (staff != null) {
					
					NSMutableDictionary tDict = new NSMutableDictionary();

					tDict.setObject(new NSNumber(staff.getId()), "ID");
					tDict.setObject(new NSNumber(staff.getDnaID()), "dnaID");
					tDict.setObject(new NSNumber(staff.getLevel()), "level");
					tDict.setObject(new NSNumber(staff.getStartingPosition().x), "x");
					tDict.setObject(new NSNumber(staff.getStartingPosition().y), "y");
					staffArray.addObject(tDict);

					// save the shared staff to profile
					if (PrettyManager.sharedManager().getDNADict("StaffDNA.plist").getData(String.format("DNADict/%d/shareLevelBetweenStages", staff.getDnaID())) != null
							&& ((NSNumber)PrettyManager.sharedManager().getDNADict("StaffDNA.plist").getData(String.format("DNADict/%d/shareLevelBetweenStages", staff.getDnaID()))).boolValue()
							&& staff.getLevel() > 0)
					{
						if(sharedStaff.getData(String.format("%d", staff.getDnaID())) == null){
							// Need to update
							sharedStaff.setObject(String.format("%d", staff.getLevel()), String.format("%d", staff.getDnaID()));
						}else{
							// compare which level
							int sharedLevel = Integer.parseInt((String)sharedStaff.getData(Integer.toString(staff.getDnaID())));
							if(staff.getLevel() > sharedLevel){
								// Need to Update
								sharedStaff.setObject(Integer.toString(staff.getLevel()), Integer.toString(staff.getDnaID()));
							}
						}	
					}
				}
			}
			profile.dict().setObject(sharedStaff, "sharedStaff");

			changesDict.setObject(staffArray, "addStaffs");

			
			((NSMutableDictionary)((NSMutableDictionary)profile.dict().objectForKey("stage")).objectForKey(String.format("%d", mDnaID))).setObject(changesDict, "changes");


			DCProfileManager.sharedManager().saveAllProfiles();
		}
	}
	
	
	//Dialogue
	public boolean hasDialogue(String dialogueType)
	{
		// A dialogue is pending when the level's DNA defines it and the profile marks neither this
		// stage and level as skipped nor this dialogue as seen. Without a profile, a defined
		// dialogue always counts as pending.
		if (PrettyManager.sharedManager().getDNADict(STAGE_DNA_FILE).getData(String.format("DNADict/%d/level/%d/dialogue/%s", mDnaID, mLevel, dialogueType)) == null)
		{
			return false;
		}
		else
		{
			DCProfile profile = DCProfileManager.sharedManager().getCurrentProfile();
			if (profile != null)
			{
				if (profile.dict().getData(String.format("dialogue/%d.%d-skip", mDnaID, mLevel)) != null)
					return false;

				if (profile.dict().getData(String.format("dialogue/%d.%d-%s", mDnaID, mLevel, dialogueType)) != null)
					return false;
			}
		}
		return true;
	}
	/**
	 * Pauses the engine and stops touch dispatch, then marks the dialogue seen before it appears
	 * so it shows only once. Half a second later it opens the view with the lines listed in
	 * DialogueDNA.plist. The OK button calls the given selector on this stage by name, and cancel
	 * calls skipDialogue.
	 */
	public void showDialogue(String dialogueType, String selector)
	{
		DCGraphicEngine.sharedManager().pause();
		CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
		DCProfile profile = DCProfileManager.sharedManager().getCurrentProfile();
		if (profile != null)
		{
			NSMutableDictionary dialogueDict = (NSMutableDictionary)profile.dict().getData("dialogue");
			if (dialogueDict == null)
				dialogueDict = new NSMutableDictionary();

			dialogueDict.setObject("1", String.format("%d.%d-%s", mDnaID, mLevel, dialogueType));
			profile.dict().setObject(dialogueDict, "dialogue");

			DCProfileManager.sharedManager().saveAllProfiles();
		}

		if (stageViewController != null)
		{
			final String fselector = selector;
			final String fdialogueType = dialogueType;
			final PrettyStage stage = this;
			stageViewController.postDelayed( new Runnable() {
				public void run()
				{
					stageViewController.showDialogueView();
					stageViewController.setDialogueViewButton(STAGEVIEW_BTN_TYPE.STAGEVIEW_BTN_OK, stage, fselector);
					stageViewController.setDialogueViewButton(STAGEVIEW_BTN_TYPE.STAGEVIEW_BTN_CANCEL, stage, "skipDialogue");

					String key = (String)PrettyManager.sharedManager().getDNADict(STAGE_DNA_FILE).getData(String.format("DNADict/%d/level/%d/dialogue/%s", mDnaID, mLevel, fdialogueType));
					NSArray array = (NSArray) PrettyManager.sharedManager().getDNADict("DialogueDNA.plist").getData("DNADict/"+key);
					Vector<NSDictionary> DialogueArray = new Vector<NSDictionary>();
					for (int i = 0; i < array.count(); i++) {
						NSDictionary tDict = (NSDictionary)array.objectAtIndex(i);
						DialogueArray.add(tDict);
					}

					stageViewController.addDialogueByArrayOfDict(DialogueArray);
				}
			}, 500);
		}
	}

	/**
	 * Restores touch dispatch and marks this stage and level as skipped, so hasDialogue returns
	 * false for all of its dialogues; the profile work and view call run through the view
	 * controller.
	 */
	public void skipDialogue(){
		CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
		
		if (stageViewController != null){
			stageViewController.postToUIThread(new Runnable(){
				@Override
				public void run() {
					DCProfile profile = DCProfileManager.sharedManager().getCurrentProfile();
					if(profile != null){
						NSMutableDictionary dialogueDict = (NSMutableDictionary)profile.dict().getData("dialogue");
			            if (dialogueDict == null)
			            {
			                dialogueDict = new NSMutableDictionary();
			            }
			            dialogueDict.setObject("1",String.format("%d.%d-skip", mDnaID, mLevel));
							
			            profile.dict().setObject(dialogueDict, "dialogue");
						DCProfileManager.sharedManager().saveAllProfiles();
					}
					stageViewController.skipDialogue();
				}
			});			
		}
	}
	
	/**
	 * Counterpart of showDialogue: it re-enables touches, hides the dialogue view through the view
	 * controller and resumes the engine. stagePrepare and stageStart call it even when no dialogue
	 * was shown.
	 */
	public void hideDialogue()
	{
		CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
		
		if (stageViewController != null)
		{
			stageViewController.postToUIThread(new Runnable()
			{
				public void run()
				{
					stageViewController.hideDialogueView();
				}
			});
		}

		DCGraphicEngine.sharedManager().resume();
	}

}
