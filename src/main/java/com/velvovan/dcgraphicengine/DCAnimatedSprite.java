package com.velvovan.dcgraphicengine;

import com.velvovan.dcgt.GameSetting;
import com.velvovan.iPhoneToAndroid.NSArray;
import com.velvovan.iPhoneToAndroid.NSDictionary;
import com.velvovan.iPhoneToAndroid.NSNumber;

import java.lang.reflect.Method;

import org.cocos2d.types.CGRect;

/**
 * A sprite that plays animations out of a sprite sheet. The animation file is a plist next to the
 * images: each animation name (see getAnimationNameWithAction) maps to a dictionary with "delay"
 * (seconds per frame) and "frames", an array of "x,y,width,height" rectangles in the sheet.
 * Frames advance with the engine's update, so they stop while the game is paused.
 */
public class DCAnimatedSprite extends DCSprite
{
	private static Method mAnimationUpdateMethod = null;
	
	
	protected NSDictionary mAnimationDict;
	
	
	protected NSArray mFrames;
	
	
	protected float mFrameDelay;
	
	
	protected float mFrameTime;
	
	
	protected int mFrameIndex;
	
	
	/**
	 * Frame changes still to come; -1 when the animation loops.
	 */
	protected int mFrameChangesLeft;
	
	
	public DCAnimatedSprite(String filename)
	{
		super(filename);
	}
	
	public DCAnimatedSprite(String spriteSheetFile, String animationFile)
	{
		super(spriteSheetFile);
		setAnimationWithFile(animationFile);
	}
	
	public DCAnimatedSprite(String spriteFrameName, boolean isFrame)
	{
		super(spriteFrameName, isFrame);
	}
	
	
	public static String getAnimationNameWithAction(String action, String direction)
	{
		return action + "_" + direction;
	}
	
	
	public void setSpriteSheetWithFile(String spriteSheetFile)
	{
		setSpriteSheetWithPath(GameSetting.getAssetPath("image", spriteSheetFile));
	}
	
	/**
	 * Takes an asset path that has already been through GameSetting.getAssetPath.
	 */
	public void setSpriteSheetWithPath(String assetPath)
	{
		stopAnimation();
		mFilename = assetPath;
		reloadTexture();
	}
	
	
	public void setAnimationWithFile(String animationFile)
	{
		stopAnimation();
		mAnimationDict = NSDictionary.dictionaryWithContentsOfFile(GameSetting.getAssetPath("image", animationFile));
	}
	
	
	/**
	 * A repeat count of 0 loops until stopAnimation. An unknown name leaves the sprite as it is.
	 */
	public void playAnimation(String name, int repeatCount)
	{
		stopAnimation();
		NSDictionary animation = mAnimationDict != null ? (NSDictionary)mAnimationDict.objectForKey(name) : null;
		if (animation == null) {
			return;
		}
		mFrames = (NSArray)animation.objectForKey("frames");
		mFrameDelay = ((NSNumber)animation.objectForKey("delay")).floatValue();
		mFrameTime = 0.0f;
		mFrameIndex = 0;
		mFrameChangesLeft = repeatCount == 0 ? -1 : repeatCount * mFrames.count() - 1;
		showFrame();
		
		try {
			if (mAnimationUpdateMethod == null) {
				mAnimationUpdateMethod = DCAnimatedSprite.class.getMethod("animationUpdate", Object.class, NSDictionary.class);
			}
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		}
		DCGraphicEngine.sharedManager().updateSignal().addListener(this, mAnimationUpdateMethod);
	}
	
	
	public void stopAnimation()
	{
		if (mFrames != null) {
			mFrames = null;
			DCGraphicEngine.sharedManager().updateSignal().removeListener(this);
		}
	}
	
	
	/**
	 * Listener of the engine's update signal while an animation plays.
	 */
	public void animationUpdate(Object sender, NSDictionary userInfo)
	{
		mFrameTime += ((NSNumber)userInfo.objectForKey(DCGraphicEngine.DCGraphicEngine_UserInfo_DeltaTime)).floatValue();
		while (mFrames != null && mFrameDelay > 0 && mFrameTime >= mFrameDelay) {
			mFrameTime -= mFrameDelay;
			if (mFrameChangesLeft == 0) {
				stopAnimation();
				return;
			}
			if (mFrameChangesLeft > 0) {
				mFrameChangesLeft--;
			}
			mFrameIndex = (mFrameIndex + 1) % mFrames.count();
			showFrame();
		}
	}
	
	
	protected void showFrame()
	{
		String[] rect = ((String)mFrames.objectAtIndex(mFrameIndex)).split(",");
		setTextureRect(CGRect.make(Float.parseFloat(rect[0].trim()), Float.parseFloat(rect[1].trim()),
				Float.parseFloat(rect[2].trim()), Float.parseFloat(rect[3].trim())));
	}
	
	
	@Override
	public void cleanup()
	{
		stopAnimation();
		super.cleanup();
	}
}
