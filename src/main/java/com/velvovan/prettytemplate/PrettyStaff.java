/*
 * Builds a staff member from its StaffDNA.plist entry, which gives its name, sprite sheet,
 * animation and anchor. It then tracks a state as the staff member is sent to a facility and works
 * there. gotoFacility links staff and facility both ways and marks the staff going, arriveFacility
 * marks it working, and resetPosition stops it, puts it back at its starting position and drops
 * its facility. Level 0 counts as not hired: a reset or a cancelled upgrade then hides it.
 */
package com.velvovan.prettytemplate;

import com.velvovan.dcgt.gamesystem.GAMEOBJECT_BUBBLESTYLE;
import com.velvovan.dcgt.gamesystem.GameUnit;
import com.velvovan.iPhoneToAndroid.NSArray;
import com.velvovan.iPhoneToAndroid.NSDictionary;
import com.velvovan.iPhoneToAndroid.NSNumber;

import org.cocos2d.types.CGPoint;

/**
 * A staff member from StaffDNA.plist. Level 0 means not hired yet: hidden outside the prepare
 * phase. Called to a facility it walks there, works and is freed where it stands.
 */
public class PrettyStaff extends PrettyObject {
	protected int mDnaID;
	protected int mLevel;
	protected String name;
	protected float serviceSpeed = 1;
	/**
	 * Not set by the constructor, so it stays null and isAvailable is false until resetPosition or
	 * cancelUpgrade assigns a state.
	 */
	protected STAFF_STATE staffState;
	protected PrettyFacility mFacility;
	protected String upgradePic;
	protected String upgradeDesc;
	/**
	 * Both upgrade prices start at -1 until a caller sets them.
	 */
	protected float upgradeMoney = -1;
	protected float upgradeGamePoint = -1;

	public PrettyStaff(int pDNAID, int pID, int pLevel, CGPoint pPos) {
		super();
		mDnaID = pDNAID;
		mID = pID;
		mLevel = pLevel;
		setPosition(pPos);
		setStartingPosition(pPos);

		NSDictionary dna = (NSDictionary) PrettyManager.sharedManager().getDNADict("StaffDNA.plist").getData("DNADict/" + pDNAID);
		name = (String) dna.objectForKey("name");
		initSprite((String) dna.objectForKey("spriteSheetFile"), (String) dna.objectForKey("animationFile"));
		sprite().setAnchorPoint(CGPoint.make(((NSNumber) dna.getData("anchorPoint/x")).floatValue(), ((NSNumber) dna.getData("anchorPoint/y")).floatValue()));
	}

	public int getDnaID() { return mDnaID; }
	public int getLevel() { return mLevel; }
	public String getName() { return name; }
	public STAFF_STATE getStaffState() { return staffState; }
	public PrettyFacility getFacility() { return mFacility; }
	public String getUpgradePic() { return upgradePic; }
	public void setUpgradePic(String pic) { upgradePic = pic; }
	public String getUpgradeDesc() { return upgradeDesc; }
	public void setUpgradeDesc(String desc) { upgradeDesc = desc; }
	public float getUpgradeMoney() { return upgradeMoney; }
	public void setUpgradeMoney(float money) { upgradeMoney = money; }
	public float getUpgradeGamePoint() { return upgradeGamePoint; }
	public void setUpgradeGamePoint(float gamePoint) { upgradeGamePoint = gamePoint; }
	public void setServiceSpeed(float speed) { serviceSpeed = speed; }

	public boolean isAvailable() {
		// Both conditions are required: an available state at level 0 still counts as unavailable.
		return staffState == STAFF_STATE.STAFF_AVAILABLE && mLevel > 0;
	}

	/** StaffDNA's serveFacilityDNAIDArray lists the facility DNA IDs this staff serves. */
	public boolean canServeFacility(PrettyFacility facility) {
		// For DNA ID 2 this reads "DNADict/2/serveFacilityDNAIDArray", then scans it for the
		// facility's DNA ID. An empty array yields false.
		NSArray served = (NSArray) PrettyManager.sharedManager().getDNADict("StaffDNA.plist").getData("DNADict/" + mDnaID + "/serveFacilityDNAIDArray");
		for (int i = 0; i < served.count(); i++) {
			if (((NSNumber) served.objectAtIndex(i)).intValue() == facility.getDnaID()) return true;
		}
		return false;
	}

	/** The walk is already set up by the caller and goes on. */
	public void gotoFacility(PrettyFacility facility) {
		mFacility = facility;
		// The facility's own field is written directly, so from here on the facility knows which
		// staff member it has.
		facility.mStaff = this;
		staffState = STAFF_STATE.STAFF_GOING_TO_FACILITY;
	}

	public void arriveFacility(PrettyFacility facility) {
		staffState = STAFF_STATE.STAFF_WORKING;
	}

	/** Back at the starting position, free, and shown only when hired. */
	public void resetPosition() {
		// Stops any motion first, then puts the sprite at the pixel form of the starting position
		// stored in units.
		forceStop();
		sprite().setPosition(GameUnit.pixelFromUnit(getStartingPosition()));
		resetAction();
		mFacility = null;
		// The same level rule decides state and visibility, so a level-0 staff member ends hidden
		// and invisible.
		staffState = mLevel > 0 ? STAFF_STATE.STAFF_AVAILABLE : STAFF_STATE.STAFF_HIDDEN;
		sprite().setVisible(mLevel > 0);
	}

	public void showUpgrade() {
		staffState = STAFF_STATE.STAFF_SHOWING_UPGRADE;
		displayBubble((String) PrettyManager.sharedManager().getDNADict("StaffDNA.plist").getData("Bubbles/picDict/upgrade"),
				GAMEOBJECT_BUBBLESTYLE.GAMEOBJECT_BUBBLESTYLE_LOOPROTATE);
	}

	public void cancelUpgrade() {
		hideBubble();
		// Mirrors resetPosition's level rule but leaves the position and facility link as they
		// are.
		staffState = mLevel > 0 ? STAFF_STATE.STAFF_AVAILABLE : STAFF_STATE.STAFF_HIDDEN;
		sprite().setVisible(mLevel > 0);
	}
}
