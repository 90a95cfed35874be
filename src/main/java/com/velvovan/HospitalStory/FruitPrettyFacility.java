/*
 * Extends the inherited facility to cover levels beyond those in FacilityDNA.plist. The
 * constructor fills any missing level's stats from level 5 using per-level formulas, and fills the
 * upgrade cost and text when the next level is missing. DNA IDs 18, 40, 41 and 50 have special
 * rules. The other methods decide when an upgrade bubble shows, when the facility becomes
 * available again, and adjust the music after a MusicPlayer finishes serving.
 */
package com.velvovan.HospitalStory;

import com.velvovan.dcgt.gamesystem.GAMEOBJECT_BUBBLESTYLE;
import com.velvovan.dcgt.gamesystem.GameUnit;
import com.velvovan.iPhoneToAndroid.NSDictionary;
import com.velvovan.iPhoneToAndroid.NSNumber;
import com.velvovan.prettytemplate.FACILITY_STATE;
import com.velvovan.prettytemplate.PrettyFacility;
import com.velvovan.prettytemplate.PrettyManager;
import com.velvovan.sound.SoundEngine;

import org.cocos2d.types.CGPoint;

public class FruitPrettyFacility extends PrettyFacility {

	
	public FruitPrettyFacility(int pDNAID, int pID, int pLevel, CGPoint pPosition) {
    	super(pDNAID,pID,pLevel,pPosition);
    	// The inherited snap distance is converted into pixels by the image scale; for example, 20
    	// at scale 1.5 becomes 30.
    	snapDistance *= GameUnit.getImageScale().width;
    	
    	NSDictionary dnaDict = (NSDictionary) PrettyManager.sharedManager().getDNADict("FacilityDNA.plist").getData(String.format("DNADict/%d", mDnaID));
    	
    	// levels beyond those in the DNA data are derived from level 5
    	if(dnaDict.getData(String.format("level/%d/pic",mLevel)) == null){
    		String picAtMaxLevel = (String) dnaDict.getData(String.format("level/%d/pic", 5));
    		setSpriteWithFile(picAtMaxLevel);
    		sprite().setPosition(GameUnit.pixelFromUnit(pPosition));
    		
    		float x = ((NSNumber) dnaDict.getData(String.format("level/%d/anchorX",5))).floatValue();
    		float y = ((NSNumber) dnaDict.getData(String.format("level/%d/anchorY",5))).floatValue();
    		sprite().setAnchorPoint(CGPoint.make(x, y));
    		// Stats are extrapolated per level above 5. At level 7, patient time adds 0.5 × 2 =
    		// 1.0 to the level 5 value and profit adds 5 × 2 = 10, while finished exp stays at the
    		// level 5 value.
    		patientTimeIncreased = ((NSNumber) dnaDict.getData("level/5/patientTimeIncreased")).floatValue()+0.5f*(mLevel-5);
    		mServiceProfit = ((NSNumber) dnaDict.getData("level/5/serviceProfit")).floatValue()+(mLevel-5)*5;
    		mServiceFinishedExp = ((NSNumber) dnaDict.getData("level/5/serviceFinishedExp")).floatValue();
        	
    		maxUserCount = 1;
    		serviceTimeNeeded = ((NSNumber) dnaDict.getData(String.format("level/%d/serviceTimeNeeded",5))).floatValue();
    		mServiceFailedExp = ((NSNumber) dnaDict.getData(String.format("level/%d/serviceFailedExp",5))).floatValue();
    		mServiceScore = ((NSNumber) dnaDict.getData(String.format("level/%d/serviceScore",5))).floatValue();
    		
    		// DNA 18 serves as many users as its level, with a fixed service time of 15. DNA 40
    		// takes 99999 users with no service time, failed exp or score. DNA 41 has no service
    		// time.
    		if(getDnaID() == 18){
    			maxUserCount = mLevel;
        		serviceTimeNeeded = 15.0f;
    		}else if(getDnaID() == 40){
    			maxUserCount = 99999;
        		serviceTimeNeeded = 0f;
        		mServiceFailedExp = 0.0f;
        		mServiceScore = 0.0f;
    		}else if(getDnaID() == 41){
    			serviceTimeNeeded = 0f;
    			maxUserCount = ((NSNumber) dnaDict.getData(String.format("level/%d/maxUserCount",5))).intValue();
    		}else if(getDnaID() == 50){
    			float quickePrintingGameServiceTimeNeededBase = 1.5f;
    			// Each level cuts the time by 5 percent from a base of 1.5; at level 7 it is 1.5 ×
    			// 0.95^6 ≈ 1.10.
    			serviceTimeNeeded = (float) (quickePrintingGameServiceTimeNeededBase *  Math.pow(0.95, mLevel - 1));
    			maxUserCount = ((NSNumber) dnaDict.getData(String.format("level/%d/maxUserCount",5))).intValue();
    		}
    	}
    	
    	// This block runs whenever the next level has no DNA entry, even for a level that does
    	// exist in the data, such as level 5 when the data stops there.
    	if(dnaDict.getData(String.format("level/%d",mLevel+1)) == null){
    		upgradePic = (String) dnaDict.getData("level/5/pic");
    		upgradeGamePoint = 0.0f;
    		// The money cost doubles per level: 8000 at level 5 and 32000 at level 7.
    		upgradeMoney = (float) (1000 * Math.pow(2, mLevel-2));
    		upgradeDesc = "";
    		
    		if(getDnaID() == 18){
    			// DNA 18 upgrades cost 100 game points instead of money.
    			upgradeMoney = 0.0f;
    			upgradeGamePoint = 100.0f;
    			upgradeDesc = String.format("Temporarily keeps your patients' health steady. Can use %dx per day.",mLevel+1);
    		}else if(getDnaID() == 40){
    			upgradeDesc = String.format("Your customers will take longer before becoming impatient with Lv%d %s",mLevel+1,name);
    		}else if(getDnaID() == 41){
    			upgradeDesc = String.format("Upgrade %s to Lv %d to make your patients feel better.",name,mLevel+1);
    		}else if(getDnaID() == 50){
    			upgradeDesc = String.format("Upgrade %s to Lv %d for faster transaction speed",name,mLevel+1);
    		}else{
    			upgradeDesc = String.format("Upgrade %s to Lv %d to shorten treatment time and earn $5 additional service charge.",name,mLevel+1);
    		}
    	}
    }
	
