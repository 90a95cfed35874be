/*
 * Models a customer that moves through an ordered cycle of facilities, driven by its entry in
 * FacilityUserDNA.plist under its DNA ID. init loads the sprite, time limits, rewards and facility
 * cycle. enterFacility, startServiceAtFacility, finishedServiceAtFacility and
 * startWaitingForNextFacility then move the user along that cycle. update, called each frame with
 * the stage time, escalates the waiting states to hurry and then to timeout. Every state change
 * goes through setFacilityUserState, which also refreshes or removes the tip, and progress is
 * reported through three named signals: timeout, finished all service and update tip.
 */
package com.velvovan.prettytemplate;

import com.velvovan.dcgraphicengine.DCAnimatedSprite;
import com.velvovan.dcgraphicengine.DCGraphicEngine;
import com.velvovan.dcgraphicengine.DCSprite;
import com.velvovan.dcgt.FACILITY_USER_STATE;
import com.velvovan.dcgt.gamesystem.GAMEOBJECT_BUBBLESTYLE;
import com.velvovan.dcgt.gamesystem.GameUnit;
import com.velvovan.iPhoneToAndroid.NSArray;
import com.velvovan.iPhoneToAndroid.NSDictionary;
import com.velvovan.iPhoneToAndroid.NSNumber;
import com.velvovan.signal.Signal;

import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.ccColor3B;

public class PrettyFacilityUser extends PrettyObject {
	/**
	 * Signal names, used both as keys for getSignal and as the names passed to dispatchSignal;
	 * listeners and dispatchers must use the same string.
	 */
	public static final String PrettyFacilityUser_TimeoutSignal = "PrettyFacilityUser_TimeoutSignal";
	public static final String PrettyFacilityUser_FinishedAllServiceSignal = "PrettyFacilityUser_FinishedAllServiceSignal";
	public static final String PrettyFacilityUser_UpdateTipSignal = "PrettyFacilityUser_UpdateTipSignal";
	/**
	 * Key under Effects/ in FacilityUserDNA.plist for the service effect's sprite sheet and
	 * animation file, and also the animation name passed to setEffectAnimationWithAction.
	 */
	public static final String PrettyFacilityUser_EFFECT_SERVE = "SERVE";
	
	/**
	 * Selects this user's entry at DNADict/<id> in FacilityUserDNA.plist; set only in init.
	 */
	protected int mDnaID;
	/**
	 * Facility currently occupied. It is null before the first facility and after
	 * finishedDisappearing, and getNextFacilityDNAID reads it to find the position in the cycle.
	 */
	protected PrettyFacility mFacility;					
	/**
	 * Assign through setFacilityUserState so the tip is refreshed or removed to match the new
	 * state.
	 */
	protected FACILITY_USER_STATE mFacilityUserState;
	
	protected CGPoint mSnappingPosition;		// the position after snapping
	/**
	 * update subtracts this from the current stage time to measure how long the current state has
	 * lasted; each start... method resets it.
	 */
	protected float mStateTimer;			// stage time when the current waiting state started
	protected float mMaxWaitTime;			// max time for this user to wait for the next facility before hurrying
	protected float mMaxHurryTime;			// max time for this user to wait in the other waiting states
	/**
	 * Starts true in init and is cleared by either hurry method, so any escalation to a hurry
	 * state marks the service imperfect.
	 */
	protected boolean mPerfect;				// a flag to check whether this service is perfect (in the right time)
	protected float mProfit;				// profit of this service
	protected float mFinishedExp;			// experience earned from finishing this service
	protected float mTimeoutExp;			// experience earned from timeout this service
	/**
	 * Defaults to 0 when the DNA has no timeoutScore.
	 */
	protected float mTimeoutScore;
	/**
	 * Read from the DNA as a string and parsed; defaults to 1 when absent.
	 */
	protected float mMoneyFactor;
	/**
	 * Defaults to 1 when the DNA has no scoreFactor.
	 */
	protected float mScoreFactor;
	protected float mScore;					// score earned from finishing this service
	
