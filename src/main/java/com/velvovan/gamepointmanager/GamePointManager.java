/*
 * Keeps the player's current and lifetime point totals in one shared instance, along with display
 * names for the point unit. The constructor loads both totals from the shared system profile when
 * the instance is first created. Each change made through addGamePoint, or through spendGamePoint,
 * which negates its argument, is written back to that profile, announced through the notification
 * center and logged as a Flurry event. Callers should read totals through sharedManager rather
 * than keep their own copies.
 */
package com.velvovan.gamepointmanager;

import com.velvovan.dcgt.storage.dcprofile.DCProfileManager;
import com.velvovan.dcgt.storage.dcprofile.DCSystemProfile;
import com.velvovan.iPhoneToAndroid.NSNotificationCenter;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class GamePointManager {
	
	/**
	 * Compile-time switch; while true, the constructor loads and addGamePoint saves through the
	 * system profile.
	 */
	public static final boolean USE_DC_PROFILE_FOR_STORAGE = true;

	// For DC Profile
	public static final String GAMEPOINT_KEY = "GAMEPOINT_KEY";
	public static final String OVERALL_GAMEPOINT_KEY = "OVERALL_GAMEPOINT_KEY";
	
	private static GamePointManager mGamePointManager = null;
	/**
	 * Creates the single instance on the first call, which makes the constructor read the profile,
	 * so the profile manager must be usable by then.
	 */
	public static GamePointManager sharedManager(){
		if(mGamePointManager == null)
		{
			mGamePointManager = new GamePointManager();
		}
		// If it has been existed, just return the mGamePointManager
		return mGamePointManager;
	}
	
	public static final String GamePointDidChangeNotification = "GamePointDidChangeNotification";
	public static final String OverAllGamePointDidChangeNotification = "OverAllGamePointDidChangeNotification";
	
	private String mPluralName = null;
	private String mSingularName = null;
	/**
	 * Runs before the constructor body, copying the profile's current point count into memory.
	 */
	private int mGamePoint = DCProfileManager.sharedManager().getSystemProfile().gamePoint;
	/**
	 * Lifetime total of points earned; spending never lowers it.
	 */
	private int mOverallGamePoint = 0;
	
	private GamePointManager()
	{
		if(USE_DC_PROFILE_FOR_STORAGE)
		{
			// A missing key means no points have been earned yet, so the lifetime total starts at
			// 0.
			if(DCProfileManager.sharedManager().getSystemProfile().dict().objectForKey(OVERALL_GAMEPOINT_KEY) == null) {
				mOverallGamePoint = 0;
			}
			else
			{
				// The stored value is cast to Integer, matching the int that addGamePoint boxes
				// when it saves.
				mOverallGamePoint = (Integer) DCProfileManager.sharedManager().getSystemProfile().dict().objectForKey(OVERALL_GAMEPOINT_KEY);
			}
		}
	}
	
	// set the singular and plural name to the same value.
	public void setName(String name) {
		this.mPluralName = name;
		this.mSingularName = name;
	}
	public String name() {
		return mPluralName;
	}
	
	public void setNames(String singular, String plural) {
		this.mSingularName = singular;
		this.mPluralName = plural;
	}
	public String singularName() {
		return mSingularName;
	}
	public String pluralName() {
		return this.mPluralName;
	}
	public String nameByPoint(int point)
	{
		// Only exactly 1 selects the singular name; 0, 2 or any negative count gives the plural.
		if(point == 1)
		{
			return singularName();
		}
		else
		{
			return pluralName();
		}
	}
	
	// Add the number of point to current gmaePoint
	public void addGamePoint(int point)
	{
		// Example: with current 10 and overall 50, adding 5 gives 15 and 55, and spending 3
		// afterwards gives 12 and still 55.
		mGamePoint += point;
		
		if (point > 0) {
			mOverallGamePoint += point;			
		}
		
		if(USE_DC_PROFILE_FOR_STORAGE)
		{
			// The profile is updated, its dictionary re-serialized and the profile set back on
			// every call, so even a zero change is saved.
			DCSystemProfile sysprofile = DCProfileManager.sharedManager().getSystemProfile();
			sysprofile.gamePoint = mGamePoint;
			sysprofile.dict().setObject(mOverallGamePoint, OVERALL_GAMEPOINT_KEY);
			sysprofile.serializeCachedDict();
			DCProfileManager.sharedManager().setSystemProfile(sysprofile);
		}
		
		// Send notifications only when the point> 0
		if (point > 0) {
			NSNotificationCenter.defaultCenter().postNotification(OverAllGamePointDidChangeNotification, this, null);
		}
		
		// Send notifications when user spend points as well
		if (Math.abs(point) > 0) {
			NSNotificationCenter.defaultCenter().postNotification(GamePointDidChangeNotification, this, null);					
		}
		
		/**
		 * Start of Flurry
		 */
		{
			Map<String, String> para = new HashMap<String, String> ();			
			para.put("Current Game Points", String.format("%d", mGamePoint));
			para.put("Overall Game Points", String.format("%d", mOverallGamePoint));
			// Logged on every call, a zero change included, with both totals formatted as decimal
			// strings.
			FlurryAgent.logEvent("Game Points", para);
		}
		/**
		 * End of Flurry
		 */
		
	}	
	
	// Subtract the number of point to current gmaePoint
	public void spendGamePoint(int point)
	{
		// Passes the negated amount, so a negative argument here adds points instead.
		addGamePoint(-point);
	}
	
	public int gamePoint()
	{
		return mGamePoint;
	}
	
}
