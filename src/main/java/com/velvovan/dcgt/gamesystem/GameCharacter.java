package com.velvovan.dcgt.gamesystem;

import com.velvovan.dcgraphicengine.DCAnimatedSprite;
import com.velvovan.dcgraphicengine.DCGraphicEngine;
import com.velvovan.iPhoneToAndroid.NSDictionary;
import com.velvovan.iPhoneToAndroid.NSNumber;
import com.velvovan.signal.Signal;

import java.lang.reflect.Method;
import java.util.Vector;

import org.cocos2d.types.CGPoint;

/**
 * A game object that plays action animations and walks: given pixel waypoints it walks them at
 * walkPPS, driven by the engine's update (so it stops while the game is paused), playing the walk
 * animation towards each one, and signals reachDest once at the last.
 */
public class GameCharacter extends GameObject
{
	public static final String GameCharacter_ReachDestSignal = "GameCharacter_ReachDestSignal";
	public static final String ACTION_IDLE = "IDLE";
	public static final String ACTION_WALK = "WALK";
	public static final String DIRECTION_DEFAULT = "DOWN";
	
	
	private static Method mWalkUpdateMethod = null;
	
	
	protected float walkPPS = 60.0f;
	
	
	protected Vector<CGPoint> mWaypoints = new Vector<CGPoint>();
	
	
	protected String mAction = ACTION_IDLE;
	
	
	protected String mDirection = DIRECTION_DEFAULT;
	
	
	public GameCharacter()
	{
	}
	
	
	public void setWalkPPS(float pps)
	{
		walkPPS = pps;
	}
	
	
	public void initSprite(String spriteSheetFile, String animationFile)
	{
		setSpriteObject(new DCAnimatedSprite(spriteSheetFile, animationFile));
	}
	
	/**
	 * Takes a sheet path already given by GameSetting.getAssetPath and a bare animation file name.
	 */
	public void setSprite(String spriteSheetPath, String animationFile)
	{
		mSprite.setSpriteSheetWithPath(spriteSheetPath);
		mSprite.setAnimationWithFile(animationFile);
		playAction();
	}
	
	public void releaseSprite()
	{
		forceStop();
		super.releaseSprite();
	}
	
	
	public void resetAction()
	{
		mAction = ACTION_IDLE;
		mDirection = DIRECTION_DEFAULT;
		playAction();
	}
	
	public void setAction(String action)
	{
		if (!action.equals(mAction)) {
			mAction = action;
			playAction();
		}
	}
	
	public void setDirection(String direction)
	{
		if (!direction.equals(mDirection)) {
			mDirection = direction;
			playAction();
		}
	}
	
	protected void playAction()
	{
		mSprite.playAnimation(DCAnimatedSprite.getAnimationNameWithAction(mAction, mDirection), 0);
	}
	
	
	public Signal reachDestSignal()
	{
		return getSignal(GameCharacter_ReachDestSignal);
	}
	
	/**
	 * Adds pixel waypoints to the walk; starts walking if standing. An empty list adds nothing
	 * and signals nothing.
	 */
	public void addWaypointArray(Vector<CGPoint> waypoints)
	{
		boolean standing = mWaypoints.isEmpty();
		mWaypoints.addAll(waypoints);
		if (standing && !mWaypoints.isEmpty()) {
			try {
				if (mWalkUpdateMethod == null) {
					mWalkUpdateMethod = GameCharacter.class.getMethod("walkUpdate", Object.class, NSDictionary.class);
				}
			} catch (NoSuchMethodException e) {
				throw new RuntimeException(e);
			}
			DCGraphicEngine.sharedManager().updateSignal().addListener(this, mWalkUpdateMethod);
			setAction(ACTION_WALK);
			faceNextWaypoint();
		}
	}
	
	/**
	 * Stops where it is and forgets the waypoints, without signalling.
	 */
	public void forceStop()
	{
		if (!mWaypoints.isEmpty()) {
			mWaypoints.clear();
			DCGraphicEngine.sharedManager().updateSignal().removeListener(this);
			setAction(ACTION_IDLE);
		}
	}
	
	/**
	 * Listener of the engine's update signal while walking: moves walkPPS times the elapsed time
	 * along the waypoints, landing exactly on each one it reaches.
	 */
	public void walkUpdate(Object sender, NSDictionary userInfo)
	{
		float distance = walkPPS * ((NSNumber)userInfo.objectForKey(DCGraphicEngine.DCGraphicEngine_UserInfo_DeltaTime)).floatValue();
		while (!mWaypoints.isEmpty()) {
			CGPoint position = mSprite.getPosition();
			CGPoint target = mWaypoints.firstElement();
			float left = CGPoint.ccpDistance(position, target);
			if (distance < left) {
				mSprite.setPosition(position.x + (target.x - position.x) * distance / left, position.y + (target.y - position.y) * distance / left);
				return;
			}
			distance -= left;
			mSprite.setPosition(target.x, target.y);
			mWaypoints.remove(0);
			if (mWaypoints.isEmpty()) {
				DCGraphicEngine.sharedManager().updateSignal().removeListener(this);
				setAction(ACTION_IDLE);
				dispatchSignal(GameCharacter_ReachDestSignal, this, null);
			} else {
				faceNextWaypoint();
			}
		}
	}
	
	protected void faceNextWaypoint()
	{
		CGPoint position = mSprite.getPosition();
		CGPoint target = mWaypoints.firstElement();
		float dx = target.x - position.x;
		float dy = target.y - position.y;
		if (Math.abs(dx) >= Math.abs(dy)) {
			setDirection(dx >= 0 ? "RIGHT" : "LEFT");
		} else {
			setDirection(dy > 0 ? "UP" : "DOWN");
		}
	}
}