	protected DCAnimatedSprite mTipSprite;			// the tip to be updated
	/**
	 * updateTip dispatches its signal only while this is true; tipOn and disappear change it.
	 */
	protected boolean mIsTipOn;
	/**
	 * Selects the animated-sprite path in init. It also makes enterFacility and
	 * finishedServiceAtFacility skip the per-facility picture swap, and timeOut skip the gray
	 * tint.
	 */
	protected boolean mIsCharacter;			
	protected boolean mIsVIP;

	protected String mVIP_pic;
	protected PrettyFacilityUser mMaster;
	protected PrettyFacilityUser mPet;
	/**
	 * Ordered facility DNA IDs this user visits. Entries may be Strings or NSNumbers, so every
	 * read converts either form to an int.
	 */
	protected NSArray mFacilityCycle;

	public void setIsCharacter(boolean isCharacter){
		this.mIsCharacter = isCharacter;
	}
	
	public boolean isCharacter(){
		return this.mIsCharacter;
	}
	
	public void setFacility(PrettyFacility facility){
		this.mFacility = facility;
	}

	public PrettyFacility getFacility(){
		return this.mFacility;
	}

	public int getDnaID(){
		return this.mDnaID;
	}

	public void setProfit(float profit){
		mProfit = profit;
	}

	public float getProfit(){
		return mProfit;
	}

	public float getFinishedExp(){
		return mFinishedExp;
	}

	public void setFinishedExp(float finishedExp){
		mFinishedExp = finishedExp;
	}

	public float getTimeoutExp(){
		return mTimeoutExp;
	}

	public float getTimeoutScore(){
		return mTimeoutScore;
	}

	public void setTimeoutScore(float timeoutScore){
		mTimeoutScore = timeoutScore;
	}

	public void setScore(float score){
		mScore = score;
	}

	public float getScore(){
		return mScore;
	}

	/**
	 * Stores a copy, so later changes to the caller's point do not move the snapping position.
	 */
	public void setSnappingPosition(CGPoint pos){
		mSnappingPosition = CGPoint.make(pos.x, pos.y);
	}

	/**
	 * Returns a copy, so callers cannot change the stored position through it; the position is
	 * CGPoint.zero after init.
	 */
	public CGPoint getSnappingPosition(){
		return CGPoint.make(mSnappingPosition.x, mSnappingPosition.y);
	}

	public void setStateTimer(float stateTimer){
		mStateTimer = stateTimer;
	}

	public float getStateTimer(){
		return mStateTimer;
	}

	public void setMaxWaitTime(float maxWaitTime){
		mMaxWaitTime = maxWaitTime;
	}

	public float getMaxWaitTime(){
		return mMaxWaitTime;
	}

	public void setMaxHurryTime(float maxHurryTime){
		mMaxHurryTime = maxHurryTime;
	}

	public float getMaxHurryTime(){
		return mMaxHurryTime;
	}

	public void setPerfect(boolean perfect){
		mPerfect = perfect;
	}

	public boolean getPerfect(){
		return mPerfect;
	}

	/**
	 * The four waiting states refresh the tip, which dispatches only when the tip is on. Every
	 * other state removes the tip sprite.
	 */
	public void setFacilityUserState(FACILITY_USER_STATE facilityUserState){
		mFacilityUserState = facilityUserState;
		switch (mFacilityUserState) {
	        case FACILITY_USER_WAIT_FOR_SERVICE:
	        case FACILITY_USER_WAIT_FOR_SERVICE_HURRY:
	        case FACILITY_USER_WAIT_FOR_NEXT_FACILITY:
	        case FACILITY_USER_WAIT_FOR_NEXT_FACILITY_HURRY:
	            updateTip();
	            break;
	        default:
	            removeTip();
	            break;
		}
	}

	public FACILITY_USER_STATE getFacilityUserState(){
		return mFacilityUserState;
	}

	public void setIsVIP(boolean isVIP){
		mIsVIP = isVIP;
	}

	public boolean isVIP(){
		return mIsVIP;
	}

	public void setVIP_pic(String vipic){
		mVIP_pic = vipic;
	}

	public String getVIP_pic(){
		return mVIP_pic;
	}

	public void setMaster(PrettyFacilityUser master){
		mMaster = master;
	}

	public PrettyFacilityUser getMaster(){
		return mMaster;
	}

	public void setPet(PrettyFacilityUser pet){
		mPet = pet;
	}

