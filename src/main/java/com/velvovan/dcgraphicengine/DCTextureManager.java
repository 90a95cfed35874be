package com.velvovan.dcgraphicengine;

import android.os.Handler;
import android.os.Looper;

import com.velvovan.iPhoneToAndroid.NSNotificationCenter;
import com.velvovan.iPhoneToAndroid.NSNumber;

import java.util.Vector;

import org.cocos2d.nodes.CCTextureCache;
import org.cocos2d.opengl.CCTexture2D;

/**
 * Hands out textures by asset path and preloads a queue of them, one per main-loop turn, posting
 * the progress (an NSNumber from 0 to 1) and the end as notifications.
 */
public class DCTextureManager
{
	public static final String TEXTURE_PRELOAD_PROGRESS_NOTIFICATION = "DCTextureManager_TexturePreloadProgress";
	public static final String TEXTURE_PRELOAD_DID_FINISH_NOTIFICATION = "DCTextureManager_TexturePreloadDidFinish";
	
	
	private static DCTextureManager mDCTextureManager = null;
	
	
	protected Vector<String> mPreloadQueue = new Vector<String>();
	
	
	protected int mPreloadedCount;
	
	
	public static DCTextureManager sharedManager()
	{
		if (mDCTextureManager == null) {
			mDCTextureManager = new DCTextureManager();
		}
		return mDCTextureManager;
	}
	
	
	public static void releaseManager()
	{
		mDCTextureManager = null;
	}
	
	
	/**
	 * Loads the texture when it is not cached yet; null when the asset cannot be read.
	 */
	public CCTexture2D getTexture(String assetPath)
	{
		return CCTextureCache.sharedTextureCache().addImage(assetPath);
	}
	
	
	public void addFileToPreloadTextureQueue(String assetPath)
	{
		mPreloadQueue.add(assetPath);
	}
	
	
	public void startPreloadTextureQueue()
	{
		mPreloadedCount = 0;
		preloadNextTexture();
	}
	
	
	protected void preloadNextTexture()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (mPreloadedCount < mPreloadQueue.size()) {
					getTexture(mPreloadQueue.elementAt(mPreloadedCount));
					mPreloadedCount++;
					NSNotificationCenter.defaultCenter().postNotification(TEXTURE_PRELOAD_PROGRESS_NOTIFICATION, DCTextureManager.this,
							new NSNumber(mPreloadedCount / (float)mPreloadQueue.size()));
					preloadNextTexture();
				} else {
					mPreloadQueue.clear();
					NSNotificationCenter.defaultCenter().postNotification(TEXTURE_PRELOAD_DID_FINISH_NOTIFICATION, DCTextureManager.this, null);
				}
			}
		});
	}
}
