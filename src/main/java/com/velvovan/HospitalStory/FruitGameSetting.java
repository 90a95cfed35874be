/*
 * Holds game-wide constants for profile name length and point names. init sets the class and
 * layout prefixes, then hands the context to GameSetting.
 */
package com.velvovan.HospitalStory;

import android.content.Context;

import com.velvovan.dcgt.GameSetting;

public class FruitGameSetting extends GameSetting {
	
	public static final int PROFILE_NAME_LENGTH = 15;

	public static final String GAMEPOINT_PLURALNAME = "Medi Points";
	public static final String GAMEPOINT_SINGULARNAME = "Medi Point";
	
	public static void init(Context ctx) {
		CLASS_PREFIX = "com.velvovan.HospitalStory.Fruit";
		LAYOUT_PREFIX = "fruit";
		GameSetting.setContext(ctx);
	}

}