	public PrettyFacilityUser getPet(){
		return mPet;
	}

	public void setTipSprite(DCAnimatedSprite tipsprite){
		mTipSprite = tipsprite;
	}

	public DCSprite getTipSprite(){
		return mTipSprite;
	}

	public void setFacilityCycle(NSArray cycle){
		mFacilityCycle = cycle;
	}

	public NSArray getFacilityCycle(){
		return mFacilityCycle;
	}

	public void setMoneyFactor(float moneyFactor){
		mMoneyFactor = moneyFactor;
	}

	public float getMoneyFactor(){
		return mMoneyFactor;
	}

	public void setScoreFactor(float scoreFactor){
		mScoreFactor = scoreFactor;
	}

	public float getScoreFactor(){
		return mScoreFactor;
	}

	public void setIsTipOn(boolean isTipOn){
		mIsTipOn = isTipOn;
	}

	public boolean isTipOn(){
		return mIsTipOn;
	}

	/**
	 * Returns the same signal as timeoutSignal, since both look it up by the shared name constant.
	 */
	public Signal getTimeoutSignal(){
		return getSignal(PrettyFacilityUser_TimeoutSignal);
	}

	public Signal getFinishedAllServiceSignal(){
		return getSignal(PrettyFacilityUser_FinishedAllServiceSignal);
	}

	public Signal getUpdateTipSignal(){
		return getSignal(PrettyFacilityUser_UpdateTipSignal);
	}
    
    /// Constructor
	public PrettyFacilityUser(int pDNAID, CGPoint pPosition) {
		// All setup is done in init, so the DNA-driven initialisation is the same for every
		// instance.
		super();
        init(pDNAID, pPosition);
	}	// end constructor

