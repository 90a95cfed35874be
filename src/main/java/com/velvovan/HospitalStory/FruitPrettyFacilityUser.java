/*
 * Customizes a facility user so that it can't be dragged until it enters a facility, and its walk
 * speed follows the image scale. At the facility whose DNA id is 50, the service effect is hidden
 * and the base service start is skipped. Recovery shows an effect and a sound, then swaps to the
 * user's recover sprite, both taken from FacilityUserDNA.plist. While the robot-drag flag is set,
 * touch drags are ignored. Bubbles take a per-user or shared offset, and disappearing fades the
 * sprite out before calling back finishedDisappearing.
 */
package com.velvovan.HospitalStory;

import com.velvovan.dcgt.FACILITY_USER_STATE;
import com.velvovan.dcgt.GameSetting;
import com.velvovan.dcgt.gamesystem.GAMEOBJECT_BUBBLESTYLE;
import com.velvovan.dcgt.gamesystem.GameUnit;
import com.velvovan.iPhoneToAndroid.NSDictionary;
import com.velvovan.iPhoneToAndroid.NSNumber;
import com.velvovan.prettytemplate.PrettyFacility;
import com.velvovan.prettytemplate.PrettyFacilityUser;
import com.velvovan.prettytemplate.PrettyManager;
import com.velvovan.sound.SoundEngine;

import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.interval.CCFadeTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.types.CGPoint;

public class FruitPrettyFacilityUser extends PrettyFacilityUser {
	public static final float USER_WAITING_OUTDOOR_TIME = 5.0f;
	public boolean mRobotDragging;
	/**
	 * Dragging starts off and is only switched on by enterFacility. The walk speed is multiplied
	 * by the image scale width, so a base of 100 with a width scale of 2 becomes 200 pixels per
	 * second.
	 */
	public FruitPrettyFacilityUser(int pDNAID, CGPoint pPos){
		super(pDNAID, pPos);
		dragEnable(false);
		sprite().setTouchPriorityOffset(1048576); // +2^20
		walkPPS = walkPPS * GameUnit.getImageScale().width;
		
	}
	
	public void enterFacility(PrettyFacility newFacility, float stageTime) {
		dragEnable(true);
		super.enterFacility(newFacility, stageTime);
	}
	public boolean startWaitingForNextFacility(float stageTime) {
		return super.startWaitingForNextFacility(stageTime);
	}
	
	public void startWaitingForService(float stageTime) {
		super.startWaitingForService(stageTime);
		// The effect is hidden after the base call has set up waiting, so only the facility with
		// DNA id 50 loses it.
		if (mFacility.getDnaID() == 50) {
			hideEffect();
		}
	}
	
	public void startWaitingForServiceHurry(float stageTime) {
		super.startWaitingForServiceHurry(stageTime);
		if (mFacility.getDnaID() == 50) {
			hideEffect();
		}
	}
	
	/**
	 * For DNA id 50 the base service start never runs. Only the state is set to using service and
	 * the effect and bubble are hidden.
	 */
	public void startServiceAtFacility(PrettyFacility pFacility) {
		if (pFacility.getDnaID() == 50) {
			setFacilityUserState(FACILITY_USER_STATE.FACILITY_USER_USING_SERVICE);
			hideEffect();
			hideBubble();
		}
		else
			super.startServiceAtFacility(pFacility);
	}
	
