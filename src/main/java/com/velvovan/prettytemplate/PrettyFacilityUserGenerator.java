/*
 * Decides when a facility user may spawn and which DNA ID it gets. A caller first asks
 * canGenerateFacilityUser with the stage time, score and user count. That check compares time
 * since spawnTimer with an interval shortened by score and floored at mMinSpawnInterval.
 * generateFacilityUser or generateVIPFacilityUser then stamps spawnTimer, restarting the interval,
 * and returns an ID drawn uniformly from dnaIDArray, by weight from dnaIDDict, or from
 * VIPdnaIDArray; -1 means nothing was set or matched.
 */
package com.velvovan.prettytemplate;

import com.velvovan.iPhoneToAndroid.NSArray;
import com.velvovan.iPhoneToAndroid.NSDictionary;
import com.velvovan.iPhoneToAndroid.NSNumber;

import java.util.Random;

import org.cocos2d.types.CGPoint;

public class PrettyFacilityUserGenerator {
	private static Random sRandom = new Random();
	
	// Users
	protected float spawnInterval;
	protected float mAffectByScore = 0;
	protected float mMinSpawnInterval = 0;
	/**
	 * Starts far in the past, so the first check after setup sees a huge elapsed time and allows a
	 * spawn at once.
	 */
	protected float spawnTimer = -9999;
	
	/**
	 * Must equal the sum of the weights in dnaIDDict: draws past the total return -1, and a
	 * smaller value leaves later keys unreachable.
	 */
	protected int maxWeight = 0;
	
	protected boolean mIgnoreDayEnd = false;
	
	// Entrance location
	protected int enterFacilityDNAID ;
	protected int enterFacilityID ;
	
	protected CGPoint enterCoordinate;
	
	protected NSArray dnaIDArray; // user from array will have same chance
	protected NSDictionary dnaIDDict; // with "weight"
	protected NSArray VIPdnaIDArray;

	/**
	 * The cap is checked only when positive, so zero disables it as well.
	 */
	protected int mMaxFacilityUserCount = -1; // -1 means unlimited.
	
	public PrettyFacilityUserGenerator(){
	}
	
	public float getSpawnInterval() {
		return spawnInterval;
	}
	public void setSpawnInterval(float value) {
		spawnInterval = value;
	}
	public float getSpawnTimer() {
		return spawnTimer;
	}
	public void setSpawnTimer(float value) {
		spawnTimer = value;
	}
	public int getEnterFacilityDNAID() {
		return enterFacilityDNAID;
	}
	public void setEnterFacilityDNAID(int value) {
		enterFacilityDNAID = value;
	}
	public int getEnterFacilityID() {
		return enterFacilityID;
	}
	public void setEnterFacilityID(int value) {
		enterFacilityID = value;
	}
	public CGPoint getEnterCoordinate() {
		return enterCoordinate;
	}
	public void setEnterCoordinate(CGPoint value) {
		enterCoordinate = value;
	}
	public NSArray getDnaIDArray() {
		return dnaIDArray;
	}
	public void setDnaIDArray(NSArray value) {
		dnaIDArray = value;
	}
	public NSDictionary getDnaIDDict() {
		return dnaIDDict;
	}
	public void setDnaIDDict(NSDictionary value) {
		dnaIDDict = value;
	}
	public NSArray getVIPdnaIDArray() {
		return VIPdnaIDArray;
	}
	public void setVIPdnaIDArray(NSArray value) {
		VIPdnaIDArray = value;
	}
	public int getMaxWeight() {
		return maxWeight;
	}
	public void setMaxWeight(int value) {
		maxWeight = value;
	}
	public boolean getIgnoreDayEnd() {
		return mIgnoreDayEnd;
	}
	public void setIgnoreDayEnd(boolean value) {
		mIgnoreDayEnd = value;
	}
	public float getAffectByScore() {
		return mAffectByScore;
	}
	public void setAffectByScore(float value) {
		mAffectByScore = value;
	}
	public float getMinSpawnInterval() {
		return mMinSpawnInterval;
	}
	public void setMinSpawnInterval(float value) {
		mMinSpawnInterval = value;
	}
	public int getMaxFacilityUserCount() {
		return mMaxFacilityUserCount;
	}
	public void setMaxFacilityUserCount(int value) {
		mMaxFacilityUserCount = value;
	}
	