	/**
	 * Reads everything from the DNA entry. maxWaitTime, maxHurryTime, profit, finishedExp,
	 * timeoutExp, score and anchorPoint are cast to NSNumber and unboxed, so the entry must
	 * contain them. timeoutScore, moneyFactor, scoreFactor, isVIP and VIPPic fall back to defaults
	 * or are left unset.
	 */
	public void init(int pDNAID, CGPoint pPosition) {
		
		/// Initiate variable
		mDnaID = pDNAID;
		setStartingPosition(pPosition);
		setFacility(null);
        
        setMaster(null);
        setPet(null);
        
        setIsTipOn(false);
        setTipSprite(null);
		
		// The entry for this DNA ID; nested values such as anchorPoint/x are read with
		// slash-separated paths through getData.
		NSDictionary dna = (NSDictionary)PrettyManager.sharedManager().getDNADict("FacilityUserDNA.plist").getData("DNADict/" + pDNAID);
    	// is character?
    	if (dna.objectForKey("isCharacter") != null) mIsCharacter = ((NSNumber) dna.objectForKey("isCharacter")).boolValue();
        else mIsCharacter = false;
        
    	// init the sprite
    	if (mIsCharacter) {
    		mSprite = null;
    		initSprite((String)dna.objectForKey("spriteSheetFile"), (String)dna.objectForKey("animationFile"));
    		mSprite.setPosition(GameUnit.pixelFromUnit(pPosition));
        	mSprite.setAnchorPoint(CGPoint.make(((NSNumber)dna.getData("anchorPoint/x")).floatValue(),
					((NSNumber)dna.getData("anchorPoint/y")).floatValue()));
        	// Characters start hidden; HIDDEN is not a waiting state, so the tip is removed.
        	setFacilityUserState(FACILITY_USER_STATE.FACILITY_USER_HIDDEN);
        	resetAction();
        	
        	// Walking speed in pixels per second. walkUPS is given in game units and converted,
        	// while walkPPS is used as is; if neither key exists, walkPPS keeps its inherited
        	// value.
        	if (dna.getData("walkUPS") != null) this.walkPPS = GameUnit.pixelLengthFromUnitLength(((NSNumber)dna.getData("walkUPS")).floatValue());
        	else if (dna.getData("walkPPS") != null) this.walkPPS = ((NSNumber)dna.getData("walkPPS")).floatValue();
    	} else {
    		setSpriteWithFile((String)dna.objectForKey("pic"));
        	// Picture users start already waiting for their next facility, which refreshes the
        	// tip. mStateTimer is not set here and stays 0 until a start method runs.
        	setFacilityUserState(FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_NEXT_FACILITY);
    	}
    	
    	// Applied to both kinds of user, from the same DNA anchor values.
    	mSprite.setPosition(GameUnit.pixelFromUnit(pPosition));
    	mSprite.setAnchorPoint(CGPoint.make(((NSNumber)dna.getData("anchorPoint/x")).floatValue(),
				((NSNumber)dna.getData("anchorPoint/y")).floatValue()));
    	dragEnable(true);
    	// Dragging is switched on here, with a default drag offset of (0, 25), but canDrag
    	// restricts it to the waiting-for-next-facility states.
    	dragDefaultOffset(CGPoint.make(0.0f, 25.0f));
        mSprite.setTouchPriorityOffset(1049600);

    	// initilize the max time
    	mMaxWaitTime = ((NSNumber)dna.getData("maxWaitTime")).floatValue();
    	mMaxHurryTime = ((NSNumber)dna.getData("maxHurryTime")).floatValue();
    	
        // set perfect to true
        mPerfect = true;
        
        // set profit
        setProfit(((NSNumber)dna.getData("profit")).floatValue());
        
        // initilize the exp
        mFinishedExp = ((NSNumber)dna.getData("finishedExp")).floatValue();
        mTimeoutExp = ((NSNumber)dna.getData("timeoutExp")).floatValue();

        // initilize the timeoutScore
        if (dna.getData("timeoutScore") != null) mTimeoutScore = ((NSNumber)dna.getData("timeoutScore")).floatValue();
        else mTimeoutScore = 0.0f;

        // initilize the money factor
        if (dna.getData("moneyFactor") != null) mMoneyFactor = Float.parseFloat((String) dna.getData("moneyFactor"));
		else mMoneyFactor = 1.0f;
        
        // initilize the score factor
        if (dna.getData("scoreFactor") != null) mScoreFactor = ((NSNumber)dna.getData("scoreFactor")).floatValue();
		else mScoreFactor = 1.0f;

		// initilize the finished score
        mScore = ((NSNumber)dna.getData("score")).floatValue();
        
        // snap pos init
        mSnappingPosition = CGPoint.zero();
        
        // is VIP ?
        if (dna.getData("isVIP") != null) mIsVIP = ((NSNumber)dna.getData("isVIP")).boolValue();
        else mIsVIP = false;
        // set vip pic
        if (dna.getData("VIPPic") != null) mVIP_pic = (String)dna.getData("VIPPic");
        
        // set facility cycle
 		setFacilityCycle((NSArray)PrettyManager.sharedManager().getDNADict("FacilityUserDNA.plist").getData("DNADict/" + Integer.toString(mDnaID) + "/facilityCycle"));
	}

	/**
	 * Detaches the tip sprite when this user is torn down, if the tip has a parent.
	 */
	public void dealloc() {
		removeTip();
	}
	
    /**
     * While the engine is paused, the user snaps back to its pre-drag position and cannot be
     * dragged. Otherwise only users waiting for their next facility, hurried or not, may be
     * dragged, and the base class has the final say.
     */
    public boolean canDrag(){
    	if (DCGraphicEngine.sharedManager().isPausing()) {
    		restorePositionBeforeDragging();
    		return false;
    	}
    	
        if (this.getFacilityUserState() != FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_NEXT_FACILITY
            && this.getFacilityUserState() != FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_NEXT_FACILITY_HURRY)
            return false;
        return super.canDrag();
    }    // end canDrag
    
