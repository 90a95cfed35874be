package com.velvovan.dcgt;

import android.app.Activity;
import android.content.Context;

import com.velvovan.iPhoneToAndroid.NSObject;

/** Game-wide settings; a game sets the prefixes of its own classes and layouts (FruitGameSetting). */
public class GameSetting {
	public static String CLASS_PREFIX = "";
	public static String LAYOUT_PREFIX = "";
	private static Context mContext;

	public static void setContext(Context ctx) {
		mContext = ctx;
		if (ctx instanceof Activity) {
			NSObject.sharedActivity = (Activity) ctx;
		}
	}

	public static Context getContext() {
		return mContext;
	}

	/** Assets of a type lie in "shared/<type>/" (plists "shared/", sounds "shared/sfx/"): images in "shared/image/". */
	public static String getAssetPath(String type, String file) {
		return "shared/" + type + "/" + file;
	}

	/** The game's own layout (LAYOUT_PREFIX + name) when there is one, else the shared one. */
	public static int AutoLayout(String name) {
		int id = getLayoutByName(LAYOUT_PREFIX + name);
		return id != 0 ? id : getLayoutByName(name);
	}

	public static int getLayoutByName(String name) {
		return mContext.getResources().getIdentifier(name, "layout", mContext.getPackageName());
	}

	public static int getDrawableByName(String name) {
		return mContext.getResources().getIdentifier(name, "drawable", mContext.getPackageName());
	}

	/** The game's own class (CLASS_PREFIX + shortName) when there is one, else defaultClass. */
	public static Class<?> getClassByName(String shortName, String defaultClass) {
		try {
			return Class.forName(CLASS_PREFIX + shortName);
		} catch (ClassNotFoundException e) {
			try {
				return Class.forName(defaultClass);
			} catch (ClassNotFoundException e1) {
				throw new RuntimeException(e1);
			}
		}
	}
}
