/*
 * Facility object built from its DNA entry, holding per-level service values and upgrade costs.
 * Users arrive through facilityUserComing (served) or facilityUserQueueing (queued only); a caller
 * checks canStartService, then startServingFacilityUser, and update() per frame ends the service
 * once the time passes. Finishing dispatches a signal, releases the staff and waits in
 * checkAndSetAvailable until facilityUserArray empties. facilityState, the two user lists and
 * mStaff are shared by all of these steps.
 */
package com.velvovan.prettytemplate;

import com.velvovan.dcgt.FACILITY_USER_STATE;
import com.velvovan.dcgt.gamesystem.GAMEOBJECT_BUBBLESTYLE;
import com.velvovan.dcgt.gamesystem.GameUnit;
import com.velvovan.iPhoneToAndroid.NSDictionary;
import com.velvovan.iPhoneToAndroid.NSNumber;
import com.velvovan.signal.Signal;

import java.util.Vector;

import org.cocos2d.types.CGPoint;

/**
 * A facility from FacilityDNA.plist: it takes facility users, serves them together (with its staff
 * when it needs one) and becomes available again once every user has left.
 */
public class PrettyFacility extends PrettyObject {
	/**
	 * Signal name used both by finishedServingFacilityUserSignal and by the dispatch in
	 * finishServingFacilityUser.
	 */
	public static final String PrettyFacility_FinishedServingFacilityUserSignal = "PrettyFacility_FinishedServingFacilityUserSignal";

	protected int mDnaID;
	protected int mLevel;
	protected String name;
	protected String specialFacilityType;
	protected boolean autoSummonUser;
	protected boolean requireStaffToServe;
	/**
	 * Cycle: AVAILABLE, SERVICE_STARTED, SERVICE_FINISHED, back to AVAILABLE; showFacilityUpgrade
	 * leaves the cycle until cancelFacilityUpgrade.
	 */
	protected FACILITY_STATE facilityState = FACILITY_STATE.FACILITY_AVAILABLE;
	/**
	 * While null, service time is unscaled, and a facility that requires staff cannot start.
	 */
	protected PrettyStaff mStaff;

	// per level
	protected float patientTimeIncreased;
	protected float mServiceProfit;
	protected float mServiceFinishedExp;
	protected float mServiceFailedExp;
	protected float mServiceScore;
	protected float serviceTimeNeeded;
	/**
	 * Stage time when service began; update() measures elapsed time from it.
	 */
	protected float serviceStartedTimer;
	/**
	 * Stays 0 when the level entry is missing, which makes canFacilityUserEnter false until
	 * setMaxUserCount changes it.
	 */
	protected int maxUserCount;

	// upgrade to the next level
	protected String upgradePic;
	protected String upgradeDesc;
	/**
	 * -1 marks that no next level exists.
	 */
	protected float upgradeMoney = -1;
	protected float upgradeGamePoint = -1;

	// places: snapPosOffset, staffPos and the queue in units from the facility, the others in pixels
	protected float snapDistance;
	protected CGPoint snapPosOffset;
	protected CGPoint staffPos;
	protected CGPoint facilityUserPosOffset;
	protected CGPoint facilityUserPetPosOffset;
	protected boolean facilityUserQueueAble;
	protected int facilityUserQueueMaxCount;
	protected CGPoint facilityUserQueuePos;
	protected CGPoint facilityUserQueueGap;
	protected CGPoint facilityUserPetQueuePos;
	protected CGPoint facilityUserPetQueueGap;

	/**
	 * Only users in this list count toward maxUserCount and can be served; queued users live in
	 * facilityUserQueueArray.
	 */
	protected Vector<PrettyFacilityUser> facilityUserArray = new Vector<PrettyFacilityUser>();
	protected Vector<PrettyFacilityUser> facilityUserQueueArray = new Vector<PrettyFacilityUser>();