    /**
     * Finds the current facility's DNA ID in the cycle and returns the entry after it. The loop
     * stops one short of the end, so the last facility maps to -1, as does a facility not in the
     * cycle. Example: cycle [3, 5, 7] gives 3 with no facility, 7 at facility 5 and -1 at facility
     * 7. If an ID appears twice, the first match wins.
     */
    public int getNextFacilityDNAID() {
        // determine the next facility according to the cycle of this user and the current facility
        // if current facility is nil, use the first facility in the cycle table
        if (mFacility != null) {
            for (int i=0; i<getFacilityCycle().count() - 1; i++) {
                int cycle;
                Object fcycle = getFacilityCycle().objectAtIndex(i);
                // A string entry that is not an integer throws NumberFormatException.
                if(fcycle instanceof String) cycle = Integer.parseInt((String)fcycle);
                else cycle = ((NSNumber)fcycle).intValue();
                if (cycle == mFacility.getDnaID()) {
                    fcycle = getFacilityCycle().objectAtIndex(i+1);
                    if(fcycle instanceof String) cycle = Integer.parseInt((String)fcycle);
                    else cycle = ((NSNumber)fcycle).intValue();
                    return cycle;
                }
            }
        } else {
        	int cycle;
            // With no facility yet, the first cycle entry is the starting point.
            Object fcycle = getFacilityCycle().objectAtIndex(0);
            if(fcycle instanceof String) cycle = Integer.parseInt((String)fcycle);
            else cycle = ((NSNumber)fcycle).intValue();
            return cycle;
        }
        return -1;
    }
    
    /**
     * Rejects a null target, the facility already occupied and a timed-out user. Otherwise the
     * target's DNA ID must equal the next step of the cycle.
     */
    public boolean canEnterFacility(PrettyFacility pFacility) {
        // can only enter another facility that is next in the cycle, and never after timing out
        if (pFacility == null || pFacility == mFacility || mFacilityUserState == FACILITY_USER_STATE.FACILITY_USER_TIMEOUT) return false;
        
        int nextId = getNextFacilityDNAID();
        if (nextId == pFacility.getDnaID()) return true;
        return false;    
    }
    
    /**
     * The old facility is told through facilityUserLeft before the new one is stored. Then the
     * state becomes WAIT_FOR_SERVICE, with the timer set to stageTime, before facilityUserEntered
     * is called, so the new facility sees a user that is already waiting.
     */
    public void enterFacility(PrettyFacility pFacility, float stageTime) {
        if (mFacility != null) {
        	mFacility.facilityUserLeft(this);
        	setFacility(null);
        }
        
        // Assigned directly; the final facilityUserEntered call dereferences it, so pFacility must
        // not be null.
        mFacility = pFacility;
        if (!isCharacter()) {
        	// Picture users take the facility's picEnter image and sit at the facility sprite's
        	// position plus the facility's user offset.
        	NSDictionary dna = (NSDictionary)PrettyManager.sharedManager().getDNADict("FacilityUserDNA.plist").getData("DNADict/" + Integer.toString(mDnaID));
            
            // change skin according to the facility entering
        	changeSprite((String)dna.getData("picForFacility/" + Integer.toString(pFacility.getDnaID()) + "/picEnter"));
        	// The anchor point is reapplied from the DNA after changeSprite.
        	mSprite.setAnchorPoint(CGPoint.make(((NSNumber)dna.getData("anchorPoint/x")).floatValue(),
					((NSNumber)dna.getData("anchorPoint/y")).floatValue()));
            // set its position in the facility
            mSprite.setPosition(CGPoint.make((pFacility.sprite().getPosition().x + pFacility.getFacilityUserPosOffset().x),
				(pFacility.sprite().getPosition().y + pFacility.getFacilityUserPosOffset().y)));
        }
        // start waiting for service
        startWaitingForService(stageTime);
        // notify the facility
        mFacility.facilityUserEntered(this, stageTime);
    }
    
    /**
     * USING_SERVICE removes the tip. The SERVE effect comes from the shared Effects section, plays
     * its DOWN animation offset by ratio (0, 0.5), and the waiting bubble is hidden.
     */
    public void startServiceAtFacility(PrettyFacility pFacility) {
        setFacilityUserState(FACILITY_USER_STATE.FACILITY_USER_USING_SERVICE);
        
        // show the service effect
        initEffectWithSpriteSheetFile((String)PrettyManager.sharedManager().getDNADict("FacilityUserDNA.plist").getData("Effects/" + PrettyFacilityUser_EFFECT_SERVE + "/spriteSheetFile"),
                (String)PrettyManager.sharedManager().getDNADict("FacilityUserDNA.plist").getData("Effects/" + PrettyFacilityUser_EFFECT_SERVE + "/animationFile"));
        setEffectAnimationWithAction(PrettyFacilityUser_EFFECT_SERVE, "DOWN");
        setEffectOffsetInRatio(CGPoint.make(0.0f, 0.5f));
        showEffect();
        hideBubble();
    }
    