	public void resetSpawnTimer(float time) {
		spawnTimer = time;
	}

	public boolean canGenerateFacilityUser(float stageTime, float currentScore, int currentUserCount){
		return canGenerateFacilityUser(stageTime, currentScore, currentUserCount, false);
	}
	
	/**
	 * Example: spawnInterval 5, mAffectByScore 0.01 and score 200 give 5 - 2 = 3, so a spawn is
	 * allowed once more than 3 has passed since spawnTimer. At score 500 the raw interval is 0,
	 * below a floor of 1, so the floor is used. A blocked request, or a count at a positive cap,
	 * is refused before any timing check.
	 */
	public boolean canGenerateFacilityUser(float stageTime, float currentScore, int currentUserCount, boolean isBlocked)
	{
		boolean result;

		if (isBlocked) {
			result = false;
		}
		else if (mMaxFacilityUserCount > 0
				&& currentUserCount >= mMaxFacilityUserCount) {
			result = false;
		}
		else {
			float resultSpawnInterval = spawnInterval - mAffectByScore * currentScore;
			if (resultSpawnInterval < mMinSpawnInterval) {
				result = (stageTime - spawnTimer) > mMinSpawnInterval;
			}
			else {
				result = (stageTime - spawnTimer) > resultSpawnInterval;
			}
		}
	
		return result;
	}
	
	public int generateFacilityUser(float stageTime)
	{
		int result = -1;
		// Stamped before choosing, so the interval restarts even when the result is -1.
		spawnTimer = stageTime;
		
		// The plain array wins when set, and dnaIDDict is then ignored. Entries may be NSNumber or
		// numeric String; any other type leaves -1. An empty array makes nextInt throw.
		if (dnaIDArray != null){
			Object dnaObj = dnaIDArray.objectAtIndex(sRandom.nextInt(dnaIDArray.count()));
			if(dnaObj instanceof NSNumber)
            {
				result = ((NSNumber)dnaObj).intValue();
            }
			else if (dnaObj instanceof String)
			{
				result = Integer.parseInt((String)dnaObj);
			}
			
		} else {
			if (dnaIDDict != null){
				// Draws a number from 0 to maxWeight - 1, the span the ranges below cover (a draw
				// of 1 to maxWeight missed every key on maxWeight). maxWeight must be positive, or
				// nextInt throws.
				int randNum = sRandom.nextInt(maxWeight);
				
				// Each key owns the half-open range [weight, weight + its weight) in iteration
				// order. For example, A=2 and B=3 with maxWeight 5 give A the draws 0–1 and B the
				// draws 2–4.
				int weight = 0;
				for (Object mkey : dnaIDDict) {
					String key = (String)mkey;
					if (randNum >= weight && randNum < ((NSNumber)dnaIDDict.objectForKey(key)).intValue() + weight){
						return Integer.parseInt(key);
					}
					
					weight += ((NSNumber)dnaIDDict.objectForKey(key)).intValue();
				}
				result = -1;
			}
			
		}
			
		return result;
	}
	
	public int generateVIPFacilityUser(float stageTime)
	{
		int result = -1;

		spawnTimer = stageTime;
		// Uses a fresh Random rather than sRandom; entries must be NSNumber for the cast to
		// succeed.
		Random rand = new Random();
		
		if (VIPdnaIDArray != null){
			result = ((NSNumber)VIPdnaIDArray.objectAtIndex(rand.nextInt(VIPdnaIDArray.count()))).intValue();
		}
			
		return result;
	}
}
