package com.velvovan.dcgt.gamesystem;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.velvovan.PathFindingSystem.Waypoint;

import java.util.Vector;

import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

/**
 * The play field is a grid of 48 x 32 units over the whole screen, unit (0,0) at the top left and
 * unit y growing downward; art is drawn for a 480 x 320 screen, 10 pixels to a unit.
 */
public class GameUnit
{
	public static final float DESIGN_WIDTH = 480.0f;
	public static final float DESIGN_HEIGHT = 320.0f;
	public static final float DESIGN_PIXELS_PER_UNIT = 10.0f;
	
	
	public static CGSize getDeviceScreenSize()
	{
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		return CGSize.make(metrics.widthPixels, metrics.heightPixels);
	}
	
	
	public static CGSize getImageScale()
	{
		CGSize screenSize = getDeviceScreenSize();
		return CGSize.make(screenSize.width / DESIGN_WIDTH, screenSize.height / DESIGN_HEIGHT);
	}
	
	
	/**
	 * Screens at least twice the design width take the larger fonts.
	 */
	public static boolean isUsingHD()
	{
		return getImageScale().width >= 2.0f;
	}
	
	
	public static CGPoint pixelFromUnit(CGPoint unit)
	{
		CGSize scale = getImageScale();
		return CGPoint.make(unit.x * DESIGN_PIXELS_PER_UNIT * scale.width,
				getDeviceScreenSize().height - unit.y * DESIGN_PIXELS_PER_UNIT * scale.height);
	}
	
	
	/**
	 * The unit cell nearest to a pixel point, in whole units, so that pixelFromUnit of a cell
	 * converts back to that same cell.
	 */
	public static CGPoint unitFromPixel(CGPoint pixel)
	{
		CGSize scale = getImageScale();
		return CGPoint.make(Math.round(pixel.x / (DESIGN_PIXELS_PER_UNIT * scale.width)),
				Math.round((getDeviceScreenSize().height - pixel.y) / (DESIGN_PIXELS_PER_UNIT * scale.height)));
	}
	
	
	/**
	 * A unit offset as a pixel offset: unit y down is pixel y negative.
	 */
	public static CGPoint relativePixelFromUnit(CGPoint unit)
	{
		CGSize scale = getImageScale();
		return CGPoint.make(unit.x * DESIGN_PIXELS_PER_UNIT * scale.width, -unit.y * DESIGN_PIXELS_PER_UNIT * scale.height);
	}
	
	
	public static float pixelLengthFromUnitLength(float unitLength)
	{
		return unitLength * DESIGN_PIXELS_PER_UNIT * getImageScale().width;
	}
	
	
	public static Vector<CGPoint> pixelArrayFromUnitArray(Vector<Waypoint> waypoints)
	{
		Vector<CGPoint> pixels = new Vector<CGPoint>();
		for (Waypoint waypoint : waypoints) {
			pixels.add(pixelFromUnit(waypoint.getPoint()));
		}
		return pixels;
	}
}