    /**
     * Releases the effect started in startServiceAtFacility. Picture users then switch to the
     * facility's picDone image at the same in-facility position, and the state is left unchanged.
     */
    public void finishedServiceAtFacility(PrettyFacility pFacility) {
        releaseEffect();
        
        if (!isCharacter()) {
        	NSDictionary dna = (NSDictionary)PrettyManager.sharedManager().getDNADict("FacilityUserDNA.plist").getData("DNADict/" + Integer.toString(mDnaID));
            // change picture
            changeSprite((String)dna.getData("picForFacility/" + Integer.toString(pFacility.getDnaID()) + "/picDone"));
        	mSprite.setAnchorPoint(CGPoint.make(((NSNumber)dna.getData("anchorPoint/x")).floatValue(),
					((NSNumber)dna.getData("anchorPoint/y")).floatValue()));
            // set its position in the facility
            mSprite.setPosition(CGPoint.make((pFacility.sprite().getPosition().x + pFacility.getFacilityUserPosOffset().x),
            		(pFacility.sprite().getPosition().y + pFacility.getFacilityUserPosOffset().y)));
        }
    }
    
    /**
     * When the cycle has another step, the timer restarts, the next facility's userBubbleHint from
     * FacilityDNA.plist is shown, and true is returned. Otherwise the user is done: the
     * finished-all-service signal goes out, disappear starts the removal animation, and false is
     * returned.
     */
    public boolean startWaitingForNextFacility(float stageTime) {
        int nextId = getNextFacilityDNAID();
        if (nextId >= 0) {
            mStateTimer = stageTime;
            setFacilityUserState(FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_NEXT_FACILITY);
            displayBubble(
                (String) PrettyManager.sharedManager().getDNADict("FacilityDNA.plist").getData("DNADict/" + Integer.toString(nextId) + "/userBubbleHint"), 
                GAMEOBJECT_BUBBLESTYLE.GAMEOBJECT_BUBBLESTYLE_LOOPSCALE);    // prompt the hint bubble
            return true;
            
        } else {
            // this is the last service step, this user is done forever
            // send signal so that listeners can keep track of the result
            dispatchSignal(PrettyFacilityUser_FinishedAllServiceSignal, this, null);
            // remove from the scene
            disappear();
        }
        return false;
    }
    
    /**
     * Also clears mPerfect. Unlike startWaitingForNextFacility, a missing next step does nothing
     * and returns false, leaving the state as it was.
     */
    public boolean startWaitingForNextFacilityHurry(float stageTime) {
        int nextId = getNextFacilityDNAID();
        if (nextId >= 0) {
            mPerfect = false;
            mStateTimer = stageTime;
            setFacilityUserState(FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_NEXT_FACILITY_HURRY);
            displayBubble(
                (String)PrettyManager.sharedManager().getDNADict("FacilityDNA.plist").getData("DNADict/" + Integer.toString(nextId) + "/userBubbleHintHurry"), 
                GAMEOBJECT_BUBBLESTYLE.GAMEOBJECT_BUBBLESTYLE_LOOPSCALE);
            return true;
        }
        return false;
    }
    
    /**
     * Restarts the timer at stageTime, so update measures the service wait from this point.
     */
    public void startWaitingForService(float stageTime){
        mStateTimer = stageTime;
        setFacilityUserState(FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_SERVICE);
        displayBubble((String)PrettyManager.sharedManager().getDNADict("FacilityUserDNA.plist").getData("Bubbles/picDict/waitForService"), 
            GAMEOBJECT_BUBBLESTYLE.GAMEOBJECT_BUBBLESTYLE_LOOPSCALE);
    }
    
    /**
     * Clears mPerfect and restarts the timer, so the hurry window is measured from this switch,
     * not from entry into the facility.
     */
    public void startWaitingForServiceHurry(float stageTime){
        mPerfect = false;
        mStateTimer = stageTime;
        setFacilityUserState(FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_SERVICE_HURRY);
        displayBubble(
            (String)PrettyManager.sharedManager().getDNADict("FacilityUserDNA.plist").getData("Bubbles/picDict/waitForServiceHurry"), 
            GAMEOBJECT_BUBBLESTYLE.GAMEOBJECT_BUBBLESTYLE_LOOPSCALE);
    }
    