	/**
	 * Level values come from level/pLevel and the upgrade from level/pLevel+1; either may be
	 * missing (a subclass fills them in), and without a next level both costs stay -1.
	 */
	public PrettyFacility(int pDNAID, int pID, int pLevel, CGPoint pPosition) {
		super();
		mDnaID = pDNAID;
		mID = pID;
		mLevel = pLevel;
		setPosition(pPosition);
		// Kept separately from the live position because getStaffPos measures from it.
		setStartingPosition(pPosition);

		// DNA id 3, for example, reads the entry at path "DNADict/3".
		NSDictionary dna = (NSDictionary) PrettyManager.sharedManager().getDNADict("FacilityDNA.plist").getData("DNADict/" + pDNAID);
		name = (String) dna.objectForKey("name");
		// Defaults to "", so the equals call in finishServingFacilityUser never sees null.
		specialFacilityType = (String) dna.objectForKey("specialFacilityType", "");
		// Flags are stored as numbers: any nonzero is true, and a missing one is false.
		autoSummonUser = num(dna, "autoSummonUser") != 0;
		requireStaffToServe = num(dna, "requireStaffToServe") != 0;
		snapDistance = num(dna, "snapDistance");
		snapPosOffset = point(dna, "snapPosOffset");
		staffPos = point(dna, "staffPos");
		facilityUserPosOffset = point(dna, "facilityUserPosOffset");
		facilityUserPetPosOffset = point(dna, "facilityUserPetPosOffset");
		facilityUserQueueAble = num(dna, "facilityUserQueueAble") != 0;
		facilityUserQueueMaxCount = (int) num(dna, "facilityUserQueueMaxCount");
		facilityUserQueuePos = point(dna, "facilityUserQueuePos");
		facilityUserQueueGap = point(dna, "facilityUserQueueGap");
		facilityUserPetQueuePos = point(dna, "facilityUserPetQueuePos");
		facilityUserPetQueueGap = point(dna, "facilityUserPetQueueGap");

		// For pLevel 2 this reads "level/2", and the upgrade below reads "level/3".
		NSDictionary level = (NSDictionary) dna.getData("level/" + pLevel);
		if (level != null) {
			setSpriteWithFile((String) level.objectForKey("pic"));
			// pPosition is in units; on a 480 x 320 screen unit (10,5) becomes pixel (100, 320 -
			// 50 = 270).
			sprite().setPosition(GameUnit.pixelFromUnit(pPosition));
			// A missing anchor gives (0,0).
			sprite().setAnchorPoint(CGPoint.make(num(level, "anchorX"), num(level, "anchorY")));
			patientTimeIncreased = num(level, "patientTimeIncreased");
			mServiceProfit = num(level, "serviceProfit");
			mServiceFinishedExp = num(level, "serviceFinishedExp");
			mServiceFailedExp = num(level, "serviceFailedExp");
			mServiceScore = num(level, "serviceScore");
			serviceTimeNeeded = num(level, "serviceTimeNeeded");
			// The float is truncated to an int.
			maxUserCount = (int) num(level, "maxUserCount");
		}
		NSDictionary next = (NSDictionary) dna.getData("level/" + (pLevel + 1));
		if (next != null) {
			upgradePic = (String) next.objectForKey("pic");
			upgradeDesc = (String) next.getData("upgrade/desc");
			upgradeMoney = num(next, "upgrade/money");
			upgradeGamePoint = num(next, "upgrade/gamePoint");
		}
	}

	/** A missing number reads as 0. */
	protected static float num(NSDictionary dict, String path) {
		// An absent path, such as a missing "upgrade/gamePoint", gives 0, not an exception.
		NSNumber n = dict.getNSNumber(path);
		return n == null ? 0 : n.floatValue();
	}

	protected static CGPoint point(NSDictionary dict, String path) {
		// Reads path + "/x" and path + "/y", for example "staffPos/x" and "staffPos/y".
		return CGPoint.make(num(dict, path + "/x"), num(dict, path + "/y"));
	}

