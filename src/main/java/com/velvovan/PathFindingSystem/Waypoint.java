package com.velvovan.PathFindingSystem;

import org.cocos2d.types.CGPoint;

/**
 * One cell of a found path, in units.
 */
public class Waypoint
{
	protected CGPoint mPoint;
	
	public Waypoint(CGPoint point)
	{
		mPoint = point;
	}
	
	public CGPoint getPoint()
	{
		return mPoint;
	}
}