    /**
     * update does not check SERVICE_COMING, so no hurry or timeout can happen while service is on
     * its way.
     */
    public void serviceComing(){
        setFacilityUserState(FACILITY_USER_STATE.FACILITY_USER_SERVICE_COMING);
        hideBubble();
        removeTip();
    }
    
    /**
     * A user being dragged when it times out returns to its pre-drag position. TIMEOUT makes
     * canEnterFacility refuse any facility and canDrag refuse dragging, and update ignores it, so
     * this runs once per timeout.
     */
    public void timeOut() {
        setFacilityUserState(FACILITY_USER_STATE.FACILITY_USER_TIMEOUT);
        
        if (isDragging()) restorePositionBeforeDragging();
        
        // prompt the timeout bubble
        displayBubble(
            (String)PrettyManager.sharedManager().getDNADict("FacilityUserDNA.plist").getData("Bubbles/picDict/timeout"), 
            GAMEOBJECT_BUBBLESTYLE.GAMEOBJECT_BUBBLESTYLE_LOOPROTATE);
        // send signal 
        dispatchSignal(PrettyFacilityUser_TimeoutSignal, this, null);
        
        // timeout user should be shown in gray color
        if (!isCharacter()) mSprite.setColor(ccColor3B.ccGRAY);
    }
    
    /**
     * REMOVING removes the tip through setFacilityUserState. The sprite grows to scale 1.2 over
     * 0.4 s, then shrinks to 0.001 over 0.2 s, and finally finishedDisappearing is called by its
     * name, so that method must keep its name.
     */
    public void disappear() {
        setFacilityUserState(FACILITY_USER_STATE.FACILITY_USER_REMOVING);
        hideBubble();
        setIsTipOn(false);
        mSprite.runAction(CCSequence.actions(
            CCScaleTo.action(0.4f, 1.2f), 
            CCScaleTo.action(0.2f, 0.001f),
            CCCallFunc.action(this, "finishedDisappearing")));
    }
    
    /**
     * Runs when the disappear animation ends: leaves the facility, if any, and removes the user
     * from the scene.
     */
    public void finishedDisappearing() {
        setFacilityUserState(FACILITY_USER_STATE.FACILITY_USER_REMOVED);
        // remove from facility
        if (mFacility != null) {
            mFacility.facilityUserLeft(this);
            mFacility = null;
        }
        // remove from scene
        remove();
    }
    
    // signal
    public Signal timeoutSignal(){
        return getSignal(PrettyFacilityUser_TimeoutSignal);
    }
    
    public Signal finishedAllServiceSignal(){
        return getSignal(PrettyFacilityUser_FinishedAllServiceSignal);
    }
    
    public Signal updateTipSignal(){
        return getSignal(PrettyFacilityUser_UpdateTipSignal);
    }
    
    /**
     * A null or empty file name shows nothing, because matches("") is true only for the empty
     * string. The offset comes from offsets/bubbleX and offsets/bubbleY in this user's DNA when
     * bubbleX exists, else from the shared Bubbles offsets, with 20 added to Y on HD. Example:
     * shared offsets (10, 40) give (10, 60) on HD.
     */
    public void displayBubble(String bubbleFile, GAMEOBJECT_BUBBLESTYLE bubbleStyle){
        if (bubbleFile != null && !bubbleFile.matches("")) {
            setBubbleWithFile(bubbleFile);
            setBubbleStyle(bubbleStyle);
            NSDictionary dna = (NSDictionary)PrettyManager.sharedManager().getDNADict("FacilityUserDNA.plist").getData("DNADict/" + Integer.toString(mDnaID));
            // extra vertical offset for HD
            float yFlip = 0.0f;
            if (GameUnit.isUsingHD()) {
                yFlip = 20.0f;
            }
            // treat custom bubble position
            if (dna.getData("offsets/bubbleX") == null) {
                setBubbleOffsetInPixel(CGPoint.make(
                    ((NSNumber)(PrettyManager.sharedManager().getDNADict("FacilityUserDNA.plist")).getData("Bubbles/offsetX")).floatValue(),
                    ((NSNumber)(PrettyManager.sharedManager().getDNADict("FacilityUserDNA.plist")).getData("Bubbles/offsetY")).floatValue() + yFlip));
            } else {
                setBubbleOffsetInPixel(CGPoint.make(((NSNumber)dna.getData("offsets/bubbleX")).floatValue(),
                    ((NSNumber)dna.getData("offsets/bubbleY")).floatValue() + yFlip));
            }
            showBubble();
        }
    }    // end displayBubble
    