	public void showFacilityUpgrade(){
		
		// DNA 40 never shows the upgrade bubble. Every other facility switches to the
		// upgrade-showing state and loops a rotating bubble whose image comes from
		// FacilityDNA.plist.
		if(mDnaID != 40){
			if (specialFacilityType.equals("MusicPlayer")) {
				int type = Math.min(5,mLevel);
			}
			
			if (mLevel > 5) {
				System.out.println("Fruit facility infinity level upgrade");
			}
			facilityState = FACILITY_STATE.FACILITY_SHOWING_UPGRADE;
			
			String upgradeBubblePic = (String) PrettyManager.sharedManager().getDNADict("FacilityDNA.plist").getData("Bubbles/picDict/upgrade");
			displayBubble(upgradeBubblePic, GAMEOBJECT_BUBBLESTYLE.GAMEOBJECT_BUBBLESTYLE_LOOPROTATE);
			return;
		}
	}
	
	public void checkAndSetAvailable(float stageTime){
		// The facility becomes available only when no users are left and no sprite actions are
		// running. DNA 18 never becomes available through this method.
		if(facilityUserArray.size() == 0 && sprite().numberOfRunningActions() == 0 && getDnaID() != 18){
			facilityState = FACILITY_STATE.FACILITY_AVAILABLE;
		}
	}
	
	public void finishServingFacilityUser(){
		super.finishServingFacilityUser();
		// After the inherited finish has run, MusicPlayer facilities call the sound engine's music
		// fade with 0.8 and 7.0.
		if (specialFacilityType.equals("MusicPlayer")) {
			SoundEngine.sharedManager().fadeToVolumeMusicTrack(0.8f, 7.0f);
			System.out.println("Fruit Music player is done");
		}
	}
}