	public int getDnaID() { return mDnaID; }
	public int getLevel() { return mLevel; }
	public String getName() { return name; }
	public String getSpecialFacilityType() { return specialFacilityType; }
	public boolean getAutoSummonUser() { return autoSummonUser; }
	public boolean getRequireStaffToServe() { return requireStaffToServe; }
	public FACILITY_STATE getFacilityState() { return facilityState; }
	public PrettyStaff getStaff() { return mStaff; }
	public int getMaxUserCount() { return maxUserCount; }
	public void setMaxUserCount(int count) { maxUserCount = count; }
	public float getPatientTimeIncreased() { return patientTimeIncreased; }
	public float getServiceProfit() { return mServiceProfit; }
	public float getServiceFinishedExp() { return mServiceFinishedExp; }
	public float getServiceScore() { return mServiceScore; }
	public float getServiceStartedTimer() { return serviceStartedTimer; }
	public String getUpgradePic() { return upgradePic; }
	public String getUpgradeDesc() { return upgradeDesc; }
	public float getUpgradeMoney() { return upgradeMoney; }
	public float getUpgradeGamePoint() { return upgradeGamePoint; }
	public float getSnapDistance() { return snapDistance; }
	public CGPoint getSnapPosOffset() { return snapPosOffset; }
	public CGPoint getFacilityUserPosOffset() { return facilityUserPosOffset; }
	public boolean getFacilityUserQueueAble() { return facilityUserQueueAble; }
	public int getFacilityUserQueueMaxCount() { return facilityUserQueueMaxCount; }
	public CGPoint getFacilityUserQueuePos() { return facilityUserQueuePos; }
	public CGPoint getFacilityUserQueueGap() { return facilityUserQueueGap; }
	public CGPoint getFacilityUserPetQueuePos() { return facilityUserPetQueuePos; }
	public CGPoint getFacilityUserPetQueueGap() { return facilityUserPetQueueGap; }
	public Vector<PrettyFacilityUser> getFacilityUserArray() { return facilityUserArray; }
	public Vector<PrettyFacilityUser> getFacilityUserQueueArray() { return facilityUserQueueArray; }

	/** Where the staff stands, in pixels. */
	public CGPoint getStaffPos() {
		// Uses the starting position, not the current one: start (10,5) plus staffPos (2,1) is
		// unit (12,6), which is pixel (120, 260) on a 480 x 320 screen.
		return GameUnit.pixelFromUnit(CGPoint.ccpAdd(getStartingPosition(), staffPos));
	}

	public Signal finishedServingFacilityUserSignal() {
		return getSignal(PrettyFacility_FinishedServingFacilityUserSignal);
	}

	/** A null user asks whether the facility has room at all. */
	public boolean canFacilityUserEnter(PrettyFacilityUser facilityUser) {
		// Depends only on state and count: with maxUserCount 2 and two users present, the answer
		// is false.
		return facilityState == FACILITY_STATE.FACILITY_AVAILABLE && facilityUserArray.size() < maxUserCount;
	}

	public void facilityUserComing(PrettyFacilityUser facilityUser, float stageTime) {
		// The user is counted before it is linked to the facility, so a check made during
		// setFacility already sees it inside.
		facilityUserEntered(facilityUser, stageTime);
		facilityUser.setFacility(this);
	}

	public void facilityUserQueueing(PrettyFacilityUser facilityUser, float stageTime) {
		// Queued users are not in facilityUserArray, so they neither take a service slot nor get
		// served until they enter.
		facilityUserQueueArray.add(facilityUser);
		facilityUser.setFacility(this);
	}

	public void facilityUserEntered(PrettyFacilityUser facilityUser, float stageTime) {
		// The contains check stops a user from counting twice when both facilityUserComing and
		// facilityUserEntered run for it.
		if (!facilityUserArray.contains(facilityUser)) facilityUserArray.add(facilityUser);
	}

	public void facilityUserLeft(PrettyFacilityUser facilityUser) {
		// Removes from both lists, because a leaving user may be in either; removing an absent
		// user does nothing.
		facilityUserArray.remove(facilityUser);
		facilityUserQueueArray.remove(facilityUser);
	}