    /**
     * Compares how long the current state has lasted with its limit plus the facility's
     * getPatientTimeIncreased bonus, which is 0 with no facility. Example: mMaxWaitTime 10,
     * mMaxHurryTime 5, bonus 2, waiting for the next facility since 100. At 112 the user hurries
     * with the timer reset to 112, and at 119 it times out. Waiting for service uses mMaxHurryTime
     * for both steps.
     */
    public void update(float stageTime) {
    	switch (mFacilityUserState) {
    	case FACILITY_USER_WAIT_FOR_SERVICE:{
    		if (stageTime - mStateTimer >= mMaxHurryTime + (mFacility == null ? 0 : mFacility.getPatientTimeIncreased())) startWaitingForServiceHurry(stageTime);
    		break;
    	}
        case FACILITY_USER_WAIT_FOR_SERVICE_HURRY:{
            if (stageTime - mStateTimer >= mMaxHurryTime + (mFacility == null ? 0 : mFacility.getPatientTimeIncreased())) timeOut();
            break;
        }
        case FACILITY_USER_WAIT_FOR_NEXT_FACILITY:{
            // If no next step exists, the hurry call changes nothing, so this check repeats every
            // frame.
            if (stageTime - mStateTimer >= mMaxWaitTime + (mFacility == null ? 0 : mFacility.getPatientTimeIncreased())) startWaitingForNextFacilityHurry(stageTime);
            break;
        }
        case FACILITY_USER_WAIT_FOR_NEXT_FACILITY_HURRY:{
            if (stageTime - mStateTimer >= mMaxHurryTime + (mFacility == null ? 0 : mFacility.getPatientTimeIncreased())) timeOut();
            break;
        }
        default:
            break;
    	}
    	// The base update runs after any state change made this frame.
    	super.update(stageTime);
    }
    
    /**
     * Creates the tip sprite only once, and only if the shared DNA names a tipSprite. It is
     * anchored at its left edge, ignores touches and is not added to any node here.
     */
    public void initTip() {
    	if(mTipSprite == null)
    		if(PrettyManager.sharedManager().getDNADict("FacilityUserDNA.plist").getData("sprite/tipSprite") != null){
    			mTipSprite = new DCAnimatedSprite((String) PrettyManager.sharedManager().getDNADict("FacilityUserDNA.plist").getData("sprite/tipSprite"), true);	
    			mTipSprite.setAnchorPoint(CGPoint.make(0.0f, 0.5f));
    			mTipSprite.setUserInteractionEnabled(false);
    		}
    }
    
    /**
     * Only a tip that has a parent is stopped, detached and dropped; a tip that was created but
     * never attached stays in mTipSprite.
     */
    public void removeTip() {
    	if (mTipSprite != null && mTipSprite.getParent() != null) {
            // remove tip sprite
    		mTipSprite.stopAllActions();
    		mTipSprite.getParent().removeChild(mTipSprite, true);
            mTipSprite = null;
        }
    }
    
    /**
     * Turning the tip on creates it if needed and then dispatches the update-tip signal; turning
     * it off removes it.
     */
    public void tipOn(boolean value) {
        if (value) {
            mIsTipOn = true;
            // initilize
            initTip();
            // update
            updateTip();
        } else {
            mIsTipOn = false;
            removeTip();
        }
    }    // end tipOn
    
    /**
     * Requires an existing tip sprite; moves it to the user sprite's position.
     */
    public void centerTip() {
    	mTipSprite.setPosition(mSprite.getPosition());
    }
    
    // update
    public void updateTip() {
        if (isTipOn()) {
            // notify UI to update this tip
        	dispatchSignal(PrettyFacilityUser_UpdateTipSignal, this, null);
        }
    }    // end updateTip
}