	public void recover() {
		
		hideBubble();
		
		NSDictionary dnaDict;
		
		// The effect sheet and animation come from the shared RECOVERY entry, not from this user's
		// DNA entry.
		initEffectWithSpriteSheetFile((String)PrettyManager.sharedManager().getDNADict("FacilityUserDNA.plist").getData("Effects/RECOVERY/spriteSheetFile"), (String)PrettyManager.sharedManager().getDNADict("FacilityUserDNA.plist").getData("Effects/RECOVERY/animationFile"));
		
		setEffectAnimationWithAction("SERVE", "DOWN");
        setEffectOffsetInRatio(CGPoint.make(0.0f,0.5f));
		showEffect();
		SoundEngine.sharedManager().playSoundEffect("PatientRecover.wav");
		mIsShowingEffect = true;
        
		// switch to the recovered sprite of this user type
		dnaDict = (NSDictionary) PrettyManager.sharedManager().getDNADict("FacilityUserDNA.plist").getData(String.format("DNADict/%d", mDnaID));
		// The sprite is replaced using this user's recover keys, so the DNA entry must contain
		// both spriteSheetFile_recover and animationFile_recover.
		setSprite(GameSetting.getAssetPath("image", dnaDict.getData("spriteSheetFile_recover").toString()), dnaDict.getData("animationFile_recover").toString());
        
	}
	
	/**
	 * While this flag is true, dragStart and dragEnd skip the base handling, so a touch can't
	 * start or end a drag during a robot drag.
	 */
	protected void robotDragStart() {
		mRobotDragging = true;
	}
	protected void robotDragEnd() {
		mRobotDragging = false;
	}
	
	public void dragStart(CGPoint touchOffset) {
		if (!mRobotDragging)
			super.dragStart(touchOffset);
	}
	
	public void dragEnd() {
		if (!mRobotDragging)
			super.dragEnd();
	}
	public void timeOut() {
		super.timeOut();
		
		// After a timeout, neither the user sprite nor its bubble takes touches.
		sprite().setUserInteractionEnabled(false);
		bubbleSprite().setUserInteractionEnabled(false);
	}
	public void displayBubble(String bubbleFile, GAMEOBJECT_BUBBLESTYLE style) {
		// A null or empty file name leaves the bubble untouched and unshown. matches("") is true
		// only for the empty string.
		if (bubbleFile == null)	return;
		if (bubbleFile.matches(""))	return;
		
		setBubbleWithFile(bubbleFile);
		
		setBubbleStyle(style);
		
		NSDictionary dnaDict = (NSDictionary) PrettyManager.sharedManager().getDNADict("FacilityUserDNA.plist")
				.getData("DNADict/"+Integer.toString(mDnaID));
		
		float additionalOffsetY = 0;
		// HD adds 20 pixels to the Y offset in both branches below.
		if (GameUnit.isUsingHD())
			additionalOffsetY = 20;
		
		// The per-user offset is used only when bubbleX exists, and that branch also needs bubbleY
		// to be present.
		if (dnaDict.getData("offsets/bubbleX") == null) {
			// no per-user offset, use the shared bubble offset
			setBubbleOffsetInPixel(CGPoint.make(
					((NSNumber)PrettyManager.sharedManager().getDNADict("FacilityUserDNA.plist").getData("Bubbles/offsetX")).floatValue(),
					((NSNumber)PrettyManager.sharedManager().getDNADict("FacilityUserDNA.plist").getData("Bubbles/offsetY")).floatValue() + additionalOffsetY));
		}
		else {
			setBubbleOffsetInPixel(CGPoint.make(
					((NSNumber)dnaDict.getData("offsets/bubbleX")).floatValue(),
					((NSNumber)dnaDict.getData("offsets/bubbleY")).floatValue() + additionalOffsetY));
		}
		
		
        showBubble();
	}
	
	public void disappear() {
		System.out.println("facilityUser disappear() called");
		setFacilityUserState(FACILITY_USER_STATE.FACILITY_USER_REMOVING);
		
		hideBubble();
		setIsTipOn(false);
		
		// The fade takes USER_WAITING_OUTDOOR_TIME/10 = 0.5 seconds down to opacity 0. CCCallFunc
		// then calls finishedDisappearing by its name, so the method must keep that exact name.
		mSprite.runAction(CCSequence.actions(CCFadeTo.action(USER_WAITING_OUTDOOR_TIME/10.0f, 0), CCCallFunc.action(this,"finishedDisappearing")));
	}
	
}
