/*
 * Builds an obstacle from the ObstacleDNA.plist entry for its DNA ID, which supplies its picture
 * and anchor. It also records the facility DNA ID it can become and the level that entry needs,
 * and exposes both through getters. Its state is either normal or showing a facility upgrade.
 * showFacilityUpgrade sets the second state and shows a looping rotating bubble, and
 * cancelFacilityUpgrade hides it again. Nothing here compares the stage level with the
 * prerequisite; callers read it and decide.
 */
package com.velvovan.prettytemplate;

import com.velvovan.dcgt.gamesystem.GAMEOBJECT_BUBBLESTYLE;
import com.velvovan.dcgt.gamesystem.GameUnit;
import com.velvovan.iPhoneToAndroid.NSDictionary;
import com.velvovan.iPhoneToAndroid.NSNumber;

import org.cocos2d.types.CGPoint;

/**
 * An obstacle from ObstacleDNA.plist that can be bought as a facility once the stage reaches its
 * prerequisite level.
 */
public class PrettyObstacle extends PrettyObject {
	protected int mDnaID;
	protected int mUpgradeToFacilityDNAID;
	protected int mUpgradeLevelPrerequisite;
	protected OBSTACLE_STATE mObstacleState = OBSTACLE_STATE.OBSTACLE_NORMAL;

	public PrettyObstacle(int pDNAID, int pID, CGPoint pPosition, int pUpgradeToFacilityDNAID, int pUpgradeLevelPrerequisite) {
		super();
		mDnaID = pDNAID;
		mID = pID;
		mUpgradeToFacilityDNAID = pUpgradeToFacilityDNAID;
		mUpgradeLevelPrerequisite = pUpgradeLevelPrerequisite;
		// The position is kept both as the current and as the starting position, in game units.
		setPosition(pPosition);
		setStartingPosition(pPosition);

		// The entry is read at "DNADict/" plus the ID, so DNA ID 3 reads "DNADict/3". A value that
		// is not a dictionary fails the cast.
		NSDictionary dna = (NSDictionary) PrettyManager.sharedManager().getDNADict("ObstacleDNA.plist").getData("DNADict/" + pDNAID);
		setSpriteWithFile((String) dna.objectForKey("pic"));
		// The sprite works in pixels, so the unit position is converted before it is placed.
		sprite().setPosition(GameUnit.pixelFromUnit(pPosition));
		sprite().setAnchorPoint(CGPoint.make(((NSNumber) dna.objectForKey("anchorX")).floatValue(), ((NSNumber) dna.objectForKey("anchorY")).floatValue()));
	}

	public int getDnaID() { return mDnaID; }
	public int getUpgradeToFacilityDNAID() { return mUpgradeToFacilityDNAID; }
	public int getUpgradeLevelPrerequisite() { return mUpgradeLevelPrerequisite; }
	public OBSTACLE_STATE getObstacleState() { return mObstacleState; }

	public void showFacilityUpgrade() {
		// The state is set before the bubble appears, so a caller that checks the state right
		// after this call sees the upgrade as showing.
		mObstacleState = OBSTACLE_STATE.OBSTACLE_SHOWING_FACILITY_UPGRADE;
		displayBubble((String) PrettyManager.sharedManager().getDNADict("ObstacleDNA.plist").getData("Bubbles/picDict/upgrade"),
				GAMEOBJECT_BUBBLESTYLE.GAMEOBJECT_BUBBLESTYLE_LOOPROTATE);
	}

	public void cancelFacilityUpgrade() {
		hideBubble();
		mObstacleState = OBSTACLE_STATE.OBSTACLE_NORMAL;
	}
}
