/*
 * Builds a staff member whose walk speed, service speed and next-level upgrade cost are read from
 * its StaffDNA.plist entry when it is constructed. Levels without their own data are worked out
 * from level 5. showUpgrade makes the staff visible and touchable and shows a purchase or upgrade
 * bubble depending on the level.
 */
package com.velvovan.HospitalStory;

import com.velvovan.dcgt.gamesystem.GAMEOBJECT_BUBBLESTYLE;
import com.velvovan.dcgt.gamesystem.GameUnit;
import com.velvovan.iPhoneToAndroid.NSDictionary;
import com.velvovan.iPhoneToAndroid.NSNumber;
import com.velvovan.prettytemplate.PrettyManager;
import com.velvovan.prettytemplate.PrettyStaff;
import com.velvovan.prettytemplate.STAFF_STATE;

import org.cocos2d.types.CGPoint;

public class FruitPrettyStaff extends PrettyStaff {
	public FruitPrettyStaff(int pDNAID, int pID, int pLevel, CGPoint pPos){
		super(pDNAID, pID, pLevel, pPos);
		
        NSDictionary dnaDict = (NSDictionary) PrettyManager.sharedManager().getDNADict("StaffDNA.plist").getData(String.format("DNADict/%d",mDnaID));
		// Read walk speed and service speed based on staff level
        if (dnaDict.getData(String.format("level/%d",mLevel)) != null) {
			setWalkPPS( ((NSNumber)dnaDict.getData(String.format("level/%d/walkPPS",mLevel))).floatValue() );
			setServiceSpeed( ((NSNumber)dnaDict.getData(String.format("level/%d/serviceSpeed",mLevel))).floatValue() );
		}
		else {
			// levels beyond the DNA data are derived from level 5
			walkPPS = 100 + (mLevel-1) * 20;
			serviceSpeed = (float)(((NSNumber)dnaDict.getData(String.format("level/%d/serviceSpeed",5))).floatValue() * Math.pow(0.9, mLevel-5));
		}
		
		// Read upgrade pic and upgrade price if have
		setUpgradePic((String)dnaDict.getData("upgradePic"));
        // The cost always describes the next level, mLevel + 1.
        if (dnaDict.getData(String.format("level/%d",(mLevel+1))) != null) {
			setUpgradeMoney( dnaDict.getNSNumber(String.format("level/%d/upgrade/money",(mLevel+1))).floatValue() );
			setUpgradeGamePoint( dnaDict.getNSNumber(String.format("level/%d/upgrade/gamePoint",(mLevel+1))).floatValue() );
			setUpgradeDesc( (String)dnaDict.getData(String.format("level/%d/upgrade/desc",(mLevel+1))) );
		}
		else {
			// When there is no next-level data, the upgrade costs 0 money and 100 game points, and
			// the description is built from the staff name.
			setUpgradeMoney(0);
			setUpgradeGamePoint(100);
			
			// DNA id 7 gets a description that mentions working speed only.
			if (pDNAID == 7)
				setUpgradeDesc("Upgrade "+ name+ " to Lv"+(mLevel+1) + " to increase working speed.");
			else
				setUpgradeDesc("Upgrade "+ name+ " to Lv"+(mLevel+1) + " to increase walking and working speed.");
		}
		
		// Scaling comes after both branches, so a read or computed speed is multiplied by the
		// image scale exactly once.
		walkPPS = walkPPS * GameUnit.getImageScale().width;
	}
	
	public void showUpgrade() {
		sprite().setUserInteractionEnabled(true);
		staffState = STAFF_STATE.STAFF_SHOWING_UPGRADE;
		sprite().setVisible(true);
		// Level 0 means the staff is not yet bought. It is drawn at opacity 150 of 255 with the
		// purchase bubble, while other levels are opaque with the upgrade bubble.
		sprite().setOpacity((mLevel > 0) ? 255 : 150);
        displayBubble(
				(String) PrettyManager.sharedManager().getDNADict("StaffDNA.plist").getData((mLevel==0) ? "Bubbles/picDict/purchase" : "Bubbles/picDict/upgrade"),
				GAMEOBJECT_BUBBLESTYLE.GAMEOBJECT_BUBBLESTYLE_LOOPROTATE);
	}
}