	/** Needs a waiting user and, where staff is required, the staff standing at the facility. */
	public boolean canStartService() {
		if (facilityState != FACILITY_STATE.FACILITY_AVAILABLE) return false;
		// Staff must be assigned and in STAFF_WORKING; an assigned staff still on its way blocks
		// the start.
		if (requireStaffToServe && (mStaff == null || mStaff.getStaffState() != STAFF_STATE.STAFF_WORKING)) return false;
		for (PrettyFacilityUser facilityUser : facilityUserArray) {
			if (isWaiting(facilityUser)) return true;
		}
		return false;
	}

	private static boolean isWaiting(PrettyFacilityUser facilityUser) {
		FACILITY_USER_STATE state = facilityUser.getFacilityUserState();
		// SERVICE_COMING counts as waiting, so a user still walking in can start service.
		return state == FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_SERVICE || state == FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_SERVICE_HURRY
				|| state == FACILITY_USER_STATE.FACILITY_USER_SERVICE_COMING;
	}

	public void startServingFacilityUser(float stageTime) {
		// Does not recheck canStartService; callers must check it first.
		facilityState = FACILITY_STATE.FACILITY_SERVICE_STARTED;
		serviceStartedTimer = stageTime;
		// Loops over a copy so that a user changing facilityUserArray inside
		// startServiceAtFacility cannot break the iteration.
		for (PrettyFacilityUser facilityUser : new Vector<PrettyFacilityUser>(facilityUserArray)) {
			if (isWaiting(facilityUser)) facilityUser.startServiceAtFacility(this);
		}
	}

	/** The staff's service speed scales the service time. */
	public void update(float stageTime) {
		// With serviceTimeNeeded 5, a serviceSpeed of 0.8 ends service after 4 seconds and 1.5
		// after 7.5; without staff the factor is 1.
		if (facilityState == FACILITY_STATE.FACILITY_SERVICE_STARTED
				&& stageTime - serviceStartedTimer >= serviceTimeNeeded * (mStaff != null ? mStaff.serviceSpeed : 1)) {
			finishServingFacilityUser();
		}
		// Also runs in the same call that finished the service, so a facility with no users left
		// becomes available in one update.
		if (facilityState == FACILITY_STATE.FACILITY_SERVICE_FINISHED) checkAndSetAvailable(stageTime);
	}

	/**
	 * Listeners see the users still in FACILITY_USER_USING_SERVICE. A music player has no users
	 * to wait for and is available again at once.
	 */
	public void finishServingFacilityUser() {
		facilityState = FACILITY_STATE.FACILITY_SERVICE_FINISHED;
		// Dispatched before freeUpStaff, so listeners still find the staff through getStaff.
		dispatchSignal(PrettyFacility_FinishedServingFacilityUserSignal, this, null);
		freeUpStaff();
		if (specialFacilityType.equals("MusicPlayer")) facilityState = FACILITY_STATE.FACILITY_AVAILABLE;
	}

	/** Available again once every user has left. */
	public void checkAndSetAvailable(float stageTime) {
		if (facilityUserArray.size() == 0) facilityState = FACILITY_STATE.FACILITY_AVAILABLE;
	}

	/** The staff stays where it stands, free for the next call. */
	public void freeUpStaff() {
		if (mStaff != null) {
			// The staff's link and state are written directly, so it is free before the next line
			// drops this side of the link.
			mStaff.mFacility = null;
			mStaff.staffState = STAFF_STATE.STAFF_AVAILABLE;
		}
		mStaff = null;
	}

	public void showFacilityUpgrade() {
		// This state blocks canFacilityUserEnter and canStartService until cancelFacilityUpgrade.
		facilityState = FACILITY_STATE.FACILITY_SHOWING_UPGRADE;
		displayBubble((String) PrettyManager.sharedManager().getDNADict("FacilityDNA.plist").getData("Bubbles/picDict/upgrade"),
				GAMEOBJECT_BUBBLESTYLE.GAMEOBJECT_BUBBLESTYLE_LOOPROTATE);
	}

	public void cancelFacilityUpgrade() {
		hideBubble();
		// Returns to AVAILABLE whatever state preceded the upgrade bubble.
		facilityState = FACILITY_STATE.FACILITY_AVAILABLE;
	}
}
